/*
 * Holds what one team has estimated about another team's squad, as an immutable snapshot.
 */
package com.weldalin.apexcore.team;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record SquadIntel(
        int observingTeamId,
        int observedTeamId,
        Set<UUID> knownMembers,
        int aliveEstimate,
        int downedEstimate,
        int weakEstimate,
        Vec3 lastCentroid,
        long lastCombatTick,
        long lastSeenTick,
        double confidence
) {
    /**
     * Normalizes the inputs: null members become an empty set and any other set is copied with
     * Set.copyOf; the counts are floored at 0 and confidence is clamped to 0..1.
     */
    public SquadIntel {
        knownMembers = knownMembers == null ? Set.of() : Set.copyOf(knownMembers);
        aliveEstimate = Math.max(0, aliveEstimate);
        downedEstimate = Math.max(0, downedEstimate);
        weakEstimate = Math.max(0, weakEstimate);
        confidence = Math.max(0.0, Math.min(1.0, confidence));
    }
}
