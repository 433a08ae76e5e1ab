// Stand-in for the game (Minecraft): NbtPredicate, matches an entity whose saved data holds the pattern.
package net.minecraft.advancements.predicates;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueOutput;

public record NbtPredicate(CompoundTag tag) {
    public boolean matches(Entity entity) {
        return holds(tag, getEntityTagForMatching(entity));
    }

    /** The entity's saved data, as a predicate sees it. */
    public static CompoundTag getEntityTagForMatching(Entity entity) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(out);
        return out.buildResult();
    }

    /** Every key of the pattern is in the data with a matching value; each pattern list element matches some element. */
    private static boolean holds(Tag pattern, Tag data) {
        if (pattern instanceof CompoundTag p) {
            if (!(data instanceof CompoundTag d)) return false;
            for (String key : p.keySet()) {
                if (!d.contains(key) || !holds(p.get(key), d.get(key))) return false;
            }
            return true;
        }
        if (pattern instanceof ListTag p) {
            if (!(data instanceof ListTag d)) return false;
            // An empty pattern list matches any list here; in the game it matches only an empty
            // one.
            for (int i = 0; i < p.size(); i++) {
                boolean found = false;
                for (int j = 0; j < d.size() && !found; j++) found = holds(p.get(i), d.get(j));
                if (!found) return false;
            }
            return true;
        }
        return pattern.equals(data);
    }
}
