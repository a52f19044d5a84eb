/*
 * Immutable snapshot of an executor's counters and queue depth; diagnosticsLine prints them as
 * key=value pairs in declaration order.
 */
package com.weldalin.apexcore.perf;

public record PerfExecutorStats(String type, long submitted, long completed, long failed, long fallback, int queueDepth) {

    public String diagnosticsLine() {
        return "PerfExecutor: type=" + type
                + " submitted=" + submitted
                + " completed=" + completed
                + " failed=" + failed
                + " fallback=" + fallback
                + " queue=" + queueDepth;
    }
}
