/*
 * Contract for asynchronous task runners, covering single tasks, integer-range maps and stats
 * snapshots. close delegates to shutdown, which does nothing by default, so implementations can be
 * used in try-with-resources.
 */
package com.weldalin.apexcore.perf;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public interface PerfTaskExecutor extends AutoCloseable {

    <T> CompletableFuture<T> submit(String taskName, Supplier<T> work);

    <T> CompletableFuture<List<T>> mapRange(String taskName, int startInclusive, int endExclusive, IntFunction<T> mapper);

    PerfExecutorStats stats();

    String type();

    default void shutdown() {
    }

    @Override
    default void close() {
        shutdown();
    }
}
