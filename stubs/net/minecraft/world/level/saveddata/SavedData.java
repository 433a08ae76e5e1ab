// Stand-in for the game (Minecraft): SavedData, only the members the mod uses.
package net.minecraft.world.level.saveddata;

public class SavedData {

    private boolean dirty;

    public boolean isDirty() { return dirty; }

    public void setDirty(boolean dirty) { this.dirty = dirty; }
}
