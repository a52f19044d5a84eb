/*
 * Puts a player leader and an EDGE pillager on team 131, sends a lookout point from the client and
 * checks that the EDGE holds it. It then turns off downed handling, kills the EDGE by UUID, and
 * expects LookoutManager to drop the order and the leader's client to show Lookout lost.
 */
package com.weldalin.apexcore.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SLookoutOrder;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** The EDGE out on lookout dies: the order is cleared and the team's players see "Lookout lost". */
class LookoutLostTest {

    @Test
    void deadLookoutClearsTheOrder(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            TeamManager.assignToTeam(null, leader, 131, "scouts");
            Pillager edge = EntityType.f_20513_.m_20615_(level);
            edge.m_7678_(2.5, 64.0, 0.5, 0.0f, 0.0f);
            level.m_7967_(edge);
            TeamManager.assignToTeam(null, edge, 131, "scouts");
            TeamManager.changeRole(null, edge.m_20148_(), 131, TeamRole.EDGE);
            game.tick(2);
            // The point lies 30 blocks along z from the EDGE's spawn at 2.5, 64, 0.5.
            NetworkHandler.sendToServer(new C2SLookoutOrder(2.5, 64.0, 30.5));
            game.tick(3);
            // The claim must be in place before the kill, or the null order afterwards would not
            // show that the death cleared it.
            assertTrue(LookoutManager.isAssignedTo(131, edge.m_20148_()));

            TeamConfig.COMMON.downedEnabled.set(false);                    // a real death, not a knock-down
            game.command("/kill " + edge.m_20148_());
            // Two ticks let the death be handled and the action bar text reach the client.
            game.tick(2);
            assertNull(LookoutManager.get(131));
            assertEquals("Lookout lost", Minecraft.m_91087_().lastActionBar());
        } finally {
            game.stop();
        }
    }
}
