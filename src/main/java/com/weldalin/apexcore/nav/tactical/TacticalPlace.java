/*
 * A validated tactical place, plus a helper that derives a deterministic id from a type and its
 * anchor strings. The constructor normalises node lists, suitability and evidence, so every
 * instance holds sorted ids and a score in 0..1.
 */
package com.weldalin.apexcore.nav.tactical;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record TacticalPlace(
        UUID id,
        UUID regionId,
        TacticalPlaceType type,
        TacticalBounds bounds,
        double centerX,
        double centerY,
        double centerZ,
        List<Integer> memberNodeIds,
        List<Integer> entranceNodeIds,
        double suitability,
        TacticalPlaceEvidence evidence) {
    /**
     * Id, region, type and bounds must be present, and at least one member node must remain after
     * nulls and duplicates are removed. Both node lists come back sorted ascending; entrance ids
     * may be empty.
     */
    public TacticalPlace {
        if (id == null || regionId == null || type == null || bounds == null) {
            throw new IllegalArgumentException(
                    "Tactical place identity, type, region, and bounds are required");
        }
        memberNodeIds = sortedDistinct(memberNodeIds);
        entranceNodeIds = sortedDistinct(entranceNodeIds);
        if (memberNodeIds.isEmpty()) {
            throw new IllegalArgumentException(
                    "Tactical place requires at least one member node");
        }
        // NaN and infinities become 0; other values are clamped into 0..1, so 1.7 becomes 1.
        suitability = clamp01(suitability);
        evidence = evidence == null
                ? TacticalPlaceEvidence.of(Map.of())
                : evidence;
    }

    /**
     * Sorts and deduplicates the anchors, joins them with ';' after the type name, and hashes the
     * text with UUID.nameUUIDFromBytes, so order and repeats do not change the id. Example:
     * anchors b, a, b under type name T give the text "T:a;b".
     */
    public static UUID stableId(TacticalPlaceType type, List<String> canonicalAnchors) {
        if (type == null || canonicalAnchors == null || canonicalAnchors.isEmpty()) {
            throw new IllegalArgumentException(
                    "Place type and canonical anchors are required");
        }
        String canonical = type.name() + ":" + canonicalAnchors.stream()
                .sorted()
                .distinct()
                .reduce((left, right) -> left + ";" + right)
                .orElseThrow();
        return UUID.nameUUIDFromBytes(canonical.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Integer> sortedDistinct(List<Integer> values) {
        return values == null
                ? List.of()
                : values.stream()
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    private static double clamp01(double value) {
        if (!Double.isFinite(value)) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
