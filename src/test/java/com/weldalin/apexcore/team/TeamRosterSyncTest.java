/*
 * Checks the team roster a non-op player receives on the client. A request brings back only the
 * player's own team, later joins arrive as deltas for that team alone, and a broadcast resync also
 * shows the player only his team. After the player dies and respawns, his team and role are
 * written back to his data and the roster is sent again. A second test shows that unassigning a
 * team's last member removes the team entirely.
 */
package com.weldalin.apexcore.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.client.ClientState;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SRequestTeamState;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** A player's roster on the client: own team only, kept current by deltas, and back after death and respawn. */
class TeamRosterSyncTest {

    /**
     * Spawns a pillager at height 64 and z 4.5 at the given x.
     */
    private static Pillager spawn(ServerLevel level, double x) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, 64.0, 4.5, 0.0f, 0.0f);
        level.m_7967_(p);
        return p;
    }

    /**
     * Returns the member count of each team in the roster the client holds, in roster order; it
     * throws if no roster has arrived.
     */
    private static List<Integer> rosterSizes() {
        return ClientState.get().teams.stream().map(t -> t.members.size()).toList();
    }

    @Test
    void playerSeesOwnTeamGetsDeltasAndKeepsTeamOverRespawn(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer lead = game.join("Lead", 0);
            // Team 111 holds the player and one pillager, and team 112 holds one pillager, so the
            // player's roster should read [2].
            TeamManager.assignToTeam(null, lead, 111, "Red");
            TeamManager.assignToTeam(null, spawn(level, 2.5), 111, "Red");
            TeamManager.assignToTeam(null, spawn(level, 8.5), 112, "Blue");
            game.tick(2);

            // Client state is cleared before the request, so the roster checked below is the reply
            // to this request.
            ClientState.clear();
            NetworkHandler.sendToServer(new C2SRequestTeamState());         // what the team screen sends
            game.tick(2);
            assertEquals(List.of(111), ClientState.get().teams.stream().map(t -> t.id).toList(), "not an op: own team only");
            assertEquals(List.of(2), rosterSizes());

            // One join per team: only team 111's delta reaches the player, so the size goes from 2
            // to 3 and no second team appears.
            TeamManager.assignToTeam(null, spawn(level, 4.5), 111, "Red");
            TeamManager.assignToTeam(null, spawn(level, 10.5), 112, "Blue");
            game.tick(2);
            assertEquals(List.of(3), rosterSizes(), "the delta adds the new member; another team's delta is not sent");
            TeamManager.broadcastSync();                                   // as a teamless player's revive asks
            game.tick(2);
            assertEquals(List.of(3), rosterSizes(), "a resync to all still shows a player only his team");

            // Client state is cleared after the death so that the roster seen after the respawn
            // must have been sent again.
            game.command("/kill Lead");
            game.tick(1);
            ClientState.clear();
            assertTrue(game.run("respawn Lead").contains("Lead respawned"));
            assertEquals("leader", lead.getPersistentData().m_128461_("tm_role"), "the mirror is back on the new player");
            assertEquals(111, lead.getPersistentData().m_128451_("tm_team_id"));
            assertEquals(TeamRole.LEADER, TeamManager.getRole(lead.m_20148_()));
            // The two ticks let the resync reach the client; the roster still shows three members,
            // so the dead player was not dropped from it.
            game.tick(2);
            assertNotNull(ClientState.get(), "the respawned player is resynced");
            assertEquals(List.of(3), rosterSizes());
        } finally {
            game.stop();
        }
    }

    @Test
    void unassigningTheLastMemberDropsTheTeam(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            Pillager only = spawn(game.server.overworld(), 2.5);
            // Assigns the pillager alone to team 113 under the name Lone, so it is the team's only
            // member.
            game.command("/tm assign " + only.m_20148_() + " 113 Lone");
            assertTrue(game.command("/tm unassign " + only.m_20148_()).contains("Removed Pillager from team 113; the empty team is gone"));
            assertTrue(!TeamManager.teamExists(113));
            // Unassigning writes 0 back to tm_team_id, and 0 is the value read here as meaning no
            // team.
            assertEquals(0, only.getPersistentData().m_128451_("tm_team_id"));
            // A second unassign does not fail; it reports that the mob is in no team.
            assertTrue(game.command("/tm unassign " + only.m_20148_()).contains("Pillager is in no team"));
            assertNull(TeamManager.getLeaderUUID(113));
        } finally {
            game.stop();
        }
    }
}
