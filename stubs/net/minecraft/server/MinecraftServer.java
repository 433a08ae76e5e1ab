// Stand-in for the game (Minecraft): MinecraftServer, only the members the mod uses.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.ReloadableServerRegistries;
import java.util.function.BooleanSupplier;
import net.minecraft.world.level.storage.LevelData;

/** A server with no players and one overworld. */
public class MinecraftServer {
    public final PlayerList playerList = new PlayerList(this);
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public Thread runningThread = Thread.currentThread();
    public int tickCount;
    public boolean dedicated = true;
    private Commands commands;
    private final StructureTemplateManager structureManager = new StructureTemplateManager();

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Thread getRunningThread() { return runningThread; }

    public boolean isSameThread() { return Thread.currentThread() == runningThread; }

    /** Built on first use, as the game builds its command tree once the server is up. */
    public Commands getCommands() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    /** The console: owner level, in the overworld at 0,0,0. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), new Vec3(0, 0, 0), Commands.LEVEL_OWNERS);
    }

    public boolean isDedicatedServer() { return dedicated; }

    public StructureTemplateManager getStructureManager() { return structureManager; }

    /** Loads the worlds; the stand-in's one overworld is built with the server, so nothing is left to load. */
    protected void loadLevel() { }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        return saveAllChunks(suppressLog, flush, force);
    }

    /** The world folder is {@code world/} in the working directory. */
    public Path getWorldPath(LevelResource resource) {
        return Paths.get("world").resolve(resource.id());
    }

    /** The stand-in has no chunks to write; it writes level.dat (the old one kept as level.dat_old). */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        // Holds only LevelName, Time and LastPlayed; the game's level.dat Data also records
        // DataVersion, spawn, game rules and more.
        CompoundTag data = new CompoundTag();
        data.put("LevelName", StringTag.valueOf("world"));
        data.put("Time", LongTag.valueOf(overworld().getGameTime()));
        data.put("LastPlayed", LongTag.valueOf(System.currentTimeMillis()));
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) Files.copy(file, getWorldPath(LevelResource.OLD_LEVEL_DATA_FILE), StandardCopyOption.REPLACE_EXISTING);
            // Writes straight into level.dat, while the game writes a temporary file and swaps it
            // in; a failed write here leaves level.dat_old as the only whole copy.
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    public boolean paused;

    public boolean isPaused() { return paused; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public ReloadableServerRegistries.Holder reloadableRegistries;

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public LevelData.RespawnData respawnData;

    public LevelData.RespawnData getRespawnData() { return respawnData; }

    /** Waits on the server thread until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) Thread.onSpinWait();
    }

    /** 26.3's name for getStructureManager. */
    public StructureTemplateManager getStructureTemplateManager() { return getStructureManager(); }

    private int emptyTicks;

    /** One server tick; the stand-in server has nothing of its own to tick. */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
    }
}
