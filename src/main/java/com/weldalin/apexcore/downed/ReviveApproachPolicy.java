/*
 * Gives the distance rules for reviving: whether a revive may begin, and where on the x/z plane a
 * reviver should stand relative to the target. Zero, negative, NaN or infinite range and distance
 * inputs fall back to fixed defaults.
 */
package com.weldalin.apexcore.downed;

public final class ReviveApproachPolicy {
    public record ApproachPoint(double x, double z) {
    }

    private ReviveApproachPolicy() {
    }

    public static boolean canStartRevive(
            boolean withinMaxRange,
            boolean hasReviveLineOfSight,
            boolean allowCloseContact,
            double distanceSqr,
            double closeContactRange
    ) {
        if (!withinMaxRange) {
            return false;
        }
        // Once in range, line of sight is enough; without it, only the close-contact radius allows
        // a start, compared squared (default 1.5 gives distanceSqr <= 2.25).
        if (hasReviveLineOfSight) {
            return true;
        }
        if (!allowCloseContact) {
            return false;
        }
        double contactRange = sanitizePositive(closeContactRange, 1.5D);
        return distanceSqr <= contactRange * contactRange;
    }

    public static ApproachPoint approachPoint(
            double reviverX,
            double reviverZ,
            double targetX,
            double targetZ,
            double desiredDistance
    ) {
        double distance = sanitizePositive(desiredDistance, 1.25D);
        double dx = reviverX - targetX;
        double dz = reviverZ - targetZ;
        double length = Math.sqrt((dx * dx) + (dz * dz));
        // When reviver and target coincide or the length is not finite, a fixed +x direction is
        // used, so the point lands east of the target.
        if (length <= 1.0E-6D || Double.isNaN(length) || Double.isInfinite(length)) {
            dx = 1.0D;
            dz = 0.0D;
            length = 1.0D;
        }
        double normalizedX = dx / length;
        double normalizedZ = dz / length;
        // Steps out from the target toward the reviver, e.g. reviver 3 units east with default
        // 1.25 gives (targetX + 1.25, targetZ).
        return new ApproachPoint(targetX + (normalizedX * distance), targetZ + (normalizedZ * distance));
    }

    private static double sanitizePositive(double value, double fallback) {
        return value > 0.0D && !Double.isNaN(value) && !Double.isInfinite(value) ? value : fallback;
    }
}
