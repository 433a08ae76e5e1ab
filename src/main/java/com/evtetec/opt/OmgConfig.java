/*
 * Holds the catalogue of every setting as Option records and turns it into the commented
 * properties template, the config file and its .example copy under config/, and the text behind
 * /omgopt config show, reload and save. options() rebuilds the list on each call, and its order is
 * the display order everywhere. liveValues() reads what the running switches hold and
 * configuredValues() what the file, flags and overrides give, through OmgOpt and TickBudget;
 * show() compares the two maps to flag values changed in game. save() writes the live values back
 * into the file text through applyValues(), which edits lines in place before it appends any.
 */
package com.evtetec.opt;

import com.evtetec.platform.GameVersion;
import com.evtetec.tickbudget.TickBudget;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static. Each public entry point recomputes its answer from options() and from
 * the OmgOpt and TickBudget state at the moment of the call, so no catalogue and no value map is
 * kept between calls. The only state carried from one call to the next is the ENSURED flag.
 */
public final class OmgConfig {

    /**
     * Base name of the settings file. configFile() places it under config/, ensureFiles(Path) also
     * writes FILE_NAME + ".example" beside it, and save() first writes FILE_NAME + ".tmp" and then
     * moves that over the real file.
     */
    public static final String FILE_NAME = "structure_omg_optimization.properties";

    /**
     * The logger is looked up by a fixed name rather than by this class. In this class only the
     * ensureFiles methods log: an info line when the main file is created, and warnings for write
     * failures and for unknown keys.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("structure_omg_optimization");
    /**
     * Set by the first call of ensureFiles(). compareAndSet lets exactly one caller through even
     * when several threads call at once. The flag stays set when that attempt fails, so the files
     * are attempted at most once per process and a failure is logged but not retried.
     */
    private static final AtomicBoolean ENSURED = new AtomicBoolean();

    // the active form of a line:        key=value
    // the commented form of a line:     #key=value  (removing the # turns it on)
    private static final Pattern ACTIVE = Pattern.compile("^([A-Za-z0-9_.]+)\\s*=(.*)$");
    /**
     * Stricter than ACTIVE: the key must follow the # directly and the = must follow the key with
     * no blank, which is exactly the shape template() writes ("#key=default"). A hand-written "#
     * key=value" or a doc line such as "# default: true" does not match, so applyValues() never
     * turns a prose comment into a setting.
     */
    private static final Pattern COMMENTED = Pattern.compile("^#([A-Za-z0-9_.]+)=(.*)$");

    /**
     * Group names serve twice. template() and show() print them as section headers, and options()
     * and gateInfo() compare them with equals to decide where a tick-budget gate goes. Editing the
     * text changes the headers and keeps the grouping, because every use goes through these
     * constants.
     */
    private static final String G_GENERAL = "General";
    /**
     * The only group options() tests by equality. A gate whose GateInfo carries exactly this
     * string is added in the universal block; every other gate is handled by the mod-specific
     * loop.
     */
    private static final String G_UNIVERSAL = "UNIVERSAL mechanisms - work for every mod and the base game";
    /**
     * Shared by gateInfo("roguelike") and by the roguelike.* options that options() adds right
     * after that gate. Because they share it, the gate and its keys print under one header in the
     * template and in show().
     */
    private static final String G_ROGUELIKE = "MOD-SPECIFIC: Roguelike Dungeons - does nothing when that mod is not installed";

    /**
     * Group of the c2me.* options. options() adds them after all tick-budget gates, whichever
     * gates the snapshot holds, so they form one contiguous section.
     */
    private static final String G_C2ME = "MOD-SPECIFIC: C2ME - does nothing when that mod is not installed";

    /**
     * Group of the template-cache options. Every entry in it is built with live = false and
     * restart = true, so the template tags each one with [restart].
     */
    private static final String G_CACHE = "Template cache (managed by the cache module)";
    /**
     * Group of tickwatch and of the .verify, .check_all and .plant diagnostics. Every entry in it
     * is built with restart = true, so each prints the [restart] tag in the template and ",
     * restart" in show().
     */
    private static final String G_DIAG = "Diagnostics";

    // the group and the texts of a tick-budget gate; a gate without an entry here gets
    // a MOD-SPECIFIC group and generic texts under its own name
    private record GateInfo(String group, String what, String enabledDoc) {
    }

    /**
     * Only "roguelike" and "autosave" have fixed entries. Any other gate name gets the group
     * "MOD-SPECIFIC: " plus the name, which can never equal G_UNIVERSAL, so an unknown gate always
     * lands in the mod-specific loop of options(). For example, gateInfo("foo") gives group
     * "MOD-SPECIFIC: foo" and what "the work of the mod 'foo'". A new record is built on each
     * call; options() asks three times per gate (two loop tests and addGate).
     */
    private static GateInfo gateInfo(String mod) {
        return switch (mod) {
            // The 'what' text of this entry is spliced into the slice and budget docs that
            // addGate() builds. Its group is G_ROGUELIKE, the same group as the roguelike.* keys
            // added right after this gate.
            case "roguelike" -> new GateInfo(G_ROGUELIKE,
                    "Roguelike Dungeons room building",
                    "Master switch of the whole Roguelike Dungeons integration: false turns off "
                            + "everything in this section (the room time budget AND the chunk guard); "
                            + "rooms are then built exactly as without this mod.");
            // The one gate name mapped to G_UNIVERSAL, so it is the only gate that the first loop
            // in options() adds. Its budget doc then reads "Once a tick has spent this many ms on
            // the periodic entity autosave, ...".
            case "autosave" -> new GateInfo(G_UNIVERSAL,
                    "the periodic entity autosave",
                    "Spread the periodic autosave over several ticks. Every 5 minutes the base "
                            + "game writes the entities of ALL loaded chunks and walks every chunk to "
                            + "save it, in ONE tick (250-490 ms on a busy world); this does a few "
                            + "chunks per tick instead. Saving on exit and /save-all flush are not "
                            + "changed. Works with every mod.");
            // Fallback for every other gate name. The texts only repeat the name, so a gate named
            // "x" documents its switch as "Spread the work of the mod 'x' over several ticks."
            default -> new GateInfo("MOD-SPECIFIC: " + mod,
                    "the work of the mod '" + mod + "'",
                    "Spread the work of the mod '" + mod + "' over several ticks.");
        };
    }

    /** One configurable option: its key, default, how to show and how to edit it. */
    public record Option(String key, String kind, String def, String range,
                         String group, boolean live, boolean restart, String doc) {
    }

    /**
     * The private constructor prevents instances of this static-only holder.
     */
    private OmgConfig() {
    }

    // ---- the option catalogue ----

    public static List<Option> options() {
        // Built fresh on every call. optionKeys(), template(), defaultsByKey() and show() each
        // call options(), so each also re-reads TickBudget.defaultsSnapshot() and
        // GameVersion.is263(). The add order is the display order: template() and show() print a
        // header whenever an entry's group differs from the entry before it, so an entry added
        // outside its group's block starts a second header for that group.
        List<Option> o = new ArrayList<>();
        // --- General: the master switch of the whole mod ---
        o.add(new Option("enabled", "bool", "true", "", G_GENERAL, false, false,
                "Master switch of the whole mod: false turns every optimization below off "
                        + "at once (universal and mod-specific)."));
        // --- UNIVERSAL mechanisms - work for every mod and the base game ---
        o.add(new Option("universal.entity_index", "bool", "true", "", G_UNIVERSAL, true, false,
                "@e[type=...] and every getEntities(EntityType) walk one list per entity type "
                        + "instead of every entity in the level. Same entities, same order. Helps packs "
                        + "whose datapacks run selectors every tick."));
        // The catalogue only lists the key. The live value is OmgOpt.entityVerify and the
        // configured one is OmgOpt.configEntityVerify(), both named by hand in liveValues() and
        // configuredValues(). A new option needs a line in both maps as well as here; otherwise
        // show() falls back to the raw config text for it, and save() never writes it.
        o.add(new Option("universal.entity_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Also run the vanilla walk and compare it with the index on every lookup (slow). "
                        + "Proves the index in your own pack; on the first difference the index "
                        + "switches itself off. Counters: /omgopt status."));
        // The default is the string "true". template() prints it verbatim after "default:" and as
        // "#universal.predicate_fast=true", and applyValues() compares the live Boolean.toString
        // text with it by string equality, so a live "true" counts as default.
        o.add(new Option("universal.predicate_fast", "bool", "true", "", G_UNIVERSAL, true, false,
                "@e[predicate=...] is answered without building a loot context for every entity, "
                        + "for predicates made of entity_properties, all_of, any_of and inverted "
                        + "(the same calls the game makes, without the envelope); any other "
                        + "condition runs the game's own code. Helps datapacks that run such "
                        + "selectors every tick over thousands of entities."));
        o.add(new Option("universal.predicate_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Also run the game's own evaluation for every such predicate and compare (slow). "
                        + "On the first difference the fast path switches itself off and the "
                        + "game's answer is used. Counters: /omgopt status."));
        // The range "0..200" is display text only: template() prints it after "values:", and
        // nothing in this class checks a value against it. The live value is
        // OmgOpt.chunkSendBudgetMs and the configured value is OmgOpt.configChunkSendBudgetMs();
        // both are turned into decimal text.
        o.add(new Option("universal.chunk_send_budget_ms", "int", "20", "0..200", G_UNIVERSAL, true, false,
                "Chunk packets for a player are built within this many ms per tick (less when the "
                        + "tick is already long, never fewer than 4 chunks); the rest go out on the next "
                        + "ticks, nearest first. Cuts the 120-200 ms ticks where a few dozen chunks were "
                        + "packed at once. Packet contents are unchanged; during a fast flight or a "
                        + "teleport chunks can appear a few ticks later. The first 10 s after joining "
                        + "are not paced. 0 = the game's own behaviour."));
        // The live map reads this key from OmgOpt.navAuto, while OmgOpt.navWalk feeds
        // roguelike.nav_walk. The two names are easy to swap in liveValues(), and swapping them
        // would show and save one switch under the other's key.
        o.add(new Option("universal.nav_walk", "bool", "true", "", G_UNIVERSAL, true, false,
                "Any burst of block changes in one tick (a dungeon room, a WorldEdit paste, /fill, a "
                        + "structure placed on the server thread): the per-block walk that asks every "
                        + "mob \"must you re-plan your path?\" asks only the mobs that can still say "
                        + "yes - a live path, not waiting for a recompute, and close enough for the "
                        + "game's own distance test to be able to say yes - in the same moment and "
                        + "with the same recompute as the game. The same mobs re-plan at the same "
                        + "blocks; no block, structure or seed is affected. Falls back to the game's "
                        + "walk when a tick keeps changing the mobs (rebuild cap) or when the game's "
                        + "classes differ. The first real flight: 158 million questions, none of "
                        + "them yes."));
        // An int whose range "8..4096" appears in the template only. save() writes
        // Integer.toString(OmgOpt.navThreshold) back, so any value the live field holds is written
        // as it stands.
        o.add(new Option("universal.nav_walk.threshold", "int", "32", "8..4096", G_UNIVERSAL, true, false,
                "Block changes in one tick and one level after which the window opens (ordinary play "
                        + "stays below it, so nothing changes there)."));
        o.add(new Option("universal.nav_walk.verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "For every changed block also ask every mob the slow way and compare (slow). On a "
                        + "difference the slow answer is used. Counters: /omgopt status."));
        // Boolean with default "true". While live and at its default, save() writes it only when
        // the file already has an active "universal.autosave_split=" line; the commented template
        // line alone is left untouched.
        o.add(new Option("universal.autosave_split", "bool", "true", "", G_UNIVERSAL, true, false,
                "Splits periodic world autosave across consecutive ticks: player data is saved on "
                        + "tick T, while chunk and world data are saved on tick T+1. Prevents the "
                        + "simultaneous 150+ ms spike on world autosave ticks. The window: the autosave "
                        + "is complete some ticks later than vanilla completes it, so a process killed "
                        + "inside it loses that autosave (a kill after it loses nothing more than "
                        + "vanilla does). /save-all, /save-all flush, the pause and the stop of the "
                        + "server are never deferred."));
        // With a default of "false", save() writes this key only when the live value is "true" or
        // when the file already has an active line for it. At "false", with only the commented
        // template line present, applyValues() skips it, so the file keeps
        // "#universal.spawner_vertical_clamp=false".
        o.add(new Option("universal.spawner_vertical_clamp", "bool", "false", "", G_UNIVERSAL, true, false,
                "Skips a natural mob spawn attempt whose start position is more than "
                        + "max(spawner_vertical_distance, 148) blocks above or below EVERY player "
                        + "(monster, ambient and water categories only; animals and MISC are never "
                        + "skipped). A mob spawned there would be removed on its first tick, because "
                        + "the game discards such mobs beyond 128 blocks from the nearest player, so "
                        + "a player sees no difference; only the random numbers the skipped attempt "
                        + "would have drawn are not drawn. Saves the tick time of attempts inside "
                        + "caves while flying high (or on the surface while mining deep)."));
        // The constructor call spans two lines because of its length; the range "16..256" is
        // printed by template() only. liveValues() reports OmgOpt.spawnerVerticalDistance through
        // Integer.toString, and save() writes that text back unchanged.
        o.add(new Option("universal.spawner_vertical_distance", "int", "64", "16..256", G_UNIVERSAL,
                true, false,
                "Maximum vertical distance in blocks between a player and candidate spawn "
                        + "position for mob spawning to occur."));
        // Off by default, like the other gameplay-changing entries. liveValues() reads
        // OmgOpt.spawnerChunkPacing and configuredValues() reads
        // OmgOpt.configSpawnerChunkPacing(); a difference between the two makes show() append the
        // set-in-game note.
        o.add(new Option("universal.spawner_chunk_pacing", "bool", "false", "", G_UNIVERSAL,
                true, false,
                "OFF by default because it changes gameplay: on every other tick (checkerboard "
                        + "of chunk x + z + game time) natural mob spawning skips a chunk that is "
                        + "more than 2 chunks (a 5 x 5 chunk box) away from every player, so mobs "
                        + "spawn at about HALF the vanilla attempt rate there (a mob farm whose "
                        + "spawn platform is farther than 2 chunks from the player refills more "
                        + "slowly). It also refuses a spawn of a category whose global mob cap is "
                        + "already full when the chunk's turn comes, where vanilla lets a tick "
                        + "overshoot the cap by a few. In return the skipped attempts cost no "
                        + "tick time (fewer tick spikes while flying over loaded chunks)."));
        // The range "0..1000" is printed in the template; its lower end 0 is the value the doc
        // gives for no limit. Live OmgOpt.autosaveSavesPerTick and configured
        // OmgOpt.configAutosaveSavesPerTick() are compared as text in show().
        o.add(new Option("universal.autosave_slice.saves_per_tick", "int", "8", "0..1000",
                G_UNIVERSAL, true, false,
                "Most chunks the periodic autosave may really copy (and queue for writing) in "
                        + "one tick; 0 = no limit besides the time budget. Each copy allocates a "
                        + "whole chunk, so a burst of them on a nearly full heap shows up as "
                        + "100-1000 ms allocation stalls of the garbage collector. A chunk left "
                        + "over is saved a tick later (the sweep of 17,000 new chunks takes ~45 s "
                        + "instead of 1.5 s); stopping the server and /save-all flush are not "
                        + "limited."));
        // The three mobcount_bound keys are consecutive and share G_UNIVERSAL, so they print
        // together. The switch's live value is OmgOpt.mobCountBound, and the two numbers below
        // feed OmgOpt.mobCountBoundChunks and OmgOpt.mobCountBoundDistance.
        o.add(new Option("universal.mobcount_bound", "bool", "false", "", G_UNIVERSAL, true, false,
                "OFF by default (it changes the mob cap, so it is not identical to the game). "
                        + "When very many chunks are loaded (mobcount_bound.chunks), the "
                        + "mob-cap count every tick (NaturalSpawner.createState) looks only at "
                        + "the entities within mobcount_bound.distance blocks of a player "
                        + "instead of every entity of the dimension. Cuts the 150-1400 ms ticks "
                        + "after a long fast flight. WHAT DIFFERS: mobs farther away stop "
                        + "counting toward the global cap, so more mobs can spawn near the "
                        + "player than the game would allow while the count is bounded; below "
                        + "the chunk threshold nothing changes."));
        // Default "14000" with range "500..200000", printed as "# default: 14000   values:
        // 500..200000". The catalogue does not clamp the number; the configured side comes from
        // OmgOpt.configMobCountBoundChunks().
        o.add(new Option("universal.mobcount_bound.chunks", "int", "14000", "500..200000",
                G_UNIVERSAL, true, false,
                "Loaded-chunk count above which the mob-cap count is bounded. Ordinary play "
                        + "stays below it (one player with a view distance of 55 chunks keeps "
                        + "about 12,300 chunks loaded); only a pile-up after a long fast flight "
                        + "passes it."));
        o.add(new Option("universal.mobcount_bound.distance", "int", "192", "128..1024", G_UNIVERSAL,
                true, false,
                "Blocks around each player whose entities still count toward the mob caps "
                        + "when the count is bounded."));
        // Built with live = false and restart = true, and neither liveValues() nor
        // configuredValues() names this key. show() therefore prints the trimmed raw
        // TickBudget.config value or "true" for it and never adds the set-in-game note, and save()
        // does not write it. show() also asks AutoPreset.last() when it labels other keys "auto
        // preset".
        o.add(new Option("auto_preset", "bool", "true", "", G_UNIVERSAL, false, true,
                "2.0.5: at start the mod looks at the game (Minecraft 26.2 or 26.3, the loader, "
                        + "whether C2ME / TerraBlender / Biolith are installed) and switches on the "
                        + "speed options that were world-checked for that situation (what the presets "
                        + "of the 2.0.4 release listed); an unknown situation switches nothing on. "
                        + "false = no automatic choice. An option you name yourself (in this file or "
                        + "as a JVM flag, =false included) is never touched by it. The log line "
                        + "'[Structure OMG auto preset]' says what was chosen and why. Read at start "
                        + "(restart needed)."));
        // The live value comes from OmgOpt.terrainAquifer and the configured value from
        // configMaster() && configBool(key, true). With the master switch off, the configured side
        // reads false whatever the file says.
        o.add(new Option("terrain.aquifer_decorator", "bool", "true", "", G_UNIVERSAL, true, false,
                "World generation: RESERVED KEY, no code reads it in this build, setting it "
                        + "changes nothing. (The aquifer shortcuts that exist are "
                        + "terrain.aquifer_uniform and terrain.dofill_sky_skip; auto_preset switches "
                        + "aquifer_uniform on only for Minecraft 26.2 on Fabric with C2ME and "
                        + "dofill_sky_skip only for 26.3 on Forge without C2ME, otherwise both are "
                        + "off.)"));
        o.add(new Option("terrain.biome_memo", "bool", "true", "", G_UNIVERSAL, true, false,
                "World generation: memoizes quart-cell noise biome lookups and "
                        + "LinearCongruentialGenerator distance arithmetic within WorldGenRegion. "
                        + "100% bit-exact (0 mismatches), cuts millions of redundant palette reads "
                        + "during surface rules and feature placement."));
        // The default is computed per run: Boolean.toString(!GameVersion.is263()) gives "false"
        // where is263() is true and "true" otherwise. So template(), defaultsByKey() and the
        // .example file differ between the two games, and configuredValues() uses the same
        // !is263() fallback, so both sides agree on what the default is.
        o.add(new Option("terrain.beardifier_filter", "bool",
                Boolean.toString(!GameVersion.is263()), "", G_UNIVERSAL, true, false,
                "World generation: the terrain shaped around structures (Beardifier) is computed "
                        + "from only the pieces that can reach each column and height instead of "
                        + "every piece of the chunk. Bit-for-bit the same density (a piece that is "
                        + "too far away adds exactly +0.0), so the same terrain and the same seed "
                        + "results; C2ME's faster Beardifier keeps doing the arithmetic. Helps "
                        + "worlds with many structures (46 % of the generation samples on 26.2 "
                        + "with 72x structures). Off when another mod keeps its own fields on "
                        + "the Beardifier (YungsApi, MoogsStructureLib). Default: ON on Minecraft "
                        + "26.2, OFF on 26.3: there, beside MoogsStructureLib and C2ME, it changed "
                        + "the world in our measurement (the narrowing froze the piece arrays of "
                        + "C2ME; fixed in the 2.0.4 tree, exact now, but it gains no time on 26.3)."));
        // The live value is read from OmgOpt.terrainClimateColumns. The key and the field name
        // differ, so trace this option by its key string in liveValues().
        o.add(new Option("terrain.climate_column_cache", "bool", "true", "",
                G_UNIVERSAL, true, false,
                "Minecraft 26.2, biome fill: the climate values that do not depend on y "
                        + "(temperature, humidity, continentalness, erosion, weirdness) are "
                        + "evaluated once per quart column and reused for the other heights of "
                        + "the column; only depth is evaluated for each. The same numbers, so "
                        + "the same biomes: the first 1 000 reuses and then every 64th one are "
                        + "also computed the game's way and compared, and on the first "
                        + "difference (a datapack whose climate depends on y) the cache switches "
                        + "itself off. Measured on the 58-mod pack: generation -3.3 % (20.5 -> "
                        + "19.8 s), 1 000 448 samples reused, 1 002 558 compared, 0 differences. "
                        + "Needs a restart."));
        // The live value is OmgOpt.fastPaletteNbt; the configured value is configMaster() &&
        // configBool(key, true), with the catalogue default "true" as the second argument.
        o.add(new Option("universal.fast_palette_nbt", "bool", "true", "",
                G_UNIVERSAL, true, false,
                "Minecraft 26.2, chunk save: the block-state and biome containers of a "
                        + "section are written to NBT directly ({palette: [...], data: "
                        + "[J;...]}, the game's own pack()) instead of through the "
                        + "DataFixerUpper codec chains, which allocated 6 % of the bytes of "
                        + "the generation threads. The same tags: the first 20 000 containers "
                        + "are also encoded by the game's codec and compared with equals; on "
                        + "the first difference the direct writer switches itself off. Needs "
                        + "a restart."));
        // Built with live = true and restart = false, so template() prints no [restart] tag for
        // it. liveValues() reads OmgOpt.jitTuning, and configuredValues() gates the file value
        // with configMaster().
        o.add(new Option("universal.jit_tuning", "bool", "true", "",
                G_UNIVERSAL, true, false,
                "Release 2.0.1: while NOBODY is online (a server that starts, generates or "
                        + "pre-generates, e.g. with Chunky) the mod makes HotSpot's C2 compiler "
                        + "start 4x later (Tier4InvocationThreshold, Tier4MinInvocationThreshold, "
                        + "Tier4CompileThreshold, Tier4BackEdgeThreshold, written in place through "
                        + "HotSpot's published flag table, nothing to add to the start command): "
                        + "fewer compiles on an incomplete profile and fewer roll-backs. Measured "
                        + "on the 58-mod pack: generation of a fresh world -3...-5 % and 4-6 % "
                        + "less process CPU. The moment the first player is online the JVM's own "
                        + "values are written back, so a running server keeps the game's compile "
                        + "timing (same-jar tick A/B with the option off: idle mean tick 9.83 -> "
                        + "9.56 ms, flight 7.95 -> 8.01 ms = no difference beyond the noise). A "
                        + "flag you set yourself on the command line is left alone; a JVM that "
                        + "does not publish the table is left unchanged. It changes when the JVM "
                        + "compiles, never what the game computes. Cost: Java 25 prints three "
                        + "'WARNING: A restricted method in java.lang.foreign.SymbolLookup has "
                        + "been called' lines to the console once at start (add "
                        + "--enable-native-access=ALL-UNNAMED to the java command to silence "
                        + "them). Needs a restart."));
        // The live value is OmgOpt.terrainCornerCache; the configured value is configMaster() &&
        // configBool(key, true). Both are printed by show() on one line tagged with the source of
        // the configured text.
        o.add(new Option("terrain.corner_cache", "bool", "true", "", G_UNIVERSAL, true, false,
                "World generation: the columns of density values at the corners of the 4-block "
                        + "cells that a chunk shares with its neighbours (a quarter of what a "
                        + "chunk computes for its terrain) are kept in a small table per world "
                        + "and handed to the neighbour instead of being computed twice. They are "
                        + "the same numbers bit for bit (a pure function of the position; the "
                        + "first columns served are recomputed and compared, and the cache "
                        + "switches itself off on any difference), so the same terrain and the "
                        + "same seed results. Not used where a mod adds its own density function "
                        + "types, near chunks of an older version that are blended, or when a "
                        + "beardifier sits inside an interpolated function. Uses at most about "
                        + "14 MB per world."));
        // The live value is OmgOpt.ringsDiskCache. The key's prefix is structure., but its group
        // is G_UNIVERSAL, so it prints inside the universal section and not in a section of its
        // own.
        o.add(new Option("structure.rings_disk_cache", "bool", "true", "", G_UNIVERSAL, true, false,
                "World start: the positions of the concentric structure rings (strongholds "
                        + "and the ring sets of mods) are saved in structure_omg_cache/rings "
                        + "and read back on the next start of the same world instead of being "
                        + "searched again (about 1-10 CPU seconds, and the first new chunk that "
                        + "needs a ring position waits for it). The entry is keyed by the seed, "
                        + "the placement, the whole biome parameter list, the climate density "
                        + "functions, the noise settings and the list of mod files, so any "
                        + "change of those gives a new entry; every tenth read is checked "
                        + "against the game's own search. Same positions, same world."));
        // The live value is OmgOpt.terrainAccessCache; the configured value is configMaster() &&
        // configBool(key, true).
        o.add(new Option("terrain.access_cache", "bool", "true", "", G_UNIVERSAL, true, false,
                "World generation (feature placement): the last chunk a world-generation "
                        + "region handed out is remembered and served again for the same chunk "
                        + "and status, and ore veins read the height range of the dimension "
                        + "once instead of through six interface calls per block. The same "
                        + "chunks and the same numbers, so the same world; a call that would "
                        + "fail is never answered from the memory."));
        // One of the few entries with both live and restart set. template() tags it [restart] and
        // show() adds ", restart" inside the brackets, while liveValues() still reports
        // OmgOpt.spawnWarmupRadius, so show() compares its live and configured values like any
        // other key.
        o.add(new Option("universal.spawn_warmup_radius", "int", "4", "0..16", G_UNIVERSAL, true, true,
                "Release 2.0.1: radius (in chunks) of the square around the world spawn that "
                        + "is generated as a warm-up; 0 = off. The chunks are the ones the first "
                        + "player needs anyway, the same ones the game would generate later; "
                        + "generating them first also warms up the JVM and the generator. With "
                        + "universal.spawn_warmup_idle (the default) it happens in the idle "
                        + "seconds AFTER the server says \"Done\", only while nobody is online, "
                        + "and the start-up is not delayed: on the 58-mod pack (normal density, "
                        + "3 481 chunks asked for 4 s after Done) radius 3 made the generation "
                        + "5-10 % faster (three series, 20.1-20.6 s against 21.6-22.5 s), start "
                        + "to Done unchanged (18.3 against 18.6 s); radius 4 (the default) was a "
                        + "further 3.5 % faster than 3 in the last series (19.1 against 19.8 s, "
                        + "five rounds); 5, 6 and 8 take longer than the idle seconds and make it "
                        + "slower (+3 %, +6 %, +20 %). With universal.spawn_warmup_idle=false the "
                        + "chunks are generated before \"Done\" and waited for: radius 8 = "
                        + "generation 11 % faster but the start 10 s longer, total time not "
                        + "shorter. A world that already has the chunks only loads them. Needs a "
                        + "restart."));
        // Also live and restart at once. The configured value is configMaster() && configBool(key,
        // true), unlike the radius above, which has its own OmgOpt.configSpawnWarmupRadius()
        // accessor.
        o.add(new Option("universal.spawn_warmup_idle", "bool", "true", "", G_UNIVERSAL, true, true,
                "Release 2.0.1, used with universal.spawn_warmup_radius above 0: the warm-up "
                        + "chunks are asked for AFTER the server says \"Done\", from the server "
                        + "tick, 24 at a time, nearest first, and only while nobody is online; "
                        + "it stops asking as soon as a player joins, when all chunks are done, "
                        + "after 4 s (the time budget, measured at normal density and at 72x "
                        + "structure density: 3 s costs 1.3 % at normal density and 5 % at 72x, "
                        + "6 s makes 72x 19 % slower; a chunk at 72x costs 4x more and an "
                        + "unbounded square ran 10 s into the first real work), or after 60 s. "
                        + "The start-up is not delayed (start to Done 18.3 s with it, 18.6 s "
                        + "without, n=3). False = the older mode: the chunks are generated and "
                        + "waited for before Done (see the radius option). Needs a restart."));
        // The live value is OmgOpt.templateHotSet; the configured value is configMaster() &&
        // configBool(key, true).
        o.add(new Option("universal.template_hotset", "bool", "true", "", G_UNIVERSAL, true, false,
                "Structures, release 2.0.1: the ids of the structure templates the game asks "
                        + "the pack for are counted, the most asked ones are kept in "
                        + "structure_omg_cache/hotset.txt, and at the next start a few "
                        + "low-priority threads ask the game's own template manager for them "
                        + "while the server is still starting, so they are built before the "
                        + "first chunks need them. The templates are the ones the game builds "
                        + "itself (the world is the same); only WHEN the work happens changes. "
                        + "Off = nothing is counted or preloaded."));
        // The live value is OmgOpt.terrainNoiseVolume; the configured value is gated by
        // configMaster() with fallback true.
        o.add(new Option("terrain.noise_volume", "bool", "true", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation: the Perlin noise layers of the density "
                        + "functions are sampled over a whole volume; the part of that work that "
                        + "is the same for every column (the height part, the lookups that turn a "
                        + "lattice cell into its gradients) is done once per volume instead of "
                        + "once per column. Every value is computed with the same operations in "
                        + "the same order, so the density and the world are the same bit for bit; "
                        + "a sample of the calls is also computed the original way and compared, "
                        + "and on the first difference this switches itself off for the run."));
        // Off by default, so save() leaves it out unless the live OmgOpt.terrainInterpCache is
        // true or the file already has an active line for it.
        o.add(new Option("terrain.interp_cache", "bool", "false", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation, OFF by default: the density values at the "
                        + "corners of the 4-block cells that a chunk shares with its neighbours "
                        + "are kept per interpolated density function and handed to the neighbour "
                        + "instead of being computed twice (about 46 % of the columns, about 2 % "
                        + "of the generation work). Same numbers bit for bit as far as every test "
                        + "shows (the first calls and a sample of the rest are computed the game's "
                        + "way and compared; a chunk whose context holds a value the function "
                        + "reads is left to the game), but the game keeps per-chunk caches that "
                        + "this changes the state of, so it is not switched on without a reason."));
        // The live value is OmgOpt.terrainRulePrune and the configured value is configMaster() &&
        // configBool(key, true); rule_prune_yield just below follows the same pattern with its own
        // field.
        o.add(new Option("terrain.rule_prune", "bool", "true", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation (surface build): the surface rule tree is "
                        + "evaluated for every solid block of every column, including the rules "
                        + "for biomes that are not in the chunk (the game already knows from the "
                        + "chunk's biome list that those conditions are false, and still asks "
                        + "them for every block). They are left out when the rule tree is "
                        + "compiled for the chunk. The same blocks: a left-out rule returned "
                        + "nothing for every block; the first compiles and a sample of the rest "
                        + "are also compiled the game's way and the two trees are asked about "
                        + "every block and compared, and on the first difference this switches "
                        + "itself off for the run."));
        o.add(new Option("terrain.rule_prune_yield", "bool", "true", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation (surface build): when zmatcomp is installed "
                        + "it overwrites SequenceRule.compile and compiles the whole surface "
                        + "rule sequence into one class. The rule pruning and the ore-vein skip "
                        + "of this mod compile the children one by one and would bypass that "
                        + "compiler, so they stay out of the way while zmatcomp is present (the "
                        + "game's and zmatcomp's own rules answer every block; nothing differs "
                        + "in the world). Set false to run the pruning next to zmatcomp anyway."));
        // The live value is OmgOpt.terrainSkyTruncate. height_bands and range_split below are
        // separate keys with their own fields; nothing in this class ties their values to this
        // one.
        o.add(new Option("terrain.sky_truncate", "bool", "true", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation (terrain fill and height queries): about half "
                        + "of a chunk's volume is open sky, and the game computes the final "
                        + "density there like everywhere else. From the density's own numbers "
                        + "(the height gradient, the offset, the jaggedness and the factor of "
                        + "every corner column, the stated range of the 3D noise) this finds "
                        + "the lattice layer from which every corner is provably below zero, and "
                        + "the volume above it (and above the level where the aquifer stops "
                        + "looking at the density, and above the Beardifier's box) is not "
                        + "computed; the lower part is the game's own numbers bit for bit and "
                        + "the sky holds a negative value, which is all the game looks at there. "
                        + "The same blocks. The first fills and a sample of the rest are also "
                        + "filled completely and compared (the lower part bit by bit, the sky by "
                        + "sign, the aquifer with the real and the left-out value); on the first "
                        + "difference this switches itself off for the run. A final density of "
                        + "another shape (a datapack that changes it) or a chunk with a Blender "
                        + "runs the game's own fill."));
        // Default "false". The configured value is configMaster() && configBool(key, false); the
        // live value is OmgOpt.terrainHeightBands.
        o.add(new Option("terrain.height_bands", "bool", "false", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation (needs terrain.sky_truncate): a height query "
                        + "(getBaseHeight, used by structure placement and by LOD generators) "
                        + "makes the game compute the density of the whole 384-block column and "
                        + "then read it from the top down until the first solid block. The "
                        + "density is computed in bands of 32 blocks from the sky cut downward "
                        + "and stops at the first band with a voxel above zero (the game's loop "
                        + "never reads below it). The same heights; a sample is also computed "
                        + "completely and checked (including that the first solid voxel lies "
                        + "inside the computed part); on the first difference this switches "
                        + "itself off for the run."));
        // Default "false". The live value is OmgOpt.terrainRangeSplit and the configured value is
        // configMaster() && configBool(key, false).
        o.add(new Option("terrain.range_split", "bool", "false", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation (needs terrain.sky_truncate): the game "
                        + "evaluates both functions of a range choice over the whole volume and "
                        + "picks one per voxel. When the choice depends on the height only "
                        + "(the ore-vein functions, between -60 and 51), each function is "
                        + "evaluated only on the layers that use it (a piece with an "
                        + "interpolated function inside starts at the start of its cell, so the "
                        + "values are the same). The pieces leave piece-sized volumes in the "
                        + "cache cells of the ore-vein functions: a mod that later reads a "
                        + "single value of them (the game itself does not) gets the scalar "
                        + "path, which can differ in the last bit. No measured gain yet "
                        + "(2026-11-03: -0.6 % in 4 paired rounds on a 26.3 stand), so it is "
                        + "OFF. The first uses of every such node and a sample of the rest are "
                        + "also evaluated the game's way and compared bit by bit; on the first "
                        + "difference this switches itself off for the run."));
        // The live value is read from OmgOpt.terrainVeinInert; the key and the field name differ,
        // so search by the key string when following it.
        o.add(new Option("terrain.vein_skip", "bool", "true", "", G_UNIVERSAL, true, false,
                "Minecraft 26.3 world generation (surface build): the ore-vein rules (copper "
                        + "and iron veins) are asked about every solid block of every column, "
                        + "although in most chunks the vein density is not positive anywhere and "
                        + "they can never place a block. The density of the chunk is sampled "
                        + "once, as the game does; if no value is positive the rules are left "
                        + "out of the surface build (and the richness is not sampled), otherwise "
                        + "they run exactly as in the game. The same blocks; a sample of the "
                        + "skipped rules is also asked the game's way and compared."));
        // Unlike its terrain.* neighbours, configuredValues() reads this key without the
        // configMaster() factor, so it can read true while the master switch is off.
        o.add(new Option("terrain.verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Test mode for terrain.*: every filtered Beardifier sample, every 26.3 noise "
                        + "volume, interpolated column set and skipped ore-vein rule is also "
                        + "computed the original way and compared bit by bit (slow); the original "
                        + "value is used. Counters: /omgopt counters."));
        // --- speed options read once at start, OFF unless set or chosen by auto_preset ---
        o.add(new Option("terrain.surface_deep", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: prunes unreachable deep surface rules (auto_preset enables on 26.2). Set false to force off."));
        // This key and the other read-at-start entries around it (live false, restart true) are
        // not named in liveValues() or configuredValues(). show() prints their raw configured text
        // or the catalogue default, and save() leaves their lines as the file has them.
        o.add(new Option("terrain.surface_compile", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: compiles surface rule trees into flat evaluators (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.surface_flat", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: flattens compiled surface rule trees (auto_preset enables on 26.3)."));
        o.add(new Option("terrain.surface_deep263", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: prunes deep stone-depth surface conditions (auto_preset enables on 26.3; yields to zmatcomp)."));
        o.add(new Option("terrain.biome_fast", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: accelerates multi-noise biome lookup (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.biome_depth_groups", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: groups climate R-tree lookups by depth across a column (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("terrain.biome_uniform_quart", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: fast path for uniform-biome chunk sections during surface build (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("terrain.biome_fiddle_cache", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: caches biome fiddle Voronoi coordinates across adjacent queries."));
        o.add(new Option("terrain.fiddle_mask", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: skips biome fiddle work when all 8 neighboring quart cells hold the same biome (auto_preset enables on 26.3)."));
        o.add(new Option("terrain.biolith_cols", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: column cache for Biolith biome placement (auto_preset enables when Biolith is installed)."));
        o.add(new Option("terrain.possible_biomes_memo", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: memoizes BiomeSource.possibleBiomes() sets (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("terrain.tb_ns_collapse262", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: collapses redundant TerraBlender namespace conditions in surface rules (auto_preset enables with TerraBlender)."));
        o.add(new Option("terrain.tb_seq_prune", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: prunes inert TerraBlender sequence rules (auto_preset enables with TerraBlender)."));
        o.add(new Option("terrain.sky_cells_low", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 + C2ME worldgen: fast path for provably air/solid cells (auto_preset enables on 26.2 Fabric + C2ME only)."));
        o.add(new Option("terrain.sky_cells_low_straddle", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 + C2ME worldgen: extends sky_cells_low to straddling bands (auto_preset enables on 26.2 Fabric + C2ME only)."));
        // Keys OmgOpt reads that had no catalogue line, so the unknown-key check took them for typos.
        o.add(new Option("terrain.sky_cells", "bool", "true", "", G_UNIVERSAL, false, true,
                "Worldgen: the fast path for noise cells that are provably all air (read at start)."));
        // Entries like this exist so that unknownKeys() accepts the key: optionKeys() is built
        // from this list, and a file key missing from it is reported unless
        // FileOptionBridge.isBridged accepts it.
        o.add(new Option("terrain.solid_cells", "bool", "true", "", G_UNIVERSAL, false, true,
                "Worldgen: the fast path for noise cells that are provably all solid (read at start)."));
        o.add(new Option("terrain.solid_noodle_rule", "bool", "false", "", G_UNIVERSAL, false, true,
                "Worldgen: solid cells may skip the noodle-cave rule where it provably changes nothing (read at start)."));
        o.add(new Option("terrain.solid_noodle_bound", "bool", "true", "", G_UNIVERSAL, false, true,
                "Worldgen: bounds the noodle-cave density for the solid-cell test (read at start)."));
        o.add(new Option("terrain.corner_prefetch", "bool", "false", "", G_UNIVERSAL, false, true,
                "Worldgen: computes the noise interpolator's corner values ahead (read at start)."));
        o.add(new Option("terrain.noise_prefetch", "bool", "false", "", G_UNIVERSAL, false, true,
                "Worldgen: fills a chunk's noise ahead on helper threads, a sample compared with the game's own fill (read at start)."));
        o.add(new Option("terrain.beard_reach_sign", "bool", "false", "", G_UNIVERSAL, false, true,
                "Worldgen: with terrain.beard_reach, also uses the sign of the beardifier's reach (read at start)."));
        o.add(new Option("structure.start_prefetch", "bool", "false", "", G_UNIVERSAL, false, true,
                "Worldgen: computes structure starts ahead on helper threads, a sample compared with the game's own (read at start)."));
        o.add(new Option("structure.jigsaw_list_cache", "bool", "true", "", G_UNIVERSAL, false, true,
                "Worldgen: caches a template's jigsaw block list (read at start)."));
        // The range is empty, so template() prints no "values:" part; live and restart are both
        // false, so there is no [restart] tag either. No value map names this key, so show() reads
        // its raw config text.
        o.add(new Option("universal.dynamic_goal_pacing.range", "int", "32", "", G_UNIVERSAL, false, false,
                "With universal.dynamic_goal_pacing: blocks from the nearest player beyond which a mob's goals are paced."));
        // A range with no upper end, "2..", is printed as it stands; this class does not enforce
        // the lower bound of 2.
        o.add(new Option("universal.dynamic_goal_pacing.interval", "int", "4", "2..", G_UNIVERSAL, false, false,
                "With universal.dynamic_goal_pacing: a paced mob's goals run every this many ticks (at least 2)."));
        o.add(new Option("universal.jit_c2_exclude", "bool", "false", "", G_UNIVERSAL, false, true,
                "Gives the JIT compiler directives that keep a few methods out of C2 (read at start)."));
        o.add(new Option("terrain.sky_cut262", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: interval-arithmetic 3x3-safe sky ceiling prover skipping provably open-sky noise layers (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.plateau_cut", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: learns constant upper-sky density layers per RandomState with referee verification (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.prelim_surface262", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: experimental fast preliminary surface level evaluator (OFF by default)."));
        o.add(new Option("terrain.aquifer_uniform", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 + C2ME worldgen: skips full Voronoi aquifer work inside uniform fluid zones (auto_preset enables on 26.2 Fabric + C2ME only)."));
        o.add(new Option("terrain.aquifer_uniform263", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: skips Voronoi aquifer work inside uniform fluid zones (OFF by default)."));
        o.add(new Option("terrain.aquifer_column_263", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: 32x32-quart surface macro-tile cache + column Voronoi safe-run aquifer (Part B yields to C2ME; auto_preset enables on 26.3)."));
        o.add(new Option("terrain.surface_level_cache", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: legacy per-column surfaceLevel cache (superseded by terrain.aquifer_column_263)."));
        o.add(new Option("terrain.interp_skip", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 + C2ME worldgen: skips redundant interpolator updates on sky cells (auto_preset enables on 26.2 Fabric + C2ME only)."));
        o.add(new Option("terrain.interp_skip_vein", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 + C2ME worldgen: skips ore-vein interpolator work above vein height (auto_preset enables on 26.2 Fabric + C2ME only)."));
        o.add(new Option("terrain.solid_vein_rule", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: fast solid-vein rule evaluation (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.beard_reach", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: skips Beardifier queries outside structure reach box (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.beardifier_guard", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: bounding-box guard around Beardifier pieces (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.cells_vanilla_swap", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 without C2ME: fast sky/solid cell fill loop (auto_preset enables on 26.2 without C2ME)."));
        o.add(new Option("terrain.noise_wrap_plan", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 without C2ME: precompiled linear DAG wrapping plan for NoiseChunk.<init> (auto_preset enables on 26.2 without C2ME; yields to C2ME)."));
        o.add(new Option("terrain.improved_noise_fast", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: zero-allocation fast ImprovedNoise/PerlinNoise/BlendedNoise kernels (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.perlin_get_fast263", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: precompiled multi-octave Perlin/SmearedPerlin volume kernel (auto_preset enables on 26.3)."));
        o.add(new Option("terrain.density_buf_fast", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: direct float[] loops for BinaryFunction and InterpolatedFunction$Sampler with bit-exact referee (auto_preset enables on 26.3)."));
        o.add(new Option("terrain.range_lazy", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: skips evaluating unused branch of RangeChoice when input is all-in or all-out (auto_preset enables on 26.3)."));
        o.add(new Option("terrain.dofill_sky_skip", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: skips open-sky layers in NoiseBasedChunkGenerator.doFill (yields to zfastnoise; auto_preset enables on 26.3)."));
        o.add(new Option("terrain.dofill_fast", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: section-cached fast doFill loop with heightmap skip (yields to zfastnoise; auto_preset enables on 26.3)."));
        o.add(new Option("terrain.surface_col_fast262", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: section-cached direct 4-bit read/write fast path for SurfaceSystem$1 BlockColumn (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.surface_col_fast263", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: section-cached direct 4-bit read/write fast path for MaterialSystem$1 BlockColumn (auto_preset enables on 26.3)."));
        o.add(new Option("terrain.is_stone_flag", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: cached isStone flag on BlockState for MaterialSystem (OFF by default)."));
        o.add(new Option("terrain.end_island_cache", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: caches EndIslandDensityFunction column values (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("terrain.ruletest_array", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.3 worldgen: flat array iteration for AllOfRuleTest / AnyOfRuleTest (auto_preset enables on 26.3)."));
        o.add(new Option("terrain.banded_height262", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: banded top-down iterateNoiseColumn for height queries (auto_preset enables on 26.2)."));
        o.add(new Option("terrain.linear_palette_fast", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: caches Heightmap minY and accelerates linear palette lookups (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("terrain.ore_sky", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: early-exits OreFeature veins lying wholly above terrain surface (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("terrain.ore_target_compile", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 & 26.3 worldgen: pre-filters pure stateless OreFeature target rules with reload invalidation (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("heights.pair", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 worldgen: merges dual WORLD_SURFACE_WG + OCEAN_FLOOR_WG height queries into a single column scan (auto_preset enables on 26.2)."));
        o.add(new Option("structure.template_build_list", "bool", "false", "", G_UNIVERSAL, false, true,
                "Structures: builds StructureTemplate block-info lists without redundant intermediate collections (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("structure.start_size_index", "bool", "false", "", G_UNIVERSAL, false, true,
                "Structures: skips structure starts that cannot intersect a chunk using a learned piece-size index (auto_preset enables on 26.2 & 26.3)."));
        // Kind "text" with an empty default: template() writes "default: (empty)" and the bare
        // line "#structure.start_size_index.file=", and show() prints "(empty)" for an empty
        // value.
        o.add(new Option("structure.start_size_index.file", "text", "", "a file path", G_UNIVERSAL, false, true,
                "Optional custom path for the structure start-size index file; empty = default cache location."));
        // Read at start and off by default. Like the other read-at-start entries, it appears in
        // the template and in unknown-key checks, but show() reads it from the raw config and
        // save() never writes it.
        o.add(new Option("structure.height_gate", "bool", "false", "", G_UNIVERSAL, false, true,
                "Structures: OFF by default and excluded from auto_preset (known to alter village starts on some seeds)."));
        o.add(new Option("structure.step_groups", "bool", "false", "", G_UNIVERSAL, false, true,
                "Structures: groups chunk generation structure steps (OFF by default)."));
        o.add(new Option("structure.jigsaw_dup_rewind", "bool", "false", "", G_UNIVERSAL, false, true,
                "Structures: skips duplicate jigsaw pool candidates while preserving exact RNG state (auto_preset enables on all sets except 26.2 NeoForge)."));
        o.add(new Option("structure.jigsaw_free_boxes", "bool", "false", "", G_UNIVERSAL, false, true,
                "Structures: fast bounding-box collision index for JigsawPlacement (yields to Structure Layout Optimizer; auto_preset enables on 26.3 & 26.2 Forge)."));
        o.add(new Option("structure.jigsaw_list_cache262", "bool", "false", "", G_UNIVERSAL, false, true,
                "MC 26.2 NeoForge structures: caches StructureTemplate.getJigsaws per (palette, rotation) (auto_preset enables on 26.2 NeoForge)."));
        o.add(new Option("nbt.intern_strings", "bool", "false", "", G_UNIVERSAL, false, true,
                "Memory/IO: interns repeated NBT tag names during structure/chunk loading (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("general.macro_cache", "bool", "false", "", G_UNIVERSAL, false, true,
                "Commands/datapacks: thread-safe LRU cache for instantiated MacroFunction entries (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("referee_diet", "bool", "false", "", G_UNIVERSAL, false, true,
                "Reduces periodic referee sampling frequency after initial warm-up checks pass (auto_preset enables on 26.2 & 26.3)."));
        o.add(new Option("micro_opts", "bool", "false", "", G_UNIVERSAL, false, true,
                "Enables low-level allocation/loop micro-optimizations on MC 26.2 (auto_preset enables on 26.2)."));
        o.add(new Option("quiet_hot_counters", "bool", "false", "", G_UNIVERSAL, false, true,
                "Suppresses non-essential hot-path diagnostic counter updates."));
        // Added after the read-at-start block but still in G_UNIVERSAL, so it stays under the same
        // header; a header is only printed when the group string changes between neighbouring
        // entries.
        o.add(new Option("universal.drop_unstuck_scan", "bool", "true", "", G_UNIVERSAL, true, false,
                "Accelerates per-tick unstuck collision checks for ItemEntity and ExperienceOrb using type-directed scans for collidable entities (boats, shulkers). Eliminates quadratic collision overhead in piles of drops."));
        // There is no OmgOpt.configX() accessor for this key: configuredValues() computes
        // configMaster() && configBool(key, true), and liveValues() reads
        // OmgOpt.autosaveReconcile.
        o.add(new Option("universal.autosave_slice.reconcile", "bool", "true", "", G_UNIVERSAL, true, false,
                "When the sliced entity autosave ends, every chunk it wrote whose entities "
                        + "changed meanwhile (an entity walked into a chunk the sweep had already "
                        + "written) is written again in that tick, so no entity is missing from "
                        + "every file after a crash. Nothing is serialised to find the changed "
                        + "chunks; only the number of such chunks is written twice."));
        // The configured value is configMaster() && configBool(key, true), and the live value is
        // OmgOpt.savedDataSlice; savedata_verify below pairs with it the same way, with fallback
        // false.
        o.add(new Option("universal.savedata_slice", "bool", "true", "", G_UNIVERSAL, true, false,
                "ON by default: the periodic autosave encodes the world's dirty saved data "
                        + "(scoreboard, raids, maps, command storage, other mods' data) a few entries "
                        + "per tick, within the autosave budget (universal.autosave_slice.budget_ms; "
                        + "the chunk, entity and saved-data slicers each spend up to it in a tick), "
                        + "instead of all in one tick: the game's own all-at-once encode was an 83 ms "
                        + "tick in a 146-mod flight. Each entry is encoded by the game's own code and "
                        + "written the game's way, so the files are the same; an entry is encoded a "
                        + "few ticks later than the game would (like the sliced chunk and entity "
                        + "autosave) - writing one entry can take several ticks. Stopping the server, "
                        + "/save-all flush and the pause save still do everything at once. One huge "
                        + "entry is still one tick."));
        o.add(new Option("universal.savedata_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Verification mode for universal.savedata_slice: also encode every dirty saved-data "
                        + "entry using vanilla's encodeUnchecked and compare the tags with the sliced "
                        + "encode. A mismatch means the entry changed between the sweep start and its "
                        + "encode; the current (newer) bytes are written and the mismatch is counted. "
                        + "Counters: /omgopt status. Slow."));
        // The live value is OmgOpt.asyncLevelSave and the configured value is
        // OmgOpt.configAsyncLevelSave(); the player-save option below has the matching pair of
        // names.
        o.add(new Option("universal.async_level_save", "bool", "true", "", G_UNIVERSAL, true, false,
                "Saves world level.dat asynchronously off the main server thread, eliminating 300+ ms "
                        + "disk I/O freezes while preserving crash-safety backups."));
        o.add(new Option("universal.async_player_save", "bool", "true", "", G_UNIVERSAL, true, false,
                "Player data (playerdata/<uuid>.dat) is compressed and written by a background "
                        + "worker instead of the server thread: the periodic autosave and every "
                        + "disconnect no longer wait for the GZIP and the file swap. The file is "
                        + "the same bytes as the game writes (same tag, same temp file + swap + "
                        + ".dat_old); rejoining, /save-all flush and stopping the server wait for "
                        + "pending writes first. Only used when the game's save method is exactly "
                        + "vanilla's (a loader that adds its own event there keeps the vanilla "
                        + "path). After a hard kill the newest save can be missing; the previous "
                        + "file stays intact."));
        // Read at start and not live. Neither value map names it, so show() prints the raw config
        // value or "false", and save() does not write it. The verify key below behaves the same
        // way.
        o.add(new Option("universal.player_tracker_replay", "bool", "false", "", G_UNIVERSAL, false, true,
                "TPS / tick optimization (2.0.4): replays the exact vanilla setLevel sequence when a "
                        + "player crosses a chunk boundary, replacing graph relaxation in "
                        + "ChunkTracker / PlayerTicketTracker (the offline model counts 3202 setLevel "
                        + "calls instead of 143 778 graph work units for a radius-32 move: about 45 "
                        + "times fewer; the effect on a real server tick was not measured). The "
                        + "movement templates are computed once, on a background thread of low "
                        + "priority started at server start (a wider view-distance cap of Meshelium "
                        + "is detected; that radius has no offline check, only 8 and 32 have). OFF by "
                        + "default until verified in game (use universal.player_tracker_replay_verify "
                        + "first). Requires restart."));
        o.add(new Option("universal.player_tracker_replay_verify", "bool", "false", "", G_UNIVERSAL, false, true,
                "TPS / tick optimization verification (2.0.4): runs the vanilla graph and verifies "
                        + "that every setLevel call strictly matches the replay. On the first difference, "
                        + "replay is disabled. Counters and timings logged every 60s. Requires restart."));
        // Marked live, yet liveValues() and configuredValues() do not name it. show() therefore
        // reads the trimmed raw config for it and never flags it as set in game, and save() does
        // not write it.
        o.add(new Option("universal.structure_piece_precheck", "bool", "false", "",
                G_UNIVERSAL, true, false,
                "TPS / tick structure query optimization (2.0.4, OFF by default: no profile row of "
                        + "structureHasPieceAt yet, no live run): a position outside the bounding "
                        + "box of a structure of more than four pieces is answered \"no piece "
                        + "here\" without walking the pieces in StructureManager.structureHasPieceAt "
                        + "(the box contains every piece box). Compared with the game's loop for "
                        + "the first 2000 shortcuts and every 1024th after that; the first "
                        + "difference switches it off."));
        // The live value is the static ClassWarmup.enabled rather than an OmgOpt field; the
        // configured value is configMaster() && configBool(key, true).
        o.add(new Option("universal.class_warmup", "bool", "true", "", G_UNIVERSAL, true, false,
                "After the server has started, a background thread of the lowest priority LOADS "
                        + "(does not run) the classes of a list once, so that the first use of a "
                        + "mod's code in a game tick (the first Roguelike dungeon, the first mob of "
                        + "a new kind) does not also pay for reading its classes from the jar. The "
                        + "game does the same at the first use anyway; no mod code is executed, "
                        + "nothing in the world changes. Lines marked @init are initialised on the "
                        + "server thread, one per tick. Errors are counted and skipped. /omgopt "
                        + "warmup shows the state."));
        // configuredValues() reads this key without the configMaster() factor, so its configured
        // value can stay true while the master switch is off.
        o.add(new Option("universal.class_warmup.builtin", "bool", "true", "", G_UNIVERSAL, true, false,
                "Include the built-in lists for known mods (today: Roguelike Dungeons and "
                        + "Friends & Foes). A list is used only for mods that are installed."));
        // Kind "string". liveValues() puts ClassWarmup.extra as it stands, and configuredValues()
        // puts the raw config or "". show() prints "(empty)" for an empty value and compares the
        // two strings exactly, blanks included.
        o.add(new Option("universal.class_warmup.extra", "string", "", "", G_UNIVERSAL, true, false,
                "More classes to load, comma separated: com.foo.Bar, a package prefix "
                        + "com.foo.rooms.** , either with @init. The administrator's file "
                        + "config/structure_omg_optimization.warmup.txt (one entry per line, # "
                        + "for comments) is read too, every time a warm-up run starts; /omgopt "
                        + "warmup run starts one now, /omgopt config reload re-reads this option."));
        o.add(new Option("universal.class_warmup.auto", "bool", "false", "", G_UNIVERSAL, true, false,
                "Release 2.0, OFF by default (it loads safely - 57 classes of Mutant Monsters "
                        + "in 11 ms, 0 errors - but on a quiet test server the first spawn of a "
                        + "mutant is 17 ms with and without it; the 160 ms of a 2026-10-23 flight "
                        + "happened with the CPU 95 % busy). Also load (never run) the entity and AI "
                        + "classes of EVERY mod that registers an entity type: the jar that carries "
                        + "the mod's data/ or assets/ folder is read through the class loader and "
                        + "the classes in its entity / ai / goal / brain / behavior / sensor / "
                        + "monster / animal / boss / projectile packages (never client, mixin, "
                        + "render or gui ones) are loaded once, in the background, at the lowest "
                        + "priority. The first spawn of a mod's mob otherwise reads and verifies "
                        + "those classes inside a game tick (160 ms for the first Mutant Skeleton "
                        + "in a 2026-10-23 flight). The mods that need no list of their own."));
        // configuredValues() clamps the configured number into 0..20000 with Math.max and
        // Math.min, so 30000 reads 20000 and -5 reads 0. The live side reports
        // ClassWarmup.autoMax.
        o.add(new Option("universal.class_warmup.auto_max", "int", "1500", "0..20000", G_UNIVERSAL, true, false,
                "Most classes universal.class_warmup.auto adds to a run (the built-in lists and "
                        + "the administrator's file come first; universal.class_warmup.max_classes "
                        + "still bounds the whole run)."));
        // The live value is ClassWarmup.allowInit; the configured value is configBool(key, true)
        // without the master factor.
        o.add(new Option("universal.class_warmup.init", "bool", "true", "", G_UNIVERSAL, true, false,
                "Lines of the warm-up lists marked @init (built-in: Friends & Foes' Rascal brain) "
                        + "are INITIALISED, one class per tick on the server thread, after the "
                        + "server has started - the thread and state in which the game would run "
                        + "the same static initialiser at its first use. Off = they are only "
                        + "loaded like the others."));
        // The configured value is clamped into 0..600, matching the printed range: 900 reads 600.
        // The live side is ClassWarmup.delaySeconds.
        o.add(new Option("universal.class_warmup.delay_seconds", "int", "15", "0..600", G_UNIVERSAL, true, false,
                "Seconds after the first server tick before the warm-up starts."));
        // The configured value is clamped into 0..50000, matching the printed range. The live side
        // is ClassWarmup.maxClasses.
        o.add(new Option("universal.class_warmup.max_classes", "int", "3000", "0..50000", G_UNIVERSAL, true, false,
                "Most classes one warm-up run loads (a guard against a list that names a whole mod pack)."));
        // --- entity-selector fast paths ---
        o.add(new Option("universal.entity_tag_guard", "bool", "true", "", G_UNIVERSAL, true, false,
                "Enables O(1) early exit for entity selectors requiring positive tags (@e[tag=XYZ]) when 0 entities with that tag exist anywhere in loaded chunks."));
        // The live value is OmgOpt.typeTagIndex and the configured value is
        // OmgOpt.configTypeTagIndex(). This class does not link it to universal.entity_index.
        o.add(new Option("universal.type_tag_index", "bool", "true", "", G_UNIVERSAL, true, false,
                "Selectors with type=#some:tag (@e[type=#minecraft:arrows], @e[type=#kattersstructures:projectiles]...) walk only the entities whose type is in the tag instead of every loaded entity, in the same order as the full walk (needs universal.entity_index). The selector's own tests still run on every entity handed out. Not used for selectors with predicate=, a mod's own option, a box (dx/dy/dz), or when more than a quarter of the entities qualify. universal.entity_verify compares every answer with the full walk."));
        o.add(new Option("universal.nbt_key_filter", "bool", "true", "", G_UNIVERSAL, true, false,
                "Selectors with nbt={...} (@e[type=villager, nbt={VillagerData:{...}}]) save each tested entity WITHOUT the data the pattern does not name: the pattern looks at its own top-level keys only, and a villager's brain, trade offers, gossips and inventory are expensive to encode. The save is redone the vanilla way if the entity's code reads the output back or throws. universal.entity_verify saves every tested entity twice and compares every pattern key (slow)."));
        // The live value comes from NbtPredicateKeys.enabled; the configured value is
        // configMaster() && configBool(key, true).
        o.add(new Option("universal.nbt_predicate_filter", "bool", "true", "", G_UNIVERSAL, true, false,
                "The same filtered save as universal.nbt_key_filter for entity PREDICATES with an "
                        + "nbt test (loot/advancement conditions, predicate= in a selector, execute "
                        + "if predicate): vanilla saves the whole entity and then compares only "
                        + "the pattern's own top-level keys, so only those keys are written here. "
                        + "/data, the nbt text component and the loot NBT provider (which hand the "
                        + "whole tag on) keep the vanilla save. Needs universal.nbt_key_filter; "
                        + "this switch turns the predicate road off on its own. The save is redone "
                        + "the vanilla way if the entity's code reads the output back or throws. "
                        + "universal.entity_verify saves every tested entity twice and compares "
                        + "every pattern key (slow)."));
        // Restart is set, yet liveValues() reads FunctionProfile.on, so a change made in game
        // shows up as a live value that differs from the configured configMaster() &&
        // configBool(key, false).
        o.add(new Option("universal.function_profile", "bool", "false", "", G_UNIVERSAL, false, true,
                "Diagnostic: wall time of every datapack function run through "
                        + "ServerFunctionManager.execute (the tick and load tags, advancement "
                        + "rewards, scheduled functions), by function id. /omgopt functions prints "
                        + "the top rows and writes logs/omgopt/function-profile-*.txt. Changes "
                        + "nothing in the game; costs two clock reads per function run. Read once "
                        + "at start (use /omgopt functions on|off|reset to switch it while the "
                        + "game runs)."));
        o.add(new Option("universal.entity_tracking_opt", "bool", "true", "", G_UNIVERSAL, true, false,
                "Fast-path Chebyshev distance culling and chunk section position reuse for entity tracking, eliminating millions of Vec3 and SectionPos allocations."));
        // The live value is OmgOpt.entityTrackIndex. The configured value has no accessor of its
        // own and is configMaster() && configBool(key, true).
        o.add(new Option("universal.entity_track_index", "bool", "true", "", G_UNIVERSAL, true, false,
                "Release 2.0. Every time a player moves the game asks EVERY tracked entity of the level whether the "
                        + "player should now see it (ChunkMap.move -> updatePlayer, thousands of cache misses a tick with "
                        + "thousands of entities: 6 % of the long ticks in a 6000-entity flight). The tracked entities are "
                        + "kept in plain arrays (position, seen-by-somebody) and the game's own loop is handed only the "
                        + "entities it can act on: those within their own tracking range (80-160 blocks for most kinds, "
                        + "capped by the player's view distance; more for anything that carries a passenger) and those "
                        + "somebody already sees. Which entity is visible to whom, every packet and their order are the "
                        + "game's (the entities are handed to its loop in the order of its own hash table, proven at "
                        + "every rebuild and in verify mode), so nothing differs. Falls back to the game's loop by itself "
                        + "(a check against the game's objects every 64th call, a hook self-test; any doubt switches it "
                        + "off for the session and logs why). universal.entity_track_verify proves it (slow)."));
        o.add(new Option("universal.entity_track_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Verification mode for universal.entity_track_index: the game's updatePlayer is also run over every "
                        + "entity the index left out; an entity whose state it would have changed is a MISMATCH (counted, "
                        + "logged, the index switches itself off). Counters: /omgopt status. Slow: it is the game's full "
                        + "loop again."));
        // The live value is OmgOpt.neighborGuard and the configured value is
        // OmgOpt.configNeighborGuard(); the default "false" keeps it out of save() unless the
        // switch is on or the file already has an active line.
        o.add(new Option("universal.neighbor_guard", "bool", "false", "", G_UNIVERSAL, true, false,
                "Level.getBlockState answers AIR for a block in a chunk that is not in memory instead of loading "
                        + "the chunk (stops a redstone wire placed next to an unloaded chunk from freezing the server "
                        + "thread while that chunk loads). OFF by default: the chunk may be generated and hold blocks "
                        + "(a lever, a wire, a piston) that the game would read, so with the guard on a redstone line "
                        + "across a chunk border can read signal 0 from an unloaded neighbour. Never applied when "
                        + "Lithium is installed."));
        // The live value is PortalPrefetch.prefetch. portal_defer, its max_ticks and
        // portal_prefetch_verify below read PortalPrefetch.defer, deferMaxTicks and verify.
        o.add(new Option("universal.portal_prefetch", "bool", "false", "", G_UNIVERSAL, true, false,
                "OFF by default (it can change the order in which chunks generate). A player who steps into a lit "
                        + "Nether portal waits 4 s; when the exit portal has to be built in a place that was never "
                        + "generated, vanilla then generates the destination chunks ON THE SERVER THREAD, one after "
                        + "the other (a freeze of seconds for everyone; 158-426 ms against ~30 ms on the test rig). "
                        + "With this option the chunks the search can read (about 3 x 3) and the ring around them are "
                        + "asked for at the start of the countdown, one step short of FULL (a chunk that is FULL "
                        + "already gets no ticket): the exit portal's position depends on which chunks are FULL when "
                        + "the search starts, so they are NOT made FULL early. The search itself is vanilla's, with "
                        + "the same result for the same chunks. Generating the chunks earlier and in parallel is a "
                        + "different loading order (as with any ticket, a flying player or C2ME): trees and features "
                        + "at chunk borders can come out cut differently. For a mob or an item (one tick of lead) it "
                        + "does nothing; that is universal.portal_defer."));
        o.add(new Option("universal.portal_defer", "bool", "false", "", G_UNIVERSAL, true, false,
                "OFF by default because it changes WHEN and in what ORDER. A mob, an item or a player whose exit "
                        + "portal has to be built in not-yet-generated chunks is held in the portal (no teleport, the "
                        + "portal cooldown untouched) until those chunks are ready, at most "
                        + "universal.portal_defer.max_ticks, so the server thread never waits for the other dimension "
                        + "to generate (a 2.7 s tick in a real flight; 1.1-1.8 s down to 0.2 s on the test rig). The "
                        + "exit portal is vanilla's own search at the moment the entity finally goes. Differences: it "
                        + "arrives a few ticks later; an entity that leaves the portal meanwhile does not go at all "
                        + "(a mob walking through a 1-block portal goes on the next tick in vanilla); a player's "
                        + "portal time keeps counting while he is held, so stepping back into the arrival portal "
                        + "within a few seconds can send him back at once; when several entities use the portal "
                        + "together, which of them builds the exit portal first can change; and the chunks around the "
                        + "exit are generated in parallel instead of one after the other, so (as with any other "
                        + "loading order, C2ME's included) trees and features at chunk borders can come out cut "
                        + "differently and the exit portal can land a few blocks from where that run of vanilla would "
                        + "have put it. Works without universal.portal_prefetch."));
        // configuredValues() clamps this key into 1..1200 to match the printed range, so 0 reads 1
        // and 5000 reads 1200.
        o.add(new Option("universal.portal_defer.max_ticks", "int", "200", "1..1200", G_UNIVERSAL, true, false,
                "Longest hold of one entity for universal.portal_defer (20 ticks = 1 s). After it vanilla's "
                        + "search runs and waits as before."));
        o.add(new Option("universal.portal_prefetch_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Test mode: logs every portal search (entity, destination, search time, ticks held, a signature "
                        + "of the terrain around it) and counts chunks of the search box that were FULL at the search "
                        + "although they were not FULL at the first request (MADE_FULL in /omgopt status; must be 0)."));
        // The live value is OmgOpt.dormantTickers and the configured value is
        // OmgOpt.configDormantTickers(); the verify key below has the matching pair.
        o.add(new Option("universal.dormant_tickers", "bool", "true", "", G_UNIVERSAL, true, false,
                "Block entities (sculk sensors, signs, campfires, spawners, furnaces...) in chunks that "
                        + "do not tick blocks are not walked every tick. Vanilla walks the whole ticker "
                        + "list every tick and only then finds out that the chunk of most of them is too "
                        + "far to tick (94 % of the tickers in a test flight; about a fifth of the whole "
                        + "tick). Here they are skipped until their chunk starts to tick; the rest of the "
                        + "loop is vanilla's, in the same order. Safe by construction: a ticker the mod "
                        + "cannot classify is never skipped."));
        o.add(new Option("universal.dormant_tickers_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Test mode for universal.dormant_tickers: every tick also checks every skipped ticker "
                        + "the vanilla way and counts a ticker that vanilla would have ticked (MISMATCHES "
                        + "in /omgopt counters). Slow."));
        // Selector census: counts every entity-selector call by its source text.
        o.add(new Option("universal.selector_census", "bool", "false", "", G_UNIVERSAL, false, true,
                "Diagnostic: counts every entity-selector call (@e[...], @a[...]) by its source text and "
                        + "option shape, with time and result size. /omgopt selectors prints the top rows and "
                        + "writes logs/omgopt/selector-census-*.txt. Changes nothing in the game; costs a clock "
                        + "read per call. Set it before the world loads so the selectors of datapack functions "
                        + "get their names."));
        // Far-mob clean-up, OFF by default.
        o.add(new Option("universal.far_mob_cleanup", "bool", "false", "", G_UNIVERSAL, true, false,
                "Removes hostile/ambient mobs that were left behind in loaded chunks that do "
                        + "not tick (render distance far above simulation distance). Vanilla removes "
                        + "such a mob only from its own tick, so with e.g. render 55 / simulation 5 "
                        + "they pile up for good and every @e selector, mob-cap count and entity "
                        + "tracker visits them. The mob's own checkDespawn() does the removal, only "
                        + "for a mob that vanilla would remove itself (not persistent, farther than "
                        + "its despawn distance, removeWhenFarAway) and that nothing has touched (no "
                        + "name, leash, rider, scoreboard tag, owner, wound, target, guaranteed-drop "
                        + "gear), whose chunk has not ticked for grace_minutes, that is not near a "
                        + "player's last death/respawn point and not inside a generated structure. "
                        + "OFF by default: it changes what you find when you come back."));
        // The live value is FarMobJanitor.dryRun; the configured value is configBool(key, false)
        // without the master factor.
        o.add(new Option("universal.far_mob_cleanup.dry_run", "bool", "false", "", G_UNIVERSAL, true, false,
                "Count the mobs the clean-up would remove (/omgopt far_mobs) but remove nothing."));
        // Both liveValues() and configuredValues() read this key through TickBudget.configInt with
        // fallback 60, the catalogue default. The two maps therefore hold the same text, and
        // show() never flags it as set in game. The same holds for grace_minutes, keep_radius,
        // mods, keep_spawner_areas and max_per_scan.
        o.add(new Option("universal.far_mob_cleanup.grace_seconds", "int", "60", "0..86400", G_UNIVERSAL, true, false,
                "Seconds a chunk must have been not entity-ticking before non-persistent mobs "
                        + "in it can be cleaned up (overrides grace_minutes when >= 0)."));
        // Read with the fallback 1 in both value maps, matching the default "1" here.
        o.add(new Option("universal.far_mob_cleanup.grace_minutes", "int", "1", "0..1440", G_UNIVERSAL, true, false,
                "A mob is only removed after its chunk has not been entity-ticking for this "
                        + "long (game minutes). A fight you left, a dungeon you died in, waits at least this long."));
        o.add(new Option("universal.far_mob_cleanup.keep_radius", "int", "96", "16..512", G_UNIVERSAL, true, false,
                "Mobs within this many blocks of an online player's last death location or "
                        + "respawn point are never removed."));
        // This default string is also the fallback in both value maps when TickBudget.config
        // returns null for the key, so a file without the key shows "minecraft,friendsandfoes".
        o.add(new Option("universal.far_mob_cleanup.mods", "string", "minecraft,friendsandfoes", "", G_UNIVERSAL,
                true, false,
                "Entity namespaces the clean-up may touch, separated by commas. Default: vanilla "
                        + "and friendsandfoes mobs. Add * for every mod."));
        o.add(new Option("universal.far_mob_cleanup.keep_spawner_areas", "bool", "true", "", G_UNIVERSAL, true, false,
                "Mobs in or next to (the 3x3 chunks around) a chunk that holds a mob spawner "
                        + "or trial spawner are kept: dungeon rooms, blaze fortresses, mineshaft "
                        + "spider rooms. Switch off for a pack with so many spawners that most "
                        + "left-behind mobs sit near one."));
        // Read with fallback 256 in both value maps. The range "1..5000" is printed in the
        // template and not checked here.
        o.add(new Option("universal.far_mob_cleanup.max_per_scan", "int", "256", "1..5000", G_UNIVERSAL, true, false,
                "At most this many mobs are removed per scan (a scan runs every 5 seconds per dimension)."));
        // Friends & Foes optimizations
        o.add(new Option("universal.friendsandfoes_opt", "bool", "true", "", G_UNIVERSAL, true, false,
                "Friends & Foes only. NOT identical to the game: (1) the Glare dark-spot task and the Barnacle "
                        + "hiding-spot task (each scans an 18,513-block volume) may start only on every 10th tick "
                        + "of a mob when a player is within 48 blocks and on every 40th tick when none is, so they "
                        + "start up to 9 / 39 ticks later; (2) the Crab burrow-spot and Penguin egg-spot tasks may "
                        + "start only on every 10th tick of a mob when a player is within 48 blocks and on every "
                        + "60th tick when none is; (3) the Brain of Glare, Barnacle, Crab, Penguin and Tuff Golem "
                        + "ticks every 10th tick while no player is within 48 blocks (never for a mob with a "
                        + "target, a custom name, persistence, a leash, a rider or a recent hurt); (4) the "
                        + "zombie-horse trap trigger may be delayed by up to 4 ticks. Switch off for exact "
                        + "behaviour."));
        // The live value is OmgOpt.brainBehaviorReuse and the configured value is
        // OmgOpt.configBrainBehaviorReuse().
        o.add(new Option("universal.brain_behavior_reuse", "bool", "true", "", G_UNIVERSAL, true, false,
                "Reuses thread-local list for Brain.tickEachRunningBehavior instead of allocating new ObjectArrayList every tick for every mob with a brain."));
        o.add(new Option("universal.far_mob_ai_pacing", "bool", "true", "", G_UNIVERSAL, true, false,
                "Runs Mob.customServerAiStep (the heavy per-mob AI and Brain step) only every 2nd tick for mobs that are farther than 64 blocks "
                        + "from every living player. Never for villagers, any other mob that runs a Brain (axolotl, goat, camel, copper golem, ...), mobs "
                        + "with a target, named or persistent mobs, tamed pets, leashed or ridden mobs, iron golems, allays, bees, wardens, "
                        + "withers, elder guardians. Movement, physics and gravity run every tick. Changes when far mobs think (half rate), not what they do."));
        // Default "false". The live value is OmgOpt.dynamicGoalPacing; its .range and .interval
        // keys earlier in the list are not named in either value map.
        o.add(new Option("universal.dynamic_goal_pacing", "bool", "false", "", G_UNIVERSAL, true, false,
                "Obsolete since 2.0.1 and OFF by default since 2.0.4: it now follows the game's own schedule exactly (the "
                        + "game already runs the full GoalSelector.tick() every 2nd tick and only tickRunningGoals in between), "
                        + "so it changes nothing and only costs a player scan per mob. Kept so that existing config files stay valid."));
        o.add(new Option("universal.animal_brain_pacing", "bool", "true", "", G_UNIVERSAL, true, false,
                "Paces peaceful animal Brain.tick() every 2 ticks when farther than 32 blocks from players. "
                        + "NOT identical to the game: far mobs react less often (exemptions as for "
                        + "universal.far_mob_ai_pacing: villagers, mobs with a target, named or persistent, pets, "
                        + "leashed or ridden, golems, allays, bees, bosses); switch off for exact vanilla behaviour."));
        o.add(new Option("universal.spawner_structure_fastpath", "bool", "true", "", G_UNIVERSAL, true, false,
                "Fast-paths NaturalSpawner mob query when chunk has no structure references, skipping StructureManager checks."));
        o.add(new Option("universal.spawner_structure_fastpath_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Test mode for universal.spawner_structure_fastpath: the game's own query is made as well and compared; a difference is counted "
                        + "(MISMATCHES in /omgopt counters, must be 0) and the game's answer is used. Slower."));
        // Who attribution
        o.add(new Option("universal.who", "bool", "true", "", G_UNIVERSAL, true, false,
                "Continuous per-tick mod attribution: samples the main server thread to attribute tick time to mods."));
        // The live value is OmgOpt.whoFunctions. universal.who just above and who_interval_ms and
        // who_log_s below each have their own OmgOpt field and configX() accessor.
        o.add(new Option("universal.who_functions", "bool", "true", "", G_UNIVERSAL, true, false,
                "Datapack functions in /omgopt who: a sample taken while ServerFunctionManager.execute "
                        + "runs gets the row \"datapack functions\" (the innermost mod frame under the "
                        + "function is named in the method list). /omgopt who functions adds the exact "
                        + "wall time per function (two clock reads and a map update per function call, "
                        + "no allocation). Read-only. Off = those samples go to the first mod frame or "
                        + "minecraft as before, and the per-function table counts only while "
                        + "universal.function_profile is on."));
        o.add(new Option("universal.async_log", "bool", "true", "", G_UNIVERSAL, true, false,
                "Writes this mod's own diagnostic log lines (the [Structure OMG tickwatch] lines "
                        + "of every long tick) on a daemon thread instead of the server thread. "
                        + "Measured 2026-10-19 on a real 5-minute flight: the log writer was 5.2 % "
                        + "of the server thread's long-tick time and 94.5 % of that was these lines "
                        + "(about 7 ms each, queued behind a flood of other mods' error lines). "
                        + "Never blocks: when the queue is full a line is dropped and counted. "
                        + "Off = the lines are written on the calling thread as before."));
        o.add(new Option("universal.log_flood_guard", "bool", "true", "", G_UNIVERSAL, true, false,
                "Limits a flood of one repeated WARN or ERROR message to 30 lines a second per "
                        + "logger, level and the first 48 characters of the message (the pattern "
                        + "text for calls with parameters, so lines that differ only in their "
                        + "numbers count as one); one summary line says how many were left out. "
                        + "Real case 2026-10-19: 291 368 lines 'Detected unsafe terrain read during "
                        + "worldgen' (C2ME, from the lush-cave-ruins and DeCubed structures) in 5 "
                        + "minutes, 87 MB, every thread that logs waited behind them. Only the log "
                        + "is touched, never the game; normal logging never reaches the limit; "
                        + "INFO and lower levels, FATAL lines and this mod's own logger are never "
                        + "limited. Off = every line is written."));
        // The key prefix is worldgen., but the group is G_UNIVERSAL. Its live value is
        // OmgOpt.suppressUnsafeReadWarnings, which liveValues() lists after the c2me keys.
        o.add(new Option("worldgen.suppress_unsafe_read_warnings", "bool", "true", "", G_UNIVERSAL, true, false,
                "Throttles 'Detected unsafe terrain read during worldgen' log warnings to at most once every 5 seconds, preventing synchronous disk I/O stalls during concurrent C2ME chunk generation."));
        // The doc text is joined from literals, and "a" + "t 200 ms" reads "at 200 ms" once
        // joined. The range "20..200" is printed only.
        o.add(new Option("universal.who_interval_ms", "int", "100", "20..200", G_UNIVERSAL, true, false,
                "Sampling interval in milliseconds for /omgopt who. The instants are random inside "
                        + "the interval and a sample is only read while a tick is running (about one "
                        + "wake-up in ten), so the cost does not depend on the load: measured "
                        + "2026-10-18 on a 150-mod set, one stack read costs the server thread about "
                        + "0.09 ms, 0.47 percent of the tick time at 20 ms, so about 0.1 percent at "
                        + "the 100 ms default (the real spacing of the slots is the interval plus "
                        + "about 5 ms) and 0.05 percent a"
                        + "t 200 ms. The first sampler, locked to the tick, produced 3.9 samples a "
                        + "second at 200 ms; the unbiased one gives about 0.85 a second at 100 ms: "
                        + "the table (it keeps an hour) fills more slowly and honestly, a shorter "
                        + "interval fills it faster."));
        o.add(new Option("universal.who_log_s", "int", "300", "10..3600", G_UNIVERSAL, true, false,
                "Periodic log interval in seconds for who attribution top-8 summary."));
        o.add(new Option("universal.carpetsky_opt", "bool", "true", "", G_UNIVERSAL, true, false,
                "Optimizes Carpet Sky Additions coral spreading via fast-rejection PRNG check and 3x3x3 neighbor pre-check."));
        o.add(new Option("universal.carpetsky_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Verification mode for Carpet Sky Additions coral spreading: runs fast and slow path and verifies exact equality."));
        o.add(new Option("universal.lithostitched_opt", "bool", "true", "", G_UNIVERSAL, true, false,
                "Optimizes Lithostitched 1.8.0/2.0.6 environment attribute layers evaluation (two Stream pipelines and two list copies per biome "
                        + "attribute sample): the same result computed without allocations. Only when the class files of Lithostitched match the "
                        + "verified SHA-256 values; any other version runs Lithostitched's own code."));
        o.add(new Option("universal.lithostitched_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Verification mode for universal.lithostitched_opt: computes the result both ways and counts a mismatch (/omgopt status). Slow."));
        o.add(new Option("universal.entity_block_smoothing", "bool", "false", "", G_UNIVERSAL, true, false,
                "Skips the game's repeated block-inside checks (applyEffectsFromBlocks) of an entity that stands still on the ground in an air cell, "
                        + "for up to 3 ticks in a row; any movement, damage, fire, water, powder snow, portal, web or a hot block under it makes "
                        + "the game run the check at once. DIFFERS FROM VANILLA: a block that changes next to such an entity (a cactus placed "
                        + "beside an idle mob) is noticed up to 3 ticks late, so it is OFF by default. On Minecraft 26.x it skips almost nothing "
                        + "(the game records a movement on every move() call); it pays on 1.20.1."));
        o.add(new Option("universal.ticket_active_cache", "bool", "true", "", G_UNIVERSAL, true, false,
                "TicketStorage.shouldKeepDimensionActive answers from an incremental ticket counter instead of scanning all tickets (O(1) instead of O(tickets))."));
        o.add(new Option("universal.ticket_active_verify", "bool", "false", "", G_UNIVERSAL, true, false,
                "Verification mode for universal.ticket_active_cache: also run the full vanilla scan every N ticks and compare (slow; fails safe: falls back to scan on mismatch)."));
        // The range "1.." has no upper end. The live value is OmgOpt.ticketActiveVerifyInterval
        // and the configured value is OmgOpt.configTicketActiveVerifyInterval().
        o.add(new Option("universal.ticket_active_verify_interval", "int", "100", "1..", G_UNIVERSAL, true, false,
                "Calls between verify scans (only with universal.ticket_active_verify)."));
        o.add(new Option("universal.netty_chunk_coalesce", "bool", "true", "", G_UNIVERSAL, true, false,
                "Batches chunk packets sent during PlayerChunkSender.sendNextChunks into a single Netty event loop write/flush execution, reducing thread wakeups and Runnable allocations."));
        // --- the tick-budget gates that belong to the UNIVERSAL group ---
        for (Map.Entry<String, TickBudget.Defaults> e : TickBudget.defaultsSnapshot().entrySet()) {
            // First pass over the gates. Only those whose gateInfo group equals G_UNIVERSAL are
            // added here; with the current gateInfo that is only a gate named "autosave", which
            // then prints inside the universal block.
            if (gateInfo(e.getKey()).group().equals(G_UNIVERSAL)) {
                addGate(o, e.getKey(), e.getValue());
            }
        }
        // --- MOD-SPECIFIC gate blocks: the gate at its place, its keys right after it ---
        for (Map.Entry<String, TickBudget.Defaults> e : TickBudget.defaultsSnapshot().entrySet()) {
            // Second pass over the snapshot. It skips the gates the first pass already added, so
            // no gate is added twice.
            if (gateInfo(e.getKey()).group().equals(G_UNIVERSAL)) {
                continue;
            }
            // Each remaining gate starts its own group, so template() prints a new header at it.
            // Only the roguelike gate is followed by extra keys.
            addGate(o, e.getKey(), e.getValue());
            if (e.getKey().equals("roguelike")) {
                // These keys are added only inside this branch, so a snapshot without a
                // "roguelike" gate leaves every roguelike.* key out of the catalogue, and
                // unknownKeys() would then report them unless FileOptionBridge.isBridged accepts
                // them.
                o.add(new Option("roguelike.chunk_guard", "bool", "true", "", G_ROGUELIKE, true, false,
                        "A room is not started until the chunks around it are loaded, so the "
                                + "server thread never stands waiting for them. A room waits at most "
                                + "400 ticks (20 s), then is built anyway: it can be late, never missing."));
                // The range "0..32" is printed only. The live value is OmgOpt.chunkMargin and the
                // configured value is OmgOpt.configChunkMargin().
                o.add(new Option("roguelike.chunk_guard.margin", "int", "8", "0..32", G_ROGUELIKE, true, false,
                        "Blocks around a room that must also be loaded (its entrances and edges "
                                + "reach outside the room). 8 removed the remaining waits in the "
                                + "2026-10-06 flights (2 left some); larger values load more chunks."));
                // configuredValues() gates this key with OmgOpt.configRoguelike() rather than
                // configMaster(): configRoguelike() && configBool(key, true).
                o.add(new Option("roguelike.chunk_guard.preload", "bool", "true", "", G_ROGUELIKE, true, false,
                        "While a room waits, ask the game to load its missing chunks (a one-tick "
                                + "ticket per chunk)."));
                // The live value is OmgOpt.navWalk; universal.nav_walk uses OmgOpt.navAuto
                // instead.
                o.add(new Option("roguelike.nav_walk", "bool", "true", "", G_ROGUELIKE, true, false,
                        "A room opens the navigation-walk window at its first block instead of "
                                + "after universal.nav_walk.threshold blocks (see universal.nav_walk). "
                                + "Needs universal.nav_walk."));
                o.add(new Option("roguelike.fast_read", "bool", "true", "", G_ROGUELIKE, true, false,
                        "Stage 2 Roguelike read-path optimization: PalettedContainer fast lookups and "
                                + "short-circuit hasBlockEntity queries in WorldEditor, bypassing millions "
                                + "of unconditional Level.getBlockEntity calls."));
                // The live value is OmgOpt.roguelikeFastReadVerify and the configured value is
                // OmgOpt.configRoguelikeFastReadVerify(); each roguelike.* option below has a
                // matching live field and configX() accessor.
                o.add(new Option("roguelike.fast_read_verify", "bool", "false", "", G_ROGUELIKE, true, false,
                        "Test mode for roguelike.fast_read: every fast answer is also asked of the game "
                                + "and a difference is counted (MISMATCHES in /omgopt counters; must be 0). Slower."));
                o.add(new Option("roguelike.stepped_rooms", "bool", "true", "", G_ROGUELIKE, true, false,
                        "Stage 3 sub-room stepped time-slicing for large monolithic rooms (Abyss, Panopticon, "
                                + "Reservoir, Imperial Stairway, Sculk Room). Slices massive rooms across multiple "
                                + "ticks under the room budget."));
                o.add(new Option("roguelike.stepped_rooms_extra", "bool", "false", "", G_ROGUELIKE, true, false,
                        "Also steps the Balcony, Banquet, Cistern, Cross, Library and Crypt rooms "
                                + "(needs roguelike.stepped_rooms). Added in 2.0.4 and OFF by default: each "
                                + "step sequence was written from the bytecode of Roguelike's own generate() "
                                + "(2.1.2, Minecraft 26.2 and 26.3) and the same random source is used, but it "
                                + "has not been run on a live dungeon. With it on, these rooms are finished over "
                                + "several ticks (a player inside may see a room half built for a moment); with "
                                + "it off Roguelike builds them in one go, as before."));
                // Default "false"; save() writes it only when the live OmgOpt.roguelikeAirFlag18
                // is true or an active line already exists.
                o.add(new Option("roguelike.air_flag_18", "bool", "false", "", G_ROGUELIKE, true, false,
                        "Places Roguelike's air and plain solid blocks with flag 18 (UPDATE_CLIENTS | "
                                + "UPDATE_KNOWN_SHAPE) instead of 3, so the neighbours are not told and do "
                                + "not recalculate their shape. OFF by default since 1.1.4: it saves only "
                                + "about 0.3-1 microsecond per block (measured: 6,912 setBlock, 25 ms at "
                                + "flag 3 against 18 ms at flag 18, on empty ground; about 40-130 ms for a "
                                + "130,000-block dungeon, spread over many ticks) and it is not identical: "
                                + "a torch, rail, plant, vine, door, fence or falling block next to a "
                                + "cleared or filled block is not updated (it keeps hanging or keeps its "
                                + "old shape), so the dungeon can differ from the one the game builds."));
                o.add(new Option("roguelike.vertical_gate", "bool", "true", "", G_ROGUELIKE, true, false,
                        "Defers building underground Roguelike dungeon rooms whose vertical distance is "
                                + "more than vertical_distance blocks from players. Eliminates freezes from "
                                + "deep rooms generating while flying over on the surface."));
                // The range "16..256" is printed only; the live value is
                // OmgOpt.roguelikeVerticalDistance and is written back as decimal text.
                o.add(new Option("roguelike.vertical_distance", "int", "64", "16..256", G_ROGUELIKE, true, false,
                        "Maximum vertical distance in blocks between players and a room before the room is "
                                + "built. Rooms wait in RoguelikeState until a player approaches vertically."));
                o.add(new Option("roguelike.nearest_opt", "bool", "true", "", G_ROGUELIKE, true, false,
                        "Computes Roguelike's CellManager.getNearestPotentials with each potential's "
                                + "branch looked up once instead of once per pair of potentials "
                                + "(the vanilla loop repeats the same lookups P x P times). "
                                + "The answer is the same list of cells."));
                o.add(new Option("roguelike.nearest_verify", "bool", "false", "", G_ROGUELIKE, true, false,
                        "Also runs Roguelike's own getNearestPotentials and compares; the original "
                                + "answer is used. Slower: for tests and bug reports (see MISMATCHES "
                                + "in /omgopt status)."));
                o.add(new Option("roguelike.branch_opt", "bool", "true", "", G_ROGUELIKE, true, false,
                        "Replaces Roguelike's O(N^3) recursive branch builder and unindexed connectivity "
                                + "scan with an O(N) BFS connected-component index and Manhattan distance filter."));
                o.add(new Option("roguelike.loaded_rooms_cache", "bool", "true", "", G_ROGUELIKE, true, false,
                        "Replaces the stream-based implementation of RoguelikeState.getLoadedRooms with an "
                                + "equivalent plain-loop version that applies the same two filters ("
                                + "!isGenerated, then surroundingChunksLoaded) in the same order and returns "
                                + "an unmodifiable list. No cross-tick cache is kept; the chunk state is "
                                + "always fresh. Removes stream/flatMap/filter allocations. Needs roguelike.enabled."));
                // The last key of the roguelike block. The loop then moves on to the next gate in
                // the snapshot, if there is one.
                o.add(new Option("roguelike.floor_slicing", "bool", "true", "", G_ROGUELIKE, true, false,
                        "Slices Roguelike Dungeons layout generation to 1 floor per server tick (5-10 "
                                + "ms) with deferred entrance placement; any error falls back to Roguelike's own code. It "
                                + "re-implements the layout part of Roguelike's code and its result has NOT been proven "
                                + "identical to the original (two runs of the same Roguelike configuration already differ, "
                                + "so comparing worlds cannot show it). Turn it off to keep Roguelike's own generation: "
                                + "the first dungeon then takes one tick of about 300 ms."));
            }
        }
        // --- C2ME (mod-specific: does nothing when C2ME is absent) ---
        o.add(new Option("c2me.enabled", "bool", "true", "", G_C2ME, true, false,
                "Master switch for C2ME optimizations: false turns off all C2ME integrations below."));
        // The c2me block follows all gates. Each key maps to its own OmgOpt field and configX()
        // accessor, for example OmgOpt.c2meAutoSaveRateLimit and configC2meAutoSaveRateLimit().
        o.add(new Option("c2me.autosave_rate_limit", "bool", "true", "", G_C2ME, true, false,
                "Rate limits C2ME's main-thread autosave scanner (ChunkMap.c2me$runOneChunkAutoSave) to "
                        + "prevent tight-loop isReadyForSaving checks inside BlockableEventLoop.managedBlock "
                        + "from burning 3.4% server thread CPU."));
        // The range "1..100" is printed only. The live value is OmgOpt.c2meAutoSaveRateLimitMs.
        o.add(new Option("c2me.autosave_rate_limit_ms", "int", "20", "1..100", G_C2ME, true, false,
                "Minimum interval in milliseconds between C2ME chunk autosave polling pulses on the main server thread."));
        o.add(new Option("c2me.region_boundary_guard", "bool", "true", "", G_C2ME, true, false,
                "Guards WorldGenRegion getBlockState and getHeight lookups outside the write zone when chunks haven't completed terrain carving, safely returning an empty chunk to prevent PalettedContainer data races and deadlocks with C2ME threads."));
        // --- the template cache ---
        o.add(new Option("template_cache_prebake", "text", "ask", "ask | auto | off", G_CACHE,
                false, true,
                "When the template cache is built before the world starts: ask = a window on a "
                        + "client, auto = silently (the default of a dedicated server), off = never."));
        // The open range "0.." is printed as it stands. This key and the rest of the cache block
        // are not named in the value maps, so show() reads them raw.
        o.add(new Option("prebake_min_missing", "int", "50", "0..", G_CACHE, false, true,
                "Do not bake when fewer templates than this are missing from the cache."));
        // The only "double" kind in the catalogue. Its default is the string "0.05", so show()
        // marks a value written as "0.050" as differing from the default, because the comparison
        // is by string.
        o.add(new Option("prebake_min_missing_frac", "double", "0.05", "0..", G_CACHE, false, true,
                "... or when fewer than this share of all templates are missing."));
        o.add(new Option("prebake_threads", "int", "0", "0..", G_CACHE, false, true,
                "Worker threads of the bake. 0 = choose from the number of cores."));
        o.add(new Option("cache_max_mb", "int", "512", "0..", G_CACHE, false, true,
                "Upper size of the template cache on disk, in MB."));
        o.add(new Option("prebake_core_only", "bool", "false", "", G_CACHE, false, true,
                "Bake only the seed-independent core of the pack at startup instead of every "
                        + "member, and write every miss into the pack so it converges on what the "
                        + "world asks. Costs less on the first start and returns to the full pack "
                        + "over the first few runs."));
        // Kind "text" with an empty default, printed as "default: (empty)" and "#hotset_dump=".
        o.add(new Option("hotset_dump", "text", "", "a file path", G_CACHE, false, true,
                "Diagnostic: write the list of templates this world used to this file. Empty = off."));
        // --- diagnostics: off by default ---
        o.add(new Option("tickwatch", "int", "0", "0.. (ms)", G_DIAG, false, true,
                "Log every server tick longer than this many ms with where the server thread "
                        + "was, and a summary of all ticks. 0 = off. A few percent of overhead "
                        + "only while a tick is long. /omgopt record switches it to 50 ms for "
                        + "its session and back."));
        // Each diagnostic below is a separate catalogue key, so a key written in the file is
        // accepted by unknownKeys() only because it is listed here.
        o.add(new Option("terrain.ore_sky.verify", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: compare every terrain.ore_sky skip against vanilla (slow)."));
        o.add(new Option("terrain.ore_sky.plant", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: inject a planted fault into terrain.ore_sky to prove its referee."));
        o.add(new Option("structure.jigsaw_dup_rewind.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every structure.jigsaw_dup_rewind skip against vanilla (slow)."));
        o.add(new Option("terrain.ore_target_compile.verify", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: compare every terrain.ore_target_compile answer against vanilla (slow)."));
        o.add(new Option("terrain.ore_target_compile.plant", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: inject a planted fault into terrain.ore_target_compile to prove its referee."));
        o.add(new Option("terrain.end_island_cache.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.end_island_cache hit against vanilla (slow)."));
        o.add(new Option("terrain.biome_uniform_quart.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.biome_uniform_quart shortcut against vanilla (slow)."));
        o.add(new Option("terrain.ruletest_array.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.ruletest_array call against vanilla (slow)."));
        o.add(new Option("terrain.improved_noise_fast.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.improved_noise_fast call bit-for-bit against vanilla (slow)."));
        o.add(new Option("terrain.surface_col_fast262.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.surface_col_fast262 read and heightmap update against vanilla (slow)."));
        o.add(new Option("terrain.tb_ns_collapse262.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.tb_ns_collapse262 rule collapse against vanilla (slow)."));
        o.add(new Option("terrain.noise_wrap_plan.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.noise_wrap_plan DAG execution against vanilla (slow)."));
        o.add(new Option("terrain.perlin_get_fast263.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.perlin_get_fast263 volume bit-for-bit against vanilla (slow)."));
        o.add(new Option("terrain.density_buf_fast.verify", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.density_buf_fast operation bit-for-bit against vanilla (slow)."));
        // Listed as its own key beside .verify, so both names pass the unknown-key check; this
        // class does not relate their values.
        o.add(new Option("terrain.density_buf_fast.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: alias for terrain.density_buf_fast.verify (slow)."));
        o.add(new Option("terrain.surface_col_fast263.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.surface_col_fast263 read and heightmap update against vanilla (slow)."));
        o.add(new Option("terrain.banded_height262.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.banded_height262 query against vanilla (slow)."));
        o.add(new Option("heights.pair.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every heights.pair merged query against vanilla (slow)."));
        o.add(new Option("terrain.sky_cut262.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.sky_cut262 column cut against vanilla (slow)."));
        o.add(new Option("terrain.prelim_surface262.check_all", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.prelim_surface262 computation against vanilla (slow)."));
        o.add(new Option("terrain.aquifer_column_263.verify", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: verify every terrain.aquifer_column_263 tile and column lookup against vanilla (slow)."));
        o.add(new Option("terrain.aquifer_column_263.plant", "bool", "false", "", G_DIAG, false, true,
                "Diagnostic: inject a planted fault into terrain.aquifer_column_263 to prove its referee."));
        // The caller gets its own mutable ArrayList. Changing it has no effect on later calls,
        // which rebuild the list.
        return o;
    }

    /**
     * Turns one gate default into one to three options in the gate's group: the enabled switch
     * always, then slice and budget only when TickBudget.Keys names them. For a gate whose default
     * slice is 4, the slice option gets default "4" and range "0..1000".
     */
    private static void addGate(List<Option> o, String mod, TickBudget.Defaults d) {
        GateInfo info = gateInfo(mod);
        TickBudget.Keys k = d.keys();
        // The switch's doc is the gate's enabledDoc, so the roguelike gate is documented as the
        // master switch of its section and an unknown gate gets the generic text.
        o.add(new Option(k.enabled(), "bool", Boolean.toString(d.enabled()), "", info.group(), true, false,
                info.enabledDoc()));
        // A null slice key means the gate has no slice setting, and no option is added for it.
        // liveValues() and configuredValues() make the same null test before putting the key.
        if (k.slice() != null) {
            o.add(new Option(k.slice(), "int", Integer.toString(d.slice()), "0..1000", info.group(), true, false,
                    "At most this many units of " + info.what()
                            + " are started in one tick. 0 = no limit."));
        }
        // Same null test for the time budget. The doc names the gate's work through
        // GateInfo.what(), and the range is "0..5000".
        if (k.budgetMs() != null) {
            o.add(new Option(k.budgetMs(), "int", Integer.toString(d.budgetMs()), "0..5000", info.group(), true, false,
                    "Once a tick has spent this many ms on " + info.what()
                            + ", no further unit is started (a unit that runs is never cut off, and the "
                            + "first unit of a tick always runs, so the queue cannot starve). 0 = no limit."));
        }
    }

    /** Every key this mod reads. */
    public static Set<String> optionKeys() {
        // A LinkedHashSet keeps catalogue order and drops repeats, so a key listed twice counts
        // once. unknownKeys() uses it only for membership.
        Set<String> keys = new LinkedHashSet<>();
        for (Option o : options()) {
            keys.add(o.key());
        }
        return keys;
    }

    // ---- the template ----

    /** The commented template with every option and its default. */
    public static String template() {
        // Built line by line from options(). ensureFiles compares the existing .example file with
        // this text by string equality, so any change here, even to one doc string, rewrites the
        // example at the next start.
        StringBuilder sb = new StringBuilder();
        sb.append("# Three Dash Structure Optimizer (mod id structure_omg_optimization) - settings\n");
        sb.append("#\n");
        sb.append("# Every option is listed with its default and commented out: remove the # in front of a line to change it.\n");
        sb.append("# A JVM flag -Dstructure_omg_optimization.<key>=<value> wins over this file.\n");
        sb.append("# In game (operators): /omgopt config show | reload | save\n");
        sb.append("#   reload applies this file now (no restart), save writes the values you set with /omgopt into this file.\n");
        sb.append("# [restart] = read once when the game starts.\n");
        // Starts as null so the first entry's group can never equal it, and the first header is
        // always printed.
        String group = null;
        for (Option o : options()) {
            if (!o.group().equals(group)) {
                group = o.group();
                // A header reads, for example, "# ==== General ====", preceded by a blank line.
                sb.append('\n').append("# ==== ").append(group).append(" ====").append('\n');
            }
            // Each option becomes a blank line, its doc as one comment line, a default line and
            // the commented key line.
            sb.append('\n').append("# ").append(o.doc()).append('\n');
            // For example, tickwatch gives "# default: 0   values: 0.. (ms)   [restart]", and an
            // empty default prints as "(empty)".
            sb.append("# default: ").append(o.def().isEmpty() ? "(empty)" : o.def());
            if (!o.range().isEmpty()) {
                sb.append("   values: ").append(o.range());
            }
            if (o.restart()) {
                sb.append("   [restart]");
            }
            sb.append('\n');
            // Written in the exact shape COMMENTED matches, for keys made of letters, digits, '_'
            // and '.'. That lets applyValues() later turn this line into the active setting in
            // place.
            sb.append('#').append(o.key()).append('=').append(o.def()).append('\n');
        }
        return sb.toString();
    }

    // ---- file handling ----

    public static Path configFile() {
        // Relative to the process working directory; the no-argument ensureFiles() passes the same
        // "config" directory.
        return Paths.get("config", FILE_NAME);
    }

    /** Writes the config files once per run. Never throws. */
    public static void ensureFiles() {
        // Only the first caller proceeds; later calls return at once, whether or not the first
        // attempt succeeded.
        if (!ENSURED.compareAndSet(false, true)) {
            return;
        }
        // IOException and RuntimeException are both caught and logged with e.toString(), so a
        // failed write does not propagate into the caller.
        try {
            ensureFiles(Paths.get("config"));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[Structure OMG config] could not write the config files: {}", e.toString());
        }
    }

    /** Writes the config file if it is missing and refreshes the example next to it. */
    public static void ensureFiles(Path dir) throws IOException {
        // createDirectories does nothing when the directory already exists, so repeated calls are
        // harmless.
        Files.createDirectories(dir);
        // The template is built once and used for both the new main file and the example
        // comparison.
        String text = template();
        Path main = dir.resolve(FILE_NAME);
        // The main file is written only when absent; an existing file, edited or not, is never
        // replaced here. New options therefore reach an existing install only through the .example
        // copy.
        if (!Files.exists(main)) {
            Files.writeString(main, text, StandardCharsets.UTF_8);
            LOGGER.info("[Structure OMG config] created {} with every option and its default (all commented out)",
                    main.toAbsolutePath());
        }
        Path example = dir.resolve(FILE_NAME + ".example");
        // The example is rewritten when missing or when its text differs from the fresh template
        // at all. Reading it first avoids a write when nothing changed.
        if (!Files.exists(example)
                || !Files.readString(example, StandardCharsets.UTF_8).equals(text)) {
            Files.writeString(example, text, StandardCharsets.UTF_8);
        }
        // Checks the main file even when it was just created; a fresh template has only commented
        // lines and yields no keys. An unreadable file yields an empty list and no warning.
        List<String> unknown = unknownKeys(main);
        if (!unknown.isEmpty()) {
            LOGGER.warn("[Structure OMG config] unknown keys in {} (a typo? nothing reads them): {}",
                    main, unknown);
        }
    }

    /** Every key of the file that is neither an option of this mod nor a bridged family. */
    public static List<String> unknownKeys(Path file) {
        // Returns an empty list both when nothing is unknown and when the file cannot be read or
        // parsed, so callers cannot tell these cases apart.
        List<String> unknown = new ArrayList<>();
        Properties props = new Properties();
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // A leading U+FEFF byte-order mark is removed first. Properties would otherwise take
            // it as part of the first key and report that key as unknown.
            props.load(new StringReader(text.startsWith("\uFEFF") ? text.substring(1) : text));
        } catch (IOException | RuntimeException e) {
            // A missing file lands here through the IOException of readString, so reload() on a
            // fresh install reports no unknown keys.
            return unknown;
        }
        Set<String> known = optionKeys();
        // Only active key=value lines become properties; commented template lines are ignored by
        // Properties and are never reported.
        for (String key : props.stringPropertyNames()) {
            // A key the catalogue lacks is still accepted when FileOptionBridge.isBridged says so;
            // only keys failing both tests are listed.
            if (!known.contains(key) && !FileOptionBridge.isBridged(key)) {
                unknown.add(key);
            }
        }
        // Sorted so the warning and the reload message list keys alphabetically, whatever their
        // order in the file.
        Collections.sort(unknown);
        return unknown;
    }

    // ---- what is live right now ----

    /** The values the gates currently hold, by key. */
    public static Map<String, String> liveValues() {
        // The insertion order matters to save(), because applyValues() appends unmatched keys in
        // this order. Keys are written by hand and must match the catalogue keys exactly, since
        // show() looks them up by Option.key().
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        m.put("universal.entity_index", Boolean.toString(OmgOpt.entityIndex));
        m.put("universal.entity_verify", Boolean.toString(OmgOpt.entityVerify));
        m.put("universal.predicate_fast", Boolean.toString(OmgOpt.predicateFast));
        m.put("universal.predicate_verify", Boolean.toString(OmgOpt.predicateVerify));
        m.put("universal.chunk_send_budget_ms", Integer.toString(OmgOpt.chunkSendBudgetMs));
        // This maps universal.nav_walk to OmgOpt.navAuto; roguelike.nav_walk further down reads
        // OmgOpt.navWalk.
        m.put("universal.nav_walk", Boolean.toString(OmgOpt.navAuto));
        m.put("universal.nav_walk.threshold", Integer.toString(OmgOpt.navThreshold));
        m.put("universal.nav_walk.verify", Boolean.toString(OmgOpt.navVerify));
        m.put("universal.autosave_split", Boolean.toString(OmgOpt.autosaveSplit));
        m.put("universal.spawner_vertical_clamp", Boolean.toString(OmgOpt.spawnerVerticalClamp));
        m.put("universal.spawner_vertical_distance", Integer.toString(OmgOpt.spawnerVerticalDistance));
        m.put("universal.spawner_chunk_pacing", Boolean.toString(OmgOpt.spawnerChunkPacing));
        m.put("universal.autosave_slice.saves_per_tick", Integer.toString(OmgOpt.autosaveSavesPerTick));
        m.put("universal.mobcount_bound", Boolean.toString(OmgOpt.mobCountBound));
        m.put("universal.mobcount_bound.chunks", Integer.toString(OmgOpt.mobCountBoundChunks));
        m.put("universal.mobcount_bound.distance", Integer.toString(OmgOpt.mobCountBoundDistance));
        m.put("universal.drop_unstuck_scan", Boolean.toString(OmgOpt.dropUnstuckScan));
        m.put("terrain.aquifer_decorator", Boolean.toString(OmgOpt.terrainAquifer));
        m.put("terrain.biome_memo", Boolean.toString(OmgOpt.terrainBiomeMemo));
        m.put("terrain.beardifier_filter", Boolean.toString(OmgOpt.terrainBeardifier));
        m.put("terrain.verify", Boolean.toString(OmgOpt.terrainVerify));
        m.put("terrain.corner_cache", Boolean.toString(OmgOpt.terrainCornerCache));
        m.put("universal.jit_tuning", Boolean.toString(OmgOpt.jitTuning));
        m.put("universal.fast_palette_nbt", Boolean.toString(OmgOpt.fastPaletteNbt));
        m.put("terrain.climate_column_cache", Boolean.toString(OmgOpt.terrainClimateColumns));
        m.put("structure.rings_disk_cache", Boolean.toString(OmgOpt.ringsDiskCache));
        m.put("terrain.access_cache", Boolean.toString(OmgOpt.terrainAccessCache));
        m.put("universal.template_hotset", Boolean.toString(OmgOpt.templateHotSet));
        m.put("universal.spawn_warmup_radius", Integer.toString(OmgOpt.spawnWarmupRadius));
        m.put("universal.spawn_warmup_idle", Boolean.toString(OmgOpt.spawnWarmupIdle));
        m.put("terrain.noise_volume", Boolean.toString(OmgOpt.terrainNoiseVolume));
        m.put("terrain.vein_skip", Boolean.toString(OmgOpt.terrainVeinInert));
        m.put("terrain.rule_prune", Boolean.toString(OmgOpt.terrainRulePrune));
        m.put("terrain.rule_prune_yield", Boolean.toString(OmgOpt.terrainRulePruneYield));
        m.put("terrain.sky_truncate", Boolean.toString(OmgOpt.terrainSkyTruncate));
        m.put("terrain.height_bands", Boolean.toString(OmgOpt.terrainHeightBands));
        m.put("terrain.range_split", Boolean.toString(OmgOpt.terrainRangeSplit));
        m.put("terrain.interp_cache", Boolean.toString(OmgOpt.terrainInterpCache));
        m.put("universal.autosave_slice.reconcile", Boolean.toString(OmgOpt.autosaveReconcile));
        m.put("universal.savedata_slice", Boolean.toString(OmgOpt.savedDataSlice));
        m.put("universal.savedata_verify", Boolean.toString(OmgOpt.savedDataVerify));
        m.put("universal.async_level_save", Boolean.toString(OmgOpt.asyncLevelSave));
        m.put("universal.async_player_save", Boolean.toString(OmgOpt.asyncPlayerSave));
        // The class warmup keys read the static fields of ClassWarmup and not OmgOpt, so their
        // live values are whatever that class currently holds.
        m.put("universal.class_warmup", Boolean.toString(ClassWarmup.enabled));
        m.put("universal.class_warmup.builtin", Boolean.toString(ClassWarmup.builtin));
        m.put("universal.class_warmup.extra", ClassWarmup.extra);
        m.put("universal.class_warmup.auto", Boolean.toString(ClassWarmup.auto));
        m.put("universal.class_warmup.auto_max", Integer.toString(ClassWarmup.autoMax));
        m.put("universal.class_warmup.init", Boolean.toString(ClassWarmup.allowInit));
        m.put("universal.class_warmup.delay_seconds", Integer.toString(ClassWarmup.delaySeconds));
        m.put("universal.class_warmup.max_classes", Integer.toString(ClassWarmup.maxClasses));
        m.put("universal.entity_tag_guard", Boolean.toString(OmgOpt.entityTagGuard));
        m.put("universal.type_tag_index", Boolean.toString(OmgOpt.typeTagIndex));
        m.put("universal.nbt_key_filter", Boolean.toString(OmgOpt.nbtKeyFilter));
        // Read from NbtPredicateKeys.enabled, not from OmgOpt, so this switch's live state lives
        // in that class.
        m.put("universal.nbt_predicate_filter", Boolean.toString(NbtPredicateKeys.enabled));
        m.put("universal.function_profile", Boolean.toString(FunctionProfile.on));
        m.put("universal.entity_tracking_opt", Boolean.toString(OmgOpt.entityTrackingOpt));
        m.put("universal.entity_track_index", Boolean.toString(OmgOpt.entityTrackIndex));
        m.put("universal.entity_track_verify", Boolean.toString(OmgOpt.entityTrackVerify));
        m.put("universal.neighbor_guard", Boolean.toString(OmgOpt.neighborGuard));
        m.put("universal.portal_prefetch", Boolean.toString(PortalPrefetch.prefetch));
        m.put("universal.portal_defer", Boolean.toString(PortalPrefetch.defer));
        m.put("universal.portal_defer.max_ticks", Integer.toString(PortalPrefetch.deferMaxTicks));
        m.put("universal.portal_prefetch_verify", Boolean.toString(PortalPrefetch.verify));
        m.put("universal.dormant_tickers", Boolean.toString(OmgOpt.dormantTickers));
        m.put("universal.dormant_tickers_verify", Boolean.toString(OmgOpt.dormantTickersVerify));
        m.put("universal.selector_census", Boolean.toString(SelectorCensus.on));
        m.put("universal.far_mob_cleanup", Boolean.toString(FarMobJanitor.enabled));
        m.put("universal.far_mob_cleanup.dry_run", Boolean.toString(FarMobJanitor.dryRun));
        // The far_mob_cleanup numbers are read from the config here, with the same expressions as
        // in configuredValues(), so they cannot differ between the two maps.
        m.put("universal.far_mob_cleanup.grace_seconds", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.grace_seconds", 60)));
        m.put("universal.far_mob_cleanup.grace_minutes", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.grace_minutes", 1)));
        m.put("universal.far_mob_cleanup.keep_radius", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.keep_radius", 96)));
        // TickBudget.config is called twice, once for the null test and once for the value; a null
        // result falls back to the catalogue default.
        m.put("universal.far_mob_cleanup.mods", TickBudget.config(
                "universal.far_mob_cleanup.mods") != null ? TickBudget.config(
                        "universal.far_mob_cleanup.mods") : "minecraft,friendsandfoes");
        m.put("universal.far_mob_cleanup.keep_spawner_areas", Boolean.toString(TickBudget.configBool(
                "universal.far_mob_cleanup.keep_spawner_areas", true)));
        m.put("universal.far_mob_cleanup.max_per_scan", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.max_per_scan", 256)));
        m.put("universal.friendsandfoes_opt", Boolean.toString(OmgOpt.friendsAndFoesOpt));
        m.put("universal.brain_behavior_reuse", Boolean.toString(OmgOpt.brainBehaviorReuse));
        m.put("universal.far_mob_ai_pacing", Boolean.toString(OmgOpt.farMobAiPacing));
        m.put("universal.dynamic_goal_pacing", Boolean.toString(OmgOpt.dynamicGoalPacing));
        m.put("universal.animal_brain_pacing", Boolean.toString(OmgOpt.animalBrainPacing));
        m.put("universal.spawner_structure_fastpath", Boolean.toString(OmgOpt.spawnerStructureFastpath));
        m.put("universal.spawner_structure_fastpath_verify", Boolean.toString(OmgOpt.spawnerStructureFastpathVerify));
        m.put("universal.who", Boolean.toString(OmgOpt.who));
        m.put("universal.who_functions", Boolean.toString(OmgOpt.whoFunctions));
        m.put("universal.async_log", Boolean.toString(OmgOpt.asyncLog));
        m.put("universal.log_flood_guard", Boolean.toString(OmgOpt.logFloodGuard));
        m.put("universal.who_interval_ms", Integer.toString(OmgOpt.whoIntervalMs));
        m.put("universal.who_log_s", Integer.toString(OmgOpt.whoLogS));
        m.put("universal.carpetsky_opt", Boolean.toString(OmgOpt.carpetSkyOpt));
        m.put("universal.carpetsky_verify", Boolean.toString(OmgOpt.carpetSkyVerify));
        m.put("universal.lithostitched_opt", Boolean.toString(OmgOpt.lithostitchedOpt));
        m.put("universal.lithostitched_verify", Boolean.toString(OmgOpt.lithostitchedVerify));
        m.put("universal.entity_block_smoothing", Boolean.toString(OmgOpt.entityBlockSmoothing));
        m.put("universal.ticket_active_cache", Boolean.toString(OmgOpt.ticketActiveCache));
        m.put("universal.ticket_active_verify", Boolean.toString(OmgOpt.ticketActiveVerify));
        m.put("universal.ticket_active_verify_interval", Integer.toString(OmgOpt.ticketActiveVerifyInterval));
        m.put("universal.netty_chunk_coalesce", Boolean.toString(OmgOpt.nettyChunkCoalesce));
        m.put("roguelike.chunk_guard", Boolean.toString(OmgOpt.chunkGuard));
        m.put("roguelike.chunk_guard.margin", Integer.toString(OmgOpt.chunkMargin));
        m.put("roguelike.chunk_guard.preload", Boolean.toString(OmgOpt.chunkPreload));
        m.put("roguelike.nav_walk", Boolean.toString(OmgOpt.navWalk));
        m.put("roguelike.fast_read", Boolean.toString(OmgOpt.roguelikeFastRead));
        m.put("roguelike.fast_read_verify", Boolean.toString(OmgOpt.roguelikeFastReadVerify));
        m.put("roguelike.stepped_rooms", Boolean.toString(OmgOpt.roguelikeSteppedRooms));
        m.put("roguelike.stepped_rooms_extra", Boolean.toString(OmgOpt.roguelikeSteppedRoomsExtra));
        m.put("roguelike.air_flag_18", Boolean.toString(OmgOpt.roguelikeAirFlag18));
        m.put("roguelike.vertical_gate", Boolean.toString(OmgOpt.roguelikeVerticalGate));
        m.put("roguelike.vertical_distance", Integer.toString(OmgOpt.roguelikeVerticalDistance));
        m.put("roguelike.nearest_opt", Boolean.toString(OmgOpt.roguelikeNearestOpt));
        m.put("roguelike.nearest_verify", Boolean.toString(OmgOpt.roguelikeNearestVerify));
        m.put("roguelike.branch_opt", Boolean.toString(OmgOpt.roguelikeBranchOpt));
        m.put("roguelike.loaded_rooms_cache", Boolean.toString(OmgOpt.roguelikeLoadedRoomsCache));
        m.put("roguelike.floor_slicing", Boolean.toString(OmgOpt.roguelikeFloorSlicing));
        m.put("c2me.enabled", Boolean.toString(OmgOpt.c2meEnabled));
        m.put("c2me.autosave_rate_limit", Boolean.toString(OmgOpt.c2meAutoSaveRateLimit));
        m.put("c2me.autosave_rate_limit_ms", Integer.toString(OmgOpt.c2meAutoSaveRateLimitMs));
        m.put("c2me.region_boundary_guard", Boolean.toString(OmgOpt.c2meRegionBoundaryGuard));
        m.put("worldgen.suppress_unsafe_read_warnings", Boolean.toString(OmgOpt.suppressUnsafeReadWarnings));
        // Gate enabled keys are reported only while configMaster() is true. With the master switch
        // off they are absent, so show() prints their raw config value and save() leaves them
        // alone, while slice and budget keys are still reported.
        boolean master = OmgOpt.configMaster();
        for (Map.Entry<String, TickBudget.Defaults> e : TickBudget.defaultsSnapshot().entrySet()) {
            TickBudget.Keys k = e.getValue().keys();
            // The live map reads the gate's current settings through
            // TickBudget.gate(name).settings(); configuredValues() asks TickBudget.resolve(name)
            // instead, and show() compares the two.
            TickBudget.Settings s = TickBudget.gate(e.getKey()).settings();
            if (master) {
                m.put(k.enabled(), Boolean.toString(s.enabled()));
            }
            // Only gates that have a slice key contribute one, matching the options addGate()
            // created.
            if (k.slice() != null) {
                m.put(k.slice(), Integer.toString(s.slice()));
            }
            if (k.budgetMs() != null) {
                m.put(k.budgetMs(), Integer.toString(s.budgetMs()));
            }
        }
        return m;
    }

    /**
     * The values the file, the JVM flags and the {@code /omgopt} overrides give, by key;
     * {@link #liveValues} shows what the running gates hold.
     */
    public static Map<String, String> configuredValues() {
        // Same keys as liveValues(), in the same order, so show() finds a configured counterpart
        // for every live entry.
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        m.put("universal.entity_index", Boolean.toString(OmgOpt.configEntityIndex()));
        m.put("universal.entity_verify", Boolean.toString(OmgOpt.configEntityVerify()));
        m.put("universal.predicate_fast", Boolean.toString(OmgOpt.configPredicateFast()));
        m.put("universal.predicate_verify", Boolean.toString(OmgOpt.configPredicateVerify()));
        m.put("universal.chunk_send_budget_ms", Integer.toString(OmgOpt.configChunkSendBudgetMs()));
        m.put("universal.nav_walk", Boolean.toString(OmgOpt.configNavAuto()));
        m.put("universal.nav_walk.threshold", Integer.toString(OmgOpt.configNavThreshold()));
        m.put("universal.nav_walk.verify", Boolean.toString(OmgOpt.configNavVerify()));
        m.put("universal.autosave_split", Boolean.toString(OmgOpt.configAutosaveSplit()));
        m.put("universal.autosave_slice.saves_per_tick", Integer.toString(OmgOpt.configAutosaveSavesPerTick()));
        // Options without an OmgOpt.configX() accessor are computed inline as configMaster() &&
        // configBool(key, default), with the catalogue default as the second argument. With the
        // master switch off they read false whatever the file says.
        m.put("universal.autosave_slice.reconcile", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.autosave_slice.reconcile", true)));
        m.put("universal.savedata_slice", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.savedata_slice", true)));
        m.put("universal.savedata_verify", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.savedata_verify", false)));
        m.put("universal.spawner_vertical_clamp", Boolean.toString(OmgOpt.configSpawnerVerticalClamp()));
        m.put("universal.spawner_vertical_distance", Integer.toString(OmgOpt.configSpawnerVerticalDistance()));
        m.put("universal.spawner_chunk_pacing", Boolean.toString(OmgOpt.configSpawnerChunkPacing()));
        m.put("universal.mobcount_bound", Boolean.toString(OmgOpt.configMobCountBound()));
        m.put("universal.mobcount_bound.chunks", Integer.toString(OmgOpt.configMobCountBoundChunks()));
        m.put("universal.mobcount_bound.distance", Integer.toString(OmgOpt.configMobCountBoundDistance()));
        m.put("universal.drop_unstuck_scan", Boolean.toString(OmgOpt.configDropUnstuckScan()));
        m.put("terrain.aquifer_decorator", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.aquifer_decorator", true)));
        m.put("terrain.biome_memo", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.biome_memo", true)));
        // Uses the same !GameVersion.is263() fallback as the catalogue default, so an unset key
        // resolves to the printed default.
        m.put("terrain.beardifier_filter", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.beardifier_filter", !GameVersion.is263())));
        // The only terrain key read here without configMaster(), matching its separate handling in
        // the catalogue.
        m.put("terrain.verify", Boolean.toString(TickBudget.configBool("terrain.verify", false)));
        m.put("terrain.corner_cache", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.corner_cache", true)));
        m.put("universal.jit_tuning", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.jit_tuning", true)));
        m.put("universal.fast_palette_nbt", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.fast_palette_nbt", true)));
        m.put("terrain.climate_column_cache", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.climate_column_cache", true)));
        m.put("structure.rings_disk_cache", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("structure.rings_disk_cache", true)));
        m.put("terrain.access_cache", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.access_cache", true)));
        m.put("universal.template_hotset", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.template_hotset", true)));
        m.put("universal.spawn_warmup_radius", Integer.toString(OmgOpt.configSpawnWarmupRadius()));
        m.put("universal.spawn_warmup_idle", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.spawn_warmup_idle", true)));
        m.put("terrain.noise_volume", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.noise_volume", true)));
        m.put("terrain.vein_skip", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.vein_skip", true)));
        m.put("terrain.rule_prune", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.rule_prune", true)));
        m.put("terrain.rule_prune_yield", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.rule_prune_yield", true)));
        m.put("terrain.sky_truncate", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.sky_truncate", true)));
        m.put("terrain.height_bands", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.height_bands", false)));
        m.put("terrain.range_split", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.range_split", false)));
        m.put("terrain.interp_cache", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("terrain.interp_cache", false)));
        m.put("universal.async_level_save", Boolean.toString(OmgOpt.configAsyncLevelSave()));
        m.put("universal.async_player_save", Boolean.toString(OmgOpt.configAsyncPlayerSave()));
        m.put("universal.class_warmup", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.class_warmup", true)));
        // The builtin, auto, init, delay and max keys of class warmup are read without the master
        // factor; only universal.class_warmup itself is gated.
        m.put("universal.class_warmup.builtin", Boolean.toString(
                TickBudget.configBool("universal.class_warmup.builtin", true)));
        // An absent key becomes "", which matches the catalogue default, so applyValues() treats
        // it as default.
        m.put("universal.class_warmup.extra", TickBudget.config("universal.class_warmup.extra") != null
                        ? TickBudget.config("universal.class_warmup.extra") : "");
        m.put("universal.class_warmup.auto", Boolean.toString(
                TickBudget.configBool("universal.class_warmup.auto", false)));
        // Clamped into 0..20000: a file value of 25000 shows as 20000 and is compared with the
        // live ClassWarmup.autoMax as "20000".
        m.put("universal.class_warmup.auto_max", Integer.toString(Math.max(0, Math.min(20000,
                TickBudget.configInt("universal.class_warmup.auto_max", 1500)))));
        m.put("universal.class_warmup.init", Boolean.toString(
                TickBudget.configBool("universal.class_warmup.init", true)));
        m.put("universal.class_warmup.delay_seconds", Integer.toString(Math.max(0, Math.min(600,
                TickBudget.configInt("universal.class_warmup.delay_seconds", 15)))));
        m.put("universal.class_warmup.max_classes", Integer.toString(Math.max(0, Math.min(50000,
                TickBudget.configInt("universal.class_warmup.max_classes", 3000)))));
        m.put("universal.entity_tag_guard", Boolean.toString(OmgOpt.configEntityTagGuard()));
        m.put("universal.type_tag_index", Boolean.toString(OmgOpt.configTypeTagIndex()));
        m.put("universal.nbt_key_filter", Boolean.toString(OmgOpt.configNbtKeyFilter()));
        m.put("universal.nbt_predicate_filter", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.nbt_predicate_filter", true)));
        m.put("universal.function_profile", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.function_profile", false)));
        m.put("universal.entity_tracking_opt", Boolean.toString(OmgOpt.configEntityTrackingOpt()));
        m.put("universal.entity_track_index", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.entity_track_index", true)));
        m.put("universal.entity_track_verify", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.entity_track_verify", false)));
        m.put("universal.neighbor_guard", Boolean.toString(OmgOpt.configNeighborGuard()));
        m.put("universal.portal_prefetch", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.portal_prefetch", false)));
        m.put("universal.portal_defer", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.portal_defer", false)));
        // Clamped into 1..1200, matching the printed range: a file value of 0 shows as 1.
        m.put("universal.portal_defer.max_ticks", Integer.toString(Math.max(1,
                Math.min(1200, TickBudget.configInt("universal.portal_defer.max_ticks", 200)))));
        m.put("universal.portal_prefetch_verify", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.portal_prefetch_verify", false)));
        m.put("universal.dormant_tickers", Boolean.toString(OmgOpt.configDormantTickers()));
        m.put("universal.dormant_tickers_verify", Boolean.toString(OmgOpt.configDormantTickersVerify()));
        m.put("universal.selector_census", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.selector_census", false)));
        m.put("universal.far_mob_cleanup", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.far_mob_cleanup", false)));
        m.put("universal.far_mob_cleanup.dry_run", Boolean.toString(
                TickBudget.configBool("universal.far_mob_cleanup.dry_run", false)));
        m.put("universal.far_mob_cleanup.grace_seconds", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.grace_seconds", 60)));
        m.put("universal.far_mob_cleanup.grace_minutes", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.grace_minutes", 1)));
        m.put("universal.far_mob_cleanup.keep_radius", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.keep_radius", 96)));
        m.put("universal.far_mob_cleanup.mods", TickBudget.config(
                "universal.far_mob_cleanup.mods") != null ? TickBudget.config(
                        "universal.far_mob_cleanup.mods") : "minecraft,friendsandfoes");
        m.put("universal.far_mob_cleanup.keep_spawner_areas", Boolean.toString(TickBudget.configBool(
                "universal.far_mob_cleanup.keep_spawner_areas", true)));
        m.put("universal.far_mob_cleanup.max_per_scan", Integer.toString(TickBudget.configInt(
                "universal.far_mob_cleanup.max_per_scan", 256)));
        m.put("universal.friendsandfoes_opt", Boolean.toString(OmgOpt.configMaster()
                && TickBudget.configBool("universal.friendsandfoes_opt", true)));
        m.put("universal.brain_behavior_reuse", Boolean.toString(OmgOpt.configBrainBehaviorReuse()));
        m.put("universal.far_mob_ai_pacing", Boolean.toString(OmgOpt.configFarMobAiPacing()));
        m.put("universal.dynamic_goal_pacing", Boolean.toString(OmgOpt.configDynamicGoalPacing()));
        m.put("universal.animal_brain_pacing", Boolean.toString(OmgOpt.configAnimalBrainPacing()));
        m.put("universal.spawner_structure_fastpath", Boolean.toString(OmgOpt.configSpawnerStructureFastpath()));
        m.put("universal.spawner_structure_fastpath_verify", Boolean.toString(OmgOpt.configSpawnerStructureFastpathVerify()));
        m.put("universal.who", Boolean.toString(OmgOpt.configWho()));
        m.put("universal.who_functions", Boolean.toString(OmgOpt.configWhoFunctions()));
        m.put("universal.async_log", Boolean.toString(OmgOpt.configAsyncLog()));
        m.put("universal.log_flood_guard", Boolean.toString(OmgOpt.configLogFloodGuard()));
        m.put("universal.who_interval_ms", Integer.toString(OmgOpt.configWhoIntervalMs()));
        m.put("universal.who_log_s", Integer.toString(OmgOpt.configWhoLogS()));
        m.put("universal.carpetsky_opt", Boolean.toString(OmgOpt.configCarpetSkyOpt()));
        m.put("universal.carpetsky_verify", Boolean.toString(OmgOpt.configCarpetSkyVerify()));
        m.put("universal.lithostitched_opt", Boolean.toString(OmgOpt.configLithostitchedOpt()));
        m.put("universal.lithostitched_verify", Boolean.toString(OmgOpt.configLithostitchedVerify()));
        m.put("universal.entity_block_smoothing", Boolean.toString(OmgOpt.configEntityBlockSmoothing()));
        m.put("universal.ticket_active_cache", Boolean.toString(OmgOpt.configTicketActiveCache()));
        m.put("universal.ticket_active_verify", Boolean.toString(OmgOpt.configTicketActiveVerify()));
        m.put("universal.ticket_active_verify_interval", Integer.toString(OmgOpt.configTicketActiveVerifyInterval()));
        m.put("universal.netty_chunk_coalesce", Boolean.toString(OmgOpt.configNettyChunkCoalesce()));
        m.put("roguelike.chunk_guard", Boolean.toString(OmgOpt.configChunkGuard()));
        m.put("roguelike.chunk_guard.margin", Integer.toString(OmgOpt.configChunkMargin()));
        // The one key here gated by OmgOpt.configRoguelike() rather than by configMaster().
        m.put("roguelike.chunk_guard.preload", Boolean.toString(OmgOpt.configRoguelike()
                && TickBudget.configBool("roguelike.chunk_guard.preload", true)));
        m.put("roguelike.nav_walk", Boolean.toString(OmgOpt.configNavWalk()));
        m.put("roguelike.fast_read", Boolean.toString(OmgOpt.configRoguelikeFastRead()));
        m.put("roguelike.fast_read_verify", Boolean.toString(OmgOpt.configRoguelikeFastReadVerify()));
        m.put("roguelike.stepped_rooms", Boolean.toString(OmgOpt.configRoguelikeSteppedRooms()));
        m.put("roguelike.stepped_rooms_extra", Boolean.toString(OmgOpt.configRoguelikeSteppedRoomsExtra()));
        m.put("roguelike.air_flag_18", Boolean.toString(OmgOpt.configRoguelikeAirFlag18()));
        m.put("roguelike.vertical_gate", Boolean.toString(OmgOpt.configRoguelikeVerticalGate()));
        m.put("roguelike.vertical_distance", Integer.toString(OmgOpt.configRoguelikeVerticalDistance()));
        m.put("roguelike.nearest_opt", Boolean.toString(OmgOpt.configRoguelikeNearestOpt()));
        m.put("roguelike.nearest_verify", Boolean.toString(OmgOpt.configRoguelikeNearestVerify()));
        m.put("roguelike.branch_opt", Boolean.toString(OmgOpt.configRoguelikeBranchOpt()));
        m.put("roguelike.loaded_rooms_cache", Boolean.toString(OmgOpt.configRoguelikeLoadedRoomsCache()));
        m.put("roguelike.floor_slicing", Boolean.toString(OmgOpt.configRoguelikeFloorSlicing()));
        m.put("c2me.enabled", Boolean.toString(OmgOpt.configC2me()));
        m.put("c2me.autosave_rate_limit", Boolean.toString(OmgOpt.configC2meAutoSaveRateLimit()));
        m.put("c2me.autosave_rate_limit_ms", Integer.toString(OmgOpt.configC2meAutoSaveRateLimitMs()));
        m.put("c2me.region_boundary_guard", Boolean.toString(OmgOpt.configC2meRegionBoundaryGuard()));
        m.put("worldgen.suppress_unsafe_read_warnings", Boolean.toString(OmgOpt.configSuppressUnsafeReadWarnings()));
        // Same rule as in liveValues(): gate enabled keys are present only while the master switch
        // is on, so the two maps hold the same gate keys.
        boolean master = OmgOpt.configMaster();
        for (Map.Entry<String, TickBudget.Defaults> e : TickBudget.defaultsSnapshot().entrySet()) {
            TickBudget.Keys k = e.getValue().keys();
            // resolve() gives the settings the file, the flags and the overrides produce, as
            // opposed to the gate's running settings.
            TickBudget.Settings s = TickBudget.resolve(e.getKey());
            if (master) {
                m.put(k.enabled(), Boolean.toString(s.enabled()));
            }
            if (k.slice() != null) {
                m.put(k.slice(), Integer.toString(s.slice()));
            }
            if (k.budgetMs() != null) {
                m.put(k.budgetMs(), Integer.toString(s.budgetMs()));
            }
        }
        return m;
    }

    // ---- /omgopt config show ----

    /** The live values with their source, one line per option. */
    public static List<String> show() {
        // One line per catalogue option in catalogue order, with "-- " headers between groups.
        List<String> out = new ArrayList<>();
        // Both maps are built once per call, and every option looks its key up in them.
        Map<String, String> live = liveValues();
        Map<String, String> configured = configuredValues();
        // Null at the start, so the first option always prints a header.
        String group = null;
        for (Option o : options()) {
            if (!o.group().equals(group)) {
                group = o.group();
                // The char '-' joined to the string "- " gives "-- ", so a header reads "--
                // General".
                out.add('-' + "- " + group);
            }
            // The source is chosen in this order. With a JVM value present, it is "auto preset"
            // when AutoPreset.last() listed the key and the file does not set it, otherwise "JVM
            // flag". With no JVM value, it is "file" when the file sets the key, else "default".
            // So a key both set in the file and chosen by the preset reads "JVM flag".
            String source = TickBudget.jvmValue(o.key()) != null
                            ? (AutoPreset.last() != null && AutoPreset.last().options().containsKey(o.key())
                                    && TickBudget.fileValue(o.key()) == null ? "auto preset" : "JVM flag")
                            : TickBudget.fileValue(o.key()) != null ? "file" : "default";
            // Keys missing from liveValues() fall back to the trimmed raw config text, and then to
            // the catalogue default.
            String value = live.get(o.key());
            if (value == null) {
                String raw = TickBudget.config(o.key());
                value = raw != null ? raw.trim() : o.def();
            }
            // a live value that differs from the configured one was set in game
            String note = "";
            String cfg = configured.get(o.key());
            // A note appears only for keys present in both maps whose texts differ. For example, a
            // live "50" against a configured "100" appends "<- set in game (file/flag says 100):
            // /omgopt config save keeps it".
            if (cfg != null && live.containsKey(o.key()) && !cfg.equals(live.get(o.key()))) {
                note = "  <- set in game (file/flag says " + cfg + "): /omgopt config save keeps it";
            }
            // A line reads, for example, "universal.who_interval_ms = 50   [file]   default 100".
            // The default part is added only when the value text differs from the catalogue
            // default.
            out.add(o.key() + " = " + (value.isEmpty() ? "(empty)" : value)
                    + "   [" + source + (o.restart() ? ", restart" : "") + "]"
                    + (value.equals(o.def()) ? "" : "   default "
                    + (o.def().isEmpty() ? "(empty)" : o.def())) + note);
        }
        return out;
    }

    // ---- /omgopt config reload ----

    public static String reload() {
        // TickBudget.reloadConfig() runs before OmgOpt.reload(), and the unknown-key scan and
        // OmgOpt.state() come after both, so the message reflects the newly read file.
        TickBudget.reloadConfig();
        OmgOpt.reload();
        // A missing or unreadable file gives no unknown keys, so the message then omits the
        // UNKNOWN KEYS part.
        List<String> unknown = unknownKeys(configFile());
        return "config reloaded from " + configFile().toAbsolutePath()
                + (unknown.isEmpty() ? "" : " | UNKNOWN KEYS (typo?): " + unknown)
                + " | " + OmgOpt.state();
    }

    // ---- /omgopt config save ----

    public static String save() {
        // Errors are returned as message text rather than thrown, so the command always gets a
        // line to print.
        Path file = configFile();
        try {
            String text;
            // When the file exists its own text is edited, keeping comments and hand-written
            // lines; otherwise the fresh template is the starting text.
            if (Files.exists(file)) {
                text = Files.readString(file, StandardCharsets.UTF_8);
            } else {
                text = template();
            }
            // A fresh map from liveValues(), so removing entries from it below affects nothing
            // else.
            Map<String, String> values = liveValues();
            // While the master switch is off the live switches read false; only values that
            // differ from what the file and flags give (set in game) are written then.
            if (!OmgOpt.configMaster()) {
                // With the master switch off, this keeps only entries whose live text differs from
                // the configured text. For example, with a configured "true" and a live "true",
                // the entry is dropped and the file line stays as it is.
                Map<String, String> configured = configuredValues();
                values.entrySet().removeIf(e -> e.getValue().equals(configured.get(e.getKey())));
            }
            // defaultsByKey() lets applyValues() skip keys that sit at their default and have no
            // active line.
            Result result = applyValues(text, values, defaultsByKey());
            // configFile() always has the parent "config"; the test covers a path without a
            // parent.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // The whole text is written to the .tmp sibling first. If that write fails, the move
            // never happens and the old file stays in place.
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(tmp, result.text(), StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets the move overwrite the current file; the count in the reply is
            // the number of keys applyValues() wrote.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            return "saved " + result.written() + " value(s) to " + file.toAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return "could not save " + file.toAbsolutePath() + ": " + e;
        }
    }

    /**
     * Maps each catalogue key to its default text in catalogue order. A key listed twice would
     * keep its first position and the later default.
     */
    public static Map<String, String> defaultsByKey() {
        LinkedHashMap<String, String> d = new LinkedHashMap<>();
        for (Option o : options()) {
            d.put(o.key(), o.def());
        }
        return d;
    }

    /**
     * The edited file text, and the number of distinct keys written into it, whether replaced in
     * place or appended.
     */
    public record Result(String text, int written) {
    }

    /**
     * Writes the values into the file text: a key that is not at its default, or that is
     * already set on an active line, replaces its first active line, else its commented
     * line, else it is appended under a "written by" block.
     */
    public static Result applyValues(String text, Map<String, String> values,
            Map<String, String> defaults) {
        // CRLF is used for the whole output when the text contains it anywhere, so a file with
        // mixed line endings comes back with CRLF throughout.
        String sep = text.contains("\r\n") ? "\r\n" : "\n";
        // The limit -1 keeps trailing empty strings, so a text ending in a newline gives a last
        // empty element and join restores that newline.
        List<String> lines = new ArrayList<>(List.of(text.split("\r?\n", -1)));
        Set<String> active = new LinkedHashSet<>();
        // Collects every key that has an active line, before anything is changed, so the rules
        // below see the file as it was.
        for (String line : lines) {
            Matcher m = ACTIVE.matcher(line);
            if (m.matches()) {
                active.add(m.group(1));
            }
        }
        Map<String, String> todo = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            // A key with no entry in defaults compares against null and never counts as default,
            // so it is always written.
            boolean isDefault = e.getValue().equals(defaults.get(e.getKey()));
            if (isDefault && !active.contains(e.getKey())) {
                // at its default and not a deliberate active setting: skip
                continue;
            }
            todo.put(e.getKey(), e.getValue());
        }
        // Records each key once it is written; its size is the count that Result reports.
        Set<String> done = new LinkedHashSet<>();
        // active lines first
        for (int i = 0; i < lines.size(); i++) {
            // Only the first active line of a key is rewritten, because done.add fails for any
            // later one; later active lines of the same key keep their old text. In the example,
            // "universal.who=false" becomes "universal.who=true".
            Matcher m = ACTIVE.matcher(lines.get(i));
            if (m.matches() && todo.containsKey(m.group(1)) && done.add(m.group(1))) {
                // The line is rebuilt as key=value with no blanks, even if the original had a
                // blank before the '='.
                lines.set(i, m.group(1) + "=" + todo.get(m.group(1)));
            }
        }
        // then the commented line of a key that has no active line
        for (int i = 0; i < lines.size(); i++) {
            // A key with an active line never has its commented line changed. In the example,
            // "#universal.who_interval_ms=100" becomes "universal.who_interval_ms=50", so the
            // count reaches 2 with nothing appended.
            Matcher m = COMMENTED.matcher(lines.get(i));
            if (m.matches() && todo.containsKey(m.group(1))
                    && !active.contains(m.group(1)) && done.add(m.group(1))) {
                lines.set(i, m.group(1) + "=" + todo.get(m.group(1)));
            }
        }
        List<String> rest = new ArrayList<>();
        for (Map.Entry<String, String> e : todo.entrySet()) {
            if (!done.contains(e.getKey())) {
                rest.add(e.getKey() + "=" + e.getValue());
                done.add(e.getKey());
            }
        }
        if (!rest.isEmpty()) {
            // Trailing blank lines are dropped first, so repeated saves do not pile up empty lines
            // before the appended block.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                lines.remove(lines.size() - 1);
            }
            // The block is a blank line, the "written by" comment, one key=value line per key, and
            // an empty element that makes the joined text end with a newline.
            lines.add("");
            lines.add("# written by /omgopt config save");
            lines.addAll(rest);
            lines.add("");
        }
        // Joins with the separator chosen above; written counts keys from all three paths, not
        // lines.
        return new Result(String.join(sep, lines), done.size());
    }
}
