// Stand-in for the game (Minecraft): ServerLevel, only the members the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    public final ResourceKey<Level> dimension;
    public DimensionType dimensionType;
    public long gameTime;
    public final List<ServerPlayer> players = new ArrayList<>();
    public final List<Entity> entities = new ArrayList<>();
    /** Packed positions of the chunks whose entities tick. */
    public final LongSet entityTickingChunks = new LongOpenHashSet();
    public final ServerChunkCache chunkSource = new ServerChunkCache(this);
    public final PortalForcer portalForcer = new PortalForcer();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public long getGameTime() { return gameTime; }

    public List<ServerPlayer> players() { return players; }

    public Iterable<Entity> getAllEntities() { return entities; }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return entityTickingChunks.contains(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** The nearest player within range blocks of the entity; a negative range means any distance. */
    public Player getNearestPlayer(Entity from, double range) {
        Player best = null;
        double bestSq = range < 0 ? Double.MAX_VALUE : range * range;
        for (ServerPlayer p : players) {
            double d = from.distanceToSqr(p);
            if (d <= bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public PortalForcer getPortalForcer() { return portalForcer; }

    /** The blocks set in this level; every other position holds air. */
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final LongSet forceLoadedChunks = new LongOpenHashSet();

    public LongSet getForceLoadedChunks() { return forceLoadedChunks; }

    public boolean isLoaded(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4) != null; }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored and true is always returned; the game returns false when nothing
        // changes.
        BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        entity.level = this;
        entities.add(entity);
        if (entity instanceof Mob mob) navigatingMobs.add(mob);
        return true;
    }

    /**
     * Does nothing here; the game ticks the entity and its passengers.
     */
    public void tickNonPassenger(Entity entity) {
    }

    /** The mobs that have a navigation, as the level tracks them. */
    public final Set<Mob> navigatingMobs = new HashSet<>();

    public boolean raining, thundering;

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (ServerPlayer p : players) {
            double dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
            if (p.isAlive() && dx * dx + dy * dy + dz * dz <= range * range) return true;
        }
        return false;
    }

    /** Whether blocks tick in the chunk at this packed position: here, where entities tick. */
    public boolean shouldTickBlocksAt(long chunkPos) { return entityTickingChunks.contains(chunkPos); }

    /** The chunk if it is loaded; the stand-in generates nothing, so a load is never started. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunk(x, z); }

    /** The entities of this level standing inside the box that pass the filter. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
                                               List<? super T> out) {
        // The type test is ignored here; the game uses it to pick entities of that type.
        for (Entity e : entities) {
            if (e.getX() >= box.minX && e.getX() <= box.maxX && e.getY() >= box.minY && e.getY() <= box.maxY
                    && e.getZ() >= box.minZ && e.getZ() <= box.maxZ && filter.test((T) e)) {
                out.add((T) e);
            }
        }
    }

    /** The nearest player within range blocks of the point (any distance when negative); spectators count unless skipSpectators. */
    public Player getNearestPlayer(double x, double y, double z, double range, boolean skipSpectators) {
        Player best = null;
        double bestSq = range < 0 ? Double.MAX_VALUE : range * range;
        for (ServerPlayer p : players) {
            if (skipSpectators && p.isSpectator()) continue;
            double d = p.distanceToSqr(x, y, z);
            if (d <= bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    private boolean isUpdatingNavigations;

    /** The stand-in has no clients to tell of a block change. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
