// Stand-in for the game (Minecraft): Blocks, only the members the mod uses.
package net.minecraft.world.level.block;

/**
 * Bare blocks: STONE and DIRT report not solid, unlike the game; only WATER and LAVA count as
 * fluid sources.
 */
public class Blocks {
    public static final Block AIR = new Block();
    public static final Block NETHER_PORTAL = new NetherPortal();

    private static final class NetherPortal extends Block implements Portal {
    }

    public static final Block STONE = new Block();
    public static final Block DIRT = new Block();
    public static final Block BEDROCK = new Block();
    public static final Block WATER = new Block() { { fluidSource = true; } };
    public static final Block LAVA = new Block() { { fluidSource = true; } };
    public static final Block COBBLESTONE_WALL = new Block();
    public static final Block OAK_DOOR = new Block();
    public static final Block OAK_FENCE = new Block();
    public static final Block OAK_LEAVES = new Block();
    public static final Block OAK_SAPLING = new Block();
    public static final Block OAK_STAIRS = new Block();
    public static final Block REDSTONE_WIRE = new Block();
    public static final Block SHORT_DRY_GRASS = new Block();
    public static final Block TORCH = new Block();
    public static final Block VINE = new Block();

    public static final Block VOID_AIR = new Block();
}
