package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;

/**
 * Persistent payload for a region.  Macro and tactical data must carry the
 * same content hash unless either hash is blank.
 */
public record PersistentRegionalNavArtifact(
        NavGraphMetadata metadata,
        RegionalNavGraph graph,
        TacticalPlaceAtlas tacticalAtlas) {
    public PersistentRegionalNavArtifact {
        if (metadata == null || graph == null || tacticalAtlas == null) {
            throw new IllegalArgumentException(
                    "Regional artifact metadata, graph, and tactical atlas are required");
        }
        if (!metadata.regionId().equals(graph.regionId())
                || !metadata.regionId().equals(tacticalAtlas.regionId())) {
            throw new IllegalArgumentException(
                    "Regional artifact components belong to different regions");
        }
        // The hash check is skipped when either hash is blank. For example, a blank atlas hash is
        // accepted with any metadata hash.
        if (!metadata.contentHash().isBlank()
                && !tacticalAtlas.contentHash().isBlank()
                && !metadata.contentHash().equals(tacticalAtlas.contentHash())) {
            throw new IllegalArgumentException(
                    "Regional artifact content hashes do not match");
        }
    }

    /** Graph-only view of this artifact, without tactical data. */
    public PersistentRegionalNavGraph legacyGraph() {
        // Drops the atlas. The region check above already satisfies the graph record's
        // constructor.
        return new PersistentRegionalNavGraph(metadata, graph);
    }
}
