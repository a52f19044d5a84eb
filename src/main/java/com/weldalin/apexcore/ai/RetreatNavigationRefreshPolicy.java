/*
 * Decides when a retreat path should be recomputed. It always does so when there is no previous
 * target or refresh, or when the tick has gone backwards.
 */
package com.weldalin.apexcore.ai;

import net.minecraft.world.phys.Vec3;

final class RetreatNavigationRefreshPolicy {

    static final int REFRESH_INTERVAL_TICKS = 10;

    private static final double TARGET_CHANGE_DISTANCE_SQR = 1.0D;

    private RetreatNavigationRefreshPolicy() {}

    static boolean shouldRefresh(long nowTick, long lastRefreshTick, Vec3 target, Vec3 lastTarget) {
        if (target == null) return false;
        if (lastTarget == null || lastRefreshTick == Long.MIN_VALUE || nowTick < lastRefreshTick) {
            return true;
        }
        // It also refreshes when the target has moved far enough by m_82557_, and otherwise on the
        // fixed interval.
        if (target.m_82557_(lastTarget) >= TARGET_CHANGE_DISTANCE_SQR) {
            return true;
        }
        return nowTick - lastRefreshTick >= REFRESH_INTERVAL_TICKS;
    }
}
