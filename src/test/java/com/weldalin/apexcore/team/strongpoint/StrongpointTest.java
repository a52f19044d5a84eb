/*
 * Builds a stone sniper nest, maps it as a nav region, and has a sniper on team 65 hit team 64's
 * fighters from 26 blocks away. The aim is to check that team 64's battlefield memory forms a
 * sniper-strongpoint belief centred on the nest, while the shooting team forms none. The test then
 * checks that the strongpoint runtime leases an OBSERVE response to team 64, that the EDGE member
 * is assigned to it, and that the lease drives the team's lookout order. Once the firing stops,
 * the belief fades, the lease ends, and the result counts as a completed learning episode.
 */
package com.weldalin.apexcore.team.strongpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLearningSavedData;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointPlanLease;
import com.weldalin.apexcore.nav.RectangularChunkSet;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SCreateNavRegion;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Repeated long-range hits from a mapped sniper nest make a strongpoint belief; the team answers with a leased option. */
class StrongpointTest {
    /**
     * Dimension id string that the memory and belief lookups take to name the level.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void hitsFromASniperNestAreBelievedAndAnsweredByAnObserveLease(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            game.join("Mapper", 4);
            // A 6-high tower with a wall on its west edge: a sniper nest with cover and open sight east.
            game.command("/fill 6 64 6 10 69 10 minecraft:stone");
            // Two-block wall on top along x 6, the west edge, which gives cover toward the west
            // and leaves the view east open.
            game.command("/fill 6 70 6 6 71 10 minecraft:stone");
            // Load the region and its halo first, so the build is not superseded by chunk loads.
            for (int cx = -4; cx <= 4; cx++) for (int cz = -4; cz <= 4; cz++) level.m_6325_(cx, cz);
            // Maps chunks -2 to 2 on both axes, which covers the tower and the reds standing 26
            // blocks east; the figures 60 and 90 are passed as given.
            NetworkHandler.sendToServer(new C2SCreateNavRegion("tower", new RectangularChunkSet(-2, -2, 2, 2), 60, 90));
            game.tick(2);

            Pillager sniper = EntityType.f_20513_.m_20615_(level);
            // Sniper stands on the tower top at 8.5, 70, 8.5; it is kept still and put on team 65.
            sniper.m_7678_(8.5, 70, 8.5, 90.0f, 0.0f);
            level.m_7967_(sniper);
            sniper.m_21557_(true);
            TeamManager.assignToTeam(null, sniper, 65, "blues");
            Pillager[] reds = new Pillager[3];
            for (int i = 0; i < 3; i++) {
                reds[i] = EntityType.f_20513_.m_20615_(level);
                // Reds stand at x 34.5, which is 26 blocks east of the sniper, at z 6.5, 8.5 and
                // 10.5.
                reds[i].m_7678_(34.5, 64, 6.5 + 2 * i, 90.0f, 0.0f);
                level.m_7967_(reds[i]);
                reds[i].m_21557_(true);
                TeamManager.assignToTeam(null, reds[i], 64, "reds");
            }
            // The EDGE is never hit, so it is free to observe.
            TeamManager.changeRole(null, reds[2].m_20148_(), 64, TeamRole.EDGE);
            game.tick(2);

            // Six one-point hits, five ticks apart, alternate between reds[0] and reds[1], so
            // reds[2] is never hit.
            for (int i = 0; i < 6; i++) {
                reds[i % 2].m_6469_(reds[i % 2].m_269291_().m_269333_(sniper), 1.0f);
                game.tick(5);
            }
            // Asks for team 64's strongest active belief at the current game time; an empty result
            // becomes null.
            StrongpointEncounter belief = TeamBattlefieldMemory.strongestActiveStrongpoint(64, OVERWORLD, level.m_46467_()).orElse(null);
            assertNotNull(belief, "26 blocks, same spot, several hits: an active sniper belief");
            assertEquals(StrongpointEncounterType.SNIPER_STRONGPOINT, belief.type());
            // The belief's centre must lie within 2 blocks of the sniper's position.
            assertTrue(belief.center().m_82554_(sniper.m_20182_()) < 2.0, "centred on the nest: " + belief.center());
            assertTrue(TeamBattlefieldMemory.strongestActiveStrongpoint(65, OVERWORLD, level.m_46467_()).isEmpty(),
                    "the shooter's team believes nothing");

            StrongpointPlanLease lease = StrongpointLeaseManager.current(64);
            assertNotNull(lease, "the runtime leased a response");
            assertEquals(StrongpointOption.OBSERVE, lease.option());
            assertTrue(lease.assignedMemberIds().contains(reds[2].m_20148_()), "the EDGE observes");
            assertNotNull(LookoutManager.get(64), "the observe lease drives the team's lookout order");

            // Without further fire the belief fades, the lease ends and its outcome is learned.
            for (int i = 0; i < 12 && StrongpointLeaseManager.current(64) != null; i++) game.tick(20);
            assertNull(StrongpointLeaseManager.current(64));
            assertTrue(StrongpointLearningSavedData.get(game.server).policyFor(64).completedEpisodes() > 0, "outcome learned");
        } finally {
            game.stop();
        }
    }
}
