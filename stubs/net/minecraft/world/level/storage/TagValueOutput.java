// Stand-in for the game (Minecraft): TagValueOutput, only the members the mod uses.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** An output that saves into a CompoundTag. */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput();
    }

    /** The tag written so far (the live tag, not a copy). */
    public CompoundTag buildResult() { return tag; }

    public boolean isEmpty() { return tag.isEmpty(); }
}
