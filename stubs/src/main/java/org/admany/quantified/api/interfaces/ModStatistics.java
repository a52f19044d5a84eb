// Stand-in for org.admany.quantified.api.interfaces.ModStatistics (Minecraft/Forge/mod API, not the real one): called members only.
package org.admany.quantified.api.interfaces;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface ModStatistics {
 default long getTotalTasksSubmitted() { return 0L; }
 default long getTasksCompleted() { return 0L; }
 default long getTasksFailed() { return 0L; }
 default int getCurrentQueueDepth() { return 0; }
 default boolean isThrottled() { return false; }
 default double getThrottleFactor() { return 0.0; }
 default double getCacheHitRate() { return 0.0; }
 default long getCacheSize() { return 0L; }
 default long getCacheMaxSize() { return 0L; }
 default long getCacheEvictions() { return 0L; }
 default double getCPUFallbackRate() { return 0.0; }
}
