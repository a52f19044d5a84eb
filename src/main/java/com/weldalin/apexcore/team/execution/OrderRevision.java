/*
 * Immutable record of one numbered order issued to a team, with its source, issuer, dimension,
 * objective snapshot, threat contact and arena/episode scope. The constructor requires a positive
 * team id and non-negative revision and episode. It replaces a null order, source or text field
 * with NONE, UNKNOWN or an empty string. The runtime uses sameMeaning to decide whether a proposal
 * is a real change that earns a new revision number.
 */
package com.weldalin.apexcore.team.execution;

import com.weldalin.apexcore.orders.TeamOrders;

import java.util.Objects;
import java.util.UUID;

public record OrderRevision(
        int teamId,
        long revision,
        TeamOrders.Order order,
        TeamOrders.OrderSource source,
        UUID issuerId,
        long issuedTick,
        String dimension,
        String objectiveSnapshot,
        UUID threatContactId,
        UUID arenaId,
        long episodeGeneration) {
    public OrderRevision {
        if (teamId <= 0) {
            throw new IllegalArgumentException("teamId");
        }
        if (revision < 0L) {
            throw new IllegalArgumentException("revision");
        }
        // Missing enums become defaults rather than errors, so sameMeaning never compares nulls
        // for order or source.
        order = Objects.requireNonNullElse(order, TeamOrders.Order.NONE);
        source = Objects.requireNonNullElse(source, TeamOrders.OrderSource.UNKNOWN);
        dimension = dimension == null ? "" : dimension;
        objectiveSnapshot = objectiveSnapshot == null ? "" : objectiveSnapshot;
        if (episodeGeneration < 0L) {
            throw new IllegalArgumentException("episodeGeneration");
        }
    }

    /**
     * Compares every field except revision and issuedTick, so the same order re-issued later,
     * under any revision number, counts as unchanged. Enums compare by identity and the rest by
     * value.
     */
    public boolean sameMeaning(OrderRevision other) {
        return other != null
                && teamId == other.teamId
                && order == other.order
                && source == other.source
                && Objects.equals(issuerId, other.issuerId)
                && Objects.equals(dimension, other.dimension)
                && Objects.equals(objectiveSnapshot, other.objectiveSnapshot)
                && Objects.equals(threatContactId, other.threatContactId)
                && Objects.equals(arenaId, other.arenaId)
                && episodeGeneration == other.episodeGeneration;
    }
}
