/*
 * Runs tasks on a fixed-size pool of daemon threads with a bounded queue. Each task is wrapped in
 * a CompletableFuture, and the pool keeps its own counts of submitted, completed and failed tasks.
 * submit is the base path: mapRange submits one task per integer through it and then collects the
 * results in range order, and stats takes a snapshot of the counters and the number of queued
 * tasks. When the queue is full, the rejection handler throws, and submit turns that into a failed
 * future instead of running the work on the caller's thread.
 */
package com.weldalin.apexcore.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public final class LocalPerfTaskExecutor implements PerfTaskExecutor {

    private final ThreadPoolExecutor executor;
    /**
     * A null supplier in submit raises failed without raising submitted, so failed can be larger
     * than submitted minus completed.
     */
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong fallback = new AtomicLong();

    public LocalPerfTaskExecutor(int workerThreads, int queueLimit) {
        // Non-positive arguments are raised to 1, so (0, -5) gives one worker and a one-slot
        // queue.
        int workers = Math.max(1, workerThreads);
        int limit = Math.max(1, queueLimit);
        // Core and maximum sizes are equal, so the pool never grows past workers; once workers are
        // busy and limit tasks are queued, the next execute reaches the rejection handler.
        executor = new ThreadPoolExecutor(
                workers,
                workers,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(limit),
                runnable -> {
                    // Every worker gets the same name, and as daemons they do not keep the JVM
                    // alive.
                    Thread thread = new Thread(runnable, "teammanagement-perf-worker");
                    thread.setDaemon(true);
                    return thread;
                },
                (runnable, rejectedExecutor) -> {
                    // The exception propagates out of execute into the catch block in submit.
                    throw new RejectedExecutionException("teammanagement-perf-worker queue full");
                }
        );
        // Idle workers exit after the 30-second keep-alive and are started again on demand, so an
        // idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * A positive configured count wins; otherwise one processor is left free, e.g. 8 processors
     * give 7, and 1 processor gives 1 through the floor.
     */
    public static int resolveWorkerCount(int availableProcessors, int configuredWorkers) {
        if (configuredWorkers > 0) {
            return Math.max(1, configuredWorkers);
        }
        return Math.max(1, availableProcessors - 1);
    }

    @Override
    public <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        if (work == null) {
            CompletableFuture<T> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("work"));
            failed.incrementAndGet();
            return failedFuture;
        }
        // Counted before execute, so a rejected task is recorded as both submitted and failed.
        submitted.incrementAndGet();
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            // The worker completes the future; catching Throwable means an Error thrown by work
            // still fails the future instead of leaving callers waiting.
            executor.execute(() -> {
                try {
                    T result = work.get();
                    completed.incrementAndGet();
                    future.complete(result);
                } catch (Throwable t) {
                    failed.incrementAndGet();
                    future.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached when the queue is full or the pool has been shut down; the work never runs.
            failed.incrementAndGet();
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public <T> CompletableFuture<List<T>> mapRange(String taskName, int startInclusive, int endExclusive, IntFunction<T> mapper) {
        if (mapper == null) {
            CompletableFuture<List<T>> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("mapper"));
            failed.incrementAndGet();
            return failedFuture;
        }
        // An empty or inverted range such as (5, 5) returns an immutable empty list and submits
        // nothing.
        if (endExclusive <= startInclusive) {
            return CompletableFuture.completedFuture(List.of());
        }
        ArrayList<CompletableFuture<T>> futures = new ArrayList<>();
        for (int value = startInclusive; value < endExclusive; value++) {
            int mappedValue = value;
            // Each element goes through submit, so counters move per element and a full queue can
            // fail single elements; names look like "name:3".
            futures.add(submit(taskName + ":" + mappedValue, () -> mapper.apply(mappedValue)));
        }
        CompletableFuture<?>[] all = futures.toArray(new CompletableFuture[0]);
        // If any element failed, allOf fails and thenApply is skipped; otherwise join reads each
        // result in range order, so range 2..5 yields [f(2), f(3), f(4)] whatever order the tasks
        // finished in.
        return CompletableFuture.allOf(all).thenApply(ignored -> {
            ArrayList<T> ordered = new ArrayList<>(futures.size());
            for (CompletableFuture<T> future : futures) {
                ordered.add(future.join());
            }
            return ordered;
        });
    }

    @Override
    public PerfExecutorStats stats() {
        // The queue size counts waiting tasks only, not running ones.
        return new PerfExecutorStats(type(), submitted.get(), completed.get(), failed.get(), fallback.get(), executor.getQueue().size());
    }

    @Override
    public String type() {
        return "local";
    }

    @Override
    public void shutdown() {
        // Queued and running tasks still finish and complete their futures; new tasks are rejected.
        executor.shutdown();
    }
}
