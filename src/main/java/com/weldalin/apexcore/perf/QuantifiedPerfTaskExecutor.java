/*
 * Sends tasks to Quantified's compute and parallel builders under the apexcore namespace. Each
 * call starts registration first, then counts submitted, completed and failed outcomes through
 * whenComplete. A null or blank task name becomes "task". Range maps run with at most processors
 * minus one in parallel (at least one) under the BEST_EFFORT failure policy, and one future is
 * returned for the whole list. shutdown does nothing, and stats reads the queue depth from
 * Quantified, or uses 0 if Quantified has none.
 */
package com.weldalin.apexcore.perf;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.admany.quantified.api.QuantifiedAPI;
import org.admany.quantified.api.interfaces.ModStatistics;
import org.admany.quantified.core.common.parallel.policy.ParallelFailurePolicy;

public final class QuantifiedPerfTaskExecutor implements PerfTaskExecutor {

    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();

    @Override
    public <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        if (work == null) {
            // Fails before Perf.start and before counting, so null work leaves the counters
            // unchanged.
            return CompletableFuture.failedFuture(new NullPointerException("work"));
        }
        Perf.start();
        submitted.incrementAndGet();
        CompletableFuture<T> future = QuantifiedAPI.compute("apexcore", cleanTaskName(taskName))
                .background()
                .cpuOnly()
                .work(work)
                .submit();
        // The counting stage is a side branch and the original future is returned, so the caller's
        // stages may run before the counters change.
        future.whenComplete((result, error) -> {
            if (error == null) {
                completed.incrementAndGet();
            } else {
                failed.incrementAndGet();
            }
        });
        return future;
    }

    @Override
    public <T> CompletableFuture<List<T>> mapRange(String taskName, int startInclusive, int endExclusive, IntFunction<T> mapper) {
        if (mapper == null) {
            return CompletableFuture.failedFuture(new NullPointerException("mapper"));
        }
        Perf.start();
        submitted.incrementAndGet();
        CompletableFuture<List<T>> future = QuantifiedAPI.parallel("apexcore", cleanTaskName(taskName))
                .maxParallelism(Math.max(1, Runtime.getRuntime().availableProcessors() - 1))
                .failurePolicy(ParallelFailurePolicy.BEST_EFFORT)
                .range(startInclusive, endExclusive)
                .map(mapper)
                .submit();
        future.whenComplete((result, error) -> {
            if (error == null) {
                completed.incrementAndGet();
            } else {
                failed.incrementAndGet();
            }
        });
        return future;
    }

    @Override
    public PerfExecutorStats stats() {
        ModStatistics stats = QuantifiedAPI.getModStatistics("apexcore");
        int queueDepth = stats != null ? stats.getCurrentQueueDepth() : 0;
        return new PerfExecutorStats(type(), submitted.get(), completed.get(), failed.get(), 0L, queueDepth);
    }

    @Override
    public String type() {
        return "quantified";
    }

    @Override
    public void shutdown() {
    }

    private static String cleanTaskName(String taskName) {
        // Whitespace-only names also fall back, e.g. "  " becomes "task".
        return taskName == null || taskName.isBlank() ? "task" : taskName;
    }
}
