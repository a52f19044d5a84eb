package com.weldalin.apexcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.ai.TeamOnslaughtGoal;
import com.weldalin.apexcore.client.gui.TeamManagementScreen;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2COpenTeamScreen;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** A player leader drives the team from the in-process client: order keys, the HUD and the team screen. */
class TeamClientTest {

    private static Pillager spawn(ServerLevel level, double x, double z) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)), z, 0.0f, 0.0f);
        level.m_7967_(p);
        return p;
    }

    @Test
    void onslaughtKeyOrdersTheTeamOntoTheLookedAtEnemy(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        // A fresh Cortex picks random moves that can hold the mob's MOVE flag; the order alone is tested here.
        TeamConfig.COMMON.enableTacticalCortex.set(false);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
            leader.m_7678_(0.5, ground, 0.5, 0.0f, 0.0f);                    // faces +Z
            TeamManager.assignToTeam(null, leader, 71, "Red");
            Pillager member = spawn(level, 3.5, 0.5);
            TeamManager.assignToTeam(null, member, 71, "Red");
            Pillager enemy = spawn(level, 0.5, 6.5);
            game.command("/setblock 0 " + (ground + 1) + " 10 minecraft:stone"); // the look ray ends on it
            game.tick(2);
            assertEquals(List.of(71), TeamSelector.getControllableTeams());

            assertTrue(game.run("key key.apexcore.onslaught").startsWith("Pressed"));
            game.tick(3);
            assertEquals(TeamOrders.Order.ONSLAUGHT, TeamOrders.getOrder(71));
            assertEquals(enemy.m_20148_(), TeamOrders.getLastThreat(71).entityUuid);
            assertEquals("ONSLAUGHT", ClientInputHandler.getLastCommand(71));
            boolean advancing = false;
            for (int i = 0; i < 40 && !advancing; i++) {                    // after the mob's reaction delay
                game.tick(1);
                // It advances, or (a target in hand, which Onslaught leaves to the attack goals) engages the enemy;
                // a team mob never picks a teamless mob on its own (preventPassiveTargeting).
                advancing = member.f_21345_.m_148105_().stream().anyMatch(w -> w.m_7620_() && w.m_26015_() instanceof TeamOnslaughtGoal)
                    || member.m_5448_() == enemy;
            }
            assertTrue(advancing, "the team's pillager takes the onslaught");
        } finally {
            game.stop();
        }
    }

    @Test
    void teamScreenRenamesTheTeamAndChangesAMembersRole(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            TeamManager.assignToTeam(null, leader, 72, "Red");
            Pillager member = spawn(level, 3.5, 0.5);
            TeamManager.assignToTeam(null, member, 72, "Red");
            NetworkHandler.sendTo(leader, new S2COpenTeamScreen());         // what /tm sends
            game.tick(3);
            Minecraft mc = Minecraft.m_91087_();
            assertInstanceOf(TeamManagementScreen.class, mc.f_91080_);

            // 960x540 window: the panel starts at x 300; name box at y 66, rows from y 100, role buttons at y 500.
            assertTrue(mc.click(310, 74));
            assertTrue(mc.type("Wolves\n"));
            assertTrue(mc.click(320, 117));                                  // second row: the pillager
            assertTrue(mc.click(410, 510));                                  // EDGE
            game.tick(3);
            assertEquals("Wolves", TeamManager.buildTeamStateForTeam(72).teams.get(0).name);
            assertEquals(TeamRole.EDGE, TeamManager.getRole(member.m_20148_()));
            assertEquals("Wolves", ClientState.get().teams.stream().filter(t -> t.id == 72).findFirst().orElseThrow().name);
        } finally {
            game.stop();
        }
    }
}
