// Stand-in for the game (Minecraft): DataFixTypes, only the members the mod uses.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    STRUCTURE;

    /** The stand-in's data fixer has no fixes: the tag comes back as it is. */
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return tag;
    }
}
