/*
 * Holds one region's tactical places with a schema version, content hash and extraction
 * diagnostics, normalizing them at construction so the hash and diagnostics are never null and the
 * place list is null-free, confined to the atlas's region and sorted by type name then id.
 */
package com.weldalin.apexcore.nav.tactical;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record TacticalPlaceAtlas(
        int schemaVersion,
        UUID regionId,
        String contentHash,
        List<TacticalPlace> places,
        TacticalExtractionDiagnostics diagnostics
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public TacticalPlaceAtlas {
        if (regionId == null) {
            throw new IllegalArgumentException("Region id is required");
        }
        if (schemaVersion <= 0) {
            throw new IllegalArgumentException("Atlas schema version must be positive");
        }
        contentHash = contentHash == null ? "" : contentHash;
        // Null places are dropped quietly, but one place from another region aborts construction;
        // ties on type are broken by comparing the UUID text, so the encoded order does not depend
        // on input order.
        places = places == null ? List.of() : places.stream()
                .filter(Objects::nonNull)
                .peek(place -> {
                    if (!regionId.equals(place.regionId())) {
                        throw new IllegalArgumentException("Tactical place belongs to another region");
                    }
                })
                .sorted(Comparator
                        .comparing((TacticalPlace place) -> place.type().name())
                        .thenComparing(place -> place.id().toString()))
                .toList();
        diagnostics = diagnostics == null ? TacticalExtractionDiagnostics.empty() : diagnostics;
    }

    public static TacticalPlaceAtlas empty(final UUID regionId, final String contentHash) {
        return new TacticalPlaceAtlas(
                CURRENT_SCHEMA_VERSION,
                regionId,
                contentHash,
                List.of(),
                TacticalExtractionDiagnostics.empty()
        );
    }
}
