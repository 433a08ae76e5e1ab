// Stand-in for the game (Minecraft): Level, only the members the mod uses.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

/**
 * Imitates the game's level with public fields in place of real state: chunks sit in a map keyed
 * by packed position, and collision, entity and biome queries throw instead of answering.
 */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new Identifier("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(new Identifier("minecraft", "the_nether"));

    public MinecraftServer server;
    public boolean clientSide;
    public boolean debug;
    public int minY;
    public int height;
    public WorldBorder worldBorder = new WorldBorder();
    /** The loaded chunks by ChunkPos.pack. */
    public final Map<Long, LevelChunk> chunks = new HashMap<>();

    public MinecraftServer getServer() { return server; }

    public boolean isClientSide() { return clientSide; }

    public boolean isDebug() { return debug; }

    public boolean isInValidBounds(BlockPos pos) {
        return pos.getY() >= minY && pos.getY() < minY + height;
    }

    /**
     * A chunk not in the map gives null here, whereas the game's level loads or generates it.
     */
    public LevelChunk getChunk(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public boolean noBlockCollision(Entity entity, AABB box, boolean checkLiquid) {
        throw new UnsupportedOperationException("the stand-in has no block shapes");
    }

    public boolean noBorderCollision(Entity entity, AABB box) {
        WorldBorder b = worldBorder;
        return box.minX >= b.minX && box.maxX <= b.maxX && box.minZ >= b.minZ && box.maxZ <= b.maxZ;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
                                               List<? super T> out, int limit) {
        throw new UnsupportedOperationException("the stand-in level holds no entities");
    }

    public int getMaxY() { return minY + height - 1; }

    public int getMinY() { return minY; }

    /** A plain level holds no blocks: air everywhere (ServerLevel keeps the blocks set in it). */
    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }

    public RegistryAccess registryAccess;

    public RegistryAccess registryAccess() { return registryAccess; }

    /** A plain level has no chunk source; ServerLevel has its chunk cache. */
    public ChunkSource getChunkSource() { return null; }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        throw new UnsupportedOperationException("the stand-in level has no biome source");
    }

    public final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();

    public EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }

    /** A plain level has no dimension key; ServerLevel has its own. */
    public ResourceKey<Level> dimension() { return null; }
}
