package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.config.TeamConfig;

import net.minecraft.world.entity.Mob;

/**
 * What one mob can traverse on a regional graph: how high it climbs, how far it may drop and how
 * wide a gap it jumps.
 */
public record MobTraversalProfile(int maxClimbHeight, int maxFallHeight, int maxGapDistance) {
    /** Every mob can jump up one block. */
    private static final int JUMP_HEIGHT = 1;
    /** Same drop limit as WalkabilityGraph's FALL_DOWN edges. */
    private static final int MAX_FALL_BLOCKS = 3;
    private static final int MAX_WALL_CLIMB = 16;

    /**
     * Team mobs allowed to wall-climb climb as high as StrategicClimbManager permits; all others
     * only jump. Gap width follows the gap scan range GapDetector uses.
     */
    public static MobTraversalProfile from(Mob mob) {
        int climb = JUMP_HEIGHT;
        if (StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            while (climb < MAX_WALL_CLIMB && StrategicClimbManager.isClimbHeightFeasible(mob, climb + 1)) climb++;
        }
        int gap;
        try {
            gap = TeamConfig.COMMON.gapScanRange.get();
        } catch (Throwable ignored) {
            gap = 3;
        }
        return new MobTraversalProfile(climb, MAX_FALL_BLOCKS, Math.max(0, gap));
    }

    public boolean allows(NavEdge edge) {
        if (edge == null) return false;
        return switch (edge.kind()) {
            case WALK, CLIMB, WINDOW -> edge.requiredClimbHeight() <= maxClimbHeight;
            case FALL -> -edge.verticalDelta() <= maxFallHeight;
            case GAP_JUMP -> edge.gapDistance() <= maxGapDistance && edge.verticalDelta() <= JUMP_HEIGHT;
        };
    }
}
