package com.evtetec.beardifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Architecture prototype: spatially-indexed Beardifier for bulk chunk generation.
 *
 * <p>Replaces the per-block linear scan over all rigid pieces with a
 * spatial filter that narrows the candidate set to pieces whose box
 * intersects the chunk's column range extended by the 12-block beard kernel.
 */
public class BeardifierSpatialGrid {

    /**
     * Simplified integer box for the prototype.
     */
    public static class SimpleBox {
        public final int minX, minY, minZ, maxX, maxY, maxZ;
        public SimpleBox(int x0, int y0, int z0, int x1, int y1, int z1) {
            minX=x0; minY=y0; minZ=z0; maxX=x1; maxY=y1; maxZ=z1;
        }
        public boolean intersects(int qMinX, int qMinZ, int qMaxX, int qMaxZ) {
            return minX <= qMaxX && maxX >= qMinX && minZ <= qMaxZ && maxZ >= qMinZ;
        }
    }

    /**
     * Minimal mock of a rigid structure piece: bounding box + ground level delta.
     */
    public static class MockRigid {
        public final SimpleBox box;
        public final int groundLevelDelta;
        public MockRigid(SimpleBox box, int groundLevelDelta) {
            this.box = box; this.groundLevelDelta = groundLevelDelta;
        }

        public double compute(int x, int y, int z) {
            // dx and dz are zero inside the box on that axis and the gap to the nearest edge
            // outside it.
            int dx = Math.max(0, Math.max(box.minX - x, x - box.maxX));
            // dy is signed and measured from the box floor raised by the ground delta, not from
            // the nearest face of the box.
            int dy = (y - (box.minY + groundLevelDelta));
            int dz = Math.max(0, Math.max(box.minZ - z, z - box.maxZ));
            if (dx > 12 || dz > 12 || dy < -12 || dy > 12) return 0.0;
            double distXZ = dx*dx + dz*dz;
            // A square cutoff on dx and dz still lets a corner through; for dx=dz=12 the distance
            // is about 17, so the radial cutoff drops it.
            if (distXZ > 144.0) return 0.0;
            // The result falls linearly to zero at 12 blocks on both terms; for dx=3, dz=4, dy=6
            // it is (1-5/12)*(1-6/12), about 0.29.
            return (1.0 - Math.sqrt(distXZ) / 12.0) * (1.0 - Math.abs(dy) / 12.0);
        }
    }

    /**
     * Pre-filter: return only those rigids that could contribute to any block
     * in the chunk rooted at (chunkBlockX, chunkBlockZ).
     */
    public static List<MockRigid> filterForChunk(
            List<MockRigid> allRigids, int chunkBlockX, int chunkBlockZ) {

        // Extend the column box by the kernel to catch rigids that start outside the chunk
        int searchX0 = chunkBlockX - 12;
        int searchZ0 = chunkBlockZ - 12;
        // A chunk spans block offsets 0 to 15, so the far edge is start plus 15, padded by the
        // same 12-block kernel.
        int searchX1 = chunkBlockX + 15 + 12;
        int searchZ1 = chunkBlockZ + 15 + 12;

        List<MockRigid> result = new ArrayList<>();
        for (int i = 0; i < allRigids.size(); i++) {
            MockRigid r = allRigids.get(i);
            if (r.box.intersects(searchX0, searchZ0, searchX1, searchZ1)) {
                result.add(r);
            }
        }
        return result;
    }
}
