/*
 * Checks how TeamManager keeps team membership for pillagers and players. Pillagers assigned to a
 * team get both downed-state goals, the first one in becomes leader, and their team and role are
 * mirrored into each entity's persistent data. These facts survive a server restart on the same
 * run folder, and a joining player receives a roster ordered by team id. A second test covers
 * handover when the leader dies, and shows that a non-leader player cannot rename the team or
 * assign mobs to it.
 */
package com.weldalin.apexcore.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.ai.DownedCrawlToCoverGoal;
import com.weldalin.apexcore.ai.DownedReviveAllyGoal;
import com.weldalin.apexcore.client.ClientState;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.msg.S2CSyncTeamState;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

class TeamManagerTest {
    /**
     * Runs a vanilla summon command, pulls the 36-character UUID in parentheses out of its output,
     * and looks the mob up by that UUID; if no UUID is found, the test fails with the command
     * output as its message.
     */
    private static Mob summon(Launcher.Handle game) {
        String out = game.command("/summon minecraft:pillager");
        Matcher m = Pattern.compile("\\(([0-9a-f-]{36})\\)").matcher(out);
        assertTrue(m.find(), out);
        return (Mob) game.server.overworld().m_8791_(UUID.fromString(m.group(1)));
    }

    /**
     * True only if the goal list holds both a DownedReviveAllyGoal and a DownedCrawlToCoverGoal,
     * so one goal on its own does not count.
     */
    private static boolean hasRoleGoals(Mob mob) {
        return mob.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof DownedReviveAllyGoal)
            && mob.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof DownedCrawlToCoverGoal);
    }

    @Test
    void assignedPillagersGetRoleGoalsKeepTheirTeamOverARestartAndAPlayerGetsTheRoster(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        UUID leaderId;
        UUID memberId;
        try {
            Mob leader = summon(game);
            Mob member = summon(game);
            Mob stranger = summon(game);
            // Leader and member join team 7 in that order, so the leader is the first to join; the
            // stranger on team 8 serves as the enemy in the checks below.
            assertEquals(TeamManager.AssignResult.OK, TeamManager.assignToTeam(null, leader, 7, "Red"));
            assertEquals(TeamManager.AssignResult.OK, TeamManager.assignToTeam(null, member, 7, "Red"));
            assertEquals(TeamManager.AssignResult.OK, TeamManager.assignToTeam(null, stranger, 8, "Blue"));
            leaderId = leader.m_20148_();
            memberId = member.m_20148_();
            assertEquals(TeamRole.LEADER, TeamManager.getRole(leaderId));
            // Team id and role are also written to the mob's persistent data, under tm_team_id and
            // tm_role, which is what lets them come back after the restart.
            assertEquals(7, member.getPersistentData().m_128451_("tm_team_id"));
            assertEquals("member", member.getPersistentData().m_128461_("tm_role"));
            assertTrue(hasRoleGoals(leader) && hasRoleGoals(member));
            assertTrue(TeamManager.isValidEnemyForTeam(7, stranger));
            assertFalse(TeamManager.isValidEnemyForTeam(7, member));

            // Client state is cleared first, so the roster checked below can only be the one sent
            // when Alice joins.
            ClientState.clear();
            game.join("Alice", 4);
            game.tick(2);
            S2CSyncTeamState roster = ClientState.get();
            assertNotNull(roster);
            // Teams arrive in id order, 7 then 8, and team 7's members in join order, leader
            // first.
            assertEquals(List.of(7, 8), roster.teams.stream().map(t -> t.id).toList());
            assertEquals(List.of(leaderId, memberId), roster.teams.get(0).members.stream().map(m -> m.uuid).toList());
        } finally {
            game.stop();
        }

        // Restarts on the same run folder, so the saved world and its team data are loaded again.
        game = Launcher.start(run, false);
        try {
            game.tick(1); // the saved pillagers join on the level's first tick
            Mob leader = (Mob) game.server.overworld().m_8791_(leaderId);
            Mob member = (Mob) game.server.overworld().m_8791_(memberId);
            assertTrue(hasRoleGoals(leader) && hasRoleGoals(member));
            assertEquals(TeamRole.LEADER, TeamManager.getRole(leaderId));
            assertEquals(TeamRole.MEMBER, TeamManager.getRole(memberId));
            assertEquals(7, TeamManager.getTeamId(memberId));
            // After the reload team 7 still has exactly the two mobs assigned before the restart.
            assertEquals(2, TeamManager.getTeamSize(7));
            assertEquals("Red", TeamManager.buildTeamStateForTeam(7).teams.get(0).name);
        } finally {
            game.stop();
        }
    }

    @Test
    void aDeadLeaderHandsOverAndOnlyItsLeaderMayManageTheTeam(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            Mob leader = summon(game);
            Mob member = summon(game);
            TeamManager.assignToTeam(null, leader, 5, "Squad");
            TeamManager.assignToTeam(null, member, 5, "Squad");
            ServerPlayer guest = game.join("Guest", 0);
            // The guest is neither an op nor the leader, so the rename is ignored and the name
            // stays Squad.
            TeamManager.renameTeam(guest, 5, "Mine");
            assertEquals("Squad", TeamManager.buildTeamStateForTeam(5).teams.get(0).name);
            // A guest's assignment returns INVALID instead of OK.
            assertEquals(TeamManager.AssignResult.INVALID, TeamManager.assignToTeam(guest, summon(game), 5, "Squad"));

            // With downing off the kill is a real death, not a knock-down.
            TeamConfig.COMMON.downedEnabled.set(false);
            game.command("/kill " + leader.m_20148_());
            // With the leader dead, the one remaining member becomes leader and the team size
            // drops from 2 to 1.
            assertEquals(member.m_20148_(), TeamManager.getLeaderUUID(5));
            assertEquals(TeamRole.LEADER, TeamManager.getRole(member.m_20148_()));
            assertEquals(1, TeamManager.getTeamSize(5));

            // A null actor is allowed to rename, and the surrounding spaces are trimmed, so "
            // Wolves " is stored as Wolves.
            TeamManager.renameTeam(null, 5, "  Wolves ");
            assertEquals("Wolves", TeamManager.buildTeamStateForTeam(5).teams.get(0).name);
        } finally {
            game.stop();
        }
    }
}
