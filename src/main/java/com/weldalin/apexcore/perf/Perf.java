/*
 * Registers the apexcore namespace with Quantified at most once at a time, tears that registration
 * down, and routes memory-only cache reads and writes through it. STARTED guards start so that
 * concurrent callers register only once, and it is reset on failure so that a later call retries.
 * Every cache call runs start first, converts ticks to milliseconds at 50 ms per tick, and floors
 * the TTL at 1 ms and the entry limit at 1. clear shuts down the shared executor and disconnects,
 * after which start registers again.
 */
package com.weldalin.apexcore.perf;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.admany.quantified.api.QuantifiedAPI;

/**
 * Facade over the Quantified API for registration and memory caches
 * in the apexcore namespace.
 */
public final class Perf {

    public static final String QUANTIFIED_MODID = "quantified";
    private static final long DEFAULT_MS_PER_TICK = 50L;

    private Perf() {}

    private static final AtomicBoolean STARTED = new AtomicBoolean();

    public static void start() {
        // Only the caller that flips the flag registers; other callers return at once, possibly
        // before that registration has finished.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        try {
            if (!QuantifiedAPI.registerV2("apexcore")) {
                throw new IllegalStateException("Quantified registration failed for apexcore");
            }
        } catch (RuntimeException e) {
            // A false result is turned into an exception above, so both kinds of failure clear the
            // flag before rethrowing.
            STARTED.set(false);
            throw e;
        }
    }

    /**
     * Each step swallows any Throwable, so disconnect still runs if clearing the executor fails,
     * and STARTED is always reset.
     */
    public static void clear() {
        try {
            PerfExecutor.clear();
        } catch (Throwable ignored) {
        }
        try {
            QuantifiedAPI.disconnect("apexcore");
        } catch (Throwable ignored) {
        }
        STARTED.set(false);
    }

    public static long ticksToMillis(long ticks) {
        // For example, 20 ticks give 1000 ms; zero or negative ticks give 0, which ttlDuration
        // raises to 1 ms.
        if (ticks <= 0L) {
            return 0L;
        }
        return ticks * DEFAULT_MS_PER_TICK;
    }

    public static <T> T cacheGet(String cacheName, String key, long ttlTicks, int maxEntries, Supplier<T> loader) {
        // Registration happens before the null check, so even a null loader triggers start.
        start();
        if (loader == null) {
            return null;
        }
        // The cache builder is configured on every call with this TTL and limit; a maxEntries of 0
        // becomes 1.
        return QuantifiedAPI.cache("apexcore", cacheName)
                .memoryOnly()
                .ttl(ttlDuration(ticksToMillis(ttlTicks)))
                .maxEntries(Math.max(1L, maxEntries))
                .get(key, loader);
    }

    public static <T> T cacheGetLocal(String cacheName, String key, long ttlTicks, int maxEntries, Supplier<T> loader) {
        return cacheGet(cacheName, key, ttlTicks, maxEntries, loader);
    }

    public static void cachePut(String cacheName, String key, long ttlTicks, int maxEntries, Object value) {
        start();
        // Null values are dropped without touching the cache.
        if (value == null) {
            return;
        }
        QuantifiedAPI.cache("apexcore", cacheName)
                .memoryOnly()
                .ttl(ttlDuration(ticksToMillis(ttlTicks)))
                .maxEntries(Math.max(1L, maxEntries))
                .put(key, value);
    }

    public static void cachePutLocal(String cacheName, String key, long ttlTicks, int maxEntries, Object value) {
        cachePut(cacheName, key, ttlTicks, maxEntries, value);
    }

    /**
     * Quantified always receives a positive TTL: 0 or a negative value becomes 1 ms.
     */
    static Duration ttlDuration(long ttlMillis) {
        if (ttlMillis <= 0L) {
            return Duration.ofMillis(1L);
        }
        return Duration.ofMillis(ttlMillis);
    }
}
