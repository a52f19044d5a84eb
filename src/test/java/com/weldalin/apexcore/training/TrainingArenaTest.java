/*
 * Checks the training arena runtime through /tmtrain commands. Building yields two valid arenas;
 * starting runs warmups and episodes that add queued episodes and lower the training epsilon; stop
 * and reset bring both back; and the arenas are still there after a restart. A second test follows
 * players joining: a joined player is cut off from mobs outside the arena, a second player waits
 * in a queue, and leaving returns each player to where he stood. It also covers how a waiting
 * player takes over an arena as its episode ends, and that stopping training does not discard a
 * player still inside.
 */
package com.weldalin.apexcore.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamManager;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

class TrainingArenaTest {
    /** Arena state is process-wide and a world without a saved file keeps it, so later tests start clean. */
    @AfterEach
    void forgetArenas() {
        // TrainingArenaManager.clearRuntimeState runs after every test.
        TrainingArenaManager.clearRuntimeState();
    }

    @Test
    void builtArenasRunEpisodesStopResetAndSurviveARestart(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            game.join("Steve", 4);
            // Build runs as a player with permission level 4, and its reply reports two valid
            // arenas and none failed.
            assertTrue(game.run("as Steve /tmtrain build").contains("Built 2 valid training arenas, 0 failed."));
            assertTrue(game.command("/tmtrain status").contains("Valid arenas: 2"));
            assertTrue(game.command("/tmtrain start").contains("Training runtime started."));
            // Two rounds of 60 plus 600 ticks add up to 1320, which fits inside the 1400 ticks
            // waited here.
            game.tick(1400); // two 60-tick warmups and 600-tick episodes
            TrainingArenaManager.TrainingStatus status = TrainingArenaManager.getStatus();
            assertTrue(status.queuedEpisodeCount() >= 2, game.command("/tmtrain status"));
            // After at least one episode the epsilon is below 1.0, and reset puts it back to
            // exactly 1.0.
            assertTrue(status.trainingEpsilon() < 1.0D);
            assertTrue(game.command("/tmtrain stop").contains("Training runtime stopped."));
            assertEquals(0, TrainingArenaManager.getStatus().activeArenaCount());
            assertTrue(game.command("/tmtrain reset").contains("Training runtime reset."));
            assertEquals(1.0D, TrainingArenaManager.getStatus().trainingEpsilon());
        } finally {
            game.stop();
        }
        TrainingArenaManager.clearRuntimeState(); // a real restart starts with nothing in memory
        game = Launcher.start(run, false);
        try {
            // After a cleared memory and a restart, the two arenas come back from the saved world.
            assertTrue(game.command("/tmtrain status").contains("Valid arenas: 2"));
        } finally {
            game.stop();
        }
    }

    @Test
    void joinedPlayerIsIsolatedInAnArenaAndLeavesToWhereHeWasWhileTheQueuedOneTakesOver(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerPlayer steve = game.join("Steve", 4);
            ServerPlayer alex = game.join("Alex", 4);
            // Alex is moved to a known spot first, so his return after leaving can be compared to
            // exact coordinates.
            alex.m_7678_(-30.5, 64.0, 5.5, 0.0F, 0.0F);
            Mob outsider = summon(game);
            game.run("as Steve /tmtrain build");
            game.command("/tmtrain start"); // one arena trains, the other is free
            // Steve's position is taken before he joins, because leaving must bring him back to
            // this exact spot.
            Vec3 home = steve.m_20182_();

            assertTrue(game.run("as Steve /tmtrain join").contains("Joined training arena"));
            assertTrue(TrainingIsolation.isTrainingParticipant(steve));
            // While Steve is in an arena, interaction between him and the pillager outside is
            // refused; after he leaves, the same check returns false.
            assertTrue(TrainingIsolation.shouldDenyCrossArenaInteraction(outsider, steve));
            TrainingArenaInstance arena = TrainingArenaManager.getArena(TrainingIsolation.getArenaId(steve));
            assertFalse(arena.participantsB().isEmpty());
            // Team B's temporary team counts Steve as an enemy, so the arena's side B fights him.
            assertTrue(TeamManager.isValidEnemyForTeam(arena.temporaryTeamIdB(), steve));
            assertTrue(game.run("as Steve /tmtrain join").contains("already in a training arena"));
            // One arena is training and Steve holds the other, so Alex can only wait in the queue.
            game.run("as Alex /tmtrain join");
            game.tick(20);
            assertTrue(PlayerArenaManager.isInQueue(alex) && !PlayerArenaManager.isPlayerInArena(alex));

            assertTrue(game.run("as Steve /tmtrain leave").contains("Returned to original position"));
            assertEquals(home, steve.m_20182_());
            assertFalse(TrainingIsolation.shouldDenyCrossArenaInteraction(outsider, steve));
            assertEquals(0, TeamManager.getTeamId(steve.m_20148_()));
            // One tick after Steve leaves, the freed arena goes to Alex, who was waiting.
            game.tick(1);
            assertTrue(PlayerArenaManager.isPlayerInArena(alex));
            game.run("as Alex /tmtrain leave");
            assertEquals(new Vec3(-30.5, 64.0, 5.5), alex.m_20182_());

            // With both arenas training, a waiting player gets one when its episode ends; once he leaves, both train again.
            TeamConfig.COMMON.trainingMaxActiveArenas.set(2);
            game.command("/tmtrain stop");
            game.command("/tmtrain start");
            game.run("as Alex /tmtrain join");
            // 700 ticks is longer than one 60-tick warmup plus a 600-tick episode, so an episode
            // ends and the waiting Alex gets that arena.
            game.tick(700);
            assertTrue(PlayerArenaManager.isPlayerInArena(alex));
            game.run("as Alex /tmtrain leave");
            // When Alex leaves, his arena goes back to training, and two arenas are active again.
            assertEquals(2, TrainingArenaManager.getStatus().activeArenaCount());

            // Stopping training while a player is in an arena sends him back; he stays in the world.
            game.run("as Alex /tmtrain join");
            game.tick(700);
            assertTrue(PlayerArenaManager.isPlayerInArena(alex));
            game.command("/tmtrain stop");
            game.tick(2);
            assertFalse(alex.m_213877_(), "the player is not discarded with the arena's mobs");
        } finally {
            // The maximum is set back to 1, so the next test does not start with two active
            // arenas.
            TeamConfig.COMMON.trainingMaxActiveArenas.set(1);
            game.stop();
        }
    }

    private static Mob summon(Launcher.Handle game) {
        // Pulls the 36-character UUID in parentheses out of the summon command's output and looks
        // up that mob.
        Matcher m = Pattern.compile("\\(([0-9a-f-]{36})\\)").matcher(game.command("/summon minecraft:pillager"));
        assertTrue(m.find());
        return (Mob) game.server.overworld().m_8791_(UUID.fromString(m.group(1)));
    }
}
