/*
 * Stateless decision rules behind TeamRegroupGoal: the distance thresholds for starting,
 * continuing and emergency regrouping, plus the order, phase and combat gates.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.SquadCoordinator;

public final class TeamRegroupPolicy {
    private TeamRegroupPolicy() {
    }

    public static boolean isEmergencyIsolation(double distanceToAnchor, double isolationDistance) {
        // Example: isolation 16 gives max(24, 24) = 24; isolation 32 gives max(40, 48) = 48;
        // isolation 10 gives max(18, 15) = 18.
        double hardDistance = Math.max(isolationDistance + 8.0D, isolationDistance * 1.5D);
        return distanceToAnchor > hardDistance;
    }

    public static boolean shouldStart(double distanceToAnchor, double isolationDistance) {
        // A negative isolation setting is clamped to 0, so any positive distance starts
        // regrouping.
        return distanceToAnchor > Math.max(0.0D, isolationDistance);
    }

    public static boolean shouldContinue(double distanceToAnchor, double isolationDistance) {
        // Example: isolation 16 releases at 14; an isolation of 2 or less releases only at
        // distance 0.
        double releaseDistance = Math.max(0.0D, isolationDistance - 2.0D);
        return distanceToAnchor > releaseDistance;
    }

    public static boolean allowsPhase(TeamOrders.Order order,
                                      SquadCoordinator.Phase phase,
                                      boolean hasActiveTicket,
                                      boolean emergencyIsolation) {
        // RETREAT and AMBUSH block regrouping outright, even in an emergency.
        if (order == TeamOrders.Order.RETREAT || order == TeamOrders.Order.AMBUSH) return false;
        if (phase == SquadCoordinator.Phase.IDLE || phase == SquadCoordinator.Phase.COVERAGE) return true;
        // Any other phase, including null, allows regrouping only in an emergency with no active
        // ticket.
        return emergencyIsolation && !hasActiveTicket;
    }

    public static boolean blocksForCombat(boolean inCombat, boolean emergencyIsolation) {
        return inCombat && !emergencyIsolation;
    }
}
