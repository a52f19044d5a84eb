package com.weldalin.apexcore.ai;

/**
 * Pathfinding counters bumped by NavLimiter, PathTaskScheduler and MacroPathPlanner. Plain ints,
 * written on the server thread only.
 */
public final class PFStats {
    public static int moveToIssued;
    public static int moveToDroppedCooldown;
    public static int moveToDroppedDelta;
    public static int pathAttemptsConsumed;
    public static int pathAttemptsRejected;
    public static int planningRequestsCoalesced;
    public static int planningNodesExpanded;
    public static int planningSearchesYielded;
    public static int planningSearchesCompleted;

    private PFStats() {}
}
