package com.evtetec.bvh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Incremental Bounding Volume Hierarchy (BVH) tree for structure collision AABBs.
 *
 * Properties:
 *   - Incremental: items can be added one at a time as structure pieces are placed
 *   - Queryable: AABB intersection check against the tree
 *   - Simple top-down binary split (split on longest axis)
 */
public class SpatialStructureBVH {

    private static final int LEAF_CAPACITY = 4;
    private static final int MAX_DEPTH = 12;

    private double minX, minY, minZ, maxX, maxY, maxZ;
    private final int depth;

    // List of items (only populated in leaf nodes, or all nodes before a split)
    private List<AABB> items;
    
    private SpatialStructureBVH left;
    private SpatialStructureBVH right;

    public SpatialStructureBVH(AABB initialBox) {
        this(initialBox, 0);
    }

    private SpatialStructureBVH(AABB box, int depth) {
        this.minX = box.minX;
        this.minY = box.minY;
        this.minZ = box.minZ;
        this.maxX = box.maxX;
        this.maxY = box.maxY;
        this.maxZ = box.maxZ;
        this.depth = depth;
        this.items = new ArrayList<>(LEAF_CAPACITY);
        this.items.add(box);
    }

    /** Add a new structure piece to the tree. */
    public void insert(AABB box) {
        // Expand this node's envelope
        if (box.minX < minX) minX = box.minX;
        if (box.minY < minY) minY = box.minY;
        if (box.minZ < minZ) minZ = box.minZ;
        if (box.maxX > maxX) maxX = box.maxX;
        if (box.maxY > maxY) maxY = box.maxY;
        if (box.maxZ > maxZ) maxZ = box.maxZ;

        if (left != null && right != null) {
            // Already split, insert down
            double costLeft = expansion(left, box);
            double costRight = expansion(right, box);
            // Ties go left. The child whose volume grows least takes the box.
            if (costLeft <= costRight) {
                left.insert(box);
            } else {
                right.insert(box);
            }
        } else {
            // Not split yet, add to list
            items.add(box);
            // Depth caps splitting, so at MAX_DEPTH a leaf keeps growing past LEAF_CAPACITY
            // instead of recursing further.
            if (items.size() > LEAF_CAPACITY && depth < MAX_DEPTH) {
                split();
            }
        }
    }

    private static double expansion(SpatialStructureBVH node, AABB box) {
        double nx0 = Math.min(node.minX, box.minX);
        double nx1 = Math.max(node.maxX, box.maxX);
        double ny0 = Math.min(node.minY, box.minY);
        double ny1 = Math.max(node.maxY, box.maxY);
        double nz0 = Math.min(node.minZ, box.minZ);
        double nz1 = Math.max(node.maxZ, box.maxZ);

        // Flat boxes have zero volume, so expansion compares raw growth with no normalisation.
        double currentVol = (node.maxX - node.minX) * (node.maxY - node.minY) * (node.maxZ - node.minZ);
        double newVol = (nx1 - nx0) * (ny1 - ny0) * (nz1 - nz0);
        return newVol - currentVol;
    }

    /** Split this leaf node into left and right children on the longest axis. */
    private void split() {
        double spanX = maxX - minX;
        double spanY = maxY - minY;
        double spanZ = maxZ - minZ;

        int axis = 0; // 0=X, 1=Y, 2=Z
        // On equal spans X wins over Y and Z, and Y wins over Z.
        if (spanY > spanX && spanY >= spanZ) {
            axis = 1;
        } else if (spanZ > spanX && spanZ >= spanY) {
            axis = 2;
        }

        final int sortAxis = axis;
        items.sort((a, b) -> {
            double cA = centroid(a, sortAxis);
            double cB = centroid(b, sortAxis);
            return Double.compare(cA, cB);
        });

        // With more than LEAF_CAPACITY items, mid is at least 2, so both halves hold items; for 5
        // items the split is 2 and 3.
        int mid = items.size() / 2;
        List<AABB> leftItems = new ArrayList<>(items.subList(0, mid));
        List<AABB> rightItems = new ArrayList<>(items.subList(mid, items.size()));

        if (leftItems.isEmpty() || rightItems.isEmpty()) {
            return;
        }

        AABB leftBox = leftItems.get(0);
        // Each child is seeded with its first box and gets the rest through insert, so its
        // envelope grows to cover every item.
        left = new SpatialStructureBVH(leftBox, depth + 1);
        for (int i = 1; i < leftItems.size(); i++) {
            left.insert(leftItems.get(i));
        }

        AABB rightBox = rightItems.get(0);
        right = new SpatialStructureBVH(rightBox, depth + 1);
        for (int i = 1; i < rightItems.size(); i++) {
            right.insert(rightItems.get(i));
        }

        // Null items marks an inner node; intersects and insert both rely on this.
        items = null; // Clear items as they are now in children
    }

    private static double centroid(AABB aabb, int axis) {
        return switch (axis) {
            case 0 -> (aabb.minX + aabb.maxX) * 0.5;
            case 1 -> (aabb.minY + aabb.maxY) * 0.5;
            default -> (aabb.minZ + aabb.maxZ) * 0.5;
        };
    }

    /** Query whether the given AABB intersects any structure in the tree. */
    public boolean intersects(AABB target) {
        // Envelope test
        if (target.minX >= maxX || target.maxX <= minX ||
            target.minY >= maxY || target.maxY <= minY ||
            target.minZ >= maxZ || target.maxZ <= minZ) {
            return false;
        }

        if (items != null) {
            // Leaf node, check items
            for (int i = 0; i < items.size(); i++) {
                AABB item = items.get(i);
                if (target.minX < item.maxX && target.maxX > item.minX &&
                    target.minY < item.maxY && target.maxY > item.minY &&
                    target.minZ < item.maxZ && target.maxZ > item.minZ) {
                    return true;
                }
            }
            return false;
        }

        if (left != null && left.intersects(target)) {
            return true;
        }
        if (right != null && right.intersects(target)) {
            return true;
        }
        return false;
    }
}
