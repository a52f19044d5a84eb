/*
 * Holds the fixed plan and the statistics for a full-tick benchmark that compares LEGACY and
 * SHADOW modes. plans lists the block schedule, and BoundedSamples collects per-tick nanosecond
 * timings into a fixed array. stats and overheadPercent reduce those timings to percentiles and a
 * percent difference. No mutable state is shared beyond each BoundedSamples instance.
 */
package com.weldalin.apexcore.gametest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DirectiveFullTickBenchmarkModel {
    static final int[] MEMBER_COUNTS = {16, 32, 64};
    static final int MEMBERS_PER_SQUAD = 4;
    static final int PAIR_COUNT = 6;
    static final int WARMUP_TICKS = 400;
    static final int MEASURED_TICKS_PER_BLOCK = 100;
    /**
     * Six pairs of 100 ticks give 600 measured ticks per mode.
     */
    static final int MEASURED_TICKS_PER_MODE = PAIR_COUNT * MEASURED_TICKS_PER_BLOCK;
    static final long SUSTAINED_TICK_NANOS = 50_000_000L;
    static final double MAX_P95_OVERHEAD_PERCENT = 5.0D;

    enum Mode {
        LEGACY,
        SHADOW
    }

    record BlockPlan(int memberCount, int pairIndex, int slotIndex, Mode mode) {
    }

    record Stats(int count, long minNanos, long p50Nanos, long p95Nanos, long p99Nanos, long maxNanos) {
    }

    private DirectiveFullTickBenchmarkModel() {
    }

    /**
     * Two blocks per pair, with LEGACY first on even pairs, for each member count: 3 × 6 × 2 = 36
     * plans, returned as an unmodifiable list.
     */
    static List<BlockPlan> plans() {
        final List<BlockPlan> plans = new ArrayList<>(MEMBER_COUNTS.length * PAIR_COUNT * 2);
        for (final int memberCount : MEMBER_COUNTS) {
            for (int pair = 0; pair < PAIR_COUNT; pair++) {
                final Mode first = (pair & 1) == 0 ? Mode.LEGACY : Mode.SHADOW;
                final Mode second = first == Mode.LEGACY ? Mode.SHADOW : Mode.LEGACY;
                plans.add(new BlockPlan(memberCount, pair, 0, first));
                plans.add(new BlockPlan(memberCount, pair, 1, second));
            }
        }
        return List.copyOf(plans);
    }

    /**
     * Percent change from the baseline: 100 to 105 gives 5.0, and a baseline of zero or less gives
     * NaN.
     */
    static double overheadPercent(final long baselineNanos, final long candidateNanos) {
        if (baselineNanos <= 0L) {
            return Double.NaN;
        }
        return ((double) candidateNanos - (double) baselineNanos) * 100.0D / (double) baselineNanos;
    }

    /**
     * Fixed-capacity buffer that throws instead of growing once full; negative values are stored
     * as 0.
     */
    static final class BoundedSamples {
        private final long[] values;
        private int size;

        BoundedSamples(final int capacity) {
            if (capacity <= 0) {
                throw new IllegalArgumentException("capacity");
            }
            this.values = new long[capacity];
        }

        void add(final long value) {
            if (size >= values.length) {
                throw new IllegalStateException("sample capacity exceeded");
            }
            values[size++] = Math.max(0L, value);
        }

        int size() {
            return size;
        }

        long[] values() {
            return Arrays.copyOf(values, size);
        }

        int countAbove(final long threshold) {
            int count = 0;
            for (int i = 0; i < size; i++) {
                if (values[i] > threshold) {
                    count++;
                }
            }
            return count;
        }

        /**
         * An empty buffer yields all zeros. Otherwise percentiles use nearest rank on a sorted
         * copy, so 600 samples put p95 at index 569.
         */
        Stats stats() {
            if (size == 0) {
                return new Stats(0, 0L, 0L, 0L, 0L, 0L);
            }
            final long[] sorted = values();
            Arrays.sort(sorted);
            return new Stats(
                    sorted.length,
                    sorted[0],
                    percentile(sorted, 50),
                    percentile(sorted, 95),
                    percentile(sorted, 99),
                    sorted[sorted.length - 1]
            );
        }
    }

    /**
     * Callers pass a non-empty sorted array; the rank is clamped into its bounds.
     */
    private static long percentile(final long[] sorted, final int percentile) {
        final int rank = (int) Math.ceil((percentile / 100.0D) * sorted.length);
        return sorted[Math.min(sorted.length - 1, Math.max(0, rank - 1))];
    }
}
