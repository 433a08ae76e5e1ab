/*
 * Gives other code read and replace access to the Beardifier's private piece and junction lists,
 * and read access to its affected box, through interface methods that Mixin implements on
 * Beardifier.
 */
package com.evtetec.terrain.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read/write access to the Beardifier's private piece and junction lists, plus read access
 * to its affected box.
 */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    @Accessor("pieces") List<Beardifier.Rigid> evteTec$pieces();
    @Mutable @Accessor("pieces") void evteTec$setPieces(List<Beardifier.Rigid> pieces);
    @Accessor("junctions") List<JigsawJunction> evteTec$junctions();
    @Mutable @Accessor("junctions") void evteTec$setJunctions(List<JigsawJunction> junctions);
    @Accessor("affectedBox") BoundingBox evteTec$affectedBox();
}
