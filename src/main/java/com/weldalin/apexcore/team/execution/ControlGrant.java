/*
 * Immutable record of a time-limited grant that gives one member control over a set of control
 * surfaces. It is tied to a team, order revision, assignment generation and arena/episode scope.
 * The runtime checks grants for overlap when publishing them and uses grants() to authorize fire
 * decisions.
 */
package com.weldalin.apexcore.team.execution;

import java.util.Set;
import java.util.UUID;

public record ControlGrant(
        UUID grantId,
        UUID memberId,
        int teamId,
        long orderRevision,
        long assignmentGeneration,
        String owner,
        Set<ControlSurface> surfaces,
        long issuedTick,
        long expiresTick,
        int priorityClass,
        UUID arenaId,
        long episodeGeneration) {
    public ControlGrant {
        if (grantId == null || memberId == null || teamId <= 0 || orderRevision < 0L || assignmentGeneration < 0L) {
            throw new IllegalArgumentException();
        }
        owner = owner == null ? "" : owner;
        // Set.copyOf snapshots the surfaces and rejects null elements, so grants() always tests
        // against a fixed set.
        surfaces = surfaces == null ? Set.of() : Set.copyOf(surfaces);
        if (expiresTick < issuedTick) {
            throw new IllegalArgumentException("expiresTick");
        }
        if (episodeGeneration < 0L) {
            throw new IllegalArgumentException("episodeGeneration");
        }
    }

    /**
     * Returns true only for a non-null surface inside the inclusive issued-to-expiry window. A
     * grant issued at 50 that expires at 60 still applies at 60 but not at 61.
     */
    public boolean grants(ControlSurface surface, long tick) {
        return surface != null && tick >= issuedTick && tick <= expiresTick && surfaces.contains(surface);
    }
}
