package com.weldalin.apexcore.integration;

/**
 * Raid preparation hold: while a team waits for its raid to start, only its EDGE scouts may pick
 * targets (TeamEnemyTargetGoal).
 *
 * <p>The raid schedule belongs to Sound Attract's raid planner, which only
 * SoundAttractIntegrator.notifyRaidMessages reads, and that reader is never wired up (its
 * reflection handles are never resolved). With no raid known to be scheduled, no team is held.
 */
public final class RaidPrepHold {
    private RaidPrepHold() {}

    public static boolean shouldSuppressAttacks(int teamId) {
        return false;
    }
}
