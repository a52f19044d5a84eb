/*
 * Drives a Launcher game through the EDGE emergency path: a team-66 player leader, a Pillager
 * given the EDGE role, a lookout order sent through NetworkHandler, then a hit on the EDGE from an
 * attacker of another team. Each test checks that the hit stores the attacker's team in the EDGE's
 * persistent data, that the emergency flag is consumed within 40 ticks, and that TeamOrders keeps
 * team 66's last threat at the attacker's position.
 */
package com.weldalin.apexcore.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SLookoutOrder;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** A player shoots the team's lookout: the EDGE reports the attacker to its player leader. */
class EdgeEmergencyTest {

    @Test
    void lookoutHitByPlayerReportsTheEmergency(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        // The finally block stops the game even when an assertion fails part way.
        try {
            ServerLevel level = game.server.overworld();
            // y comes from the MOTION_BLOCKING heightmap at column 0,0 and is reused for the EDGE,
            // the raider and the lookout target, so all three share one height.
            double y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
            ServerPlayer leader = game.join("Lead", 0);
            TeamManager.assignToTeam(null, leader, 66, "scouts");
            Pillager edge = EntityType.f_20513_.m_20615_(level);
            edge.m_7678_(2.5, y, 0.5, 0.0f, 0.0f);
            level.m_7967_(edge);
            TeamManager.assignToTeam(null, edge, 66, "scouts");
            TeamManager.changeRole(null, edge.m_20148_(), 66, TeamRole.EDGE);
            ServerPlayer raider = game.join("Raider", 0);
            // The raider stands 10 blocks from the EDGE's spawn toward negative z, which the chat
            // check below expects as "N (10m)".
            raider.m_7678_(2.5, y, -9.5, 0.0f, 0.0f);
            TeamManager.assignToTeam(null, raider, 67, "raiders");
            game.tick(2);
            // The order goes out as the client would send it; its target lies 40 blocks along
            // positive z from the EDGE, away from the raider.
            NetworkHandler.sendToServer(new C2SLookoutOrder(2.5, y, 40.5));
            game.tick(3);
            assertTrue(LookoutManager.isAssignedTo(66, edge.m_20148_()), "the EDGE is out on lookout");

            edge.m_6469_(edge.m_269291_().m_269333_(raider), 1.0f);
            assertTrue(EdgeEmergencyUtil.hasEmergency(edge), "the hit marks an emergency");
            // 67 is the raider's team from the assignment above, read back from the EDGE's
            // persistent data under tm_edge_emg_team.
            assertEquals(67, edge.getPersistentData().m_128451_("tm_edge_emg_team"));
            // The 40 ticks give the EDGE time to report; by then the flag must be cleared and the
            // threat recorded.
            game.tick(40);

            assertFalse(EdgeEmergencyUtil.hasEmergency(edge), "the report consumes the emergency");
            TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(66);
            assertNotNull(threat);
            assertTrue(threat.pos.m_82554_(raider.m_20182_()) < 1.0, "the threat is where the raider stood");
            assertTrue(Minecraft.m_91087_().chat.contains("Threat N (10m): Raider"), "leader told: " + Minecraft.m_91087_().chat);
        } finally {
            game.stop();
        }
    }

    @Test
    void lookoutHitByMobOfAnotherTeamReportsThatTeam(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            TeamManager.assignToTeam(null, leader, 66, "scouts");
            Pillager edge = EntityType.f_20513_.m_20615_(level);
            // This test uses a fixed y of 64 instead of reading the heightmap.
            edge.m_7678_(2.5, 64, 0.5, 0.0f, 0.0f);
            level.m_7967_(edge);
            TeamManager.assignToTeam(null, edge, 66, "scouts");
            TeamManager.changeRole(null, edge.m_20148_(), 66, TeamRole.EDGE);
            Pillager raider = EntityType.f_20513_.m_20615_(level);
            raider.m_7678_(2.5, 64, -9.5, 0.0f, 0.0f);
            level.m_7967_(raider);
            raider.m_21557_(true);
            TeamManager.assignToTeam(null, raider, 68, "raiders");
            game.tick(2);
            NetworkHandler.sendToServer(new C2SLookoutOrder(2.5, 64, 40.5));
            game.tick(3);

            edge.m_6469_(edge.m_269291_().m_269333_(raider), 1.0f);
            // 68 differs from the 67 of the first test, so the stored team is shown to come from
            // the attacker rather than being fixed.
            assertEquals(68, edge.getPersistentData().m_128451_("tm_edge_emg_team"), "the attacker's team is stored");
            game.tick(40);
            assertFalse(EdgeEmergencyUtil.hasEmergency(edge), "the report consumes the emergency");
            assertTrue(TeamOrders.getLastThreat(66).pos.m_82554_(raider.m_20182_()) < 1.0, "the threat is the raider");
        } finally {
            game.stop();
        }
    }
}
