/*
 * Result of one sniper-belief evaluation: the hard-gate outcome, confidence, state and the
 * per-feature inputs and weighted contributions behind it.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.Map;

public record SniperBeliefEvaluation(boolean hardGatePassed, double confidence, StrongpointEncounterState state, boolean shouldRelease, long lastCombatTick, double uncertaintyRadius, Map<String, Double> features, Map<String, Double> contributions, String gateReason) {
    public SniperBeliefEvaluation {
        confidence = Math.max(0d, Math.min(1d, confidence));
        state = state == null ? StrongpointEncounterState.SUSPECTED : state;
        // Map.copyOf gives unmodifiable copies and throws on null keys or values, so later changes
        // to the caller's maps never show here.
        features = features == null ? Map.of() : Map.copyOf(features);
        contributions = contributions == null ? Map.of() : Map.copyOf(contributions);
        gateReason = gateReason == null ? "" : gateReason;
    }
}
