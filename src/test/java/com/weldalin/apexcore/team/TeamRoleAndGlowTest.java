/*
 * Checks two team features driven through commands and game ticks. Changing a pillager's role to
 * deserter takes away its squad goals, and changing it back to member restores them. Holding the
 * team stick moves team mobs onto a scoreboard team named tm_glow_ followed by the team id. When
 * the stick is put away and the glow runs out, each mob goes back to its own scoreboard team,
 * unless it joined a different team while glowing, in which case it stays there. The /tm screen
 * command opens the team management screen on the client.
 */
package com.weldalin.apexcore.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.ai.DownedReviveAllyGoal;
import com.weldalin.apexcore.client.gui.TeamManagementScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Role changes swap the squad goals (a deserter is quarantined); the team stick's glow team is undone on expiry. */
class TeamRoleAndGlowTest {

    /**
     * Spawns a pillager at height 64 and z 4.5 at the given x, so mobs in a test stand in one row.
     */
    private static Pillager spawn(ServerLevel level, double x) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, 64.0, 4.5, 0.0f, 0.0f);
        level.m_7967_(p);
        return p;
    }

    /**
     * DownedReviveAllyGoal alone is used as the sign that a mob has its squad goals.
     */
    private static boolean hasSquadGoals(Pillager mob) {
        return mob.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof DownedReviveAllyGoal);
    }

    @Test
    void deserterIsQuarantinedAndRejoinsAsMember(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            Pillager leader = spawn(level, 2.5);
            Pillager runner = spawn(level, 4.5);
            // /tm assign with only a UUID and team id, with no name; the first mob assigned, the
            // leader, is never moved off its role.
            game.command("/tm assign " + leader.m_20148_() + " 121");
            game.command("/tm assign " + runner.m_20148_() + " 121");
            assertTrue(hasSquadGoals(runner));
            // The reply names the new role and the team, which confirms the command took effect
            // before the goals are checked.
            assertTrue(game.command("/tm role " + runner.m_20148_() + " deserter").contains("is now deserter of team 121"));
            assertFalse(hasSquadGoals(runner), "a deserter loses the squad goals");
            game.command("/tm role " + runner.m_20148_() + " member");
            assertTrue(hasSquadGoals(runner), "back as member, the goals return");
        } finally {
            game.stop();
        }
    }

    @Test
    void stickGlowMovesMobsToTheGlowTeamAndBackAndTmScreenOpens(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            Pillager mob = spawn(level, 3.5);
            game.command("/tm assign " + mob.m_20148_() + " 122");
            Scoreboard sb = level.getScoreboard();
            // The mob is first put on a team of its own, guards, so the test can see that
            // membership restored after the glow.
            PlayerTeam guards = sb.addPlayerTeam("guards");
            sb.addPlayerToTeam(mob.getScoreboardName(), guards);
            ServerPlayer alice = game.join("Alice", 0);
            TeamManager.assignToTeam(null, alice, 122, "Red");

            // A single tick after the stick is handed over is enough to move the mob onto the team
            // named tm_glow_122.
            game.command("/give Alice apexcore:team_stick");
            game.tick(1);
            assertEquals("tm_glow_122", sb.getPlayersTeam(mob.getScoreboardName()).getName());
            alice.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);    // puts the stick away
            // 35 ticks after the stick is put away the glow has run out and the mob's earlier team
            // has been restored.
            game.tick(35);
            assertSame(guards, sb.getPlayersTeam(mob.getScoreboardName()), "the mob's own team is back");
            assertFalse(mob.m_142038_(), "the glow is gone");

            // A mob that joins another team while it glows stays there when the glow expires.
            game.command("/give Alice apexcore:team_stick");
            game.tick(1);
            // The mob joins blues while it is still on the glow team; when the glow expires that
            // newer choice is kept and the mob does not go back to guards.
            PlayerTeam blues = sb.addPlayerTeam("blues");
            sb.addPlayerToTeam(mob.getScoreboardName(), blues);
            alice.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            game.tick(35);
            assertSame(blues, sb.getPlayersTeam(mob.getScoreboardName()));

            // The command is sent as Alice; the screen only shows up on the client after the two
            // ticks that follow.
            assertTrue(game.run("as Alice /tm screen").contains("Sent screen to Alice"));
            game.tick(2);
            assertInstanceOf(TeamManagementScreen.class, Minecraft.m_91087_().f_91080_);
        } finally {
            game.stop();
        }
    }
}
