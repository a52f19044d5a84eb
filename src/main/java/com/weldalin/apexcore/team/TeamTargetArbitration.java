/*
 * Ranks squad target candidates on a fixed scale and decides replacement: the higher priority
 * wins, and equal priority goes to the nearer candidate.
 */
package com.weldalin.apexcore.team;

/** Deterministic target priority for squad targeting. */
public final class TeamTargetArbitration {
    public enum Kind {
        FRESH_VISIBLE_THREAT,
        DOWNED_FINISH,
        RECOVERY,
        STALE_MEMORY
    }

    public record Candidate(Kind kind, boolean visible, boolean executable, double distanceSquared) {}

    private TeamTargetArbitration() {}

    /**
     * Null or non-executable scores -1, below every real kind; a FRESH_VISIBLE_THREAT that is not
     * visible falls through to 1, the same as STALE_MEMORY.
     */
    public static int priority(Candidate candidate) {
        if (candidate == null || !candidate.executable()) return -1;
        if (candidate.kind() == Kind.FRESH_VISIBLE_THREAT && candidate.visible()) return 4;
        if (candidate.kind() == Kind.DOWNED_FINISH) return 3;
        if (candidate.kind() == Kind.RECOVERY) return 2;
        return 1;
    }

    /**
     * Ties need a strictly smaller distanceSquared: two RECOVERY candidates at 16 then 9 replace,
     * equal distances keep the current one, and two nulls tie at -1 and never replace.
     */
    public static boolean shouldReplace(Candidate current, Candidate incoming) {
        int currentPriority = priority(current);
        int incomingPriority = priority(incoming);
        if (incomingPriority > currentPriority) return true;
        if (incomingPriority != currentPriority) return false;
        return incoming != null && current != null && incoming.distanceSquared() < current.distanceSquared();
    }
}
