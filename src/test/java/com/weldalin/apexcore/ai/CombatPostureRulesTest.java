/*
 * Checks the pure helpers the gun and movement goals rely on. The cover cycle writes its hide and
 * peek deadlines into a plain NBT tag. The posture planner turns an anchor flag, a threat flag and
 * the current tick into a decision. The flee policy gates deserter promotion.
 */
package com.weldalin.apexcore.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Rules the gun goal and the movement goals rely on: the cover cycle, its decisions, flee policy. */
class CombatPostureRulesTest {

    @Test
    void coverCycleWritesTheWindowsTheGunGoalReadsAndClearRemovesThem() {
        CompoundTag tag = new CompoundTag();
        // The cycle starts at tick 100 with a hide length of 30 and a peek length of 18, so hiding
        // lasts until 100 + 30 = 130 and peeking until 130 + 18 = 148.
        GunnerCombatPostureController.beginCoverCycle(tag, new Vec3(12, 2, 16), new Vec3(28, 2, 16), true, 100L, 30, 18);
        assertEquals(130L, tag.m_128454_("TM_GunCoverHideUntil"));
        assertEquals(148L, tag.m_128454_("TM_GunCoverPeekUntil"));
        // Facing +x from the cover, the right-hand peek step is toward +z.
        assertTrue(GunnerCombatPostureController.peekTarget(tag).m_82554_(new Vec3(12, 2, 17.5)) < 1.0e-9);
        GunnerCombatPostureController.clear(tag);
        assertFalse(GunnerCombatPostureController.hasCoverAnchor(tag));
        // After clear the deadline keys are removed outright, not just zeroed.
        assertFalse(tag.m_128441_("TM_GunCoverHideUntil") || tag.m_128441_("TM_GunCoverPeekUntil"));
    }

    @Test
    void postureHidesThenPeeksAndOnlyBreaksToCoverWhenThreatened() {
        assertEquals(GunnerCombatPosturePlanner.Decision.HIDE_BEHIND_COVER, decide(true, false, 120));
        assertEquals(GunnerCombatPosturePlanner.Decision.PEEK_FROM_COVER, decide(true, false, 140));
        assertEquals(GunnerCombatPosturePlanner.Decision.MOVE_TO_COVER, decide(false, true, 120));
        assertEquals(GunnerCombatPosturePlanner.Decision.NONE, decide(false, false, 120));
    }

    /**
     * The peek flag is true only with an anchor and a tick in (130, 148], so tick 120 lands in the
     * hide phase and tick 140 in the peek phase. Every other input stays fixed.
     */
    private static GunnerCombatPosturePlanner.Decision decide(boolean anchor, boolean threatened, long now) {
        return GunnerCombatPosturePlanner.decide(new GunnerCombatPosturePlanner.Input(false, false, true, true,
                anchor, anchor && now > 130 && now <= 148, threatened, true, now, 130, 148));
    }

    @Test
    void deserterPromotionNeedsDistanceAndGrace() {
        // When the third argument reaches the fourth (100 and 100), the deserter is promoted; 99
        // against 100 is not. A false first flag blocks promotion even at 200.
        assertTrue(FleeFallbackPolicy.shouldPromoteDeserterByDistance(true, true, 100, 100, 32.0, 40.0));
        assertFalse(FleeFallbackPolicy.shouldPromoteDeserterByDistance(true, true, 99, 100, 32.0, 40.0));
        assertFalse(FleeFallbackPolicy.shouldPromoteDeserterByDistance(false, true, 200, 100, 32.0, 40.0));
        assertFalse(FleeFallbackPolicy.shouldKeepFleeing(true, false));
    }
}
