package com.evtetec.terrain;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Accessor fuer die Pieces und Junctions einer {@link Beardifier}.
 */
public interface BeardifierAccessor {
    List<Beardifier.Rigid> evteTec$pieces();

    void evteTec$setPieces(List<Beardifier.Rigid> pieces);

    List<JigsawJunction> evteTec$junctions();

    void evteTec$setJunctions(List<JigsawJunction> junctions);

    /** Setzt die Iteratoren ueber Pieces und Junctions. */
    void evteTec$setIterators(ObjectListIterator<Beardifier.Rigid> pieceIterator,
                                   ObjectListIterator<JigsawJunction> junctionIterator);

    /** Bounding-Box des Bereichs, in dem Pieces und Junctions die Dichte beeinflussen koennen. */
    BoundingBox evteTec$affectedBox();
}
