/*
 * Covers NbtKeyFilter.save, which runs a full saver against an output that keeps only the named
 * top-level keys. A saver that reads back from the output makes it redo the save in full. Also
 * covers NbtPredicateKeys, a stack of key sets pushed around saves, where only the first take in a
 * filtered scope is narrowed.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The filtered save keeps only the needed keys, and redoes the save in full where it cannot tell. */
class NbtKeyFilterTest {
    /**
     * Writes five top-level keys, two of them as child compounds, so a kept child can be seen to
     * keep its nested content.
     */
    private static final Consumer<ValueOutput> SAVER = out -> {
        out.putFloat("Health", 20f);
        out.putShort("Air", (short) 300);
        out.child("Brain").putString("memory", "home");
        out.child("Offers").putInt("Recipes", 3);
        out.putInt("Air2", 1);
    };

    @BeforeEach
    void defaults() {
        // Both switches are static and read by the filter, so each test starts from the same
        // settings.
        OmgOpt.nbtKeyFilter = true;
        OmgOpt.entityVerify = false;
    }

    @Test
    void onlyTheNeededKeysLandAndAReadBackRedoesTheSave() {
        TagValueOutput real = TagValueOutput.createWithContext(null, null);
        // Five keys are written and two are kept; the call returns 3, matching the keys left out.
        assertEquals(3, NbtKeyFilter.save(real, Set.of("Health", "Offers"), SAVER));
        CompoundTag tag = real.buildResult();
        assertEquals(Set.of("Health", "Offers"), tag.keySet());
        // The kept child still holds its nested Recipes value.
        assertEquals(IntTag.valueOf(3), ((CompoundTag) tag.get("Offers")).get("Recipes"));

        TagValueOutput full = TagValueOutput.createWithContext(null, null);
        // Calling isEmpty() after the writes reads the output back. The call then returns -1, and
        // the output holds all five keys from a full save.
        assertEquals(-1, NbtKeyFilter.save(full, Set.of("Health"), SAVER.andThen(ValueOutput::isEmpty)));
        assertEquals(Set.of("Health", "Air", "Brain", "Offers", "Air2"), full.buildResult().keySet());
    }

    @Test
    void onlyTheFirstSaveOfAFilteredScopeIsFiltered() {
        LivingEntity entity = new LivingEntity();
        entity.health = 20f;
        // Stands in for the wrapped call: it saves the entity into whatever output it is handed.
        Operation<Void> original = args -> {
            ((LivingEntity) args[0]).saveWithoutId((ValueOutput) args[1]);
            return null;
        };
        NbtPredicateKeys.push(Set.of("Health"));
        // The first take in the pushed scope gets the Health set, so only that key is written.
        assertEquals(Set.of("Health"), save(entity, original).keySet());
        // The second take in the same scope is unfiltered, which the presence of Invulnerable
        // shows.
        assertTrue(save(entity, original).contains("Invulnerable"));
        NbtPredicateKeys.pop();

        NbtPredicateKeys.pushUnfiltered();
        // An unfiltered scope writes everything even on its first take.
        assertTrue(save(entity, original).contains("Invulnerable"));
        NbtPredicateKeys.pop();
    }

    private static CompoundTag save(LivingEntity entity, Operation<Void> original) {
        TagValueOutput out = TagValueOutput.createWithContext(null, null);
        // take() runs once per save, which is how two saves in one scope get different answers.
        NbtPredicateKeys.saveFor(entity, out, NbtPredicateKeys.take(), original);
        return out.buildResult();
    }
}
