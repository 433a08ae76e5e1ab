package com.evtetec.terrain.mixin.v263;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The one field the column structure is built from. */
@Mixin(Beardifier.class)
public interface BeardifierBoxAccess {
  /**
   * May be null; callers must check before building columns from it.
   */
  @Accessor("affectedBox")
  @Nullable
  BoundingBox evteTec$affectedBox();
}
