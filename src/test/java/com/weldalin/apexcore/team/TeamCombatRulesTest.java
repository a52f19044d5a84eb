/*
 * Checks three combat rules between teams, using pillagers that are spawned and put into teams in
 * a running game. Teammates and allies are refused as targets and their hits do no damage, while a
 * hit on an enemy both hurts it and records a hit marker. A ranged mob's hold-fire check reports
 * true while a teammate stands between it and its target, and false once that teammate steps
 * aside. Each test starts its own game in a temporary run folder and stops it in a finally block,
 * so a failed assertion still shuts the game down.
 */
package com.weldalin.apexcore.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.ai.FireDisciplineController;
import com.weldalin.apexcore.client.TeamInfoOverlay;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Team-aware targeting, friendly-fire protection with hit feedback, and the hold-fire lane check. */
class TeamCombatRulesTest {

    /**
     * Creates a pillager at ground height 64 at the given x and z, then adds it to the level, so
     * callers get a live entity.
     */
    private static Pillager spawn(ServerLevel level, double x, double z) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, 64, z, 0.0f, 0.0f);
        level.m_7967_(p);
        return p;
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, Long> hitMarkers() throws Exception {
        Field f = TeamInfoOverlay.class.getDeclaredField("HITS");
        f.setAccessible(true);
        return (Map<UUID, Long>) f.get(null);
    }

    @Test
    void teammatesAndAlliesAreNeitherTargetedNorHurtAndEnemyHitsMarkTheAttackersClient(@TempDir Path run) throws Exception {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer lead = game.join("Lead", 0);
            TeamManager.assignToTeam(null, lead, 81, "Red");
            Pillager member = spawn(level, 2.5, 2.5);
            Pillager mate = spawn(level, 4.5, 2.5);
            TeamManager.assignToTeam(null, member, 81, "Red");
            TeamManager.assignToTeam(null, mate, 81, "Red");
            Pillager friend = spawn(level, 6.5, 2.5);
            TeamManager.assignToTeam(null, friend, 82, "Green");
            // Declares teams 81 and 82 allies, so friend, on team 82, counts as a friendly to the
            // members of team 81.
            game.command("/tm alliance ally 81 82");
            Pillager enemy = spawn(level, 8.5, 2.5);
            // The enemy is kept still with m_21557_(true), as the shooter is in the lane test, so
            // its position stays fixed.
            enemy.m_21557_(true);
            TeamManager.assignToTeam(null, enemy, 83, "Blue");
            game.tick(2);

            // The two offers of a target come straight after each other; if either one stuck,
            // m_5448_ would be non-null and the matching assertion would fail.
            member.m_6710_(mate);
            assertNull(member.m_5448_(), "no teammate as target");
            member.m_6710_(friend);
            assertNull(member.m_5448_(), "no non-hostile ally as target");

            // Health is taken before both friendly hits so that a single equality check covers
            // both: any damage from either hit would lower it.
            float full = member.m_21223_();
            member.m_6469_(member.m_269291_().m_269333_(mate), 3.0f);
            game.tick(11);                                           // past the hurt cooldown
            member.m_6469_(member.m_269291_().m_269333_(friend), 3.0f);
            assertEquals(full, member.m_21223_(), "team and ally hits are cancelled");

            // A second wait past the hurt cooldown lets the enemy's hit land, and the marker map
            // is cleared so that only this hit can add the enemy's UUID.
            game.tick(11);
            hitMarkers().clear();
            enemy.m_6469_(enemy.m_269291_().m_269333_(member), 3.0f);
            game.tick(2);
            assertTrue(enemy.m_21223_() < enemy.m_21233_(), "the enemy takes the hit");
            assertTrue(hitMarkers().containsKey(enemy.m_20148_()), "the attacking team's player gets a hit marker");
        } finally {
            game.stop();
        }
    }

    @Test
    void rangedMobHoldsFireWhileATeammateStandsInTheLane(@TempDir Path run) {
        // The shooter stands at z 0.5, the mate at z 5.5 and the enemy at z 12.5, all on x 0.5, so
        // the mate is straight in the line of fire.
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            Pillager shooter = spawn(level, 0.5, 0.5);
            Pillager mate = spawn(level, 0.5, 5.5);
            TeamManager.assignToTeam(null, shooter, 84, "Red");
            TeamManager.assignToTeam(null, mate, 84, "Red");
            Pillager enemy = spawn(level, 0.5, 12.5);
            enemy.m_21557_(true);
            TeamManager.assignToTeam(null, enemy, 85, "Blue");
            shooter.m_21557_(true);                                  // keep the scene still; the goals call this check
            // Offers the enemy once per tick for at most 60 ticks and stops as soon as m_5448_
            // returns it.
            for (int i = 0; i < 60 && shooter.m_5448_() != enemy; i++) {  // the reaction delay refuses it at first
                shooter.m_6710_(enemy);
                game.tick(1);
            }
            assertTrue(shooter.m_5448_() == enemy, "enemy taken as target after the reaction delay");
            assertTrue(FireDisciplineController.applyHoldFire(shooter), "teammate in the line of fire");
            // The mate moves four blocks along x, to x 4.5, and no longer stands on the line from
            // x 0.5 to the enemy, so the same check must now return false.
            mate.m_6034_(4.5, 64, 5.5);
            assertFalse(FireDisciplineController.applyHoldFire(shooter), "lane clear");
        } finally {
            game.stop();
        }
    }
}
