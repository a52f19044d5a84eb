package com.weldalin.apexcore.orders;

import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * One lookout point per team. The first EDGE whose TeamLookoutGoal claims the order is assigned
 * to it; the order ends when the lookout reports, dies or another order replaces it.
 */
public final class LookoutManager {

    private LookoutManager() {}

    public static final class LookoutOrder {
        public final Vec3 pos;
        public final long createdTick;
        /** The issuing player, a strongpoint lease id, or null for a mob leader. */
        public final UUID commanderUUID;
        public final int commanderTeamId;
        /** The EDGE member running the lookout, null until one claims it. */
        public volatile UUID assigned;

        LookoutOrder(Vec3 pos, long createdTick, UUID commanderUUID, int commanderTeamId) {
            this.pos = pos;
            this.createdTick = createdTick;
            this.commanderUUID = commanderUUID;
            this.commanderTeamId = commanderTeamId;
        }
    }

    private static final Map<Integer, LookoutOrder> ORDERS = new ConcurrentHashMap<>();

    /** Replaces the team's order. A lookout already out keeps the new point. */
    public static void set(int teamId, Vec3 pos, long now, UUID commanderUUID, int commanderTeamId) {
        if (teamId <= 0 || pos == null) return;
        LookoutOrder order = new LookoutOrder(pos, now, commanderUUID, commanderTeamId);
        LookoutOrder previous = ORDERS.put(teamId, order);
        if (previous != null) order.assigned = previous.assigned;
    }

    public static LookoutOrder get(int teamId) {
        return ORDERS.get(teamId);
    }

    public static void clear(int teamId) {
        ORDERS.remove(teamId);
    }

    /**
     * True when the member now holds the order: it was free, already this member's, or held by
     * someone who is no longer an EDGE of the team.
     */
    public static boolean attemptClaim(int teamId, UUID memberId) {
        LookoutOrder order = ORDERS.get(teamId);
        if (order == null || memberId == null) return false;
        synchronized (order) {
            UUID cur = order.assigned;
            if (cur != null && !cur.equals(memberId)
                    && TeamManager.getTeamId(cur) == teamId && TeamManager.getRole(cur) == TeamRole.EDGE) {
                return false;
            }
            order.assigned = memberId;
            return true;
        }
    }

    public static boolean isAssignedTo(int teamId, UUID memberId) {
        LookoutOrder order = ORDERS.get(teamId);
        return order != null && memberId != null && memberId.equals(order.assigned);
    }
}
