/*
 * Checks that on a 26.3 version file GameVersions.detect gives Profile.V263. VersionBridge.pick
 * must then build the named 263 classes rather than the 262 suppliers, and both picks must work.
 * LookupCompat263.acceptAndAborts must report an ABORT from the consumer.
 * LootCompat263.compositeTerms must read a composite's terms through
 * CompositeLootItemConditionAccessor. The detected version is forgotten after each test so it
 * cannot carry into other tests.
 */
package com.evtetec.v263;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.mixin.v263.CompositeLootItemConditionAccessor;
import com.evtetec.opt.LookupCompat;
import com.evtetec.opt.LookupCompat262;
import com.evtetec.opt.LootCompat;
import com.evtetec.opt.LootCompat262;
import com.evtetec.platform.GameVersion;
import com.evtetec.platform.GameVersions;
import com.evtetec.platform.VersionBridge;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.CompositeLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.InvertedLootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 26.3 compat classes as VersionBridge picks them on a 26.3 game (EntityLookupTypeIndexMixin, FastLootPredicate). */
class VersionBridge263Test {

    /** A composite condition as mixin/v263/CompositeLootItemConditionAccessor leaves it. */
    static final class WovenComposite extends CompositeLootItemCondition implements CompositeLootItemConditionAccessor {
        /**
         * The terms the accessor hands out, which are kept apart from the composite's own.
         */
        final List<LootItemCondition> held;

        WovenComposite(List<LootItemCondition> held) {
            // The composite's own term list is empty, so the x and y expected at the end can come
            // only through evteTec$terms263.
            super(List.of());
            this.held = held;
        }

        public boolean test(LootContext context) { return false; }

        /**
         * Written as a lambda, so HolderSet here has a single abstract method, the iterator. Each
         * condition is wrapped in a Holder whose value() is that condition, with no key and no
         * tags.
         */
        public HolderSet<LootItemCondition> evteTec$terms263() {
            return () -> held.stream().<Holder<LootItemCondition>>map(c -> new Holder<>() {
                public LootItemCondition value() { return c; }

                public Optional<ResourceKey<LootItemCondition>> unwrapKey() { return Optional.empty(); }

                public boolean is(TagKey<LootItemCondition> tag) { return false; }
            }).iterator();
        }
    }

    @AfterEach
    void forgetTheVersion() throws Exception {
        // Clears the version detected for GameVersion so a V263 result does not stay for the next
        // test.
        GameVersions.forget(GameVersion.class);
    }

    @Test
    void on263TheTwinsArePickedAndWork(@TempDir Path dir) throws Exception {
        // The JSON text and the temp directory are what detect reads the version from; only the
        // result is asserted.
        assertEquals(GameVersion.Profile.V263,
                GameVersions.detect(GameVersion.class, dir, "{\"id\":\"26.3.0\",\"world_version\":5023}", false));

        // The interface, the 262 supplier to use otherwise, and the 263 class by name; the test
        // then asserts that the named class was built.
        LookupCompat lookup = VersionBridge.pick(LookupCompat.class, LookupCompat262::new,
                "com.evtetec.v263.LookupCompat263");
        assertInstanceOf(LookupCompat263.class, lookup);
        // Answers ABORT only for "b" and CONTINUE for everything else.
        AbortableIterationConsumer<Object> stopAtB = e -> "b".equals(e)
                ? AbortableIterationConsumer.Continuation.ABORT : AbortableIterationConsumer.Continuation.CONTINUE;
        // acceptAndAborts is true exactly when the consumer answered ABORT.
        assertFalse(lookup.acceptAndAborts(stopAtB, "a"));
        assertTrue(lookup.acceptAndAborts(stopAtB, "b"));

        LootCompat loot = VersionBridge.pick(LootCompat.class, LootCompat262::new, "com.evtetec.v263.LootCompat263");
        assertInstanceOf(LootCompat263.class, loot);
        LootItemCondition x = new InvertedLootItemCondition(null);
        // y wraps x, and the expected list keeps the accessor's order, x first.
        LootItemCondition y = new InvertedLootItemCondition(x);
        assertEquals(List.of(x, y), loot.compositeTerms(new WovenComposite(List.of(x, y))));
    }
}
