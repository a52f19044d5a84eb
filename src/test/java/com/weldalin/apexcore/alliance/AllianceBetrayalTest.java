/*
 * Drives alliance commands as two joined players who lead teams 101 and 102, each team with one
 * pillager. Allied hits must do no damage. A betrayal must keep the alliance visible while letting
 * only the betrayer's team target the other, and an accusation must settle it and move prestige. A
 * second betrayal must be exposed by the betrayer's mob landing a hit. The steps share alliance
 * and prestige state, so they run in a fixed order.
 */
package com.weldalin.apexcore.alliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.team.TeamManager;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Two player-led teams ally; one betrays in secret, is accused and expelled, and an ally's hit gives a betrayer away. */
class AllianceBetrayalTest {

    /**
     * Both pillagers stand at y 64 and z 4.5 and differ only in x.
     */
    private static Pillager spawn(ServerLevel level, double x) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, 64.0, 4.5, 0.0f, 0.0f);
        level.m_7967_(p);
        return p;
    }

    /**
     * Each reply is asserted, so a failed invite or accept stops the test at that step.
     */
    private static void ally(Launcher.Handle game) {
        assertTrue(game.run("as Alice /tm alliance invite Bob").contains("Alliance invite sent"));
        assertTrue(game.run("as Bob /tm alliance accept Alice").contains("Alliance joined"));
    }

    @Test
    void betrayalStaysSecretUntilAccusedOrGivenAwayByAHit(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            game.command("/tm assign " + game.join("Alice", 0).m_20148_() + " 101");
            ServerPlayer bob = game.join("Bob", 0);
            game.command("/tm assign Bob 102");
            Pillager alices = spawn(level, 2.5);
            Pillager bobs = spawn(level, 5.5);
            TeamManager.assignToTeam(null, alices, 101, "A");
            TeamManager.assignToTeam(null, bobs, 102, "B");
            ally(game);

            float hp = alices.m_21223_();
            // A 2-point hit sourced from the other team's mob must leave health at the saved
            // baseline while the teams are allied.
            alices.m_6469_(alices.m_269291_().m_269333_(bobs), 2.0f);
            assertEquals(hp, alices.m_21223_(), "allies do not hurt each other");

            assertTrue(game.run("as Bob /tm alliance betray").contains("Your team now secretly fights its allies"));
            assertTrue(AllianceManager.isAllied(101, 102), "the betrayal is secret");
            assertTrue(TeamManager.isValidEnemyForTeam(102, alices), "the betrayer's team may target its ally");
            assertFalse(TeamManager.isValidEnemyForTeam(101, bobs), "the betrayed team still trusts it");

            assertTrue(game.run("as Alice /tm alliance accuse Bob").contains("Accusation of Bob: guilty, their team is expelled"));
            assertFalse(AllianceManager.isAllied(101, 102));
            assertFalse(AllianceManager.isSecretHostile(102, 101));
            // After the guilty verdict the betrayer's prestige reads 80; a second accusation, with
            // no betrayal left, drops the accuser to 90.
            assertTrue(game.run("as Bob /tm alliance prestige").contains("Prestige: 80"));
            assertTrue(game.run("as Alice /tm alliance accuse Bob").contains("not guilty, you lose prestige"));
            assertTrue(game.run("as Alice /tm alliance prestige").contains("Prestige: 90"));

            // Allied again; this time the betrayer's mob shoots first and the hit gives it away.
            ally(game);
            game.tick(11);                                          // past the first hit's cooldown
            game.run("as Bob /tm alliance betray");
            alices.m_6469_(alices.m_269291_().m_269333_(bobs), 2.0f);
            // Health must fall by exactly the 2 points, within 1e-4.
            assertEquals(hp - 2.0f, alices.m_21223_(), 1e-4, "a betrayer's hit lands");
            assertFalse(AllianceManager.isAllied(101, 102), "and breaks the alliance");
            // The exposed hit leaves the betrayer's prestige at 80, the same as after the
            // accusation.
            assertEquals(80, AllianceManager.getPrestige(bob));
        } finally {
            game.stop();
        }
    }
}
