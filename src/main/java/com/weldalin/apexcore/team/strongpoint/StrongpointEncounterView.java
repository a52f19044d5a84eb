/*
 * Read-only projection of a StrongpointEncounter at a given tick that leaves out the team id and
 * evidence list. from ages confidence, state and uncertainty by the time since the last evidence.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record StrongpointEncounterView(UUID placeId, StrongpointEncounterType type, String dimensionKey, Vec3 center, double confidence, double uncertaintyRadius, long firstEvidenceTick, long lastEvidenceTick, long lastCombatTick, StrongpointEncounterState state, Map<String, Double> features, Map<String, Double> contributions) {
    public StrongpointEncounterView {
        // Applies the same normalization as StrongpointEncounter, because a view can also be
        // constructed directly.
        if (placeId == null || type == null || dimensionKey == null || center == null || state == null) throw new IllegalArgumentException("Strongpoint encounter view fields are required");
        confidence = Math.max(0.0d, Math.min(1.0d, confidence));
        uncertaintyRadius = Math.max(0.0d, uncertaintyRadius);
        features = features == null ? Map.of() : Map.copyOf(features);
        contributions = contributions == null ? Map.of() : Map.copyOf(contributions);
    }

    // Ages the stored encounter: confidence halves every 100 ticks and uncertainty grows with time
    public static StrongpointEncounterView from(StrongpointEncounter encounter, long nowTick) {
        // A lastEvidenceTick after nowTick counts as age 0, so nothing decays or widens.
        long age = Math.max(0L, nowTick - encounter.lastEvidenceTick());
        double decayed = encounter.confidence() * Math.pow(0.5d, age / 100.0d);
        StrongpointEncounterState state = encounter.state();
        // Any state becomes RELEASED after 300 ticks. ACTIVE also releases early once decayed
        // confidence drops below 0.40: 0.8 stays ACTIVE at age 100 (exactly 0.40) but releases at
        // 101.
        if (age > 300L || (state == StrongpointEncounterState.ACTIVE && decayed < SniperBeliefModelV1.RELEASE_THRESHOLD)) state = StrongpointEncounterState.RELEASED;
        // Matches the model's widening: age 200 adds 15 to the stored radius, capped at 24.
        double uncertainty = Math.min(24.0d, encounter.uncertaintyRadius() + 1.5d * age / 20.0d);
        return new StrongpointEncounterView(encounter.placeId(), encounter.type(), encounter.dimensionKey(), encounter.center(), decayed, uncertainty, encounter.firstEvidenceTick(), encounter.lastEvidenceTick(), encounter.lastCombatTick(), state, encounter.features(), encounter.contributions());
    }
}
