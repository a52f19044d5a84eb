package com.weldalin.apexcore.training;

/**
 * Capability gates checked before training starts.
 */
public final class TrainingRuntimeReadiness {
    private TrainingRuntimeReadiness() {}

    /**
     * The blocker of the first capability that is missing, lifecycle before isolation; null when
     * both are in place.
     */
    public static String blocker(boolean participantLifecycleImplemented, boolean sameArenaIsolationImplemented,
            String participantLifecycleBlocker, String sameArenaIsolationBlocker) {
        if (!participantLifecycleImplemented) {
            return participantLifecycleBlocker;
        }
        if (!sameArenaIsolationImplemented) {
            return sameArenaIsolationBlocker;
        }
        return null;
    }

    /** PlayerArenaManager with PlayerArenaLifecycleHandler takes players in and out of arenas. */
    public static boolean participantLifecycleImplemented() {
        return true;
    }

    /** TrainingIsolation keeps each arena's participants apart from everything outside it. */
    public static boolean sameArenaIsolationImplemented() {
        return true;
    }
}
