/*
 * Holds at most one process-wide timing sink, which receives per-request and scheduler durations.
 * Callers read activeSink() and get null when no sink is installed. install and clear are
 * synchronized, and the field is volatile so lock-free readers see changes.
 */
package com.weldalin.apexcore.team.execution;

import com.weldalin.apexcore.team.TeamDirectiveRequest;

import javax.annotation.Nullable;

public final class DirectiveCoordinatorTimingProbe {
    @Nullable
    private static volatile Sink activeSink;

    public interface Sink {
        void record(TeamDirectiveRequest request, long durationNanos);
        /**
         * Optional hook whose default ignores scheduler timings.
         */
        default void recordScheduler(long durationNanos) {}
    }

    private DirectiveCoordinatorTimingProbe() {
    }

    @Nullable
    public static Sink activeSink() {
        return activeSink;
    }

    public static synchronized void install(Sink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("sink");
        }
        // Installing the same sink again is a no-op. A different sink must first be cleared by the
        // one who installed it.
        if (activeSink != null && activeSink != sink) {
            throw new IllegalStateException("A directive timing probe is already installed");
        }
        activeSink = sink;
    }

    /**
     * Clears only when the given sink is the installed one, so a stale holder cannot remove
     * another's sink. A mismatched argument does nothing.
     */
    public static synchronized void clear(Sink sink) {
        if (activeSink == sink) {
            activeSink = null;
        }
    }
}
