// Stand-in for the game (Minecraft): LootContext, only the members the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class LootContext {
    private final LootParams params;
    private final Set<VisitedEntry<?>> visited = new HashSet<>();

    private LootContext(LootParams params) {
        this.params = params;
    }

    public ServerLevel getLevel() { return params.getLevel(); }

    public <T> T getParameter(ContextKey<T> key) { return params.getParameter(key); }

    public static VisitedEntry<LootItemCondition> createVisitedEntry(LootItemCondition condition) {
        return new VisitedEntry<>(condition);
    }

    /** False when the element is already being evaluated (a loop). */
    public boolean pushVisitedElement(VisitedEntry<?> entry) { return visited.add(entry); }

    public record VisitedEntry<T>(T value) {
    }

    public enum EntityTarget {
        THIS
    }

    public static class Builder {
        private final LootParams params;

        public Builder(LootParams params) {
            this.params = params;
        }

        /**
         * The random sequence argument is ignored in this stub, while the game uses it to choose
         * the context's random source.
         */
        public LootContext create(Optional<Identifier> randomSequence) { return new LootContext(params); }
    }
}
