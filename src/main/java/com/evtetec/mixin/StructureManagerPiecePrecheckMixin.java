package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** HEAD-cancel; answers false for positions outside the structure box, fail-open to the game's loop. */
@Mixin(StructureManager.class)
public abstract class StructureManagerPiecePrecheckMixin {

    /**
     * The first 2000 shortcuts are all checked against the game's loop, then one in every 1024 (n
     * = 3072, 4096, and so on).
     */
    private static final long CHECK_FIRST = 2000L;
    private static final long CHECK_EVERY = 1024L;
    private static final AtomicLong SHORTCUTS = new AtomicLong();
    /**
     * Once set, the shortcut stays off for the rest of the run; nothing here clears it.
     */
    private static volatile boolean evteTec$off;
    /**
     * A volatile check-then-set, so two threads racing on the first call may both log the
     * announcement.
     */
    private static volatile boolean evteTec$announced;
    private static volatile boolean evteTec$errorLogged;

    @Inject(
            method = "structureHasPieceAt(Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/levelgen/structure/StructureStart;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void evteTec$precheckPieceAt(BlockPos pos, StructureStart structureStart,
                                              CallbackInfoReturnable<Boolean> cir) {
        if (evteTec$off || !OmgOpt.structurePiecePrecheck) {
            return;
        }
        if (pos == null || structureStart == null) {
            return; // delegate
        }

        // First activation: log once.
        if (!evteTec$announced) {
            evteTec$announced = true;
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG piece precheck] active: StructureManager.structureHasPieceAt answers "
                            + "from the structure box outside it (compared with the game's loop: first {} "
                            + "shortcuts, then every {}th)",
                    CHECK_FIRST, CHECK_EVERY);
        }

        try {
            List<StructurePiece> pieces = structureStart.getPieces();
            // Starts with four pieces or fewer go straight to the game's loop.
            if (pieces == null || pieces.size() <= 4) {
                return; // delegate
            }
            BoundingBox box = structureStart.getBoundingBox();
            if (box == null) {
                return; // delegate
            }
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            // Bounds are inclusive on every axis, matching BoundingBox limits, so a position on
            // the box's edge counts as inside and goes to the game's loop.
            boolean outside = x < box.minX() || x > box.maxX()
                    || z < box.minZ() || z > box.maxZ()
                    || y < box.minY() || y > box.maxY();
            if (!outside) {
                return; // delegate
            }

            // Only outside positions are counted, so n counts shortcut answers, not all calls.
            long n = SHORTCUTS.incrementAndGet();
            // Log at two milestones only.
            if (n == 1_000L || n == 1_000_000L) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG piece precheck] {} structure piece queries answered from the "
                                + "structure box without walking the pieces", n);
            }

            // Compare with the game's loop for the first shortcuts, then periodically.
            if (n <= CHECK_FIRST || n % CHECK_EVERY == 0L) {
                // If any piece contains a position the start's box excludes, the shortcut is
                // switched off and this call gets the game's answer.
                for (StructurePiece piece : pieces) {
                    if (piece.getBoundingBox().isInside(pos)) {
                        evteTec$off = true;
                        EvteTecOptimization.LOGGER.error(
                                "[Structure OMG piece precheck] the structure box excludes {} but a piece "
                                        + "contains it ({}): the shortcut is switched OFF for this run",
                                pos, piece);
                        return; // delegate - the game's own answer
                    }
                }
            }

            // Any start whose box excludes the position is answered false without walking the
            // pieces.
            cir.setReturnValue(false);
        } catch (Throwable t) {
            if (!evteTec$errorLogged) {
                evteTec$errorLogged = true;
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG piece precheck] fail-open to the game's loop: {}", t.toString());
            }
            // Fall through: original runs.
        }
    }
}
