/*
 * Maps a cortex action to a team order: AGGRESSIVE and RUSH give ONSLAUGHT, DEFENSIVE gives
 * SUPPRESSION, RETREAT_TO_SAFETY gives RETREAT, and null or any other action gives NONE.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.orders.TeamOrders;

public final class TeamDirectiveMappingPolicy {

    private TeamDirectiveMappingPolicy() {
    }

    public static TeamOrders.Order fromCortexAction(TacticalCortex.CortexAction action) {
        if (action == null) return TeamOrders.Order.NONE;
        return switch (action) {
            case AGGRESSIVE, RUSH -> TeamOrders.Order.ONSLAUGHT;
            case DEFENSIVE, RETREAT_TO_SAFETY -> action == TacticalCortex.CortexAction.DEFENSIVE
                    ? TeamOrders.Order.SUPPRESSION
                    : TeamOrders.Order.RETREAT;
            default -> TeamOrders.Order.NONE;
        };
    }
}
