package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

/**
 * Compares the synchronous and the asynchronous player-save path on a temporary fake player
 * with a random uuid.
 * <p>
 * The player's data, advancements and stats files are saved once with the player save switch
 * turned off (synchronous) and once with it turned on (asynchronous, followed by a worker flush).
 * The three files must be byte-identical between both passes. Afterwards the switch is restored
 * and the temporary files are deleted.
 * <p>
 * Level check: with the level save switch on, {@code saveAllChunks(true, true, true)} is called and
 * {@code level.dat} is read again: it must have been rewritten and contain
 * {@code Data.Time == level.getGameTime()} of this save.
 */
public final class SaveTest {

    private SaveTest() {
    }

    public static List<String> run(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        // Both switches are captured first so the finally blocks can put back whatever was set
        // before the test, even when a pass throws.
        boolean savedPlayerSwitch = OmgOpt.asyncPlayerSave;
        boolean savedLevelSwitch = OmgOpt.asyncLevelSave;

        UUID id = UUID.randomUUID();
        ServerLevel level = server.overworld();
        net.minecraft.server.level.ServerPlayer player =
                new net.minecraft.server.level.ServerPlayer(server, level,
                        new com.mojang.authlib.GameProfile(id, "omgsavetest"),
                        net.minecraft.server.level.ClientInformation.createDefault());
        player.setPos(3.5, 100.0, -7.25);
        PlayerList list = server.getPlayerList();

        File playerFile = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat").toFile();
        File advFile = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json").toFile();
        File statFile = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json").toFile();
        try {
            // load the advancements and stats for this new fake player
            list.getPlayerAdvancements(player);
            list.getPlayerStats(player);

            // synchronous pass: flush first so no leftover queued write counts
            PlayerDataWriter.flush();
            PlayerDataWriter.resetCounters();
            OmgOpt.asyncPlayerSave = false;
            savePlayer(list, player);
            byte[] syncP = read(playerFile);
            byte[] syncA = read(advFile);
            byte[] syncS = read(statFile);
            // Taken before the async pass, so this count covers only the synchronous save.
            long syncCalls = PlayerDataWriter.SYNC_SAVES.get();

            // asynchronous pass
            OmgOpt.asyncPlayerSave = true;
            // The old files are deleted so a missing async write shows up as null (MISSING)
            // instead of passing against the sync bytes left on disk.
            Files.deleteIfExists(playerFile.toPath());
            Files.deleteIfExists(advFile.toPath());
            Files.deleteIfExists(statFile.toPath());
            savePlayer(list, player);
            // Sampled before flush(); after it the worker is always drained, so this is the only
            // point where a handed-over write is visible.
            boolean busy = PlayerDataWriter.busy();
            // The files are only complete after the flush, so reading before it could compare a
            // half-written file.
            PlayerDataWriter.flush();
            byte[] asyncP = read(playerFile);
            byte[] asyncA = read(advFile);
            byte[] asyncS = read(statFile);

            out.add("[savetest] player .dat: sync " + len(syncP) + " bytes, async "
                    + len(asyncP) + " bytes, identical " + Arrays.equals(syncP, asyncP));
            out.add("[savetest] advancements .json: sync " + len(syncA) + " bytes, async "
                    + len(asyncA) + " bytes, identical " + Arrays.equals(syncA, asyncA));
            out.add("[savetest] stats .json: sync " + len(syncS) + " bytes, async "
                    + len(asyncS) + " bytes, identical " + Arrays.equals(syncS, asyncS));
            out.add("[savetest] the async save returned with the worker "
                    + (busy ? "still busy (the write was handed over)"
                            : "already idle (nothing to hand over: shape gate said no, or the worker was quicker)")
                    + "; game's own saves counted " + syncCalls
                    + "; " + PlayerDataWriter.counters());
            // the async path must really have been exercised, otherwise this comparison is
            // just sync vs sync; it is only required when the storage shape is vanilla
            boolean exercised = PlayerDataWriter.QUEUED.get() > 0;
            boolean required = PlayerDataWriter.shapeIsVanilla();
            out.add("[savetest] async path exercised: " + exercised
                    + (required ? "" : " (not required here: this loader keeps the player file synchronous)"));
            // A null sync read fails the test, because two missing files would otherwise compare
            // as equal.
            boolean ok = syncP != null && syncA != null && syncS != null
                    && Arrays.equals(syncP, asyncP) && Arrays.equals(syncA, asyncA)
                    && Arrays.equals(syncS, asyncS) && (exercised || !required);
            out.add("[savetest] RESULT players: " + (ok ? "PASS" : "FAIL"));
        } catch (Throwable t) {
            out.add("[savetest] RESULT players: ERROR " + t);
            EvteTecOptimization.LOGGER.warn("[savetest] failed", t);
        } finally {
            // Restored before the flush so no later save from the game is routed through a switch
            // the test left on.
            OmgOpt.asyncPlayerSave = savedPlayerSwitch;
            try {
                // Flush before deleting, or a queued write could recreate the files after they
                // were removed.
                PlayerDataWriter.flush();
                Files.deleteIfExists(playerFile.toPath());
                Files.deleteIfExists(advFile.toPath());
                Files.deleteIfExists(statFile.toPath());
            } catch (Exception ignored) {
            }
        }

        // ---- live level.dat check on the running world --------------------------------
        try {
            OmgOpt.asyncLevelSave = true;
            File levelDat = server.getWorldPath(LevelResource.LEVEL_DATA_FILE).toFile();
            // lastModified is 0 when the file does not exist, so any written file then counts as
            // rewritten.
            long before = levelDat.lastModified();
            // wait so the file's modification time can move at all
            Thread.sleep(1100);
            // Read before the save so Data.Time can be matched exactly against what this save
            // wrote.
            long gameTime = level.getGameTime();
            long wallBefore = System.currentTimeMillis();
            server.saveAllChunks(true, true, true);
            long after = levelDat.lastModified();
            CompoundTag tag = NbtIo.readCompressed(levelDat.toPath(), NbtAccounter.unlimitedHeap());
            CompoundTag data = tag.getCompoundOrEmpty("Data");
            boolean named = data.contains("LevelName");
            long fileTime = data.getLongOr("Time", -1);
            long lastPlayed = data.getLongOr("LastPlayed", -1);
            // the save must have written THIS moment, not an old snapshot
            boolean thisSave = fileTime == gameTime && lastPlayed >= wallBefore;
            out.add("[savetest] level.dat after the forced save: rewritten " + (after > before)
                    + ", readable " + named + ", Data.Time " + fileTime + " (game time " + gameTime
                    + "), Data.LastPlayed " + lastPlayed + " (save started " + wallBefore
                    + "), content is THIS save " + thisSave
                    + ", level.dat_old exists "
                    + server.getWorldPath(LevelResource.OLD_LEVEL_DATA_FILE).toFile().isFile());
            out.add("[savetest] RESULT level: " + (after > before && named && thisSave ? "PASS" : "FAIL"));
        } catch (Throwable t) {
            out.add("[savetest] RESULT level: ERROR " + t);
        } finally {
            OmgOpt.asyncLevelSave = savedLevelSwitch;
        }
        return out;
    }

    /**
     * Saves only this fake player's three per-player pieces. {@code PlayerList}'s
     * {@code PlayerDataStorage} field is read through reflection.
     */
    private static void savePlayer(PlayerList list,
            net.minecraft.server.level.ServerPlayer player) throws ReflectiveOperationException {
        PlayerDataStorage storage = null;
        // The field is found by type, not by name, so it still works under differing field names;
        // if several match, the last one wins.
        for (java.lang.reflect.Field field : PlayerList.class.getDeclaredFields()) {
            if (field.getType() == PlayerDataStorage.class) {
                field.setAccessible(true);
                storage = (PlayerDataStorage) field.get(list);
            }
        }
        if (storage == null) {
            throw new IllegalStateException("PlayerList has no PlayerDataStorage field");
        }
        storage.save(player);
        list.getPlayerStats(player).save();
        list.getPlayerAdvancements(player).save();
    }

    /**
     * Returns null both for a missing file and a read error, so the callers treat both as MISSING.
     */
    private static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String len(byte[] bytes) {
        return bytes == null ? "MISSING" : Integer.toString(bytes.length);
    }
}
