/*
 * Picks one of three layers for a route: MACRO when the horizontal distance reaches the threshold,
 * else MICRO when the height difference is at least 2.5 blocks, else IMMEDIATE;
 * shouldTryMappedRoute is true for any layer above IMMEDIATE.
 */
package com.weldalin.apexcore.nav;

/**
 * Chooses the navigation layer for a route from its horizontal distance and
 * vertical delta.
 */
public final class NavResolutionPolicy {
    public static final double MICRO_VERTICAL_THRESHOLD_BLOCKS = 2.5;

    public enum Layer {
        IMMEDIATE,
        MICRO,
        MACRO
    }

    private NavResolutionPolicy() {}

    public static Layer select(double horizontalDistanceSq,
                               double verticalDeltaAbs,
                               double macroDistanceThresholdBlocks) {
        // Thresholds below 4 are raised to 4 and compared squared; a 32-block threshold means
        // MACRO from a squared distance of 1024.
        double threshold = Math.max(4.0, macroDistanceThresholdBlocks);
        if (horizontalDistanceSq >= threshold * threshold) return Layer.MACRO;
        if (Math.abs(verticalDeltaAbs) >= MICRO_VERTICAL_THRESHOLD_BLOCKS) {
            return Layer.MICRO;
        }
        return Layer.IMMEDIATE;
    }

    public static boolean shouldTryMappedRoute(double horizontalDistanceSq,
                                               double verticalDeltaAbs,
                                               double macroDistanceThresholdBlocks) {
        return select(horizontalDistanceSq, verticalDeltaAbs, macroDistanceThresholdBlocks)
                != Layer.IMMEDIATE;
    }
}
