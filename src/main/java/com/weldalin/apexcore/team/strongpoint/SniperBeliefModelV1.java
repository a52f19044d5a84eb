/*
 * Scores belief that a sniper-nest TacticalPlace is an active strongpoint, using the accepted
 * observations tied to that place. evaluate first applies hard gates: a suitable nest, two recent
 * qualifying long-range events, and a combat witness among them. It then turns six decayed,
 * saturated features into a logistic confidence. The caller must pass back whether the previous
 * result was ACTIVE, because that flag drives hysteresis and release. The class holds no mutable
 * state.
 */
package com.weldalin.apexcore.team.strongpoint;

import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SniperBeliefModelV1 {
    public static final int MODEL_VERSION = 1;
    /**
     * Entering ACTIVE needs probability 0.65 (logit about 0.62), while staying active needs only
     * 0.40 (logit about -0.41).
     */
    public static final double RESPONSE_THRESHOLD = 0.65d;
    public static final double RELEASE_THRESHOLD = 0.40d;
    /**
     * With every feature at 0 the logit is -2.8 (probability about 0.057). With every feature at 1
     * the weights add 5.5, giving logit 2.7 and about 0.94.
     */
    private static final double BIAS = -2.8d;
    private static final Map<String, Double> WEIGHTS = Map.of(
            "repeatedLongRange", 1.4d,
            "observedShots", 0.9d,
            "originConsistency", 1.0d,
            "observedDwell", 0.5d,
            "placeSuitability", 0.8d,
            "contactRecency", 0.9d
    );

    public SniperBeliefEvaluation evaluate(TacticalPlace place, List<AcceptedObservation> history, long nowTick, boolean wasActive) {
        // Gate failures give confidence 0, and an encounter that was active is asked to release.
        if (place == null || place.type() != TacticalPlaceType.SNIPER_NEST || place.suitability() < 0.55d) return rejected("place_not_suitable", wasActive);
        // Sorting by tick, then by eventId string, makes the last combat element the newest and
        // keeps results independent of input order.
        List<AcceptedObservation> relevant = history == null ? List.of() : history.stream()
                .filter(e -> e != null && place.id().equals(e.placeId()))
                .filter(e -> e.eventTick() <= nowTick)
                .sorted(Comparator.comparingLong(AcceptedObservation::eventTick).thenComparing(e -> e.eventId().toString()))
                .toList();
        // Only qualifying long-range combat from the last 100 ticks counts; events stamped after
        // nowTick were already dropped above.
        List<AcceptedObservation> combat = relevant.stream()
                .filter(AcceptedObservation::qualifyingLongRangeCombat)
                .filter(e -> nowTick - e.eventTick() <= 100L)
                .toList();
        if (combat.size() < 2) return rejected("need_two_long_range_events", wasActive);
        if (combat.stream().noneMatch(e -> e.provenance().qualifiesCombatWitness())) return rejected("need_visual_or_damage_witness", wasActive);

        long lastCombat = combat.stream().mapToLong(AcceptedObservation::eventTick).max().orElse(0L);
        // Decayed contributions saturate at 3. For example, two fresh events with contribution 1
        // give 2/3, and a third such event reaches 1.
        double repeated = Math.min(1d, combat.stream().mapToDouble(e -> decay(e, nowTick)).sum() / 3.0d);
        double shots = Math.min(1d, combat.stream().filter(e -> e.type() == ObservationType.SHOT).mapToDouble(e -> decay(e, nowTick)).sum() / 3.0d);
        double consistency = originConsistency(combat);
        // Dwell draws on all relevant observations, not just the 100-tick combat window, and
        // saturates at 200 decayed dwell ticks.
        double dwell = Math.min(1d, relevant.stream().filter(e -> e.type() == ObservationType.DWELL)
                .mapToDouble(e -> e.dwellTicks() * decay(e, nowTick)).sum() / 200.0d);
        // Recency is about 0.37 when the newest combat event is 80 ticks old.
        double recency = Math.exp(-Math.max(0L, nowTick - lastCombat) / 80.0d);

        Map<String, Double> features = new LinkedHashMap<>();
        features.put("repeatedLongRange", repeated);
        features.put("observedShots", shots);
        features.put("originConsistency", consistency);
        features.put("observedDwell", dwell);
        features.put("placeSuitability", place.suitability());
        features.put("contactRecency", recency);
        Map<String, Double> contributions = new LinkedHashMap<>();
        double logit = BIAS;
        // Each contribution is the weight times the feature value; the logit is BIAS plus their
        // sum.
        for (Map.Entry<String, Double> entry : features.entrySet()) {
            double value = WEIGHTS.get(entry.getKey()) * entry.getValue();
            contributions.put(entry.getKey(), value);
            logit += value;
        }
        // Logistic squash of the weighted feature sum
        double probability = 1d / (1d + Math.exp(-logit));
        long age = Math.max(0L, nowTick - lastCombat);
        // Hysteresis: an already active encounter stays active down to the lower release threshold
        boolean active = wasActive ? probability >= RELEASE_THRESHOLD && age <= 300L : probability >= RESPONSE_THRESHOLD;
        StrongpointEncounterState state = active ? StrongpointEncounterState.ACTIVE
                : wasActive ? StrongpointEncounterState.RELEASED : StrongpointEncounterState.SUSPECTED;
        boolean release = wasActive && !active;
        // Widens the newest combat event's radius by 1.5 for every 20 ticks of age, capped at 24.
        // A radius of 4 at age 100 gives 11.5.
        double uncertainty = Math.min(24d, combat.get(combat.size() - 1).uncertaintyRadius() + (1.5d * age / 20.0d));
        return new SniperBeliefEvaluation(true, probability, state, release, lastCombat, uncertainty, features, contributions, "");
    }

    /**
     * Rejections report maximum uncertainty 24 and lastCombatTick 0; shouldRelease simply mirrors
     * wasActive.
     */
    private static SniperBeliefEvaluation rejected(String reason, boolean wasActive) {
        return new SniperBeliefEvaluation(false, 0d,
                wasActive ? StrongpointEncounterState.RELEASED : StrongpointEncounterState.SUSPECTED,
                wasActive, 0L, 24d, Map.of(), Map.of(), reason);
    }

    // Halves an observation's contribution every 100 ticks
    private static double decay(AcceptedObservation observation, long nowTick) {
        // An observation 200 ticks old keeps a quarter of its contribution; ticks after nowTick
        // count as age 0.
        return observation.contribution() * Math.pow(0.5d, Math.max(0L, nowTick - observation.eventTick()) / 100.0d);
    }

    // 1 when all horizontal origins coincide, falling to 0 at an RMS spread of 12 blocks
    private static double originConsistency(List<AcceptedObservation> observations) {
        if (observations.size() < 2) return 0d;
        // Two origins 6 apart in f_82479_ each sit 3 from the mean, giving an RMS of 3 and
        // consistency 0.75. An RMS of 12 or more gives 0.
        double cx = observations.stream().mapToDouble(e -> e.estimatedOrigin().f_82479_).average().orElse(0.0d);
        double cz = observations.stream().mapToDouble(e -> e.estimatedOrigin().f_82481_).average().orElse(0.0d);
        List<Double> squaredDistances = new ArrayList<>();
        for (AcceptedObservation observation : observations) {
            double dx = observation.estimatedOrigin().f_82479_ - cx;
            double dz = observation.estimatedOrigin().f_82481_ - cz;
            squaredDistances.add(dx * dx + dz * dz);
        }
        double rms = Math.sqrt(squaredDistances.stream().mapToDouble(Double::doubleValue).average().orElse(0.0d));
        return Math.max(0d, 1d - rms / 12.0d);
    }
}
