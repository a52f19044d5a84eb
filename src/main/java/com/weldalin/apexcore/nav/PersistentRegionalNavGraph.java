/*
 * Pairs region metadata with its graph and refuses construction when either is missing or when the
 * two carry different region ids, so every instance holds parts of a single region.
 */
package com.weldalin.apexcore.nav;

/**
 * Runtime/disk payload for one region graph.
 */
public record PersistentRegionalNavGraph(NavGraphMetadata metadata, RegionalNavGraph graph) {
    public PersistentRegionalNavGraph {
        if (metadata == null) {
            throw new IllegalArgumentException("Metadata is required");
        }
        if (graph == null) {
            throw new IllegalArgumentException("Graph is required");
        }
        if (!metadata.regionId().equals(graph.regionId())) {
            throw new IllegalArgumentException("Graph region id does not match metadata");
        }
    }
}
