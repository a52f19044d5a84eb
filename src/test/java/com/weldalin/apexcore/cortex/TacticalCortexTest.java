/*
 * Exercises the Cortex learning loop on a server-only game. fight sets one red and one blue
 * pillager on opposing teams, ticks until blue has a decision, and then needs a 100-point call
 * from red to raise the Q-table update count. The tests check that the WarRoom state count
 * survives a stop and restart through warroom.dat, and that the /cortex commands export, import,
 * promote and list brain files. Brain files go under BRAINS in the working directory, not the temp
 * run, so tests that make them remove them in finally through clean.
 */
package com.weldalin.apexcore.cortex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.team.TeamManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Team mobs pick Cortex actions and learn from combat; the WarRoom persists and the /cortex commands manage it. */
class TacticalCortexTest {
    // CortexCommands writes under the game directory (the working directory, as in a real game).
    private static final Path BRAINS = Path.of("config/team_management/brains");

    private static Pillager pillager(ServerLevel level, double z, int team, String name) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        // Mobs beyond z = 5 get yaw 180 and the rest get yaw 0, so red at z 0.5 and blue at z 14.5
        // face each other.
        p.m_7678_(0.5, 64, z, z > 5 ? 180.0f : 0.0f, 0.0f);
        level.m_7967_(p);
        TeamManager.assignToTeam(null, p, team, name);
        return p;
    }

    /** Two opposing team mobs: learned states and a fed-back Q update; returns the victim. */
    private static Pillager fight(Launcher.Handle game) {
        ServerLevel level = game.server.overworld();
        Pillager red = pillager(level, 0.5, 64, "reds");
        Pillager blue = pillager(level, 14.5, 65, "blues");
        boolean decided = false;
        // Ticks one at a time for up to 100 ticks and stops on the first tick whose decision is
        // not NONE.
        for (int i = 0; i < 100 && !decided; i++) {
            game.tick(1);
            decided = TacticalCortex.getCurrentDecision(blue) != TacticalCortex.CortexAction.NONE;
        }
        assertTrue(decided, "the team mob picked a Cortex action");
        assertTrue(WarRoom.getStateCount() > 0, "sensed states are learned");
        // The count is read just before the hit, so the comparison measures only the updates that
        // the hit caused.
        long updates = CortexSharedState.getQTableUpdates();
        blue.m_6469_(blue.m_269291_().m_269333_(red), 100.0f);
        assertTrue(CortexSharedState.getQTableUpdates() > updates, "the knockdown is fed back as a reward");
        return blue;
    }

    @Test
    void teamMobsDecideLearnAndTheWarRoomSurvivesARestart(@TempDir Path run) {
        int learned;
        Launcher.Handle game = Launcher.start(run, false);
        try {
            fight(game);
            game.tick(20);
            // The count is taken after 20 more ticks and before stop, and the restart must read
            // back exactly that number.
            learned = WarRoom.getStateCount();
        } finally {
            game.stop();
        }
        assertTrue(Files.exists(run.resolve("data/team_management/warroom.dat")), "saved at stop");
        // Clearing the in-memory tables first means the count after the second start can only come
        // from the saved file.
        WarRoom.clearRuntimeState();
        Launcher.Handle again = Launcher.start(run, false);
        try {
            assertEquals(learned, WarRoom.getStateCount(), "read back at start");
        } finally {
            again.stop();
        }
    }

    @Test
    void exportImportStatsAndEpsilon(@TempDir Path run) throws IOException {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            fight(game);
            int learned = WarRoom.getStateCount();
            assertTrue(game.command("/cortex export qa_cortex_brain").contains("Exported challenger brain to: qa_cortex_brain.dat"));
            assertTrue(game.command("/cortex list").contains("qa_cortex_brain.dat"));
            // The clear between export and import makes the restored count come from the file, and
            // the 0 check confirms that the clear worked.
            WarRoom.clearRuntimeState();
            assertEquals(0, WarRoom.getStateCount());
            assertTrue(game.command("/cortex import qa_cortex_brain").contains("Imported brain from: qa_cortex_brain.dat"));
            assertEquals(learned, WarRoom.getStateCount(), "the import restores the exported table");
            // stats prints the learned count followed by " / ", so only the text up to the slash
            // is matched.
            assertTrue(game.command("/cortex stats").contains("States learned: " + learned + " / "));
            assertTrue(game.command("/cortex epsilon").contains("Tactical Cortex Epsilon: "));
            assertTrue(game.command("/cortex import missing_brain").contains("Brain file not found: missing_brain.dat"));
        } finally {
            game.stop();
            clean("qa_cortex_brain");
        }
    }

    @Test
    void promotionFillsTheHallOfFame(@TempDir Path run) throws IOException {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            // No challenger has been exported yet, so promote must report the file as missing.
            assertTrue(game.command("/cortex promote qa_cortex_run").contains("Challenger file not found"));
            fight(game);
            // Two export-and-promote rounds must leave both hall-of-fame files, .hof.1 and .hof.2.
            for (int round = 0; round < 2; round++) {
                assertTrue(game.command("/cortex export-all qa_cortex_run").contains("WarRoom: qa_cortex_run_warroom.dat"));
                assertTrue(game.command("/cortex promote-report qa_cortex_run").contains("Gate: Promoted"));
                assertTrue(game.command("/cortex promote qa_cortex_run").contains("Promoted challenger to champion"));
            }
            String hof = game.command("/cortex hof qa_cortex_run");
            assertTrue(hof.contains("qa_cortex_run.hof.1.dat") && hof.contains("qa_cortex_run.hof.2.dat"), hof);
            // Only the prefix ending at .hof. is matched, so either file counts as a valid pick.
            assertNotEquals(-1, game.command("/cortex hof-pick qa_cortex_run").indexOf("Hall of fame pick for qa_cortex_run: qa_cortex_run.hof."));
        } finally {
            game.stop();
            clean("qa_cortex_run");
        }
    }

    /**
     * Deletes each file in BRAINS whose name starts with prefix, then walks up from BRAINS and
     * deletes each directory that is empty. It stops at the first directory that still holds
     * anything, and it returns at once when BRAINS does not exist.
     */
    private static void clean(String prefix) throws IOException {
        if (!Files.isDirectory(BRAINS)) return;
        try (Stream<Path> files = Files.list(BRAINS)) {
            for (Path f : files.filter(f -> f.getFileName().toString().startsWith(prefix)).toList()) Files.delete(f);
        }
        // Only the folders this test made, and only when empty.
        for (Path dir = BRAINS; dir != null; dir = dir.getParent()) {
            try (Stream<Path> left = Files.list(dir)) {
                if (left.findAny().isPresent()) return;
            }
            Files.delete(dir);
        }
    }
}
