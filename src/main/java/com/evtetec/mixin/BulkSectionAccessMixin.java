package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.BulkSectionAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches the minimum section and the section count of a {@code WorldGenRegion} on first use, so
 * {@code BulkSectionAccess.getSection} computes the section index and count without calling into
 * the level each time. Only active with {@code OmgOpt.terrainAccessCache}; any other level passes
 * through to the original calls.
 *
 * <p>{@code require = 0}: a missing target leaves bulk access as it was.
 */
@Mixin(BulkSectionAccess.class)
public abstract class BulkSectionAccessMixin {

    @Shadow @Final private LevelAccessor level;

    /**
     * Starts at 0 for every new instance, so the level is inspected only on the first section
     * access.
     */
    @Unique private int evteTec$mode;     // 0 = unresolved, 1 = WorldGenRegion, 2 = pass-through
    @Unique private int evteTec$minSection;
    @Unique private int evteTec$sectionCount;

    @Unique
    private boolean evteTec$cached() {
        int m = evteTec$mode;
        if (m == 0) {
            // Decided once per instance: only a WorldGenRegion is cached, anything else passes through.
            LevelAccessor l = this.level;
            if (OmgOpt.terrainAccessCache && l instanceof WorldGenRegion) {
                // Cached once; correct only while the region's vertical range does not change
                // during this access object's lifetime.
                this.evteTec$minSection = l.getMinSectionY();
                this.evteTec$sectionCount = l.getSectionsCount();
                m = 1;
            } else {
                m = 2;
            }
            this.evteTec$mode = m;
        }
        return m == 1;
    }

    @WrapOperation(
            method = "getSection",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/LevelAccessor;getSectionIndex(I)I"),
            require = 0)
    private int evteTec$sectionIndex(LevelAccessor l, int y, Operation<Integer> original) {
        // Section of block y minus the minimum section.
        return evteTec$cached() ? (y >> 4) - evteTec$minSection
                                     : original.call(l, y);
    }

    @WrapOperation(
            method = "getSection",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/LevelAccessor;getSectionsCount()I"),
            require = 0)
    private int evteTec$sectionsCount(LevelAccessor l, Operation<Integer> original) {
        // Either both wrapped calls use the cache or neither does, since both read the same mode.
        return evteTec$cached() ? evteTec$sectionCount : original.call(l);
    }
}
