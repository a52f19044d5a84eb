/*
 * Checks TeamPingManager's priority rule and the PINCER precondition in TeamOrders, for team 151
 * against two targets on team 152. A player ping set before a mob ping must stay the active
 * target; after a clear, a mob ping on its own does take hold. With the focus cleared again,
 * PINCER from the client must leave the order at NONE, with a chat warning and a Hold action bar.
 */
package com.weldalin.apexcore.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SIssueOrder;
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

/** A player's ping outranks a mob's report; PINCER without any focus holds. */
class PingFocusRulesTest {

    private static Pillager spawn(ServerLevel level, double x, int team) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, 64.0, 8.5, 0.0f, 0.0f);
        level.m_7967_(p);
        p.m_21557_(true);
        TeamManager.assignToTeam(null, p, team, "T" + team);
        return p;
    }

    @Test
    void playerPingOutranksMobPingAndPincerNeedsAFocus(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            TeamManager.assignToTeam(null, leader, 151, "Red");
            Pillager member = spawn(level, 2.5, 151);
            Pillager first = spawn(level, -6.5, 152);
            Pillager second = spawn(level, 9.5, 152);
            game.tick(2);

            // Both pings are called directly on the manager rather than sent as packets, so their
            // effect is read without ticking.
            TeamPingManager.playerPing(leader, first);
            TeamPingManager.mobPing(member, second);
            assertSame(first, TeamPingManager.getActiveTargetEntity(151), "a mob's report does not replace the player's ping");

            // Clear removes the player's ping, leaving nothing ranked above the next mob ping.
            TeamPingManager.clear(151);
            TeamPingManager.mobPing(member, second);
            assertSame(second, TeamPingManager.getActiveTargetEntity(151));
            // Cleared again so that PINCER finds no focus of either kind.
            TeamPingManager.clear(151);

            NetworkHandler.sendToServer(new C2SIssueOrder(TeamOrders.Order.PINCER.ordinal()));
            game.tick(2);
            assertEquals(TeamOrders.Order.NONE, TeamOrders.getOrder(151));
            assertTrue(Minecraft.m_91087_().chat.contains("§e[Team] No focus target for PINCER."), "" + Minecraft.m_91087_().chat);
            assertEquals("Hold", Minecraft.m_91087_().lastActionBar());
        } finally {
            game.stop();
        }
    }
}
