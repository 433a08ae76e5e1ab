/*
 * Caches getJigsaws results per palette and rotation so that repeated calls can be answered from a
 * stored JigsawListCache262 entry. JigsawListCache262 decides whether the cache is used, builds
 * the entries and, on calls it selects, has the cached answer compared against the original
 * method. The entry array belongs to each template, is cleared when load starts, and has four
 * slots per palette, one for each Rotation constant. Any Throwable is passed to fail, and the
 * original method answers instead.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.JigsawListCache262;

import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureTemplate.class)
public abstract class StructureTemplateJigsawCache262Mixin {

    @Shadow @Final private List<StructureTemplate.Palette> palettes;

    /**
     * Indexed by palette index times four plus the rotation ordinal. It is null until first use,
     * and volatile so that an array installed under the lock is seen by other threads.
     */
    @Unique private volatile AtomicReferenceArray<JigsawListCache262.Entry> evteTec$jig262Entries;

    @Inject(method = "load(Lnet/minecraft/core/HolderGetter;Lnet/minecraft/nbt/CompoundTag;)V", at = @At("HEAD"), require = 0)
    private void evteTec$onReload262(CallbackInfo ci) {
        // Cleared at the start of load so that entries built from the previous palettes are not
        // reused.
        this.evteTec$jig262Entries = null;
    }

    @WrapMethod(method = "getJigsaws(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Rotation;)Ljava/util/List;", require = 0)
    private List<StructureTemplate.JigsawBlockInfo> evteTec$cachedJigsaws262(BlockPos pos, Rotation rotation, Operation<List<StructureTemplate.JigsawBlockInfo>> original) {
        // The cache is bypassed when usable() is false or when either argument is null.
        if (!JigsawListCache262.usable() || pos == null || rotation == null) return original.call(pos, rotation);
        try {
            List<StructureTemplate.Palette> ps = this.palettes;
            int pc = ps.size();
            if (pc == 0) return original.call(pos, rotation);
            StructureTemplate.Palette palette;
            int pi;
            if (pc == 1) {
                palette = ps.get(0);
                pi = 0;
            } else {
                // With several palettes, the palette is picked by a fresh StructurePlaceSettings
                // from the position. If indexOf cannot find it in the list, the cache is skipped.
                palette = new StructurePlaceSettings().getRandomPalette(ps, pos);
                pi = ps.indexOf(palette);
                if (pi < 0) return original.call(pos, rotation);
            }
            List<StructureTemplate.JigsawBlockInfo> jl = palette.jigsaws();
            AtomicReferenceArray<JigsawListCache262.Entry> arr = this.evteTec$jig262Entries;
            // Four slots per palette. For example, 3 palettes give 12 slots, and palette 2 with
            // rotation ordinal 1 uses slot 2*4+1 = 9.
            int need = pc * 4;
            if (arr == null || arr.length() != need) {
                // Checked again under the template's monitor so that two racing callers do not
                // both install a new array; the second read picks up an array another thread set
                // while this one waited.
                synchronized (this) {
                    arr = this.evteTec$jig262Entries;
                    if (arr == null || arr.length() != need) {
                        arr = new AtomicReferenceArray<>(need);
                        this.evteTec$jig262Entries = arr;
                    }
                }
            }
            int slot = pi * 4 + rotation.ordinal();
            JigsawListCache262.Entry entry = arr.get(slot);
            // An empty slot, or an entry whose matches check fails against the palette's current
            // jigsaw list, is rebuilt from the original method's result, and that result is
            // returned directly.
            if (entry == null || !entry.matches(jl)) {
                List<StructureTemplate.JigsawBlockInfo> first = original.call(pos, rotation);
                arr.set(slot, JigsawListCache262.Entry.build(jl, first, pos));
                JigsawListCache262.BUILT.increment();
                return first;
            }
            List<StructureTemplate.JigsawBlockInfo> mine = entry.list(pos);
            JigsawListCache262.called();
            // Unless takeReferee selects this call for checking, the cached list is the answer.
            if (!JigsawListCache262.takeReferee()) return mine;
            JigsawListCache262.REFEREED.increment();
            // When plantNow is true and the list is not empty, the first cached element is
            // replaced with the value from planted before the comparison.
            if (JigsawListCache262.plantNow() && !mine.isEmpty()) mine.set(0, JigsawListCache262.planted(mine.get(0)));
            // On a checked call, the original method's result is what gets returned, and any
            // difference from the cached list is reported through mismatch.
            List<StructureTemplate.JigsawBlockInfo> game = original.call(pos, rotation);
            if (!JigsawListCache262.same(mine, game)) {
                JigsawListCache262.mismatch("template with " + game.size() + " jigsaws, rotation " + rotation + ", at " + pos);
            }
            return game;
        } catch (Throwable t) {
            JigsawListCache262.fail(t);
            return original.call(pos, rotation);
        }
    }
}
