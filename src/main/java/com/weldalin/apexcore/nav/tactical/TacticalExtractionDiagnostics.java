/*
 * Immutable counts from a tactical extraction run, with rejection reasons, normalised on
 * construction.
 */
package com.weldalin.apexcore.nav.tactical;

import java.util.LinkedHashMap;
import java.util.Map;

public record TacticalExtractionDiagnostics(
        int candidatesExamined,
        int candidatesAccepted,
        Map<String, Integer> rejectionCounts) {
    /**
     * Negative counts become 0, and accepted is capped at examined, so (5, 9) becomes (5, 5).
     * Rejection entries with a null or blank key, or a null or non-positive count, are dropped.
     */
    public TacticalExtractionDiagnostics {
        candidatesExamined = Math.max(0, candidatesExamined);
        candidatesAccepted = Math.max(0, Math.min(candidatesExamined, candidatesAccepted));
        Map<String, Integer> sanitized = new LinkedHashMap<>();
        if (rejectionCounts != null) {
            rejectionCounts.forEach((key, value) -> {
                if (key != null && !key.isBlank() && value != null && value > 0) {
                    sanitized.put(key, value);
                }
            });
        }
        rejectionCounts = Map.copyOf(sanitized);
    }

    public static TacticalExtractionDiagnostics empty() {
        return new TacticalExtractionDiagnostics(0, 0, Map.of());
    }
}
