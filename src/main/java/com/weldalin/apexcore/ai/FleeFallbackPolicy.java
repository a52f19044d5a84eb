package com.weldalin.apexcore.ai;

/**
 * Pure decisions for FallbackFleeUnseenAttackerGoal.
 */
public final class FleeFallbackPolicy {
    private FleeFallbackPolicy() {}

    /**
     * A flee only starts while the unseen-attacker reason holds and there is somewhere to run to;
     * without a destination the goal would walk to a stale position.
     */
    public static boolean shouldKeepFleeing(boolean fleeReasonActive, boolean hasFleePos) {
        return fleeReasonActive && hasFleePos;
    }

    /**
     * Promotes only when enabled, beyond the threshold, and past the grace period. For example
     * threshold 32, grace 100: 100 ticks at 40 blocks promotes, 99 ticks or 30 blocks does not.
     */
    public static boolean shouldPromoteDeserterByDistance(boolean autoPromote, boolean tooFar, int tooFarTicks,
                                                          int graceTicks, double thresholdBlocks, double distance) {
        if (!autoPromote || !tooFar) return false;
        if (graceTicks <= 0 || thresholdBlocks <= 0.0) return false;
        return tooFarTicks >= graceTicks && distance > thresholdBlocks;
    }
}
