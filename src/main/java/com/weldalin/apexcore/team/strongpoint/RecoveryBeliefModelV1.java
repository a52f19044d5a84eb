/*
 * Scores whether a defensible room is being used for recovery, using RECOVERY observations for
 * that room that were seen directly or as a visible action within the last 200 ticks. Three
 * features feed a fixed logistic model. The caller's previous active flag adds hysteresis:
 * becoming active needs confidence 0.65, while staying active needs only 0.4 with the last action
 * at most 300 ticks old.
 */
package com.weldalin.apexcore.team.strongpoint;

import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecoveryBeliefModelV1 {
	public SniperBeliefEvaluation evaluate(TacticalPlace place, List<AcceptedObservation> history, long nowTick,
			boolean wasActive) {
		if (place == null || place.type() != TacticalPlaceType.DEFENSIBLE_ROOM
				|| place.suitability() < 0.55)
			return rejected("room_not_suitable", wasActive);
		List<AcceptedObservation> recovery = history == null ? List.of() : history.stream()
				.filter(observation -> observation != null && place.id().equals(observation.placeId()))
				.filter(observation -> observation.type() == ObservationType.RECOVERY)
				.filter(observation -> observation.provenance() == ObservationProvenance.DIRECT_VISUAL
						|| observation.provenance() == ObservationProvenance.VISIBLE_ACTION)
				.filter(observation -> observation.eventTick() <= nowTick && nowTick - observation.eventTick()
						<= 200L)
				.toList();
		// At least two qualifying actions are needed, and the repeated feature stays at 1.0 for
		// two or more.
		if (recovery.size() < 2)
			return rejected("need_two_visible_recovery_actions", wasActive);
		long lastTick = recovery.stream().mapToLong(AcceptedObservation::eventTick).max().orElse(0);
		double repeated = Math.min(1.0, recovery.size() / 2.0);
		// Recency halves about every 69 ticks; at age 100 it is e^-1, about 0.37.
		double recency = Math.exp(-Math.max(0, nowTick - lastTick) / 100.0);
		Map<String, Double> features = new LinkedHashMap<>();
		features.put("visibleRecovery", repeated);
		features.put("placeSuitability", place.suitability());
		features.put("contactRecency", recency);
		Map<String, Double> contributions = Map.of(
				"visibleRecovery", 1.8 * repeated,
				"placeSuitability", 0.8 * place.suitability(),
				"contactRecency", 0.8 * recency);
		// For suitability 0.75 and two actions at age 0, the logit is -2 + 1.8 + 0.6 + 0.8 = 1.2,
		// giving confidence of about 0.77, which is enough to activate.
		double logit = -2.0 + contributions.values().stream().mapToDouble(Double::doubleValue).sum();
		double confidence = 1.0 / (1.0 + Math.exp(-logit));
		long age = Math.max(0, nowTick - lastTick);
		boolean active;
		if (wasActive) {
			active = confidence >= 0.4 && age <= 300L;
		} else {
			active = confidence >= 0.65;
		}
		StrongpointEncounterState state = active ? StrongpointEncounterState.ACTIVE
				: wasActive ? StrongpointEncounterState.RELEASED : StrongpointEncounterState.SUSPECTED;
		boolean released = wasActive && !active;
		// The radius field grows by 1.5 per 20 ticks of age and is capped at 24, so age 200 gives
		// 15.
		return new SniperBeliefEvaluation(true, confidence, state, released, lastTick,
				Math.min(24.0, 1.5 * age / 20.0),
				features, contributions, "");
	}

	private static SniperBeliefEvaluation rejected(String reason, boolean wasActive) {
		// Rejections report zero confidence and the full 24.0, and they mark the result as
		// released exactly when the caller was active.
		return new SniperBeliefEvaluation(false, 0, wasActive ? StrongpointEncounterState.RELEASED
				: StrongpointEncounterState.SUSPECTED, wasActive, 0, 24.0,
				Map.of(), Map.of(), reason);
	}
}
