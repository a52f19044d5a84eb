package com.weldalin.apexcore.training;

import net.minecraft.core.BlockPos;

/**
 * The training hub: where queued players wait, just outside the wall of the tallest arena.
 */
public final class TrainingHubManager {
    /** The 8-block grass ring up to the arena wall, plus 2 blocks beyond the wall. */
    private static final int HUB_OFFSET = 10;

    private static BlockPos hubPosition;

    private TrainingHubManager() {}

    /** Puts the hub at the arena's floor height, outside its low-X wall, level with its Z centre. */
    public static synchronized void setHubPositionNearArena(BlockPos arenaMin, BlockPos arenaMax) {
        if (arenaMin == null || arenaMax == null) {
            return;
        }
        hubPosition = new BlockPos(
                Math.min(arenaMin.m_123341_(), arenaMax.m_123341_()) - HUB_OFFSET,
                Math.min(arenaMin.m_123342_(), arenaMax.m_123342_()),
                (arenaMin.m_123343_() + arenaMax.m_123343_()) / 2);
    }

    /** Null until arenas are built (or the position is recalculated after a restart). */
    public static synchronized BlockPos getHubPosition() {
        return hubPosition;
    }
}
