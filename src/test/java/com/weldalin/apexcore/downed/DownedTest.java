/*
 * Checks the downed system on team pillagers. A hit beyond a team mob's health downs it with its
 * own downed HP, further hits drain that HP until the mob dies, a teammate revives it while
 * another covers, team-less mobs and DESERTERs die outright, armor that keeps a hit below lethal
 * changes nothing, and a downed mob dies once its bleed-out timer ends. Each test builds its scene
 * with pillager and ticks twice before the hit. TeamConfig values are set after Launcher.start,
 * and downedBleedOutTicksOverride goes back to 0 in finally.
 */
package com.weldalin.apexcore.downed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.client.ClientState;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Team pillagers are knocked down instead of killed, crawl to cover, get revived by a teammate or bleed out. */
class DownedTest {

    /**
     * Places the pillager at y 64 with yaw 0 and then assigns it to team under name, so each mob
     * made here is on a team before the first tick.
     */
    private static Pillager pillager(ServerLevel level, double x, double z, int team, String name) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, 64, z, 0.0f, 0.0f);
        level.m_7967_(p);
        TeamManager.assignToTeam(null, p, team, name);
        return p;
    }

    @Test
    void lethalHitDownsCoverIsSharedAndFurtherHitsKill(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        // A fresh Cortex picks random moves that can hold a mob's MOVE flag; the downed goals alone are tested here.
        TeamConfig.COMMON.enableTacticalCortex.set(false);
        // Only the wall gives cover; a 6-block search samples enough of it.
        TeamConfig.COMMON.fleeCoverSearchRadius.set(6.0);
        try {
            ServerLevel level = game.server.overworld();
            // A stone wall between the downed mob and the shooter gives it cover to crawl to.
            for (int x = -4; x <= 4; x++) for (int y = 64; y < 67; y++) level.m_7731_(new BlockPos(x, y, 4), Blocks.f_50069_.m_49966_(), 3);
            ServerPlayer mate = game.join("Mate", 0);
            // The teammate player stands off to the side on team 64, and its client is where the
            // cover marker is expected.
            mate.m_7678_(-6.5, 64, -6.5, 0.0f, 0.0f);
            TeamManager.assignToTeam(null, mate, 64, "reds");
            Pillager downed = pillager(level, 0.5, 0.5, 64, "reds");
            Pillager enemy = pillager(level, 0.5, 30.5, 65, "blues");
            enemy.m_21557_(true);
            game.tick(2);

            downed.m_6469_(downed.m_269291_().m_269333_(enemy), 100.0f);
            game.tick(1);
            assertTrue(downed.m_6084_() && DownedManager.isDowned(downed), "the lethal hit knocks the mob down");
            assertEquals(Pose.SWIMMING, downed.m_20089_(), "downed mobs crawl");
            // Right after the knockdown, downed HP equals the configured amount, and the drain
            // check below subtracts from that same value.
            assertEquals(DownedManager.getConfiguredDownedHp(), DownedManager.getDownedHp(downed));
            boolean shown = false;
            // Polls for up to 200 ticks for a cover entry keyed by the mob's id in the client
            // snapshot for the current game time, and stops on the first tick it appears.
            for (int i = 0; i < 200 && !shown; i++) {
                game.tick(1);
                shown = ClientState.getDownedCoverPosSnapshot(level.m_46467_()).containsKey(downed.m_19879_());
            }
            assertTrue(shown, "the teammate's client shows the cover the mob crawls to");
            game.tick(20); // past the hurt cooldown of the lethal hit

            downed.m_6469_(downed.m_269291_().m_269333_(enemy), 3.0f);
            // A 3-point hit lowers downed HP by exactly 3; for example, a configured 10 reads 7,
            // and the mob stays downed.
            assertEquals(DownedManager.getConfiguredDownedHp() - 3, DownedManager.getDownedHp(downed), "hits drain downed HP");
            assertTrue(DownedManager.isDowned(downed));
            // This 100-point hit is more than any remaining downed HP, and two ticks later the mob
            // must no longer count as alive.
            downed.m_6469_(downed.m_269291_().m_269333_(enemy), 100.0f);
            game.tick(2);
            assertFalse(downed.m_6084_(), "a downed mob that loses its downed HP dies for real");
        } finally {
            game.stop();
        }
    }

    @Test
    void teammateMobRevivesDownedMob(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        // A fresh Cortex picks random moves that can hold a mob's MOVE flag; the downed goals alone are tested here.
        TeamConfig.COMMON.enableTacticalCortex.set(false);
        try {
            ServerLevel level = game.server.overworld();
            // A player leads, so no mob leader gives the team an order that would hold the rescue back.
            ServerPlayer lead = game.join("Lead", 0);
            lead.m_7678_(-20.5, 64, 0.5, 0.0f, 0.0f);
            TeamManager.assignToTeam(null, lead, 64, "reds");
            Pillager downed = pillager(level, 0.5, 0.5, 64, "reds");
            Pillager medic = pillager(level, 6.5, 0.5, 64, "reds");
            Pillager guard = pillager(level, -10.5, 0.5, 64, "reds");
            Pillager enemy = pillager(level, 0.5, 30.5, 65, "blues");
            game.tick(2);
            downed.m_6469_(downed.m_269291_().m_269333_(enemy), 100.0f);
            enemy.m_146870_(); // the shooter is gone, so reviving is safe
            assertTrue(DownedManager.isDowned(downed));

            boolean revived = false, guarded = false;
            // Each tick reads the current revive claim. guarded is set through |= and stays true
            // once the unclaimed teammate gets a rescue assignment while the revive is still
            // pending.
            for (int i = 0; i < 300 && !revived; i++) {
                game.tick(1);
                revived = !DownedManager.isDowned(downed);
                // Whichever of the two does not hold the revive claim is asked to cover it.
                UUID reviver = ReviveManager.getClaimedReviver(downed.m_20148_(), level.m_46467_());
                // While no claim is held, reviver is null and the reviver != null term keeps that
                // tick from counting, whichever mob other becomes.
                Pillager other = medic.m_20148_().equals(reviver) ? guard : medic;
                guarded |= !revived && reviver != null && ReviveRescueCoordinator.findAssignment(level, other, level.m_46467_()) != null;
            }
            assertTrue(revived, "the teammate walked over and finished the revive");
            assertTrue(guarded, "the other teammate is asked to cover the revive");
            assertTrue(downed.m_6084_());
            // The distance check is on medic, which starts 6 blocks away against guard's 11, and
            // it must end within downedReviveRange plus 0.5.
            assertTrue(medic.m_20182_().m_82554_(downed.m_20182_()) <= TeamConfig.COMMON.downedReviveRange.get() + 0.5,
                    "the reviver stands next to the downed mob");
            game.tick(2);
            assertEquals(Pose.STANDING, downed.m_20089_(), "the revived mob stands up");
        } finally {
            game.stop();
        }
    }

    @Test
    void teamlessMobsAndDesertersDieOutright(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            Pillager loner = EntityType.f_20513_.m_20615_(level);
            loner.m_7678_(3.5, 64, 0.5, 0.0f, 0.0f);
            level.m_7967_(loner);
            Pillager deserter = pillager(level, 0.5, 0.5, 64, "reds");
            pillager(level, 6.5, 0.5, 64, "reds");
            TeamManager.changeRole(null, deserter.m_20148_(), 64, TeamRole.DESERTER);
            game.tick(2);
            loner.m_6469_(loner.m_269291_().m_269333_(deserter), 100.0f);
            // No tick runs between the hits and the checks, so both deaths must come from the hits
            // themselves and not from a bleed-out.
            deserter.m_6469_(deserter.m_269291_().m_269333_(loner), 100.0f);
            assertFalse(loner.m_6084_(), "no team, no knockdown");
            assertFalse(deserter.m_6084_(), "deserters die instead of being downed");
        } finally {
            game.stop();
        }
    }

    @Test
    void armorThatSavesTheMobKeepsItStanding(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            Pillager armored = pillager(level, 0.5, 0.5, 64, "reds");
            Pillager enemy = pillager(level, 0.5, 30.5, 65, "blues");
            armored.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_));   // 8 armor points
            // Health is set to 4 before the 4.5 hit, and the expected outcome is a mob still alive
            // below 1 health and not downed.
            armored.m_21153_(4.0f);
            game.tick(2);
            // 4.5 is above its health, but 8 armor takes it down to about 3.5.
            armored.m_6469_(armored.m_269291_().m_269333_(enemy), 4.5f);
            assertFalse(DownedManager.isDowned(armored), "a hit that does not kill does not knock down");
            assertTrue(armored.m_6084_() && armored.m_21223_() < 1.0f, "health " + armored.m_21223_());
        } finally {
            game.stop();
        }
    }

    @Test
    void downedMobBleedsOut(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        // Shortens bleed-out to 20 ticks for this test only, since finally sets it back to 0.
        TeamConfig.COMMON.downedBleedOutTicksOverride.set(20);
        try {
            ServerLevel level = game.server.overworld();
            Pillager downed = pillager(level, 0.5, 0.5, 64, "reds");
            Pillager enemy = pillager(level, 0.5, 30.5, 65, "blues");
            enemy.m_21557_(true);
            game.tick(2);
            downed.m_6469_(downed.m_269291_().m_269333_(enemy), 100.0f);
            // Ten ticks after the knockdown falls inside the 20-tick timer, so the mob is still
            // downed, and 15 more ticks reach tick 25, past the timer.
            game.tick(10);
            assertTrue(downed.m_6084_() && DownedManager.isDowned(downed), "still bleeding");
            game.tick(15);
            assertFalse(downed.m_6084_(), "the bleed-out timer ran out");
        } finally {
            TeamConfig.COMMON.downedBleedOutTicksOverride.set(0);
            game.stop();
        }
    }
}
