/*
 * The index is built lazily from byId on the first typed or hinted walk, and the add and remove
 * wrappers update it only once evteTec$built is set, because a build reads the whole map. Both
 * wrappers also report each attached or detached Entity to EntitySelectorFastTagGuard, whether or
 * not the index exists. Type walks use snapshot and tag walks use snapshotUnion with a size
 * budget. Each feeds matches to the consumer through evteTec$compat.acceptAndAborts and cancels
 * the vanilla walk only after feeding it.
 */
package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.EntityTagLookupCheck;
import com.evtetec.opt.EntityTypeIndex;
import com.evtetec.opt.LookupCompat;
import com.evtetec.opt.LookupCompat262;
import com.evtetec.opt.LookupCompatProbe;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.TypeTagHint;
import com.evtetec.platform.VersionBridge;

import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Keeps a per-type index of the entities in EntityLookup's id map, in step
 * with every add and remove on that map, and answers typed getEntities walks
 * (and, with a TypeTagHint, tag walks) from it instead of walking every entity.
 *
 * <p>Any non-Entity value, or an add that replaces a live id, poisons the
 * index and the vanilla walk runs from then on. Entities that are not
 * standard for is(TagKey) switch off only the tag lookups. With entity verify
 * on, each answer is compared with a vanilla walk first; on a mismatch the
 * index (or its tag part) is switched off and the vanilla walk runs.
 */
@Mixin(net.minecraft.world.level.entity.EntityLookup.class)
public abstract class EntityLookupTypeIndexMixin {

    /**
     * Chosen once per class load; when it is null, evteTec$typeIndexWalk returns at once and every
     * walk stays vanilla.
     */
    @org.spongepowered.asm.mixin.Unique
    private static final LookupCompat evteTec$compat = LookupCompatProbe.checked(
            VersionBridge.pick(LookupCompat.class, LookupCompat262::new,
                    "com.evtetec.v263.LookupCompat263"));

    @org.spongepowered.asm.mixin.Shadow
    @org.spongepowered.asm.mixin.Final
    private it.unimi.dsi.fastutil.ints.Int2ObjectMap<Object> byId;

    /**
     * This stays null until evteTec$build runs, which is why both wrappers test evteTec$built
     * before touching it.
     */
    @org.spongepowered.asm.mixin.Unique
    private EntityTypeIndex evteTec$index;
    @org.spongepowered.asm.mixin.Unique
    private boolean evteTec$built;

    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(method = "add",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", remap = false,
                    target = "Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;put(ILjava/lang/Object;)Ljava/lang/Object;"), require = 0)
    private Object evteTec$indexAdd(it.unimi.dsi.fastutil.ints.Int2ObjectMap<Object> map, int id, Object value,
                                         com.llamalad7.mixinextras.injector.wrapoperation.Operation<Object> original) {
        // The original put runs first, so its return value shows whether the id was already live.
        Object previous = original.call(map, id, value);
        if (value instanceof net.minecraft.world.entity.Entity attached) {
            com.evtetec.compat.selector.EntitySelectorFastTagGuard.onEntityAttached(attached);
        }
        if (evteTec$built && !evteTec$index.isPoisoned()) {
            if (previous == null && value instanceof net.minecraft.world.entity.Entity entity) {
                evteTec$index.add(entity.getType(), entity);
                evteTec$noteClass(entity);
            } else {
                // Non-Entity coming in, or an id replacing a LIVE one: the index
                // cannot stay in step — off for this lookup.
                evteTec$index.poison();
            }
        }
        return previous;
    }

    @com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation(method = "remove",
            at = @org.spongepowered.asm.mixin.injection.At(value = "INVOKE", remap = false,
                    target = "Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;remove(I)Ljava/lang/Object;"), require = 0)
    private Object evteTec$indexRemove(it.unimi.dsi.fastutil.ints.Int2ObjectMap<Object> map, int id,
                                            com.llamalad7.mixinextras.injector.wrapoperation.Operation<Object> original) {
        // The original remove runs first; a null result means the id was absent, and the index is
        // left alone.
        Object removed = original.call(map, id);
        if (removed instanceof net.minecraft.world.entity.Entity detached) {
            com.evtetec.compat.selector.EntitySelectorFastTagGuard.onEntityDetached(detached);
        }
        if (evteTec$built && removed != null && !evteTec$index.isPoisoned()) {
            if (removed instanceof net.minecraft.world.entity.Entity entity) {
                evteTec$index.remove(entity.getType(), entity);
            } else {
                // A Non-Entity LEAVING cannot be decoded out of the index.
                evteTec$index.poison();
            }
        }
        return removed;
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "getEntities(Lnet/minecraft/world/level/entity/EntityTypeTest;Lnet/minecraft/util/AbortableIterationConsumer;)V",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true, require = 0)
    private void evteTec$typeIndexWalk(net.minecraft.world.level.entity.EntityTypeTest type,
                                            net.minecraft.util.AbortableIterationConsumer consumer,
                                            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Taken unconditionally, so a stale hint never reaches a later walk.
        TypeTagHint.Active hint = TypeTagHint.take();
        // Returning without cancelling leaves the vanilla walk to run.
        if (!OmgOpt.entityIndex || evteTec$compat == null) return;
        // Only an exact EntityType instance takes the type path; subclasses and other
        // EntityTypeTest implementations fall through to the hinted tag path.
        if (type.getClass() == net.minecraft.world.entity.EntityType.class) {
            if (!evteTec$built) evteTec$build();
            if (evteTec$index.isPoisoned()) return;
            // A null snapshot is treated as no entities of this type, both here and in the verify
            // walk.
            Object[] list = evteTec$index.snapshot(type);
            if (OmgOpt.entityVerify && !evteTec$matchesVanillaWalk(type, list)) {
                OmgOpt.ENTITY_MISMATCH.incrementAndGet();
                EvteTecOptimization.LOGGER.error("[omgopt] entity type index DIFFERS from the vanilla walk for {} - index switched off for this lookup", type);
                evteTec$index.poison(); // Mojang's walk still runs — the result is right.
                return;
            }
            OmgOpt.ENTITY_FAST.incrementAndGet();
            if (list != null) {
                // Example: with 1000 entities in byId and 30 in the list, 970 are counted as
                // skipped; Math.max keeps the count from going negative.
                OmgOpt.ENTITY_SKIPPED.addAndGet(Math.max(0, byId.size() - list.length));
                for (Object value : list) {
                    // tryCast filters each value as vanilla does, and a true result from
                    // acceptAndAborts ends the walk early.
                    Object entity = type.tryCast(value);
                    if (entity != null && evteTec$compat.acceptAndAborts(consumer, entity)) break;
                }
            } else {
                OmgOpt.ENTITY_EMPTY.incrementAndGet();
                OmgOpt.ENTITY_SKIPPED.addAndGet(byId.size());
            }
            ci.cancel();
            return;
        }
        // The hint is used only when it was made for this exact EntityTypeTest instance, compared
        // by reference.
        if (hint == null || hint.typeTest() != type || !OmgOpt.typeTagIndex) return;
        evteTec$tagWalk(type, consumer, hint.tag(), ci);
    }

    @org.spongepowered.asm.mixin.Unique
    private void evteTec$build() {
        // The index is built in a local and published only at the end. The first non-Entity value
        // poisons it and stops the loop, and each non-standard entity met here is logged.
        EntityTypeIndex idx = new EntityTypeIndex();
        for (Object value : byId.values()) {
            if (!(value instanceof net.minecraft.world.entity.Entity entity)) {
                idx.poison();
                break;
            }
            idx.add(entity.getType(), entity);
            if (!EntityTagLookupCheck.standard(entity)) {
                EvteTecOptimization.LOGGER.info("[omgopt] type-tag index: entity {} is not standard for is(TagKey) - tag lookups are off for this lookup", entity.getClass().getName());
                idx.markTagUnsafe();
            }
        }
        evteTec$index = idx;
        evteTec$built = true;
    }

    @org.spongepowered.asm.mixin.Unique
    private void evteTec$noteClass(net.minecraft.world.entity.Entity entity) {
        // Runs only for entities added after the build.
        if (!EntityTagLookupCheck.standard(entity)) {
            evteTec$tagUnsafe(entity.getClass());
        }
    }

    @org.spongepowered.asm.mixin.Unique
    private void evteTec$tagUnsafe(Class<?> cls) {
        // Logs only when the tag part switches off for the first time, while markTagUnsafe is
        // called every time.
        if (!evteTec$index.isTagUnsafe()) {
            EvteTecOptimization.LOGGER.info("[omgopt] type-tag index: entity {} is not standard for is(TagKey) - tag lookups are off for this lookup", cls.getName());
        }
        evteTec$index.markTagUnsafe();
    }

    @org.spongepowered.asm.mixin.Unique
    private void evteTec$tagWalk(net.minecraft.world.level.entity.EntityTypeTest type,
                                      net.minecraft.util.AbortableIterationConsumer consumer,
                                      net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> tag,
                                      org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (!evteTec$built) evteTec$build();
        if (evteTec$index.isPoisoned()) return;
        // Budget: the union is declined when it would hold more entities than this.
        int size = byId.size();
        // The predicate tests each indexed EntityType's built-in registry holder against the tag.
        // Example budgets: 1000 entities give max(32, 250) = 250, while 60 entities give 32.
        Object[] list = evteTec$index.snapshotUnion(t -> ((EntityType<?>) t).builtInRegistryHolder().is(tag),
                Math.max(32, size / 4));
        if (list == null) {
            OmgOpt.TAGIDX_DECLINED.incrementAndGet();
            return; // over budget — Mojang's original walk runs
        }
        if (OmgOpt.entityVerify && !evteTec$matchesVanillaTagWalk(tag, list)) {
            OmgOpt.TAGIDX_MISMATCH.incrementAndGet();
            EvteTecOptimization.LOGGER.error("[omgopt] type-tag index DIFFERS from the vanilla walk for #{} - tag index switched off for this lookup", tag.location());
            // Only tag lookups are switched off; the type index stays.
            evteTec$index.markTagUnsafe();
            return; // Mojang's walk still runs — the result is right.
        }
        OmgOpt.TAGIDX_FAST.incrementAndGet();
        // An empty list still counts as a fast answer and still cancels the vanilla walk.
        if (list.length == 0) OmgOpt.TAGIDX_EMPTY.incrementAndGet();
        OmgOpt.TAGIDX_SKIPPED.addAndGet(Math.max(0, size - list.length));
        for (Object value : list) {
            Object entity = type.tryCast(value);
            if (entity != null && evteTec$compat.acceptAndAborts(consumer, entity)) break;
        }
        ci.cancel();
    }

    @org.spongepowered.asm.mixin.Unique
    private boolean evteTec$matchesVanillaTagWalk(net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> tag, Object[] list) {
        OmgOpt.TAGIDX_VERIFIED.incrementAndGet();
        int i = 0;
        for (Object value : byId.values()) {
            if (value instanceof net.minecraft.world.entity.Entity entity && entity.is(tag)) {
                if (i >= list.length || list[i] != value) return false;
                i++;
            }
        }
        return i == list.length;
    }

    @org.spongepowered.asm.mixin.Unique
    private boolean evteTec$matchesVanillaWalk(net.minecraft.world.level.entity.EntityTypeTest type, Object[] list) {
        OmgOpt.ENTITY_VERIFIED.incrementAndGet();
        int i = 0;
        for (Object entity : byId.values()) {
            if (type.tryCast(entity) != null) {
                // Here a null list stands for an empty one, as it does in the final length check.
                if (list == null || i >= list.length || list[i] != entity) return false;
                i++;
            }
        }
        return i == (list == null ? 0 : list.length);
    }
}
