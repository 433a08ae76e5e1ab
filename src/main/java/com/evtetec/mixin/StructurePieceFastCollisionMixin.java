/*
 * At the head of StructurePiece.findCollisionPiece, this code answers the search itself and
 * cancels the original method. It returns the first non-null piece whose bounding box overlaps the
 * query box on all three axes, or null. Because require is 0, a missing target method skips the
 * injection instead of failing the mixin.
 */
package com.evtetec.mixin;

import java.util.List;
import java.util.RandomAccess;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces findCollisionPiece with a plain loop that returns the first piece
 * whose bounding box intersects the given box, skipping null pieces and boxes.
 */
@Mixin(StructurePiece.class)
public abstract class StructurePieceFastCollisionMixin {

    @Inject(method = "findCollisionPiece(Ljava/util/List;Lnet/minecraft/world/level/levelgen/structure/BoundingBox;)Lnet/minecraft/world/level/levelgen/structure/StructurePiece;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void evteTec$fastFindCollisionPiece(List<StructurePiece> pieces, BoundingBox box, CallbackInfoReturnable<StructurePiece> cir) {
        // Null or empty input answers null without running the original method.
        if (pieces == null || pieces.isEmpty() || box == null) {
            cir.setReturnValue(null);
            return;
        }

        // The query bounds are read once, so the loop compares plain ints.
        int minX = box.minX();
        int minY = box.minY();
        int minZ = box.minZ();
        int maxX = box.maxX();
        int maxY = box.maxY();
        int maxZ = box.maxZ();

        // RandomAccess lists use indexed get; other lists use their iterator, which avoids walking
        // a linked list once per index.
        if (pieces instanceof RandomAccess) {
            int size = pieces.size();
            for (int i = 0; i < size; i++) {
                StructurePiece piece = pieces.get(i);
                if (piece == null) continue;
                BoundingBox pieceBox = piece.getBoundingBox();
                // The overlap is inclusive on each axis, so boxes that share only a face count.
                // For example, a piece spanning x 0..5 and a query over x 5..9 meet at x=5.
                if (pieceBox != null
                    && pieceBox.maxX() >= minX && pieceBox.minX() <= maxX
                    && pieceBox.maxZ() >= minZ && pieceBox.minZ() <= maxZ
                    && pieceBox.maxY() >= minY && pieceBox.minY() <= maxY) {
                    cir.setReturnValue(piece);
                    return;
                }
            }
        } else {
            for (StructurePiece piece : pieces) {
                if (piece == null) continue;
                BoundingBox pieceBox = piece.getBoundingBox();
                if (pieceBox != null
                    && pieceBox.maxX() >= minX && pieceBox.minX() <= maxX
                    && pieceBox.maxZ() >= minZ && pieceBox.minZ() <= maxZ
                    && pieceBox.maxY() >= minY && pieceBox.minY() <= maxY) {
                    cir.setReturnValue(piece);
                    return;
                }
            }
        }

        // When nothing overlaps, the answer is still set, so the original method stays cancelled.
        cir.setReturnValue(null);
    }
}
