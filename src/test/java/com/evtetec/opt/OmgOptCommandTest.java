/*
 * Runs /omgopt end to end. The command tree is registered on a fresh dispatcher, each line is
 * executed from a console source, and the replies are read back from the lines that source
 * collected. Tests that change static OmgOpt flags, counters or gate settings restore them in
 * finally blocks. Several tests check files written under logs/omgopt or at the config path. The
 * last test shows two refusals: an argument out of range, and a source at permission level 0.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.tickbudget.TickBudget;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /omgopt through the dispatcher the mod registered, from the console of a server with no players. */
class OmgOptCommandTest {

    Commands commands;
    CommandSourceStack console;

    @BeforeEach
    void setUp() {
        // A new Commands for each test keeps registrations from one test out of the next.
        commands = new Commands();
        // what mixin/CommandsRegisterMixin calls for /omgopt when the game builds its dispatcher
        OmgOptCommand.register(commands.getDispatcher());
        // The server has no players, which the run, tunnel and navtest replies depend on.
        console = new MinecraftServer().createCommandSourceStack();
    }

    /** Runs one command line and returns the lines it sent to the console. */
    List<String> run(String line) throws CommandSyntaxException {
        // The source keeps every line it was sent, so the size before the call marks where this
        // command's replies begin.
        int before = console.sent().size();
        commands.getDispatcher().execute(line, console);
        // Returns a view over the source's list; callers read it before running another command.
        return console.sent().subList(before, console.sent().size());
    }

    String last(String line) throws CommandSyntaxException {
        List<String> out = run(line);
        // The final reply line, which is where the commands tested here put their answer.
        return out.get(out.size() - 1);
    }

    @Test
    void reportsAnswer() throws Exception {
        // Only the shape is checked: state starts with its flag line, and status includes a game
        // field.
        assertTrue(last("omgopt state").startsWith("[omgopt] entity_index="));
        assertTrue(run("omgopt status").get(0).contains("| game: "));
        // A known counter value lets the counters report be checked, and then lets reset be seen
        // zeroing it.
        OmgOpt.C2ME_AUTOSAVE_POLLS_LIMITED.set(3);
        assertTrue(last("omgopt counters").contains("c2me autosave polls limited 3"));
        assertTrue(last("omgopt reset").startsWith("[omgopt] counters reset"));
        assertEquals(0, OmgOpt.C2ME_AUTOSAVE_POLLS_LIMITED.get());
        // Only the reply prefix is checked.
        assertTrue(last("omgopt far_mobs").startsWith("[omgopt] "));
    }

    @Test
    void switchSetsTheFlagAndEchoesTheState() throws Exception {
        boolean saved = OmgOpt.entityIndex;
        int savedBudget = OmgOpt.chunkSendBudgetMs;
        try {
            // Setting a switch echoes the state, so the reply shows entity_index=off and the field
            // changes with it.
            assertTrue(last("omgopt entity_index false").contains("entity_index=off"));
            assertFalse(OmgOpt.entityIndex);
            // An integer option is set the same way; 7 lies inside its range of 0 to 200.
            last("omgopt chunk_send_budget 7");
            assertEquals(7, OmgOpt.chunkSendBudgetMs);
        } finally {
            OmgOpt.entityIndex = saved;
            OmgOpt.chunkSendBudgetMs = savedBudget;
        }
    }

    @Test
    void tickBudgetGateIsRetunedOneFieldAtATime() throws Exception {
        // The whole Settings record is read first, so the retune in finally can restore all three
        // fields.
        TickBudget.Settings before = TickBudget.gate("roguelike").settings();
        try {
            last("omgopt tb roguelike slice 5");
            last("omgopt tb roguelike budget 40");
            TickBudget.Settings s = TickBudget.gate("roguelike").settings();
            assertEquals(5, s.slice());
            assertEquals(40, s.budgetMs());
            // Changing slice and budget with one command each leaves enabled as it was.
            assertEquals(before.enabled(), s.enabled());
        } finally {
            TickBudget.gate("roguelike").retune(before.enabled(), before.slice(), before.budgetMs());
        }
    }

    @Test
    void warmupReportsItsStatus() throws Exception {
        assertTrue(last("omgopt warmup").startsWith("[omgopt] "));
        // stop replies with a confirmation even when no warm-up was started in this test.
        assertTrue(last("omgopt warmup stop").contains("class warm-up stopped"));
    }

    @Test
    void recordWritesItsFilesIntoLogsOmgopt() throws Exception {
        // The failure message carries everything the console received, to show why the start was
        // refused.
        assertTrue(last("omgopt record start probe 1").contains("recording started"), console.sent().toString());
        assertTrue(last("omgopt record status").startsWith("[omgopt] "));
        last("omgopt record stop");
        // The recording's files go to logs/omgopt and carry the name given on the start line.
        try (var files = Files.list(Paths.get("logs", "omgopt"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().contains("probe")));
        }
    }

    @Test
    void flightRunNeedsAPlayer() throws Exception {
        // With no player online, both run and tunnel refuse with the same reply; stop still
        // answers.
        assertEquals("[omgopt] no run: no player, or a run is already going", last("omgopt run x"));
        assertEquals("[omgopt] no run: no player, or a run is already going", last("omgopt tunnel x 300"));
        assertEquals("[omgopt] run stopped", last("omgopt stop"));
    }

    @Test
    void censusReportsAreWritten() throws Exception {
        // selectors and functions write their reports under logs/omgopt and name that directory in
        // the reply.
        assertTrue(last("omgopt selectors").contains(Paths.get("logs", "omgopt").toString()));
        assertTrue(last("omgopt functions").contains(Paths.get("logs", "omgopt").toString()));
        assertTrue(Files.isDirectory(Paths.get("logs", "omgopt")));
    }

    @Test
    void auditListsEachTargetClass() throws Exception {
        List<String> out = run("omgopt audit");
        // nothing is woven here: each target that loads has no handler of this mod
        assertTrue(out.contains("MinecraftServer: NO handler of this mod in the class"), out.toString());
        // Mob is among the listed target classes.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Mob: ")));
    }

    @Test
    void configShowSaveReload() throws Exception {
        // show prints a long listing, save must create the config file, and reload must name the
        // file it read.
        assertTrue(run("omgopt config show").size() > 10);
        assertTrue(last("omgopt config save").startsWith("[omgopt] "));
        assertTrue(Files.exists(OmgConfig.configFile()));
        assertTrue(last("omgopt config reload").startsWith("[omgopt] config reloaded from "));
    }

    @Test
    void gameOnlyCommandAnswersFromAnEmptyServer() throws Exception {
        // navtest answers on a fresh server with a note about the world's age rather than failing.
        assertTrue(last("omgopt navtest").startsWith("navtest: the world is younger than 30 ticks"));
    }

    @Test
    void anOutOfRangeValueOrANonOperatorIsRefused() {
        String range = assertThrows(CommandSyntaxException.class,
                () -> commands.getDispatcher().execute("omgopt chunk_send_budget 999", console)).getMessage();
        // 999 is refused with a syntax error naming the allowed 0..200, so the option is left
        // unchanged.
        assertTrue(range.contains("999 is out of range 0..200"), range);
        // Same server, level and position as the console, but at permission level 0, which /omgopt
        // refuses.
        CommandSourceStack player = new CommandSourceStack(console.getServer(), console.getLevel(), console.getPosition(), 0);
        assertThrows(CommandSyntaxException.class, () -> commands.getDispatcher().execute("omgopt state", player));
    }
}
