/*
 * Decides who may submit team directives and when a player-issued order must not be overridden,
 * with some orders held only while their threat still applies.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.orders.TeamOrders;

import java.util.UUID;

public final class TeamDirectiveAuthorityPolicy {

    private TeamDirectiveAuthorityPolicy() {
    }

    public static boolean protectsPlayerOrder(
            TeamOrders.Order currentOrder,
            TeamOrders.OrderSource currentSource,
            boolean threatStillValid) {
        if (currentSource != TeamOrders.OrderSource.PLAYER) {
            return false;
        }
        // MARCH and RETREAT stay protected regardless of the threat; PINCER, ONSLAUGHT, AMBUSH and
        // SUPPRESSION only while it holds; every other order is unprotected.
        if (currentOrder == TeamOrders.Order.MARCH || currentOrder == TeamOrders.Order.RETREAT) {
            return true;
        }
        if (currentOrder == TeamOrders.Order.PINCER) {
            return threatStillValid;
        }
        if (currentOrder == TeamOrders.Order.ONSLAUGHT
                || currentOrder == TeamOrders.Order.AMBUSH
                || currentOrder == TeamOrders.Order.SUPPRESSION) {
            return threatStillValid;
        }
        return false;
    }

    public static boolean isAuthorizedSubmitter(
            TeamDirectiveRequest.Source source,
            UUID actorUuid,
            int actorTeamId,
            int requestedTeamId,
            UUID leaderUuid) {
        // The actor must belong to the exact team named in the request. Example: an actor from
        // team 3 requesting team 4 is refused. Suggestions are then accepted from any member,
        // other sources only from the leader.
        if (source == null || actorUuid == null || leaderUuid == null || actorTeamId <= 0 || actorTeamId != requestedTeamId) {
            return false;
        }
        if (source == TeamDirectiveRequest.Source.SUGGESTION) {
            return true;
        }
        return leaderUuid.equals(actorUuid);
    }
}
