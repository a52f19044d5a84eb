/*
 * Immutable stored encounter for one team and place, pairing the latest belief (confidence, state,
 * features, contributions) with a bounded evidence trail.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record StrongpointEncounter(int observingTeamId, UUID placeId, StrongpointEncounterType type, String dimensionKey, Vec3 center, double confidence, double uncertaintyRadius, long firstEvidenceTick, long lastEvidenceTick, long lastCombatTick, StrongpointEncounterState state, List<AcceptedObservation> evidence, Map<String, Double> features, Map<String, Double> contributions) {
    /**
     * Cap on retained evidence; the constructor drops older observations beyond it.
     */
    public static final int MAX_EVIDENCE = 32;

    public StrongpointEncounter {
        // observingTeamId must be positive, and every reference component except evidence,
        // features and contributions must be non-null.
        if (observingTeamId <= 0 || placeId == null || type == null || dimensionKey == null || center == null || state == null) throw new IllegalArgumentException("Encounter fields are required");
        confidence = Math.max(0.0d, Math.min(1.0d, confidence));
        uncertaintyRadius = Math.max(0.0d, uncertaintyRadius);
        // Keep only the newest MAX_EVIDENCE observations, oldest first
        evidence = evidence == null ? List.of() : evidence.stream()
                .sorted(Comparator.comparingLong(AcceptedObservation::eventTick))
                .skip(Math.max(0, evidence.size() - MAX_EVIDENCE))
                .toList();
        features = features == null ? Map.of() : Map.copyOf(features);
        contributions = contributions == null ? Map.of() : Map.copyOf(contributions);
    }
}
