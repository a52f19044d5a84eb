/*
 * Checks that team orders turn into movement and messages. A player leader's onslaught key sends a
 * member at an enemy and spreads tactical advice and an allied threat report. The march key draws
 * a member toward its leader. A mob leader running with its cortex picks a combat order and
 * records the enemy in team memory. The spawn, start and stop helpers are package-visible for
 * SenseAndFleeTest; start turns the tactical cortex setting off and stop sets it back on, so each
 * test calls stop in a finally block.
 */
package com.weldalin.apexcore.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Orders carried out as manoeuvres, mob leaders' own directives, tactical advice and allied threat sharing. */
class SquadManoeuvreTest {

    /**
     * Places a new pillager at y 64 with yaw and pitch 0, then adds it to the level.
     */
    static Pillager spawn(ServerLevel level, double x, double z) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, 64, z, 0.0f, 0.0f);
        level.m_7967_(p);
        return p;
    }

    /** A fresh WarRoom picks its actions from noise, and a movement ability holds MOVE for seconds; keep it out. */
    static Launcher.Handle start(Path run, boolean client) {
        Launcher.Handle game = Launcher.start(run, client);
        TeamConfig.COMMON.enableTacticalCortex.set(false);
        return game;
    }

    /**
     * Stopping sets the cortex flag to true whatever it was before start, including for tests that
     * never turned it off.
     */
    static void stop(Launcher.Handle game) {
        game.stop();
        TeamConfig.COMMON.enableTacticalCortex.set(true);
    }

    /**
     * Team 51 holds the player lead and the member, and it is allied by command to the ally's team
     * 52; the enemy of team 53 stands 24 blocks east. The member must close in by over 4 blocks
     * within 60 ticks, and 40 ticks later both message checks must pass.
     */
    @Test
    void onslaughtKeySendsMembersAtTheEnemyAndAdviceReachesLeaderAndAlly(@TempDir Path run) {
        Launcher.Handle game = start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer lead = game.join("Lead", 0);
            lead.m_7678_(0.5, 64, 0.5, -90.0f, 3.0f);               // looks +X, the ray meets the ground past the enemy
            TeamManager.assignToTeam(null, lead, 51, "Red");
            ServerPlayer ally = game.join("Ally", 0);
            ally.m_7678_(0.5, 64, 30.5, 0.0f, 0.0f);
            TeamManager.assignToTeam(null, ally, 52, "Green");
            game.command("/tm alliance ally 51 52");
            Pillager member = spawn(level, 1.5, 2.5);
            TeamManager.assignToTeam(null, member, 51, "Red");
            Pillager enemy = spawn(level, 24.5, 0.5);
            enemy.m_21557_(true);
            TeamManager.assignToTeam(null, enemy, 53, "Blue");
            game.tick(2);

            game.run("key key.apexcore.onslaught");
            game.tick(2);
            assertEquals(TeamOrders.Order.ONSLAUGHT, TeamOrders.getOrder(51));
            // The client's action bar must show the onslaught text after the key press.
            assertEquals("Onslaught!", Minecraft.m_91087_().lastActionBar());
            double before = member.m_20270_(enemy);
            game.tick(60);
            assertTrue(member.m_20270_(enemy) < before - 4.0, "member advances: " + before + " -> " + member.m_20270_(enemy));
            game.tick(40);
            assertTrue(Minecraft.m_91087_().chat.stream().anyMatch(s -> s.startsWith("§c[Tactical] Target Pillager vulnerable to")),
                    "leader advised: " + Minecraft.m_91087_().chat);
            // From the ally at (0.5, 30.5), the enemy at (24.5, 0.5) lies 24 blocks east and 30
            // north (negative Z), so the distance is sqrt(576 + 900) ≈ 38.4, which gives NE (38m).
            assertTrue(ally.messagesStandIn.stream().anyMatch(c -> c.getString().startsWith("§6[Allied] Threat NE (38m): Pillager")),
                    "ally told of the threat");
        } finally {
            stop(game);
        }
    }

    /**
     * The member starts at x 16.5 and must end more than 3 blocks nearer the lead after 100 ticks;
     * the order is read only after the wait.
     */
    @Test
    void marchKeyBringsMembersToTheLeader(@TempDir Path run) {
        Launcher.Handle game = start(run, true);
        try {
            ServerPlayer lead = game.join("Lead", 0);
            TeamManager.assignToTeam(null, lead, 54, "Red");
            Pillager member = spawn(game.server.overworld(), 16.5, 2.5);
            TeamManager.assignToTeam(null, member, 54, "Red");
            game.tick(2);
            game.run("key key.apexcore.march");
            double before = member.m_20270_(lead);
            game.tick(100);
            assertEquals(TeamOrders.Order.MARCH, TeamOrders.getOrder(54));
            // Within 16 blocks NavLimiter steers by single MoveControl pushes, so the last stretch is slow.
            assertTrue(member.m_20270_(lead) < before - 3.0, "member follows the leader: " + before + " -> " + member.m_20270_(lead));
        } finally {
            stop(game);
        }
    }

    /**
     * Launcher.start is called directly, so the cortex setting is left on; stop still resets it to
     * true.
     */
    @Test
    void mobLeaderOrdersItsSquadOntoASeenEnemyAndMemoryKeepsTheContact(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);          // the leader's directives go through its Cortex
        try {
            ServerLevel level = game.server.overworld();
            Pillager leader = spawn(level, 0.5, 0.5);
            Pillager member = spawn(level, 2.5, 0.5);
            TeamManager.assignToTeam(null, leader, 55, "Red");
            TeamManager.assignToTeam(null, member, 55, "Red");
            Pillager enemy = spawn(level, 1.5, 18.5);                // in front of the squad
            enemy.m_21557_(true);
            TeamManager.assignToTeam(null, enemy, 56, "Blue");
            // All three goal classes must be on the member right after assignment, before any tick
            // has run.
            for (Class<?> g : new Class<?>[]{LookAtLastAttackerGoal.class, TeamMeleeFinishGoal.class, WorldBorderNudgeGoal.class}) {
                assertTrue(member.f_21345_.m_148105_().stream().anyMatch(w -> g.isInstance(w.m_26015_())), g.getSimpleName() + " installed");
            }
            game.tick(100);
            TeamOrders.Order order = TeamOrders.getOrder(55);
            // After 100 ticks the order must be a combat order, neither NONE nor MARCH.
            assertNotEquals(TeamOrders.Order.NONE, order);
            assertNotEquals(TeamOrders.Order.MARCH, order, "the leader turned from marching to a combat directive");
            TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(55);
            assertNotNull(threat);
            assertEquals(enemy.m_20148_(), threat.entityUuid);
            // Team memory is looked up by team id, the dimension key as a string, and the current
            // game time.
            var memory = TeamBattlefieldMemory.snapshotForTeam(55, level.m_46472_().m_135782_().toString(), level.m_46467_());
            assertTrue(memory.contacts().stream().anyMatch(c -> c.targetUuid().equals(enemy.m_20148_()) && c.targetTeamId() == 56),
                    "contact remembered: " + memory.contacts());
        } finally {
            stop(game);
        }
    }
}
