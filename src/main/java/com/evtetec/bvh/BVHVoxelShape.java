package com.evtetec.bvh;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BVHVoxelShape extends VoxelShape {
    
    /**
     * This tree holds the geometry of the shape.
     */
    public final SpatialStructureBVH bvh;

    public BVHVoxelShape(SpatialStructureBVH bvh) {
        // Empty placeholder shape for the base class; the geometry lives in the BVH
        super(BitSetDiscreteVoxelShape.withFilledBounds(0,0,0,0,0,0,0,0,0));
        this.bvh = bvh;
    }

    @Override
    public DoubleList getCoords(Direction.Axis axis) {
        // No coordinate lists are provided for this shape
        return null; 
    }
}
