/*
 * Checks the /tm commands end to end: assigning, roles, renaming and alliances from the console
 * and from players on a server-only game, then the team stick's effect on team mobs and on the
 * client screen in a game with a client. Mobs come from /summon and are then addressed by the UUID
 * parsed from its reply.
 */
package com.weldalin.apexcore.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.client.gui.TeamManagementScreen;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

class TeamCommandsTest {
    /**
     * Takes the first 36-character lowercase hex-and-dash UUID in parentheses from the /summon
     * reply. The assertTrue fails the test right here when the reply has none, before
     * UUID.fromString is reached.
     */
    private static UUID summon(Launcher.Handle game, String at) {
        Matcher m = Pattern.compile("\\(([0-9a-f-]{36})\\)").matcher(game.command("/summon minecraft:pillager " + at));
        assertTrue(m.find());
        return UUID.fromString(m.group(1));
    }

    @Test
    void consoleMakesAndChangesTeamsAndPlayerLeadersAlly(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            UUID first = summon(game, "2 64 0");
            UUID second = summon(game, "4 64 0");
            // The first mob assigned to the new team is reported as leader under the given name.
            // The second assign leaves the name out and still reports Red Squad.
            assertTrue(game.command("/tm assign mob 31 Red Squad").contains("Assigned Pillager (" + first + ") to team 31 (Red Squad) as leader"));
            assertTrue(game.command("/tm assign mob 31").contains("(" + second + ") to team 31 (Red Squad) as member"));
            assertEquals(2, TeamManager.getTeamSize(31));
            assertTrue(game.command("/tm role " + second + " edge").contains("is now edge of team 31"));
            assertEquals(TeamRole.EDGE, TeamManager.getRole(second));
            assertTrue(game.command("/tm rename 31 Wolves").contains("Team 31 is now called Wolves"));

            game.join("Alice", 0);
            game.join("Bob", 0);
            // A player who leads no team may not rename it, set a role in it or order it, even to what already holds.
            assertTrue(game.run("as Bob /tm rename 31 Wolves").contains("Cannot rename team 31"));
            assertTrue(game.run("as Bob /tm role " + first + " leader").contains("Cannot make Pillager leader"));
            assertTrue(game.run("as Bob /tm march 31").contains("Cannot order team 31"));
            // The refused rename left the console's name, which is read back through the team
            // state.
            assertEquals("Wolves", TeamManager.buildTeamStateForTeam(31).teams.get(0).name);

            game.command("/tm assign Alice 41");
            game.command("/tm assign Bob 42");
            // The invite alone does not ally 41 and 42. Only the accept does, and a leave by
            // Alice's side ends the alliance for both ids.
            assertTrue(game.run("as Alice /tm alliance invite Bob").contains("Alliance invite sent (Bob)"));
            assertFalse(AllianceManager.isAllied(41, 42));
            assertTrue(game.run("as Bob /tm alliance accept Alice").contains("Alliance joined (Alice)"));
            assertTrue(AllianceManager.isAllied(41, 42));
            game.run("as Alice /tm alliance leave");
            assertFalse(AllianceManager.isAllied(41, 42));
        } finally {
            game.stop();
        }
    }

    @Test
    void theHeldTeamStickMakesTeamMobsGlowAndUsingItOpensTheTeamScreen(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            // Only mob is assigned to team 33, so stranger is the team-less case for the glow
            // check.
            Mob mob = (Mob) game.server.overworld().m_8791_(summon(game, "3 64 3"));
            Mob stranger = (Mob) game.server.overworld().m_8791_(summon(game, "5 64 3"));
            game.command("/tm assign " + mob.m_20148_() + " 33");
            game.join("Alice", 4);
            game.tick(1);
            // Glow is checked before the stick is given and again one tick after, which ties the
            // change to Alice holding the stick.
            assertFalse(mob.m_142038_());
            game.command("/give Alice apexcore:team_stick");
            game.tick(1);
            assertTrue(mob.m_142038_());
            assertFalse(stranger.m_142038_());
            game.run("use Alice");
            // Two ticks let the use go through before the client's f_91080_ is checked.
            game.tick(2);
            assertInstanceOf(TeamManagementScreen.class, Minecraft.m_91087_().f_91080_);
        } finally {
            game.stop();
        }
    }
}
