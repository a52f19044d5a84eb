/*
 * Runs a game with a client to check that cycling the selected team changes which team gets the
 * order keys. Each test joins a player, puts it and pillagers on numbered teams through
 * TeamManager, sends key presses with game.run, then advances game.tick before it reads
 * TeamSelector, TeamOrders and the client's action bar. Every check comes after a tick so that the
 * key's effect has gone through, and game.stop in finally shuts the game down even when an
 * assertion fails.
 */
package com.weldalin.apexcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** The Tab key picks an allied mob-led team, and the order keys go to the picked team. */
class TeamSelectorOrdersTest {

    /**
     * Sets y from the MOTION_BLOCKING heightmap of the floored column, so spawn(level, -4.5, 0.5)
     * reads column (-5, 0). The returned mob has already been added to the level.
     */
    private static Pillager spawn(ServerLevel level, double x, double z) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)), z, 0.0f, 0.0f);
        level.m_7967_(p);
        return p;
    }

    /**
     * Counts only armor stands that m_213877_ does not flag and whose persistent data holds this
     * SuppressionTeamId. A team with no matching stands gives 0, which is what the retreat check
     * expects.
     */
    private static long dummies(ServerLevel level, int team) {
        return java.util.stream.StreamSupport.stream(level.m_8583_().spliterator(), false).filter(e -> e instanceof ArmorStand
            && !e.m_213877_() && e.getPersistentData().m_128451_("SuppressionTeamId") == team).count();
    }

    @Test
    void cycleTeamPicksTheAlliedMobTeamAndOrdersGoThere(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer lead = game.join("Lead", 0);                      // faces +Z at 0.5, 0.5
            TeamManager.assignToTeam(null, lead, 91, "Red");
            Pillager allyLeader = spawn(level, -4.5, 0.5);
            TeamManager.assignToTeam(null, allyLeader, 92, "Hired");
            game.tick(2);                                                  // the roster first, then the alliance
            assertTrue(game.run("as Lead /tm alliance invite-team 92").contains("Alliance invite sent to team 92"));
            game.tick(2);
            assertEquals(List.of(91, 92), TeamSelector.getControllableTeams(), "the new ally is sent without asking");
            assertEquals(91, TeamSelector.getSelectedTeamId());

            // One cycle moves the selection from 91 to the next listed id, 92, and the action bar
            // then names the picked team.
            game.run("key key.apexcore.cycle_team");
            game.tick(1);
            assertEquals(92, TeamSelector.getSelectedTeamId());
            assertEquals("Commanding team #92", Minecraft.m_91087_().lastActionBar());

            // Suppression into open ground: dummies at the aim point, for the selected team only.
            game.run("key key.apexcore.suppression");
            game.tick(3);
            assertEquals(TeamOrders.Order.SUPPRESSION, TeamOrders.getOrder(92));
            // Team 91 staying at NONE shows that the order followed the selection and not the
            // player's own team.
            assertEquals(TeamOrders.Order.NONE, TeamOrders.getOrder(91));
            assertEquals("Suppression Target Position", "Suppression " + TeamOrders.getLastThreat(92).name);
            assertTrue(dummies(level, 92) > 0, "suppression dummies spawned");

            game.run("key key.apexcore.retreat");
            game.tick(3);
            assertEquals(TeamOrders.Order.RETREAT, TeamOrders.getOrder(92));
            // Retreat must clear every dummy, so the count is checked for exactly 0 rather than
            // for a drop.
            assertEquals(0, dummies(level, 92), "retreat removes the dummies");
            assertEquals("RETREAT", ClientInputHandler.getLastCommand(92));

            game.run("key key.apexcore.cycle_team");                        // back to the own team
            game.tick(1);
            // With two controllable teams, the second cycle wraps from 92 back to 91.
            assertEquals(91, TeamSelector.getSelectedTeamId());
        } finally {
            game.stop();
        }
    }

    @Test
    void onslaughtWithoutTargetHoldsPosition(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer lead = game.join("Lead", 0);
            TeamManager.assignToTeam(null, lead, 93, "Red");
            // This pillager is on no team and sits at negative z, away from the player's +Z line
            // of sight.
            spawn(level, 3.5, -3.5);
            game.tick(2);
            game.run("key key.apexcore.march");
            game.tick(3);
            assertEquals(TeamOrders.Order.MARCH, TeamOrders.getOrder(93));
            assertEquals("March!", Minecraft.m_91087_().lastActionBar());

            game.run("key key.apexcore.onslaught");                        // nothing looked at, no stored threat
            game.tick(3);
            assertNull(TeamOrders.getLastThreat(93));
            // With no target, onslaught stores no threat and sets the order to NONE instead of
            // keeping MARCH.
            assertEquals(TeamOrders.Order.NONE, TeamOrders.getOrder(93));
            // The server's action-bar text reaches the stand-in client as a chat line.
            assertTrue(Minecraft.m_91087_().chat.contains("§e[Team] No target found. Holding position."), "" + Minecraft.m_91087_().chat);
            assertEquals("Hold", Minecraft.m_91087_().lastActionBar());

            // A mob looked at in open air, with no block behind it, is the onslaught's target.
            Pillager foe = spawn(level, 0.5, 8.5);
            game.run("key key.apexcore.onslaught");
            game.tick(3);
            assertEquals(TeamOrders.Order.ONSLAUGHT, TeamOrders.getOrder(93));
            assertEquals(foe.m_20148_(), TeamOrders.getLastThreat(93).entityUuid);
        } finally {
            game.stop();
        }
    }
}
