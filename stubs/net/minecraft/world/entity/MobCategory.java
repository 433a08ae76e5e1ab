// Stand-in for the game (Minecraft): MobCategory, only the members the mod uses.
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * No constants here; the game defines its categories.
     */
    ;

    private final boolean persistent;
    private final int despawnDistance;

    MobCategory(boolean persistent, int despawnDistance) {
        this.persistent = persistent;
        this.despawnDistance = despawnDistance;
    }

    public boolean isPersistent() { return persistent; }

    public int getDespawnDistance() { return despawnDistance; }
}
