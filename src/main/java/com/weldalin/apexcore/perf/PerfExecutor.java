/*
 * Static entry point that sends all submissions to one lazily created QuantifiedPerfTaskExecutor
 * and keeps separate static counters. executor() calls Perf.start first, then publishes a single
 * instance by compare-and-set, so racing callers share one instance. stats merges these counters
 * with the queue depth from Quantified, falling back to the executor's own figure. clear, which
 * Perf.clear calls, detaches the instance and zeroes the counters, and the next submission creates
 * a new instance.
 */
package com.weldalin.apexcore.perf;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.admany.quantified.api.QuantifiedAPI;
import org.admany.quantified.api.interfaces.ModStatistics;

public final class PerfExecutor {

    private static final PerfExecutorStats EMPTY_STATS =
            new PerfExecutorStats("quantified", 0L, 0L, 0L, 0L, 0);
    private static final AtomicLong SUBMITTED = new AtomicLong();
    private static final AtomicLong COMPLETED = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();
    private static final AtomicReference<QuantifiedPerfTaskExecutor> EXECUTOR = new AtomicReference<>();

    private PerfExecutor() {
    }

    public static <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        if (work == null) {
            // Null work fails at once, without counting and without starting Perf.
            return CompletableFuture.failedFuture(new NullPointerException("work"));
        }
        SUBMITTED.incrementAndGet();
        // The caller receives the whenComplete stage, so the counters are updated before any stage
        // the caller chains on it runs.
        return executor().submit(taskName, work).whenComplete((result, error) -> {
            if (error == null) {
                COMPLETED.incrementAndGet();
            } else {
                FAILED.incrementAndGet();
            }
        });
    }

    public static <T> CompletableFuture<T> submitLocal(String taskName, Supplier<T> work) {
        return submit(taskName, work);
    }

    public static <T> CompletableFuture<List<T>> mapRange(String taskName, int startInclusive, int endExclusive, IntFunction<T> mapper) {
        if (mapper == null) {
            return CompletableFuture.failedFuture(new NullPointerException("mapper"));
        }
        // A whole range counts as one submission here, unlike LocalPerfTaskExecutor, which counts
        // each element.
        SUBMITTED.incrementAndGet();
        return executor().mapRange(taskName, startInclusive, endExclusive, mapper).whenComplete((result, error) -> {
            if (error == null) {
                COMPLETED.incrementAndGet();
            } else {
                FAILED.incrementAndGet();
            }
        });
    }

    public static PerfExecutorStats stats() {
        QuantifiedPerfTaskExecutor current = EXECUTOR.get();
        // Before the first submission, or after clear, a zero snapshot is returned without calling
        // Quantified.
        if (current == null) {
            return EMPTY_STATS;
        }
        PerfExecutorStats stats = current.stats();
        ModStatistics quantified = QuantifiedAPI.getModStatistics("apexcore");
        int queueDepth = quantified != null ? quantified.getCurrentQueueDepth() : stats.queueDepth();
        // The type comes from the executor, but the counters come from this class's static fields;
        // fallback is always 0.
        return new PerfExecutorStats(stats.type(), SUBMITTED.get(), COMPLETED.get(), FAILED.get(), 0L, queueDepth);
    }

    public static String diagnosticsLine() {
        return stats().diagnosticsLine();
    }

    public static void clear() {
        // getAndSet detaches the instance first, so a concurrent executor() call builds a fresh
        // one.
        QuantifiedPerfTaskExecutor existing = EXECUTOR.getAndSet(null);
        if (existing != null) {
            existing.shutdown();
        }
        SUBMITTED.set(0L);
        COMPLETED.set(0L);
        FAILED.set(0L);
    }

    /**
     * Exposes the private chooser to tests.
     */
    public static String chooseExecutorKindForTest(boolean perfEnabled, boolean quantifiedEnabled, boolean quantifiedLoaded, boolean quantifiedApiAvailable) {
        return chooseExecutorKind(perfEnabled, quantifiedEnabled, quantifiedLoaded, quantifiedApiAvailable);
    }

    private static QuantifiedPerfTaskExecutor executor() {
        Perf.start();
        QuantifiedPerfTaskExecutor existing = EXECUTOR.get();
        if (existing != null) {
            return existing;
        }
        QuantifiedPerfTaskExecutor created = new QuantifiedPerfTaskExecutor();
        // A caller that loses the race shuts down its own instance, which is a no-op for this
        // class, and uses the winner's instance.
        if (EXECUTOR.compareAndSet(null, created)) {
            return created;
        }
        created.shutdown();
        return EXECUTOR.get();
    }

    private static String chooseExecutorKind(boolean perfEnabled, boolean quantifiedEnabled, boolean quantifiedLoaded, boolean quantifiedApiAvailable) {
        // Returns "disabled" only when perf is off; every combination of the other three flags
        // yields "quantified".
        if (!perfEnabled) {
            return "disabled";
        }
        if (!quantifiedEnabled && !quantifiedLoaded && !quantifiedApiAvailable) {
            return "quantified";
        }
        return "quantified";
    }
}
