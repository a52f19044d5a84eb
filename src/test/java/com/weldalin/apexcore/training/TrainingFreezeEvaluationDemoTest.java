/*
 * Covers four parts of the training runtime: freezing, evaluation, player demonstrations and their
 * persistence. Freezing is written to the common TOML config and blocks both Q-table updates and
 * the recording of demos until training is unfrozen. An evaluation can be reserved, is refused
 * while training runs, then plays a batch across both arenas to a verdict and clears away its
 * fighters. Demo samples build up while a player is inside an arena, and they are committed when
 * the player leaves, logs out or dies. The store is kept with its own world, and another world
 * starts with none of them.
 */
package com.weldalin.apexcore.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.cortex.CortexSensors;
import com.weldalin.apexcore.cortex.CortexSharedState;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.cortex.WarRoom;
import com.weldalin.apexcore.cortex.player.DemoStore;
import com.weldalin.apexcore.cortex.player.PlayerSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.StreamSupport;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

class TrainingFreezeEvaluationDemoTest {
    @AfterEach
    void forgetArenas() {
        // Arena runtime state is cleared after each test so that the next test starts without it.
        TrainingArenaManager.clearRuntimeState();
    }

    @Test
    void freezeIsSavedToConfigAndStopsLearningUntilUnfrozen(@TempDir Path run) throws Exception {
        Launcher.Handle game = Launcher.start(run, false);
        // Path of the config file, inside the run folder, that freeze and unfreeze write to.
        Path toml = run.resolve("config/team_management/sat-team-common.toml");
        try {
            assertTrue(game.command("/tmtrain freeze").contains("Training FROZEN"));
            // (?s) lets .* match across line breaks, and \b keeps a key that merely ends in frozen
            // from matching.
            assertTrue(Files.readString(toml).matches("(?s).*\\bfrozen = true.*"));
            assertTrue(game.command("/tmtrain demostatus").contains("frozen=true"));

            // While frozen, one weight update with reward 5.0 must leave the update counter
            // exactly as it was.
            long updates = CortexSharedState.getQTableUpdates();
            WarRoom.updateWeights(new CortexSensors.State(), TacticalCortex.CortexAction.NONE, 5.0);
            assertEquals(updates, CortexSharedState.getQTableUpdates());

            ServerPlayer steve = game.join("Steve", 4);
            game.run("as Steve /tmtrain build");
            game.run("as Steve /tmtrain join");
            walkIntoArena(steve);
            game.tick(40);
            // Samples are still taken while frozen, but leaving must not turn them into stored
            // demos, so the global size stays 0.
            assertTrue(PlayerSession.get(steve.m_20148_()).pendingCount() > 0);
            game.run("as Steve /tmtrain leave");
            assertEquals(0, DemoStore.get().globalSize(), "no demos recorded while frozen");

            assertTrue(game.command("/tmtrain unfreeze").contains("UNFROZEN"));
            assertTrue(Files.readString(toml).matches("(?s).*\\bfrozen = false.*"));
            assertTrue(game.command("/tmtrain demostatus").contains("frozen=false"));
            updates = CortexSharedState.getQTableUpdates();
            WarRoom.updateWeights(new CortexSensors.State(), TacticalCortex.CortexAction.NONE, 5.0);
            // Once unfrozen, the same call adds exactly one update.
            assertEquals(updates + 1, CortexSharedState.getQTableUpdates());
        } finally {
            // Unfreezing again in finally keeps a frozen flag from staying in the config if an
            // assertion fails.
            game.command("/tmtrain unfreeze");
            game.stop();
        }
    }

    @Test
    void evaluationReportsReserveAndRunABatchToAVerdict(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            // Before any arena exists the plan reports mode=none; after building it reports
            // mode=champion-vs-challenger.
            assertTrue(game.command("/tmtrain evaluation-plan").contains("mode=none"));
            game.join("Steve", 4);
            game.run("as Steve /tmtrain build");
            assertTrue(game.command("/tmtrain evaluation-plan").contains("mode=champion-vs-challenger"));
            assertTrue(game.command("/tmtrain evaluation-schedule").contains("ready=false"));
            // Reserving works while the schedule reports ready=false; beginning is then refused
            // while training runs and is accepted once it has stopped.
            assertTrue(game.command("/tmtrain evaluation-reserve").contains("state=reserved"));
            game.command("/tmtrain start");
            assertTrue(game.command("/tmtrain evaluation-begin").contains("Stop training first"));
            game.command("/tmtrain stop");

            assertTrue(game.command("/tmtrain evaluation-begin").contains("Began evaluation cycle on 2 arenas."));
            String verdict = "";
            // Polls the status every 100 ticks, at most 30 times or 3000 ticks in all, until the
            // output contains a verdict.
            for (int i = 0; i < 30 && !verdict.contains("Verdict:"); i++) {
                game.tick(100);
                verdict = game.command("/tmtrain status");
            }
            // The verdict must be one of the three outcomes, reported across 2 episodes, which is
            // one for each arena.
            assertTrue(verdict.matches("(?s).*Verdict: (Challenger better|Champion better|Tie): .*across 2 episodes\\..*"), verdict);
            assertEquals(0, TrainingArenaManager.getStatus().activeArenaCount());
            // The released arenas' fighters are cleaned up with them.
            assertEquals(0, StreamSupport.stream(game.server.overworld().m_8583_().spliterator(), false)
                .filter(e -> e instanceof Mob && !e.m_213877_()).count());
        } finally {
            game.stop();
        }
    }

    @Test
    void playerDemonstrationsAreCommittedOnLeaveAndKeptWithTheWorld(@TempDir Path run, @TempDir Path otherWorld) {
        Launcher.Handle game = Launcher.start(run, false);
        int global;
        try {
            ServerPlayer steve = game.join("Steve", 4);
            game.run("as Steve /tmtrain build");
            assertTrue(game.run("as Steve /tmtrain join").contains("Joined training arena"));
            walkIntoArena(steve);
            game.tick(40);
            PlayerSession session = PlayerSession.get(steve.m_20148_());
            assertNotNull(session);
            assertTrue(session.pendingCount() > 0, "samples taken while an enemy is in range");
            game.run("as Steve /tmtrain leave");
            // Leaving removes the player's session, which shows its samples were committed to the
            // global store as one scenario.
            assertEquals(null, PlayerSession.get(steve.m_20148_()));
            global = DemoStore.get().globalSize();
            assertTrue(global > 0 && DemoStore.get().scenarioCount() == 1);
            assertTrue(game.command("/tmtrain demostatus").contains("global states=" + global), game.output());
        } finally {
            game.stop();
        }
        // The demo store is saved to a file in the world's data folder when the game stops.
        assertTrue(Files.isRegularFile(run.resolve("data/team_management/tm_player_demos.dat")));

        game = Launcher.start(otherWorld, false); // another world's demos do not carry over
        try {
            assertTrue(game.command("/tmtrain demostatus").contains("global states=0"));
        } finally {
            game.stop();
        }
        // Runtime state is cleared before the game starts again on the first world, so the count
        // checked after it must come from the saved file.
        TrainingArenaManager.clearRuntimeState();
        game = Launcher.start(run, false);
        try {
            assertTrue(game.command("/tmtrain demostatus").contains("global states=" + global));
        } finally {
            game.stop();
        }
    }

    @Test
    void logoutAndDeathInAnArenaCommitTheSession(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerPlayer steve = game.join("Steve", 4);
            ServerPlayer alex = game.join("Alex", 4);
            game.run("as Steve /tmtrain build");
            game.run("as Steve /tmtrain join");
            game.run("as Alex /tmtrain join"); // the other arena, another scenario
            walkIntoArena(steve);
            walkIntoArena(alex);
            game.tick(40);
            TrainingArenaInstance alexArena = TrainingArenaManager.getArena(TrainingIsolation.getArenaId(alex));

            // The player disconnects instead of leaving by command, and this also commits his
            // session as the first scenario.
            game.leave(steve);
            assertEquals(null, PlayerSession.get(steve.m_20148_()));
            assertEquals(1, DemoStore.get().scenarioCount());

            // Takes any side-B fighter of Alex's arena as the source, so the 1000-point hit comes
            // from inside the arena.
            LivingEntity enemy = (LivingEntity) game.server.overworld().m_8791_(alexArena.participantsB().iterator().next());
            alex.m_6469_(alex.m_269291_().m_269333_(enemy), 1000.0F);
            assertEquals(null, PlayerSession.get(alex.m_20148_()));
            // Alex's death commits a second scenario and takes him out of the arena.
            assertEquals(2, DemoStore.get().scenarioCount());
            assertTrue(!PlayerArenaManager.isPlayerInArena(alex));
        } finally {
            game.stop();
        }
    }

    /** Demos are recorded inside the arena's structure (findArenaContaining); spawns may lie on the grass ring outside it. */
    private static void walkIntoArena(ServerPlayer player) {
        // Puts the player on the arena's centre column, one block above its floor. For example, a
        // minimum x of 0 and a maximum of 10 give x 5.5, and z is worked out the same way.
        TrainingArenaInstance arena = TrainingArenaManager.getArena(TrainingIsolation.getArenaId(player));
        player.m_7678_((arena.boundsMin().m_123341_() + arena.boundsMax().m_123341_()) / 2 + 0.5,
                arena.boundsMin().m_123342_() + 1, (arena.boundsMin().m_123343_() + arena.boundsMax().m_123343_()) / 2 + 0.5, 0.0F, 0.0F);
    }
}
