/*
 * Speeds up structure template work in three ways. It tracks whether a template holds any entities
 * and cancels placeEntities when it holds none. It drops certain pairs from the first list that
 * placeInWorld adds to. It replaces processBlockInfos with an indexed loop that runs each
 * processor in turn. The entity flag is set when load returns and can also be set lazily by
 * evteTec$noEntitiesToPlace, which all three placeEntities hooks share. Every injector here uses
 * require = 0, so a target that is not found is left alone instead of failing startup.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureTemplate.class)
public abstract class StructureTemplateFastEntityMixin {

    /**
     * The template's entity list. It is only read here, to decide whether entity placement can be
     * skipped.
     */
    @Shadow @Final private List<StructureTemplate.StructureEntityInfo> entityInfoList;

    /**
     * Latched to true once the template is known to hold entities, and volatile so other threads
     * calling placeEntities see that value. A false value is not trusted on its own: it is
     * rechecked against the list.
     */
    @Unique private volatile boolean evteTec$hasEntities;

    @Inject(method = "load", at = @At("RETURN"), require = 0)
    private void evteTec$onLoad(HolderGetter<Block> blockGetter, CompoundTag tag, CallbackInfo ci) {
        // Recomputed on every load, so reloading a template with zero entities puts the flag back
        // to false.
        this.evteTec$hasEntities = this.entityInfoList != null && !this.entityInfoList.isEmpty();
    }

    /**
     * Returns true only when the list is null or empty. If the flag is already true it returns
     * false without touching the list. Otherwise a non-empty list latches the flag, so later calls
     * take the first early return.
     */
    @Unique
    private boolean evteTec$noEntitiesToPlace() {
        if (this.evteTec$hasEntities) return false;
        // The field is read once into a local so that the null check and isEmpty see the same
        // reference.
        List<StructureTemplate.StructureEntityInfo> el = this.entityInfoList;
        if (el == null || el.isEmpty()) return true;
        this.evteTec$hasEntities = true;
        return false;
    }

    /**
     * Hook for the placeEntities signature with a pivot and a problem reporter. Cancelling at HEAD
     * skips the whole method when there are no entities.
     */
    @Inject(
        method = "placeEntities(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Mirror;Lnet/minecraft/world/level/block/Rotation;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/BoundingBox;ZLnet/minecraft/util/ProblemReporter;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void evteTec$skipEmptyEntities(ServerLevelAccessor level, BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot, BoundingBox box, boolean finalizeEntities, net.minecraft.util.ProblemReporter reporter, CallbackInfo ci) {
        if (evteTec$noEntitiesToPlace()) ci.cancel();
    }

    /**
     * The same skip for the signature that adds a trailing StructurePlaceSettings.
     */
    @Inject(
        method = "placeEntities(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Mirror;Lnet/minecraft/world/level/block/Rotation;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/BoundingBox;ZLnet/minecraft/util/ProblemReporter;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void evteTec$skipEmptyEntitiesNeoForge(ServerLevelAccessor level, BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot, BoundingBox box, boolean finalizeEntities, net.minecraft.util.ProblemReporter reporter, net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings, CallbackInfo ci) {
        if (evteTec$noEntitiesToPlace()) ci.cancel();
    }

    /**
     * The same skip for the signature that has StructurePlaceSettings but no pivot.
     */
    @Inject(
        method = "placeEntities(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Mirror;Lnet/minecraft/world/level/block/Rotation;Lnet/minecraft/world/level/levelgen/structure/BoundingBox;ZLnet/minecraft/util/ProblemReporter;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void evteTec$skipEmptyEntitiesForge(ServerLevelAccessor level, BlockPos pos, Mirror mirror, Rotation rotation, BoundingBox box, boolean finalizeEntities, net.minecraft.util.ProblemReporter reporter, net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings, CallbackInfo ci) {
        if (evteTec$noEntitiesToPlace()) ci.cancel();
    }

    /**
     * Wraps only the first List.add call inside placeInWorld. When the settings report a known
     * shape and the element is a Pair whose second value is null, the add is skipped; every other
     * element goes through the original add.
     */
    @WrapOperation(
        method = "placeInWorld(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Lnet/minecraft/util/RandomSource;I)Z",
        at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z", ordinal = 0),
        require = 0
    )
    private boolean evteTec$filterEmptyPairs(List<Object> list, Object entry, Operation<Boolean> original, @Local(argsOnly = true) StructurePlaceSettings settings) {
        if (settings != null && settings.getKnownShape() && entry instanceof Pair<?, ?> p && p.getSecond() == null) {
            // Returning true makes any check on the add result behave as if the element had been
            // added.
            return true;
        }
        return original.call(list, entry);
    }

    /**
     * Takes over processBlockInfos at its head. If anything throws before setReturnValue, the
     * catch swallows it without cancelling, so the original method runs as usual.
     */
    @Inject(
        method = "processBlockInfos(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;Ljava/util/List;)Ljava/util/List;",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void evteTec$fastProcessBlockInfos(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, List<StructureTemplate.StructureBlockInfo> blockInfoList, CallbackInfoReturnable<List<StructureTemplate.StructureBlockInfo>> cir) {
        // A null input list is left for the original method to handle.
        if (blockInfoList == null) return;
        try {
            List<StructureProcessor> processors = settings.getProcessors();
            // A null processor list is treated as zero processors.
            int pc = processors != null ? processors.size() : 0;
            BoundingBox box = settings.getBoundingBox();
            int n = blockInfoList.size();
            // With no processors, each block is only moved to world coordinates and clipped to the
            // bounding box; a null box keeps every block.
            if (pc == 0) {
                List<StructureTemplate.StructureBlockInfo> out0 = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    StructureTemplate.StructureBlockInfo b = blockInfoList.get(i);
                    // calculateRelativePosition applies the settings' transform to the template
                    // position, and offset then adds the placement origin. For example, template
                    // position (1,0,2) under settings that leave positions unchanged, placed at
                    // (100,64,200), gives (101,64,202).
                    BlockPos np = StructureTemplate.calculateRelativePosition(settings, b.pos()).offset(pos);
                    if (box == null || box.isInside(np)) {
                        CompoundTag nbt = b.nbt();
                        // The NBT is copied so that changes to the returned info do not reach the
                        // template's stored tag.
                        out0.add(new StructureTemplate.StructureBlockInfo(np, b.state(), nbt != null ? nbt.copy() : null));
                    }
                }
                cir.setReturnValue(out0);
                return;
            }
            // wholePiece turns false as soon as any processor evaluates the entire piece state. In
            // that case blocks outside the box are not filtered out before the processors see
            // them.
            boolean wholePiece = true;
            for (int p = 0; p < pc; p++) {
                if (processors.get(p).evaluatesEntirePieceState()) { wholePiece = false; break; }
            }
            List<StructureTemplate.StructureBlockInfo> extraList = new ArrayList<>(n);
            List<StructureTemplate.StructureBlockInfo> resultList = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                StructureTemplate.StructureBlockInfo b = blockInfoList.get(i);
                BlockPos np = StructureTemplate.calculateRelativePosition(settings, b.pos()).offset(pos);
                // Blocks are clipped early only when a box exists and no processor needs the whole
                // piece. For example, with two processors where one reports
                // evaluatesEntirePieceState, every block is processed.
                if (wholePiece && box != null && !box.isInside(np)) continue;
                CompoundTag nbt = b.nbt();
                StructureTemplate.StructureBlockInfo cur = new StructureTemplate.StructureBlockInfo(np, b.state(), nbt != null ? nbt.copy() : null);
                for (int p = 0; p < pc; p++) {
                    // Each processor receives the previous processor's output. It also gets the
                    // untransformed template position b.pos() as the local position.
                    cur = processors.get(p).processBlock(level, pos, pivot, b.pos(), cur, settings);
                    // A null result drops the block and skips the remaining processors.
                    if (cur == null) break;
                }
                // resultList and extraList grow together, so index k in both lists refers to the
                // same block: its processed info and its original template info.
                if (cur != null) { resultList.add(cur); extraList.add(b); }
            }
            // finalizeProcessing runs once per processor in list order, and each call is given the
            // list returned by the one before.
            for (int p = 0; p < pc; p++) {
                resultList = processors.get(p).finalizeProcessing(level, pos, pivot, extraList, resultList, settings);
            }
            cir.setReturnValue(resultList);
        } catch (Throwable ignored) {
        }
    }
}
