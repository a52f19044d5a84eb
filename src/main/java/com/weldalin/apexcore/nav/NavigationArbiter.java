/*
 * Wraps NavResolutionPolicy.select with a negative cache. When the baseline layer has failed at
 * least suppressionThreshold times within the failure memory's TTL, the choice is downgraded to
 * IMMEDIATE. Callers report outcomes through recordFailure and recordSuccess, and the nowTick
 * values they pass must come from the same clock as the ticks passed to select, because the memory
 * prunes by tick difference.
 */
package com.weldalin.apexcore.nav;

/**
 * Central policy context for route-layer decisions made by navigation engines.
 */
public final class NavigationArbiter {

    /** Failures within the TTL needed before a layer is suppressed. */
    public static final int DEFAULT_SUPPRESSION_THRESHOLD = 2;
    /**
     * 80 ticks, the window within which failures still count toward suppression.
     */
    public static final long DEFAULT_FAILURE_TTL_TICKS = 20L * 4L;

    private final NavigationFailureMemory failureMemory;
    private final int suppressionThreshold;

    public NavigationArbiter() {
        this(new NavigationFailureMemory(DEFAULT_FAILURE_TTL_TICKS), DEFAULT_SUPPRESSION_THRESHOLD);
    }

    public NavigationArbiter(NavigationFailureMemory failureMemory, int suppressionThreshold) {
        this.failureMemory = failureMemory == null
                ? new NavigationFailureMemory(DEFAULT_FAILURE_TTL_TICKS)
                : failureMemory;
        // Clamped to at least 1 because the memory treats a threshold of 0 or less as never
        // suppressing. A configured 0 therefore means a single failure suppresses the layer.
        this.suppressionThreshold = Math.max(1, suppressionThreshold);
    }

    /**
     * Resolve a layer choice for a requested route while applying negative-cache suppression.
     */
    public NavResolutionPolicy.Layer select(
            double horizontalDistanceSq,
            double verticalDeltaAbs,
            double macroDistanceThresholdBlocks,
            long nowTick) {
        NavResolutionPolicy.Layer baseline = NavResolutionPolicy.select(
                horizontalDistanceSq,
                verticalDeltaAbs,
                macroDistanceThresholdBlocks);

        // IMMEDIATE is the fallback and is never suppressed. Defaults example: failures recorded
        // at ticks 100 and 150 give a count of 2 at tick 170, so the result is IMMEDIATE. At tick
        // 181 the first failure is 81 ticks old and is pruned, the count drops to 1, and the
        // baseline is returned again.
        if (baseline != NavResolutionPolicy.Layer.IMMEDIATE
                && failureMemory.isSuppressed(baseline, nowTick, suppressionThreshold)) {
            return NavResolutionPolicy.Layer.IMMEDIATE;
        }
        return baseline;
    }

    /** Whether callers should attempt mapped route resolution. */
    public boolean shouldTryMappedRoute(
            double horizontalDistanceSq,
            double verticalDeltaAbs,
            double macroDistanceThresholdBlocks,
            long nowTick) {
        return select(
                horizontalDistanceSq,
                verticalDeltaAbs,
                macroDistanceThresholdBlocks,
                nowTick) != NavResolutionPolicy.Layer.IMMEDIATE;
    }

    public void recordFailure(NavResolutionPolicy.Layer layer, long nowTick) {
        // IMMEDIATE failures are ignored, which matches select never suppressing that layer.
        if (layer == null || layer == NavResolutionPolicy.Layer.IMMEDIATE) {
            return;
        }
        failureMemory.recordFailure(layer, nowTick);
    }

    public void recordSuccess(NavResolutionPolicy.Layer layer) {
        if (layer == null) {
            return;
        }
        // A single success erases the layer's whole failure history, lifting any suppression at
        // once.
        failureMemory.clear(layer);
    }
}
