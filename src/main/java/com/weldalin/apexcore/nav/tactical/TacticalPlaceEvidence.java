package com.weldalin.apexcore.nav.tactical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores and notes explaining why a tactical place was extracted.
 */
public record TacticalPlaceEvidence(Map<String, Double> scores, List<String> notes) {
    public TacticalPlaceEvidence {
        // Copies keep the caller's order and cannot be changed later; null becomes empty.
        scores = scores == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(scores));
        notes = notes == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(notes));
    }

    public static TacticalPlaceEvidence of(Map<String, Double> scores) {
        return new TacticalPlaceEvidence(scores, List.of());
    }
}
