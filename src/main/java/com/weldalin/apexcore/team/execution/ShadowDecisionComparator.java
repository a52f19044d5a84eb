/*
 * Classifies a team directive request for shadow-mode diagnostics without changing any state.
 * classify runs three independent checks in turn: outcomeFor decides whether the request would be
 * accepted, surfaceFor maps the desired order to the behaviour surface it touches, and reasonFor
 * explains the result, using the outcome computed first. Those results, the owner UUIDs reduced to
 * hash codes and the request tick are then packed into one Classification value.
 */
package com.weldalin.apexcore.team.execution;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamDirectiveOutcome;
import com.weldalin.apexcore.team.TeamDirectiveRequest;

import java.util.UUID;

import javax.annotation.Nullable;

/** Pure classification for shadow diagnostics. No side effects. */
public final class ShadowDecisionComparator {

    public enum Surface {
        TARGET,
        LOOK,
        MOVE,
        FIRE,
        GRANT,
        COMMIT,
        LEGACY
    }

    public enum Reason {
        EXPECTED_KNOWN_WRITER,
        STALE_GENERATION,
        CROSS_ARENA,
        TARGETLESS_EXTERNAL_GOAL,
        SUPPRESSION_OVERWRITE,
        COMMIT_RENEWAL,
        UNCLASSIFIED_LEGACY_WRITER,
        NO_THREAT,
        DISABLED,
        INVALID_ACTOR,
        NO_CHANGE
    }

    /**
     * proposedOwner and actualOwner hold UUID hash codes, with 0 standing for an absent owner;
     * recentTick is the request's now value, or 0 when there is no request.
     */
    public record Classification(
            TeamDirectiveOutcome outcome,
            Surface surface,
            Reason reason,
            int proposedOwner,
            int actualOwner,
            long orderRevision,
            long recentTick) {
    }

    private ShadowDecisionComparator() {
    }

    /**
     * A null request yields REJECTED_INVALID_ACTOR, LEGACY and INVALID_ACTOR with tick 0, so
     * callers get a value instead of an exception.
     */
    public static Classification classify(
            TeamDirectiveRequest request,
            @Nullable TeamOrders.Order currentOrder,
            long orderRevision,
            @Nullable UUID proposedOwner,
            @Nullable UUID actualOwner,
            boolean shadowMode) {
        TeamDirectiveOutcome outcome = outcomeFor(request, currentOrder);
        Surface surface = surfaceFor(request, currentOrder);
        Reason reason = reasonFor(request, currentOrder, outcome, shadowMode);
        int proposed = proposedOwner == null ? 0 : proposedOwner.hashCode();
        int actual = actualOwner == null ? 0 : actualOwner.hashCode();
        return new Classification(outcome, surface, reason, proposed, actual, orderRevision,
                request == null ? 0L : request.now);
    }

    /**
     * Returns only NO_CHANGE, REJECTED_INVALID_ACTOR, REJECTED_NO_THREAT or ACCEPTED.
     */
    public static TeamDirectiveOutcome outcomeFor(@Nullable TeamDirectiveRequest request,
            @Nullable TeamOrders.Order currentOrder) {
        if (request == null) return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        if (request.desiredOrder == TeamOrders.Order.NONE) {
            return TeamDirectiveOutcome.NO_CHANGE;
        }
        // A threat-requiring order is rejected only when the team has no current order; with an
        // existing order such as MARCH, an ONSLAUGHT request without a threat is still accepted.
        if (!request.hasThreat()
                && currentOrder == TeamOrders.Order.NONE
                && requiresThreat(request.desiredOrder)) {
            return TeamDirectiveOutcome.REJECTED_NO_THREAT;
        }
        return TeamDirectiveOutcome.ACCEPTED;
    }

    /**
     * Attack orders split on the current order: ONSLAUGHT from no order maps to TARGET, while the
     * same request over an existing order maps to FIRE. Orders not listed, including NONE, fall
     * back to LEGACY.
     */
    public static Surface surfaceFor(@Nullable TeamDirectiveRequest request,
            @Nullable TeamOrders.Order currentOrder) {
        if (request == null) return Surface.LEGACY;
        if (request.desiredOrder == TeamOrders.Order.SUPPRESSION) return Surface.GRANT;
        if (request.desiredOrder == TeamOrders.Order.MARCH
                || request.desiredOrder == TeamOrders.Order.RETREAT) {
            return Surface.COMMIT;
        }
        if (request.desiredOrder == TeamOrders.Order.ONSLAUGHT
                || request.desiredOrder == TeamOrders.Order.AMBUSH
                || request.desiredOrder == TeamOrders.Order.PINCER) {
            return currentOrder == TeamOrders.Order.NONE ? Surface.TARGET : Surface.FIRE;
        }
        return Surface.LEGACY;
    }

    /**
     * Checks run in a fixed order, and the first match wins: rejections first, then the non-shadow
     * shortcut, then no-op cases, then order-specific cases, and finally the request source.
     */
    public static Reason reasonFor(@Nullable TeamDirectiveRequest request,
            @Nullable TeamOrders.Order currentOrder,
            TeamDirectiveOutcome outcome,
            boolean shadowMode) {
        if (request == null) return Reason.INVALID_ACTOR;
        if (outcome == TeamDirectiveOutcome.REJECTED_NO_THREAT) return Reason.NO_THREAT;
        if (outcome == TeamDirectiveOutcome.REJECTED_DISABLED) return Reason.DISABLED;
        if (outcome == TeamDirectiveOutcome.REJECTED_INVALID_ACTOR) return Reason.INVALID_ACTOR;
        // Outside shadow mode, every request that was not rejected counts as an expected writer,
        // whatever its order or source.
        if (!shadowMode) return Reason.EXPECTED_KNOWN_WRITER;
        if (request.lowTpsMarchOnly && request.desiredOrder == TeamOrders.Order.SUPPRESSION)
            return Reason.NO_CHANGE;
        if (request.desiredOrder == TeamOrders.Order.NONE) return Reason.NO_CHANGE;
        // This runs before the renewal check, so in shadow mode a CORTEX request for MARCH with no
        // current order gives TARGETLESS_EXTERNAL_GOAL, not COMMIT_RENEWAL.
        if (shadowMode && request.source == TeamDirectiveRequest.Source.CORTEX
                && currentOrder == TeamOrders.Order.NONE) {
            return Reason.TARGETLESS_EXTERNAL_GOAL;
        }
        if (request.desiredOrder == TeamOrders.Order.SUPPRESSION
                && currentOrder == TeamOrders.Order.SUPPRESSION) {
            return Reason.SUPPRESSION_OVERWRITE;
        }
        // A repeated MARCH counts as a renewal for every source, before the source list below is
        // consulted.
        if (request.desiredOrder == TeamOrders.Order.MARCH
                && currentOrder == TeamOrders.Order.MARCH) {
            return Reason.COMMIT_RENEWAL;
        }
        if (request.source == TeamDirectiveRequest.Source.MOB_LEADER
                || request.source == TeamDirectiveRequest.Source.WATCHDOG
                || request.source == TeamDirectiveRequest.Source.SAFETY
                || request.source == TeamDirectiveRequest.Source.SUGGESTION) {
            return Reason.EXPECTED_KNOWN_WRITER;
        }
        return Reason.UNCLASSIFIED_LEGACY_WRITER;
    }

    /**
     * These four orders are the ones outcomeFor can reject when there is no threat and no current
     * order.
     */
    private static boolean requiresThreat(TeamOrders.Order order) {
        return order == TeamOrders.Order.ONSLAUGHT
                || order == TeamOrders.Order.AMBUSH
                || order == TeamOrders.Order.SUPPRESSION
                || order == TeamOrders.Order.PINCER;
    }
}
