// Stand-in for the game (Minecraft): ReloadableServerRegistries, only the members the mod uses.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;

public class ReloadableServerRegistries {
    public static class Holder {
        private final HolderLookup.Provider lookup;

        public Holder(HolderLookup.Provider lookup) {
            this.lookup = lookup;
        }

        public HolderLookup.Provider lookup() { return lookup; }
    }
}
