/*
 * Contract for namespaced caches with a tick-based TTL and an entry limit: one supplier-backed
 * read and one write.
 */
package com.weldalin.apexcore.perf;

import java.util.function.Supplier;

public interface PerfProvider {
    <T> T cacheGet(String namespace, String key, long ttlTicks, int maxEntries, Supplier<T> supplier);

    void cachePut(String namespace, String key, long ttlTicks, int maxEntries, Object value);
}
