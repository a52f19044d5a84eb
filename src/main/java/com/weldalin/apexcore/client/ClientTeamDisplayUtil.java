/*
 * Turns team data into display values: role strings become TeamRole, a health fraction becomes an
 * opaque ARGB color, and a team id becomes a short task label from its current order or last
 * command.
 */
package com.weldalin.apexcore.client;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamRole;

import net.minecraft.world.entity.LivingEntity;

/**
 * Small client-safe team display helpers shared between overlays and indicator systems.
 */
public final class ClientTeamDisplayUtil {

    private ClientTeamDisplayUtil() {
    }

    public static TeamRole parseRole(String s) {
        if (s == null) {
            return TeamRole.MEMBER;
        }
        // Tries the exact enum name first and hands any string valueOf rejects to fromString.
        try {
            return TeamRole.valueOf(s);
        } catch (Throwable ignored) {
            return TeamRole.fromString(s);
        }
    }

    public static int healthColor(float healthPercent) {
        // Both bounds are strict, so 0.6 gives yellow and 0.3 gives red.
        if (healthPercent > 0.6f) {
            return 0xFF00FF00;
        }
        if (healthPercent > 0.3f) {
            return 0xFFFFFF00;
        }
        return 0xFFFF0000;
    }

    public static String currentTask(LivingEntity entity, int teamId) {
        // An id of zero or below means no team, so the label is blank.
        if (teamId <= 0) {
            return "";
        }

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != null) {
            if (order == TeamOrders.Order.NONE) {
                return "Hold";
            }
            return order.name();
        }

        String lastCommand = ClientInputHandler.getLastCommand(teamId);
        if (lastCommand != null) {
            return lastCommand;
        }

        return "Idle";
    }
}
