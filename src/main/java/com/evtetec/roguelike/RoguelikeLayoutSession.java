/*
 * Builds one Roguelike dungeon layout a floor at a time instead of all at once. The constructor
 * creates a LayoutManager, adds an entrance room and reads the manager's floor list through
 * reflection. Each step call lays out one floor. finish runs any floors still left, writes the
 * rooms, origin and merged bounds back into the Dungeon, generates the entrance and tower, and
 * raises the global generation flag. All reflective handles are resolved once in the static
 * initializer; if any lookup fails, isAvailable returns false and the constructor throws. Age and
 * unloaded tick counters are only counted here, and callers decide what they mean.
 */
package com.evtetec.roguelike;

import com.google.common.base.Stopwatch;
import com.greymerk.roguelike.config.Config;
import com.greymerk.roguelike.debug.Debug;
import com.greymerk.roguelike.dungeon.Dungeon;
import com.greymerk.roguelike.dungeon.Floor;
import com.greymerk.roguelike.dungeon.layout.LayoutManager;
import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.dungeon.room.Room;
import com.greymerk.roguelike.dungeon.room.RoomProvider;
import com.greymerk.roguelike.dungeon.tower.RogueTower;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.editor.boundingbox.BoundingBox;
import com.greymerk.roguelike.settings.ILevelSettings;
import com.greymerk.roguelike.settings.LevelSettings;
import com.greymerk.roguelike.settings.dungeon.DungeonSettingsDefault;
import com.greymerk.roguelike.state.RoguelikeState;
import com.greymerk.roguelike.theme.Theme;
import com.mojang.serialization.JsonOps;
import com.evtetec.opt.OmgOpt;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.util.RandomSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a single Roguelike dungeon's LayoutManager one floor per step.
 * Uses reflection to reach non-public LayoutManager, Dungeon and RoguelikeState members.
 */
public class RoguelikeLayoutSession {

    private static final Logger LOGGER = LoggerFactory.getLogger("EvteTec");

    private static MethodHandle MH_CONNECT_BRANCHES;
    private static MethodHandle MH_PLACE_ROOM;
    private static MethodHandle MH_DETERMINE_EXITS;
    private static Field FIELD_FLOORS;
    private static Field FIELD_DUNGEON_ROOMS;
    private static Field FIELD_DUNGEON_ORIGIN;
    private static Field FIELD_DUNGEON_BB;
    private static Field FIELD_STATE_FLAG;
    /**
     * Set true only when every lookup in the static block succeeds; a partial failure can leave
     * earlier handles set and later ones null.
     */
    private static boolean INITIALIZED = false;

    static {
        // Failures are logged rather than rethrown, so class loading never fails; the invoke
        // helpers null-check each handle, which turns a missing one into a silent no-op.
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            
            Class<?> lmClass = LayoutManager.class;
            FIELD_FLOORS = lmClass.getDeclaredField("floors");
            FIELD_FLOORS.setAccessible(true);

            Method mConnect = lmClass.getDeclaredMethod("connectFloorBranches", 
                IWorldEditor.class, RandomSource.class, Floor.class, ILevelSettings.class);
            mConnect.setAccessible(true);
            // unreflect on an accessible Method gives a handle that skips access checks, but
            // invokeExact call sites must match its exact type (LayoutManager, IWorldEditor,
            // RandomSource, Floor, ILevelSettings) returning void.
            MH_CONNECT_BRANCHES = lookup.unreflect(mConnect);

            Method mPlace = lmClass.getDeclaredMethod("placeRoom", 
                IRoom.class, RandomSource.class, Floor.class, boolean.class);
            mPlace.setAccessible(true);
            MH_PLACE_ROOM = lookup.unreflect(mPlace);

            Method mExits = lmClass.getDeclaredMethod("determineExits", 
                IWorldEditor.class, RandomSource.class, Floor.class);
            mExits.setAccessible(true);
            MH_DETERMINE_EXITS = lookup.unreflect(mExits);

            Class<?> dungeonClass = Dungeon.class;
            FIELD_DUNGEON_ROOMS = dungeonClass.getDeclaredField("rooms");
            FIELD_DUNGEON_ROOMS.setAccessible(true);
            FIELD_DUNGEON_ORIGIN = dungeonClass.getDeclaredField("origin");
            FIELD_DUNGEON_ORIGIN.setAccessible(true);
            FIELD_DUNGEON_BB = dungeonClass.getDeclaredField("bb");
            FIELD_DUNGEON_BB.setAccessible(true);

            Class<?> stateClass = RoguelikeState.class;
            // getField finds only public fields, and setFlagForGenerationCheck writes this one
            // with a null receiver, which works only for a static field.
            FIELD_STATE_FLAG = stateClass.getField("flagForGenerationCheck");
            FIELD_STATE_FLAG.setAccessible(true);

            INITIALIZED = true;
        } catch (Throwable t) {
            LOGGER.warn("[Structure OMG] RoguelikeLayoutSession reflection setup failed: {}", t.getMessage());
            INITIALIZED = false;
        }
    }

    public static boolean isAvailable() {
        return INITIALIZED;
    }

    private final Dungeon dungeon;
    private final Coord surface;
    private final Coord entrancePos;
    private final int lastFloorDepth;
    private final LayoutManager layoutManager;
    private final IRoom entrance;
    private final DungeonSettingsDefault settings;
    private final List<Floor> floors;
    private final RandomSource towerRandom;
    private final Stopwatch stopwatch;
    
    private int floorIndex;
    private int ageTicks;
    private int unloadedTicks;
    private boolean finished;

    /**
     * Each call adds one tick, so the counter also serves as the age; calling once per tick
     * returns false for the first 100 calls and true from the 101st.
     */
    public boolean isTimedOut() {
        this.ageTicks++;
        return this.ageTicks > 100; // 5 seconds at 20 TPS
    }

    public int getAgeTicks() {
        return this.ageTicks;
    }

    /**
     * Returns the count after incrementing, so the first call after a reset returns 1.
     */
    public int incrementUnloadedTicks() {
        this.unloadedTicks++;
        return this.unloadedTicks;
    }

    public void resetUnloadedTicks() {
        this.unloadedTicks = 0;
    }

    public int getUnloadedTicks() {
        return this.unloadedTicks;
    }

    public RoguelikeLayoutSession(Dungeon dungeon, IWorldEditor editor) {
        if (!INITIALIZED) {
            throw new IllegalStateException("RoguelikeLayoutSession reflection not initialized");
        }

        this.dungeon = dungeon;
        // Seeded from the dungeon position and used only for the tower in finish, so the tower
        // does not depend on how many floor randoms were drawn.
        this.towerRandom = editor.getRandom(dungeon.getPos());

        this.stopwatch = Stopwatch.createStarted();
        Coord surf = editor.findSurface(dungeon.getPos());
        // The frozen surface is reused as the layout origin, the Dungeon origin and the debug file
        // name.
        this.surface = surf.copy().freeze();
        
        int depth = editor.getDungeonEntryDepth(this.surface);
        // The entrance shares the surface X and Z and sits at the editor's entry depth.
        this.entrancePos = this.surface.withY(depth).freeze();
        this.lastFloorDepth = editor.getInfo().getLastFloorDepth();

        this.layoutManager = new LayoutManager(this.surface, this.entrancePos, this.lastFloorDepth);
        this.entrance = Room.getInstance(
            Room.ENTRANCE,
            LevelSettings.fromType(LevelSettings.OAK),
            Coord.ZERO,
            this.entrancePos
        );
        // The entrance must be added before floors are read, since the manager builds its layout
        // from it.
        this.layoutManager.addEntrance(entrance);

        // With below-sea-level mode the settings start at the editor's first floor depth;
        // otherwise they start at the entrance height.
        int firstY = Config.ofBoolean(Config.BELOW_SEA_LEVEL)
                ? editor.getInfo().getFirstFloorDepth()
                : this.entrancePos.getY();

        this.settings = new DungeonSettingsDefault(firstY, this.lastFloorDepth);
        // The manager's own floor list is read once, and its size fixes how many step calls are
        // needed.
        this.floors = getLayoutFloors(this.layoutManager);

        this.floorIndex = 0;
        this.finished = false;
    }

    /**
     * Slices the generation of a single floor.
     */
    public boolean step(IWorldEditor editor) {
        // Once finished, further calls do nothing and report completion.
        if (this.finished) return true;
        
        // No floors to process
        if (this.floors == null || this.floors.isEmpty()) {
            this.finished = true;
            return true; // Completed immediately
        }

        if (this.floorIndex >= this.floors.size()) {
            this.finished = true;
            return true; // Completed
        }

        Floor floor = this.floors.get(this.floorIndex);
        RandomSource rand = editor.getRandom(floor.getOrigin());
        
        ILevelSettings levelSettings = this.settings.getLevel(floor.getOrigin().getY());
        // In below-sea-level mode, a floor above the first floor depth gets only a stairway; for
        // example, with first depth 40, a floor at Y 50 places a stairway and skips branches,
        // rooms and exits.
        boolean belowSeaLevelStairway = Config.ofBoolean(Config.BELOW_SEA_LEVEL) 
                && floor.getOrigin().getY() > editor.getInfo().getFirstFloorDepth();

        if (belowSeaLevelStairway) {
            IRoom room = Room.getInstance(Room.STAIRWAY, levelSettings);
            invokePlaceRoom(this.layoutManager, room, rand, floor, false);
        } else {
            invokeConnectFloorBranches(this.layoutManager, editor, rand, floor, levelSettings);

            RoomProvider roomProvider = levelSettings.getRooms();
            // The configured count is clamped to 1..1000 with a default of 20; for example, 0
            // becomes 1 and 5000 becomes 1000.
            int roomCount = Math.max(1, Math.min(1000,
                    Config.ofInteger(Config.ROOMS_PER_LEVEL).orElse(20)));

            List<Room> rooms = roomProvider.getRooms(rand, roomCount);
            for (int i = 0; i < rooms.size(); i++) {
                Room r = rooms.get(i);
                IRoom room = Room.getInstance(r, levelSettings);
                // The boolean passed for each room is drawn from the same floor random, so the
                // placement order affects every later draw.
                invokePlaceRoom(this.layoutManager, room, rand, floor, rand.nextBoolean());
            }

            // Exits are decided only after all of this floor's rooms are placed.
            invokeDetermineExits(this.layoutManager, editor, rand, floor);
        }

        // The index advances only after the floor's work completes; if a helper throws, the index
        // stays put and the next step retries the same floor.
        this.floorIndex++;
        OmgOpt.ROGUELIKE_FLOORS_SLICED.incrementAndGet();

        // Completion is reported on the same call that handles the last floor, so no extra empty
        // call is needed.
        if (this.floorIndex >= this.floors.size()) {
            this.finished = true;
            return true; // Completed
        }

        return false; // Not completed yet
    }

    /**
     * Completes the layout generation, merges bounding boxes, generates the entrance and tower,
     * saves the layout for debugging if enabled, and sets the generation flag.
     */
    public void finish(IWorldEditor editor) {
        // Any floors left are laid out synchronously before the layout is written back.
        if (!this.finished) {
            while (!this.step(editor)) {
            }
        }

        // Complete dungeon generation
        setDungeonOrigin(this.dungeon, this.surface);
        
        // The manager's room list is handed to the Dungeon as is and also drives the bounds merge
        // below.
        List<IRoom> allRooms = this.layoutManager.getRooms();
        setDungeonRooms(this.dungeon, allRooms);

        // Merge bounding boxes of the entrance and all rooms
        BoundingBox bb = getDungeonBb(this.dungeon);
        // If the Dungeon has no bounding box, merging is skipped and only rooms and origin are
        // written.
        if (bb != null) {
            if (entrance != null && entrance.getBoundingBox() != null) {
                if (entrance.getBoundingBox().isPresent()) {
                    bb.combine(entrance.getBoundingBox().get());
                }
            }
            if (allRooms != null) {
                for (int i = 0; i < allRooms.size(); i++) {
                    IRoom room = allRooms.get(i);
                    if (room != null && room.getBoundingBox() != null) {
                        if (room.getBoundingBox().isPresent()) {
                            bb.combine(room.getBoundingBox().get());
                        }
                    }
                }
            }
        }
        
        // Generate Entrance
        this.entrance.generate(editor);
        // Marks the entrance as generated after its blocks are placed.
        this.entrance.setGenerated(true);

        // Generate Tower
        RogueTower tower = new RogueTower();
        // The tower is built at the entrance position with the position-seeded random and the
        // tower theme.
        tower.generate(editor, this.towerRandom, Theme.getTheme(Theme.TOWER), this.entrancePos);

        // DEBUG: Write layout to file
        if (Debug.isOn()) {
            // A failure while encoding or writing the debug layout is swallowed so it cannot stop
            // completion.
            try {
                Debug.toFile(
                    editor,
                    this.surface.toString().replaceAll(" ", "_") + "_layout",
                    LayoutManager.CODEC
                        .encodeStart(JsonOps.INSTANCE, this.layoutManager)
                        .getOrThrow()
                );
            } catch (Throwable e) { }
        }

        Debug.info(this.surface + " Roguelike sliced layout took: " +
                this.stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");

        // Mark state dirty and set global generated state flag
        try {
            // Any error while marking the state dirty is ignored, so the flag and counter below
            // are still updated.
            var state = editor.getInfo().getState();
            if (state != null) state.setDirty();
        } catch (Throwable ignored) {
        }
        // Raised only after the rooms, bounds, entrance and tower are done.
        RoguelikeLayoutSession.setFlagForGenerationCheck(true);
        OmgOpt.ROGUELIKE_DUNGEONS_COMPLETED.incrementAndGet();
    }

    // Getters
    public Dungeon getDungeon() { return dungeon; }
    public Coord getSurface() { return surface; }
    public Coord getEntrancePos() { return entrancePos; }
    public int getLastFloorDepth() { return lastFloorDepth; }
    public LayoutManager getLayoutManager() { return layoutManager; }
    public List<Floor> getFloors() { return floors; }
    public int getFloorIndex() { return floorIndex; }
    /**
     * Returns 0 when the floor list could not be read.
     */
    public int getTotalFloors() { return floors != null ? floors.size() : 0; }
    public boolean isFinished() { return finished; }

    // Reflection invocation helpers
    private static void invokeConnectFloorBranches(LayoutManager lm, IWorldEditor editor, RandomSource rand, Floor floor, ILevelSettings settings) {
        // Does nothing when the handle is null; any throwable from the target is wrapped in a
        // RuntimeException, which propagates out of step.
        try {
            if (MH_CONNECT_BRANCHES != null) {
                MH_CONNECT_BRANCHES.invokeExact(lm, editor, rand, floor, settings);
            }
        } catch (Throwable t) {
            throw new RuntimeException("Failed to invoke connectFloorBranches", t);
        }
    }

    private static void invokePlaceRoom(LayoutManager lm, IRoom room, RandomSource rand, Floor floor, boolean flag) {
        try {
            if (MH_PLACE_ROOM != null) {
                MH_PLACE_ROOM.invokeExact(lm, room, rand, floor, flag);
            }
        } catch (Throwable t) {
            throw new RuntimeException("Failed to invoke placeRoom", t);
        }
    }

    private static void invokeDetermineExits(LayoutManager lm, IWorldEditor editor, RandomSource rand, Floor floor) {
        try {
            if (MH_DETERMINE_EXITS != null) {
                MH_DETERMINE_EXITS.invokeExact(lm, editor, rand, floor);
            }
        } catch (Throwable t) {
            throw new RuntimeException("Failed to invoke determineExits", t);
        }
    }

    /**
     * Returns null when the field was not resolved; step treats null or empty as an immediately
     * finished layout.
     */
    @SuppressWarnings("unchecked")
    private static List<Floor> getLayoutFloors(LayoutManager lm) {
        try {
            if (FIELD_FLOORS == null) return null;
            return (List<Floor>) FIELD_FLOORS.get(lm);
        } catch (Throwable t) {
            throw new RuntimeException("Failed to read floors from LayoutManager", t);
        }
    }

    private static void setDungeonRooms(Dungeon d, List<IRoom> rooms) {
        try {
            if (FIELD_DUNGEON_ROOMS != null) {
                FIELD_DUNGEON_ROOMS.set(d, rooms);
            }
        } catch (Throwable t) {
            throw new RuntimeException("Failed to set rooms on Dungeon", t);
        }
    }

    private static void setDungeonOrigin(Dungeon d, Coord pos) {
        try {
            if (FIELD_DUNGEON_ORIGIN != null) {
                FIELD_DUNGEON_ORIGIN.set(d, pos);
            }
        } catch (Throwable t) {
            throw new RuntimeException("Failed to set origin on Dungeon", t);
        }
    }

    private static BoundingBox getDungeonBb(Dungeon d) {
        try {
            if (FIELD_DUNGEON_BB == null) return null;
            return (BoundingBox) FIELD_DUNGEON_BB.get(d);
        } catch (Throwable t) {
            throw new RuntimeException("Failed to read bb from Dungeon", t);
        }
    }

    public static void setFlagForGenerationCheck(boolean val) {
        if (FIELD_STATE_FLAG != null) {
            try {
                // A failed write is ignored, so callers get no signal that the flag was not set.
                FIELD_STATE_FLAG.setBoolean(null, val);
            } catch (Throwable ignored) {}
        }
    }
}
