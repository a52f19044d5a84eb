// Stand-in for org.admany.quantified.api.QuantifiedAPI (Quantified mod API, not the real one): called members only.
// Registered mods get statistics, memory caches and tasks run on a local worker pool (no GPU, no disk tier here).
package org.admany.quantified.api;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.*;
import org.admany.quantified.api.interfaces.ModStatistics;
import org.admany.quantified.core.common.parallel.policy.ParallelFailurePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuantifiedAPI {
    private static final Logger LOGGER = LoggerFactory.getLogger("Quantified");
    private static final int WORKERS = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    // Above this many queued tasks a mod counts as throttled.
    private static final int QUEUE_LIMIT = 1024;
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(WORKERS, r -> {
        Thread t = new Thread(r, "Quantified-Worker-" + THREAD_IDS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Stats> MODS = new ConcurrentHashMap<>();

    public static boolean registerV2(String modId) {
        if (modId == null || modId.isBlank()) return false;
        if (MODS.putIfAbsent(modId, new Stats()) == null) LOGGER.info("[Quantified] Registered mod '{}' ({} workers)", modId, WORKERS);
        return true;
    }

    public static void disconnect(String modId) {
        if (modId != null && MODS.remove(modId) != null) LOGGER.info("[Quantified] Disconnected mod '{}'", modId);
    }

    public static ModStatistics getModStatistics(String modId) { return modId == null ? null : MODS.get(modId); }

    public static QuantifiedAPI.CacheRequest cache(String modId, String cacheName) {
        return new CacheRequest(stats(modId).caches.computeIfAbsent(cacheName, n -> new Cache()), stats(modId));
    }

    public static QuantifiedAPI.ComputeRequest compute(String modId, String taskName) { return new ComputeRequest(stats(modId)); }

    public static QuantifiedAPI.ParallelRequest parallel(String modId, String taskName) { return new ParallelRequest(stats(modId)); }

    private static Stats stats(String modId) {
        Stats s = modId == null ? null : MODS.get(modId);
        if (s == null) throw new IllegalStateException("Mod '" + modId + "' is not registered with Quantified");
        return s;
    }

    // Runs one task on the pool, keeping the mod's counters.
    private static <T> CompletableFuture<T> run(Stats s, Supplier<T> work, boolean cpuOnly) {
        s.submitted.incrementAndGet();
        s.queued.incrementAndGet();
        // No GPU exists here, so a task that did not ask for CPU only falls back to the CPU.
        if (!cpuOnly) s.cpuFallbacks.incrementAndGet();
        CompletableFuture<T> f = CompletableFuture.supplyAsync(work, POOL);
        f.whenComplete((r, e) -> {
            s.queued.decrementAndGet();
            (e == null ? s.completed : s.failed).incrementAndGet();
        });
        return f;
    }

    private static final class Stats implements ModStatistics {
        final AtomicLong submitted = new AtomicLong(), completed = new AtomicLong(), failed = new AtomicLong(), cpuFallbacks = new AtomicLong();
        final AtomicLong hits = new AtomicLong(), misses = new AtomicLong(), evictions = new AtomicLong();
        final AtomicInteger queued = new AtomicInteger();
        final Map<String, Cache> caches = new ConcurrentHashMap<>();
        public long getTotalTasksSubmitted() { return submitted.get(); }
        public long getTasksCompleted() { return completed.get(); }
        public long getTasksFailed() { return failed.get(); }
        public int getCurrentQueueDepth() { return queued.get(); }
        public boolean isThrottled() { return queued.get() > QUEUE_LIMIT; }
        public double getThrottleFactor() { return isThrottled() ? QUEUE_LIMIT / (double) queued.get() : 1.0; }
        public double getCacheHitRate() { long h = hits.get(), t = h + misses.get(); return t == 0 ? 0.0 : h / (double) t; }
        public long getCacheSize() { long n = 0; for (Cache c : caches.values()) n += c.size(); return n; }
        public long getCacheMaxSize() { long n = 0; for (Cache c : caches.values()) n += c.maxEntries; return n; }
        public long getCacheEvictions() { return evictions.get(); }
        public double getCPUFallbackRate() { long t = submitted.get(); return t == 0 ? 0.0 : cpuFallbacks.get() / (double) t; }
    }

    // Least-recently-used map with per-entry expiry.
    private static final class Cache {
        final LinkedHashMap<String, Object[]> entries = new LinkedHashMap<>(16, 0.75f, true);
        volatile long maxEntries = 1000;
        synchronized int size() { return entries.size(); }
    }

    public static class CacheRequest {
        private final Cache cache;
        private final Stats stats;
        private long ttlNanos = Long.MAX_VALUE;
        CacheRequest(Cache cache, Stats stats) { this.cache = cache; this.stats = stats; }
        // Every cache here is in memory; there is no disk tier to leave out.
        public QuantifiedAPI.CacheRequest memoryOnly() { return this; }
        public QuantifiedAPI.CacheRequest ttl(Duration ttl) { ttlNanos = ttl.toNanos(); return this; }
        public QuantifiedAPI.CacheRequest maxEntries(long max) { cache.maxEntries = Math.max(1L, max); return this; }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, Supplier<T> loader) {
            synchronized (cache) {
                Object[] e = cache.entries.get(key);
                if (e != null && (long) e[1] - System.nanoTime() > 0) { stats.hits.incrementAndGet(); return (T) e[0]; }
                if (e != null) cache.entries.remove(key);
            }
            stats.misses.incrementAndGet();
            T value = loader.get();
            if (value != null) put(key, value);
            return value;
        }

        public void put(String key, Object value) {
            long expiry = ttlNanos == Long.MAX_VALUE ? Long.MAX_VALUE : System.nanoTime() + ttlNanos;
            synchronized (cache) {
                cache.entries.put(key, new Object[] {value, expiry});
                Iterator<String> it = cache.entries.keySet().iterator();
                while (cache.entries.size() > cache.maxEntries && it.hasNext()) { it.next(); it.remove(); stats.evictions.incrementAndGet(); }
            }
        }
    }

    public static class ComputeRequest {
        private final Stats stats;
        private boolean cpuOnly;
        ComputeRequest(Stats stats) { this.stats = stats; }
        // Background tasks share the one worker pool here.
        public QuantifiedAPI.ComputeRequest background() { return this; }
        public QuantifiedAPI.ComputeRequest cpuOnly() { cpuOnly = true; return this; }
        public <T> QuantifiedAPI.ComputeTask<T> work(Supplier<T> work) { return new ComputeTask<>(() -> run(stats, work, cpuOnly)); }
    }

    public static class ComputeTask<T> {
        private final Supplier<CompletableFuture<T>> start;
        ComputeTask(Supplier<CompletableFuture<T>> start) { this.start = start; }
        public CompletableFuture<T> submit() { return start.get(); }
    }

    public static class ParallelRequest {
        private final Stats stats;
        private int parallelism = WORKERS;
        private ParallelFailurePolicy policy;
        ParallelRequest(Stats stats) { this.stats = stats; }
        public QuantifiedAPI.ParallelRequest maxParallelism(int n) { parallelism = Math.max(1, n); return this; }
        public QuantifiedAPI.ParallelRequest failurePolicy(ParallelFailurePolicy p) { policy = p; return this; }
        public QuantifiedAPI.ParallelRange range(int startInclusive, int endExclusive) { return new ParallelRange(this, startInclusive, endExclusive); }
    }

    public static class ParallelRange {
        private final ParallelRequest req;
        private final int start, end;
        ParallelRange(ParallelRequest req, int start, int end) { this.req = req; this.start = start; this.end = end; }
        public <T> QuantifiedAPI.ParallelTask<T> map(IntFunction<T> mapper) { return new ParallelTask<>(req, start, end, mapper); }
    }

    public static class ParallelTask<T> {
        private final ParallelRequest req;
        private final int start, end;
        private final IntFunction<T> mapper;
        ParallelTask(ParallelRequest req, int start, int end, IntFunction<T> mapper) { this.req = req; this.start = start; this.end = end; this.mapper = mapper; }

        // The range is cut into at most maxParallelism chunks; results keep index order.
        // BEST_EFFORT leaves null for an index whose mapper threw; otherwise the first failure fails the whole task.
        public CompletableFuture<List<T>> submit() {
            int n = Math.max(0, end - start);
            int chunks = Math.min(req.parallelism, Math.max(1, n));
            int size = (n + chunks - 1) / Math.max(1, chunks);
            boolean bestEffort = req.policy == ParallelFailurePolicy.BEST_EFFORT;
            List<CompletableFuture<List<T>>> parts = new ArrayList<>();
            for (int from = start; from < end; from += size) {
                int lo = from, hi = Math.min(end, from + size);
                parts.add(run(req.stats, () -> {
                    List<T> out = new ArrayList<>(hi - lo);
                    for (int i = lo; i < hi; i++) {
                        try { out.add(mapper.apply(i)); }
                        catch (RuntimeException e) { if (!bestEffort) throw e; out.add(null); }
                    }
                    return out;
                }, true));
            }
            return CompletableFuture.allOf(parts.toArray(new CompletableFuture[0])).thenApply(v -> {
                List<T> all = new ArrayList<>(n);
                for (CompletableFuture<List<T>> p : parts) all.addAll(p.join());
                return all;
            });
        }
    }
}
