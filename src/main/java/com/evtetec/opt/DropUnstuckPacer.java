/*
 * Replaces the no-collision check for dropped items and experience orbs with a cheaper path: block
 * collisions first, then an entity scan limited to a list of collidable entity classes, then, for
 * items only, the world border. Entity classes are noted lazily through a ClassValue, and any
 * Entity subclass whose public canBeCollidedWith(Entity) is declared somewhere other than Entity
 * is appended to the KNOWN and TESTS arrays, which are copied and republished under a lock so
 * readers never need one. Any throwable in the fast path falls back to the wrapped original
 * operation, and atomic counters record how each call ended.
 */
package com.evtetec.opt;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class DropUnstuckPacer {
    private DropUnstuckPacer() { }

    /**
     * CALLS counts every entry, BLOCKS_FAILED and COLLIDED_ENTITIES count the two early false
     * returns, FAST_CALLS counts calls that passed both checks, and CLASSES_SEEN counts ClassValue
     * computations, which happen once per class.
     */
    public static final AtomicLong CALLS = new AtomicLong();
    public static final AtomicLong FAST_CALLS = new AtomicLong();
    public static final AtomicLong BLOCKS_FAILED = new AtomicLong();
    public static final AtomicLong COLLIDED_ENTITIES = new AtomicLong();
    public static final AtomicLong CLASSES_SEEN = new AtomicLong();

    /**
     * Kept parallel to TESTS: both start with the same three types, and register appends one class
     * to each.
     */
    private static volatile Class<?>[] KNOWN = {
        AbstractBoat.class,
        Shulker.class,
        HappyGhast.class,
    };

    private static volatile EntityTypeTest<Entity, ?>[] TESTS = new EntityTypeTest[] {
        EntityTypeTest.forClass(AbstractBoat.class),
        EntityTypeTest.forClass(Shulker.class),
        EntityTypeTest.forClass(HappyGhast.class),
    };

    /**
     * The value is computed once per class, so after the first sighting noteEntityClass costs only
     * a lookup; registration happens as a side effect of that first computation.
     */
    private static final ClassValue<Boolean> CLASS_CHECK = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> c) {
            CLASSES_SEEN.incrementAndGet();
            if (Entity.class.isAssignableFrom(c) && hasCanBeCollidedWithOverride(c)) {
                register(c);
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    };

    /**
     * Any failure from the check is swallowed, so noting a class never throws.
     */
    public static void noteEntityClass(Class<?> c) {
        try {
            CLASS_CHECK.get(c);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns a copy so callers cannot change the published array.
     */
    public static Class<?>[] knownCollidableClasses() {
        return KNOWN.clone();
    }

    /**
     * Blocks are checked before entities, so a box already inside a block never reaches the entity
     * scan; a box whose getSize is below 1.0E-7 skips the entity scan entirely.
     */
    public static boolean noCollisionItem(Level level, @Nullable Entity item, AABB box, Operation<Boolean> original) {
        CALLS.incrementAndGet();
        try {
            if (!level.noBlockCollision(item, box, false)) {
                BLOCKS_FAILED.incrementAndGet();
                return false;
            }
            if (box.getSize() >= 1.0E-7 && hasCollidingEntity(level, item, box)) {
                COLLIDED_ENTITIES.incrementAndGet();
                return false;
            }
            FAST_CALLS.incrementAndGet();
            return level.noBorderCollision(item, box);
        } catch (Throwable t) {
            return original.call(level, item, box);
        }
    }

    /**
     * Same sequence as the item variant, but with no source entity, so candidates are filtered by
     * canBeCollidedWith(null); no border check is made, and passing both checks returns true.
     */
    public static boolean noCollisionOrb(Level level, AABB box, Operation<Boolean> original) {
        CALLS.incrementAndGet();
        try {
            if (!level.noBlockCollision(null, box, false)) {
                BLOCKS_FAILED.incrementAndGet();
                return false;
            }
            if (box.getSize() >= 1.0E-7 && hasCollidingEntity(level, null, box)) {
                COLLIDED_ENTITIES.incrementAndGet();
                return false;
            }
            FAST_CALLS.incrementAndGet();
            return true;
        } catch (Throwable t) {
            return original.call(level, box);
        }
    }

    /**
     * One list per thread, reused by every scan; capacity 1 matches the limit of one result passed
     * to getEntities.
     */
    private static final ThreadLocal<List<Entity>> SINK =
        ThreadLocal.withInitial(() -> new ArrayList<>(1));

    /**
     * The box is grown by 1.0E-7 on every side, so an item spanning 0 to 1 queries -1.0E-7 to
     * 1.0000001 and also finds entities that only touch it. TESTS is read once into a local, so a
     * concurrent register cannot change the array during the loop.
     */
    private static boolean hasCollidingEntity(Level level, @Nullable Entity source, AABB box) {
        AABB queryBox = box.inflate(1.0E-7);
        List<Entity> sink = SINK.get();
        EntityTypeTest<Entity, ?>[] tests = TESTS;
        for (int i = 0; i < tests.length; i++) {
            if (checkTest(level, tests[i], queryBox, source, sink)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result limit of 1 means only whether any match exists is learned. The list is cleared
     * before and after the query, so no entity stays referenced from the thread-local list.
     */
    private static boolean checkTest(Level level,
                                     EntityTypeTest<Entity, ?> test,
                                     AABB queryBox,
                                     @Nullable Entity source,
                                     List<Entity> sink) {
        sink.clear();
        try {
            // getEntities needs a test whose result type matches the list, so the wildcard test is
            // viewed as Entity to Entity.
            @SuppressWarnings("unchecked")
            EntityTypeTest<Entity, Entity> raw = (EntityTypeTest<Entity, Entity>) test;
            level.getEntities(raw, queryBox,
                e -> !e.isSpectator()
                    && (source == null
                        ? e.canBeCollidedWith(null)
                        : source.canCollideWith(e)),
                sink,
                1);
            return !sink.isEmpty();
        } finally {
            sink.clear();
        }
    }

    /**
     * Synchronized so two concurrent registrations cannot each copy the same array and lose one
     * append. A class already covered by a known supertype is skipped; for example, any
     * AbstractBoat subclass is already matched by the AbstractBoat test. TESTS is published before
     * KNOWN.
     */
    private static synchronized void register(Class<?> c) {
        Class<?>[] known = KNOWN;
        for (Class<?> k : known) {
            if (k.isAssignableFrom(c)) return;
        }
        Class<?>[] nextKnown = Arrays.copyOf(known, known.length + 1);
        nextKnown[known.length] = c;
        EntityTypeTest<Entity, ?>[] tests = TESTS;
        EntityTypeTest<Entity, ?>[] nextTests = Arrays.copyOf(tests, tests.length + 1);
        nextTests[tests.length] = EntityTypeTest.forClass(c.asSubclass(Entity.class));
        TESTS = nextTests;
        KNOWN = nextKnown;
        // A logging failure is ignored so it cannot undo or interrupt a registration already
        // published.
        try {
            EvteTecOptimization.LOGGER.info(
                "[Structure OMG] drop scan: {} overrides canBeCollidedWith, so drops are now also checked against it",
                c.getName());
        } catch (Throwable ignored) {
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included; a declaring class other than
     * Entity means some class in the chain overrides it. A missing method or any error counts as
     * no override.
     */
    private static boolean hasCanBeCollidedWithOverride(Class<?> c) {
        try {
            Method m = c.getMethod("canBeCollidedWith", Entity.class);
            return m.getDeclaringClass() != Entity.class;
        } catch (Throwable t) {
            return false;
        }
    }
}
