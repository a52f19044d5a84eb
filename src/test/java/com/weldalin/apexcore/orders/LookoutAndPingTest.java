/*
 * Sends a player leader's commands from the in-process client and checks what the server does with
 * them. A lookout point arrives as C2SLookoutOrder: LookoutManager must store it under the
 * leader's team with the leader as commander, the client must show the confirmation, and the
 * team's EDGE pillager must claim the point and close on it. A ping on an enemy through
 * TeamPingManager must become team 62's active focus, which a member then targets and which a
 * PINCER order sent as C2SIssueOrder accepts.
 */
package com.weldalin.apexcore.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SIssueOrder;
import com.weldalin.apexcore.network.msg.C2SLookoutOrder;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** A player leader's lookout order and ping, sent from the in-process client as the L key and Ping Wheel would. */
class LookoutAndPingTest {

    /**
     * Spawns a pillager with the given yaw at the MOTION_BLOCKING heightmap value of the block
     * column holding x, z; Math.floor maps 2.5 to 2 and -0.5 to -1, where a plain cast would give
     * 0.
     */
    private static Pillager spawn(ServerLevel level, double x, double z, float yaw) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)), z, yaw, 0.0f);
        level.m_7967_(p);
        return p;
    }

    @Test
    void lookoutOrderSendsTheEdgeToThePoint(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            TeamManager.assignToTeam(null, leader, 61, "scouts");
            Pillager edge = spawn(level, 2.5, 0.5, 0.0f);
            TeamManager.assignToTeam(null, edge, 61, "scouts");
            // The EDGE role marks this pillager as the one LookoutManager assigns to the point.
            TeamManager.changeRole(null, edge.m_20148_(), 61, TeamRole.EDGE);
            game.tick(2);

            // The point has the same x as the EDGE's spawn and lies 24 blocks further along z, so
            // its progress shows up in the distance check.
            Vec3 point = new Vec3(2.5, edge.m_20186_(), 24.5);
            NetworkHandler.sendToServer(new C2SLookoutOrder(point.f_82479_, point.f_82480_, point.f_82481_));
            game.tick(2);
            LookoutManager.LookoutOrder order = LookoutManager.get(61);
            assertNotNull(order, "the leader's lookout order is stored");
            assertEquals(24.5, order.pos.f_82481_, 1e-9);
            assertEquals(leader.m_20148_(), order.commanderUUID);
            assertEquals("Lookout set", Minecraft.m_91087_().lastActionBar());

            // After 60 ticks the EDGE must stand more than 3 blocks nearer than this starting
            // distance, and the claim is checked before the distance.
            double before = edge.m_20182_().m_82554_(point);
            game.tick(60);
            assertTrue(LookoutManager.isAssignedTo(61, edge.m_20148_()), "the EDGE claimed the lookout");
            assertTrue(edge.m_20182_().m_82554_(point) < before - 3.0, "the EDGE heads for the point");
        } finally {
            game.stop();
        }
    }

    @Test
    void pingedTargetBecomesFocusAndPincerTakesIt(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            TeamManager.assignToTeam(null, leader, 62, "hunters");
            Pillager member = spawn(level, 0.5, 0.5, 0.0f);         // faces +Z
            TeamManager.assignToTeam(null, member, 62, "hunters");
            Pillager enemy = spawn(level, 0.5, 10.5, 180.0f);       // in front of the member
            enemy.m_21557_(true);
            TeamManager.assignToTeam(null, enemy, 63, "raiders");
            game.tick(2);

            TeamPingManager.playerPing(leader, enemy);              // what a Ping Wheel entity ping routes here
            // 40 ticks give the member time to take the team focus as its own target.
            game.tick(40);
            assertSame(enemy, TeamPingManager.getActiveTargetEntity(62));
            assertTrue(TeamPingManager.isActiveTargetFromPlayer(62));
            assertSame(enemy, member.m_5448_(), "the member takes the team's focus target");

            NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.PINCER.ordinal()));
            game.tick(2);
            assertEquals(TeamOrders.Order.PINCER, TeamOrders.getOrder(62), "PINCER accepts the pinged focus");
        } finally {
            game.stop();
        }
    }
}
