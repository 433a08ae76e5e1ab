// Stand-in for the game (Minecraft): BlockBehaviour, only the members the mod uses.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class BlockStateBase {
    }
}
