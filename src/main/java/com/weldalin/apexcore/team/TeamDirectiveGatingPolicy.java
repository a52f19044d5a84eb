/*
 * Pure gate functions: applyMarchOnly keeps RETREAT and turns every other order into MARCH.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.orders.TeamOrders;

/** Pure gate policy for march-only directives. */
public final class TeamDirectiveGatingPolicy {
    private TeamDirectiveGatingPolicy() {
    }

    public static TeamOrders.Order applyMarchOnly(TeamOrders.Order requested) {
        // Null and NONE fall through to MARCH as well.
        if (requested == TeamOrders.Order.RETREAT) return TeamOrders.Order.RETREAT;
        return TeamOrders.Order.MARCH;
    }

    /**
     * True only for MARCH with the flag set.
     */
    public static boolean marchBypassesDirectiveDisable(TeamOrders.Order order, boolean enabled) {
        return enabled && order == TeamOrders.Order.MARCH;
    }
}
