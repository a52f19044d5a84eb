/*
 * Decides whether a revive rescue may keep approaching, from a squared distance.
 */
package com.weldalin.apexcore.downed;

/**
 * Pure decision helpers for the revive rescue approach range, independent
 * of Minecraft entity state.
 */
public final class ReviveRescuePolicy {

    private static final double FALLBACK_CONTINUE_MULTIPLIER = 2.5;

    private ReviveRescuePolicy() {}

    public static boolean canContinueApproach(double distanceSqr, double seekRange) {
        return canContinueApproach(distanceSqr, seekRange, 3.5);
    }

    public static boolean canContinueApproach(double distanceSqr, double seekRange, double reviveRange) {
        if (Double.isNaN(distanceSqr) || Double.isInfinite(distanceSqr) || distanceSqr < 0.0) return false;
        // If seekRange is not a positive finite number, the limit falls back to reviveRange (or
        // 3.5) times sqrt(2.5). With 3.5 the squared limit is 2.5 × 12.25 = 30.625, about 5.53
        // blocks. Negative, NaN or infinite distances never continue.
        double range = sanitizePositive(seekRange, sanitizePositive(reviveRange, 3.5) * Math.sqrt(FALLBACK_CONTINUE_MULTIPLIER));
        return distanceSqr <= range * range;
    }

    private static double sanitizePositive(double value, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0) return fallback;
        return value;
    }
}
