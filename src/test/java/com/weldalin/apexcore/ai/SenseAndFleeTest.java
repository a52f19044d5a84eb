/*
 * Runs end-to-end checks on a game handle that reacts to ticks, commands and key presses. A team
 * mob hit from behind a stone wall moves toward its teammate and stops fleeing once the attacker
 * is forgotten. A team mob reloaded from disk gains a sound-looking goal and turns its head toward
 * a hurt sound. An enemy player's march key gives away his position to the triangulation estimate,
 * which a marching mob leader then walks toward. A climb request lifts a mob onto a wall, and a
 * mob saved mid-climb gets its gravity back on reload. Spawning, start and stop are borrowed from
 * SquadManoeuvreTest, so each start is paired with a stop in a finally block.
 */
package com.weldalin.apexcore.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamTriangulationManager;
import com.weldalin.apexcore.team.TeamManager;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Fleeing an unseen attacker, looking at heard sounds, triangulating an enemy player, climbing a wall. */
class SenseAndFleeTest {

    /**
     * Delegates to the shared spawner, so every mob here stands at y 64 with yaw and pitch 0.
     */
    private static Pillager spawn(ServerLevel level, double x, double z) {
        return SquadManoeuvreTest.spawn(level, x, z);
    }

    /**
     * The member must end more than 1 block nearer the teammate after 80 ticks; it starts about
     * 11.7 blocks away, since the offset (-10, 6) gives sqrt(136).
     */
    @Test
    void mobHitFromBehindAWallFleesToATeammate(@TempDir Path run) {
        Launcher.Handle game = SquadManoeuvreTest.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            // A 7-wide, 3-high stone wall at z -3 lies between the member at z 0.5 and the
            // attacker at z -6.5, so the hit comes from a mob it cannot see.
            game.command("/fill -3 64 -3 3 66 -3 minecraft:stone");
            Pillager member = spawn(level, 0.5, 0.5);
            Pillager mate = spawn(level, -9.5, 6.5);
            mate.m_21557_(true);
            TeamManager.assignToTeam(null, mate, 86, "Red");           // leader
            TeamManager.assignToTeam(null, member, 86, "Red");
            Pillager attacker = spawn(level, 0.5, -6.5);
            attacker.m_21557_(true);
            TeamManager.assignToTeam(null, attacker, 87, "Blue");
            game.tick(2);
            double before = member.m_20270_(mate);
            // A 1-point hit whose source is the attacker starts the reaction under test.
            member.m_6469_(member.m_269291_().m_269333_(attacker), 1.0f);
            game.tick(80);
            assertTrue(member.m_20270_(mate) < before - 1.0, "flees toward the teammate: " + before + " -> " + member.m_20270_(mate));
            game.tick(40);                                              // 100 ticks after the hit the attacker is forgotten
            // Every registered goal wrapper is checked, not only running ones, and none may be a
            // flee goal that would still start.
            assertTrue(member.f_21345_.m_148105_().stream().noneMatch(w -> w.m_26015_() instanceof FallbackFleeUnseenAttackerGoal g && g.m_8036_()),
                    "no flight from a forgotten attacker");
        } finally {
            SquadManoeuvreTest.stop(game);
        }
    }

    /**
     * Runs two sessions on the same run directory: the first only creates and assigns the member
     * and keeps its UUID, and the second finds it by that UUID after one tick.
     */
    @Test
    void teamMobTurnsItsHeadToAHeardSound(@TempDir Path run) {
        Launcher.Handle game = SquadManoeuvreTest.start(run, false);
        UUID id;
        try {
            Pillager member = spawn(game.server.overworld(), 0.5, 0.5);
            TeamManager.assignToTeam(null, member, 90, "Red");
            id = member.m_20148_();
        } finally {
            SquadManoeuvreTest.stop(game);
        }
        // LookAtSoundGoal is given when a team mob joins the level, i.e. on the next load.
        game = SquadManoeuvreTest.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            game.tick(1);
            Pillager member = (Pillager) level.m_8791_(id);
            assertTrue(member.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof LookAtSoundGoal));
            member.m_146922_(0.0f);                                    // faces +Z
            // Leave only the sound look, so other look goals do not hide its turn.
            for (var w : java.util.List.copyOf(member.f_21345_.m_148105_())) {
                if (!(w.m_26015_() instanceof LookAtSoundGoal)) member.f_21345_.m_25363_(w.m_26015_());
            }
            Pillager noise = spawn(level, 2.5, 0.5);
            noise.m_21557_(true);
            noise.m_6469_(noise.m_269291_().m_269333_(noise), 1.0f);  // a hurt sound at (2, 64, 0), +X of the member
            noise.m_6034_(0.5, 64, 30.5);                              // the source walks off; the sound stays
            // Each 20-tick scan turns the head up to 15 degrees toward the sound (+X is yaw -90) for a tick.
            float most = 0.0f;
            // 45 ticks always contain at least two 20-tick scans, so the one-tick turn is caught
            // whatever the scan phase.
            for (int i = 0; i < 45; i++) {
                game.tick(1);
                most = Math.min(most, LookAtLastAttackerGoal.wrapDegrees(member.m_6080_()));
            }
            // -14 rather than -15 leaves a degree of slack on the one-tick turn.
            assertTrue(most <= -14.0f, "head turned toward +X, yaw " + most);
        } finally {
            SquadManoeuvreTest.stop(game);
        }
    }

    /**
     * The foe at x 50.5 is 20 blocks from the leader at x 30.5, and the estimate must fall within
     * 0.01 blocks of his exact position.
     */
    @Test
    void enemyPlayersOrderGivesHimAwayAndAMarchingMobLeaderHeadsThere(@TempDir Path run) {
        Launcher.Handle game = SquadManoeuvreTest.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer foe = game.join("Foe", 0);
            foe.m_7678_(50.5, 64, 0.5, 0.0f, 0.0f);
            TeamManager.assignToTeam(null, foe, 88, "Blue");
            Pillager leader = spawn(level, 30.5, 0.5);                 // the foe's is the nearest signal
            TeamManager.assignToTeam(null, leader, 89, "Red");
            game.tick(2);
            game.run("key key.apexcore.march");                     // the foe's order packet is his signal
            game.tick(2);
            Vec3 est = TeamTriangulationManager.findTriangulationTarget(level, leader, 89, level.m_46467_(), null);
            assertNotNull(est);
            assertTrue(est.m_82554_(foe.m_20182_()) < 0.01, "estimate at the foe: " + est);

            game.command("/tm march 89");
            double before = leader.m_20270_(foe);
            boolean marched = false;
            // Over 80 ticks the flag records whether a running TeamTriangulationGoal was seen on
            // any single tick; the leader must also finish at least 0.3 blocks nearer the foe.
            for (int i = 0; i < 80; i++) {
                game.tick(1);
                marched |= leader.f_21345_.m_148105_().stream().anyMatch(w -> w.m_7620_() && w.m_26015_() instanceof TeamTriangulationGoal);
            }
            assertTrue(marched, "the leader marches on the estimate");
            assertTrue(leader.m_20270_(foe) < before - 0.3, "and closes in: " + before + " -> " + leader.m_20270_(foe));
        } finally {
            SquadManoeuvreTest.stop(game);
        }
    }

    /** A team mob in front of a 3-high wall, just asked to climb it. */
    private static Pillager climbingMob(Launcher.Handle game) {
        // The wall stands at x 2 from z -3 to 3 and y 64 to 66; the mob at x 1.6 is 0.4 blocks
        // from its face, and the climb target at x 8.5 lies beyond it.
        game.command("/fill 2 64 -3 2 66 3 minecraft:stone");
        Pillager mob = spawn(game.server.overworld(), 1.6, 0.5);
        mob.m_146922_(-90.0f);                                         // faces the wall (+X)
        TeamManager.assignToTeam(null, mob, 91, "Red");
        game.tick(2);
        StrategicClimbManager.requestClimb(mob, new Vec3(8.5, 64, 0.5));
        return mob;
    }

    /**
     * The highest y reached in 60 ticks must pass 66, and the mob must finish at y 67, the top of
     * blocks 64 to 66.
     */
    @Test
    void climbRequestTakesATeamMobUpAWall(@TempDir Path run) {
        Launcher.Handle game = SquadManoeuvreTest.start(run, false);
        try {
            Pillager mob = climbingMob(game);
            assertTrue(StrategicClimbManager.isClimbing(mob), "climb started");
            double top = mob.m_20186_();
            for (int i = 0; i < 60; i++) { game.tick(1); top = Math.max(top, mob.m_20186_()); }
            assertTrue(top > 66.0, "climbed, top y " + top);
            assertEquals(67.0, mob.m_20186_(), 0.01, "stands on the 3-high wall's top");
        } finally {
            SquadManoeuvreTest.stop(game);
        }
    }

    /**
     * Five ticks into the climb gravity must be off; the game is then stopped and restarted on the
     * same run directory, where the mob found by the same UUID must have gravity again.
     */
    @Test
    void mobSavedMidClimbGetsItsGravityBackOnReload(@TempDir Path run) {
        Launcher.Handle game = SquadManoeuvreTest.start(run, false);
        UUID id;
        try {
            Pillager mob = climbingMob(game);
            game.tick(5);
            assertTrue(mob.m_20068_(), "mid-climb, gravity off");
            id = mob.m_20148_();
        } finally {
            SquadManoeuvreTest.stop(game);
        }
        // The climb is not saved, so the reloaded mob must not keep the climb's NoGravity.
        game = SquadManoeuvreTest.start(run, false);
        try {
            game.tick(1);
            Pillager mob = (Pillager) game.server.overworld().m_8791_(id);
            assertFalse(mob.m_20068_(), "gravity back after the reload");
        } finally {
            SquadManoeuvreTest.stop(game);
        }
    }
}
