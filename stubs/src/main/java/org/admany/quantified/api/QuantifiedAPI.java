// Stand-in for org.admany.quantified.api.QuantifiedAPI (Minecraft/Forge/mod API, not the real one): called members only.
package org.admany.quantified.api;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import org.admany.quantified.api.interfaces.ModStatistics;
import org.admany.quantified.core.common.parallel.policy.ParallelFailurePolicy;

public class QuantifiedAPI {
 public static boolean registerV2(String modId) { return false; }
 public static void disconnect(String modId) {}
 public static ModStatistics getModStatistics(String modId) { return null; }
 public static QuantifiedAPI.CacheRequest cache(String modId, String cacheName) { return null; }
 public static QuantifiedAPI.ComputeRequest compute(String modId, String taskName) { return null; }
 public static QuantifiedAPI.ParallelRequest parallel(String modId, String taskName) { return null; }
    public static class CacheRequest {
 public QuantifiedAPI.CacheRequest memoryOnly() { return null; }
 public QuantifiedAPI.CacheRequest ttl(java.time.Duration ttl) { return null; }
 public QuantifiedAPI.CacheRequest maxEntries(long max) { return null; }
 public <T> T get(String key, Supplier<T> loader) { return null; }
 public void put(String key, Object value) {}
    }
    public static class ComputeRequest {
 public QuantifiedAPI.ComputeRequest background() { return null; }
 public QuantifiedAPI.ComputeRequest cpuOnly() { return null; }
 public <T> QuantifiedAPI.ComputeTask<T> work(Supplier<T> work) { return null; }
    }
    public static class ComputeTask<T> {
 public CompletableFuture<T> submit() { return null; }
    }
    public static class ParallelRequest {
 public QuantifiedAPI.ParallelRequest maxParallelism(int n) { return null; }
 public QuantifiedAPI.ParallelRequest failurePolicy(ParallelFailurePolicy p) { return null; }
 public QuantifiedAPI.ParallelRange range(int startInclusive, int endExclusive) { return null; }
    }
    public static class ParallelRange {
 public <T> QuantifiedAPI.ParallelTask<T> map(IntFunction<T> mapper) { return null; }
    }
    public static class ParallelTask<T> {
 public CompletableFuture<List<T>> submit() { return null; }
    }
}
