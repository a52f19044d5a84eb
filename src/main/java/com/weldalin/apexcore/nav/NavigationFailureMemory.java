/*
 * Keeps, per layer, a deque of failure ticks ordered oldest first. Entries older than ttlTicks are
 * dropped lazily whenever a failure is recorded or counted. isSuppressed compares the live count
 * against a caller-supplied threshold.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

/**
 * Tracks recent routing failures per layer and supports negative-cache suppression.
 */
public final class NavigationFailureMemory {

    private final long ttlTicks;
    private final Map<NavResolutionPolicy.Layer, ArrayDeque<Long>> failures =
            new EnumMap<>(NavResolutionPolicy.Layer.class);

    public NavigationFailureMemory(long ttlTicks) {
        // A TTL of at least 1 keeps the window from being empty or negative.
        this.ttlTicks = Math.max(1L, ttlTicks);
    }

    public void recordFailure(NavResolutionPolicy.Layer layer, long nowTick) {
        if (layer == null) {
            return;
        }
        ArrayDeque<Long> ticks = failures.computeIfAbsent(layer, ignored -> new ArrayDeque<>());
        ticks.addLast(nowTick);
        // Pruning only from the front assumes nowTick never decreases between calls. An earlier
        // tick appended after later ones would sit behind them and not be pruned in order.
        prune(ticks, nowTick);
    }

    public int failureCount(NavResolutionPolicy.Layer layer, long nowTick) {
        if (layer == null) {
            return 0;
        }
        ArrayDeque<Long> ticks = failures.get(layer);
        if (ticks == null) {
            return 0;
        }
        prune(ticks, nowTick);
        return ticks.size();
    }

    public boolean isSuppressed(NavResolutionPolicy.Layer layer, long nowTick, int threshold) {
        // A threshold of zero or less never suppresses, whatever the count.
        if (threshold <= 0) {
            return false;
        }
        return failureCount(layer, nowTick) >= threshold;
    }

    public void clear(NavResolutionPolicy.Layer layer) {
        if (layer != null) {
            failures.remove(layer);
        }
    }

    private void prune(ArrayDeque<Long> ticks, long nowTick) {
        // The comparison is strict, so a failure exactly ttlTicks old still counts. With a TTL of
        // 80, a failure at tick 100 is kept at tick 180 and removed at tick 181.
        while (!ticks.isEmpty() && nowTick - ticks.peekFirst() > ttlTicks) {
            ticks.removeFirst();
        }
    }
}
