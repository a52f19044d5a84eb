// Stand-in for org.admany.quantified.api.interfaces.ModStatistics (Quantified mod API, not the real one): called members only.
package org.admany.quantified.api.interfaces;

public interface ModStatistics {
    long getTotalTasksSubmitted();
    long getTasksCompleted();
    long getTasksFailed();
    int getCurrentQueueDepth();
    boolean isThrottled();
    double getThrottleFactor();
    double getCacheHitRate();
    long getCacheSize();
    long getCacheMaxSize();
    long getCacheEvictions();
    double getCPUFallbackRate();
}
