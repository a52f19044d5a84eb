package com.weldalin.apexcore.nav;

import java.util.UUID;

/**
 * Metadata stored with every regional graph, artifact and tile. The region signature ties it to the
 * region's selection at build time, so a changed selection makes the data stale.
 */
public record NavGraphMetadata(
        int schemaVersion,
        UUID regionId,
        String dimensionKey,
        String regionSignature,
        long createdTick,
        String buildMode,
        int chunksRequested,
        int chunksScanned,
        int chunksMissing,
        int minY,
        int maxY,
        String contentHash,
        long worldRevision,
        long buildGeneration
) {
    private static final int SCHEMA_VERSION = 3;

    /**
     * Graph-only builds carry no content hash. Their revision is the tracker's current maximum for
     * the region, and they count as the first generation.
     */
    public static NavGraphMetadata forRegion(NavRegion region, String buildMode, int chunksScanned, int chunksMissing) {
        return forRegion(region, buildMode, chunksScanned, chunksMissing, "",
                TacticalWorldRevisionTracker.maxRevision(region), 1L);
    }

    public static NavGraphMetadata forRegion(NavRegion region, String buildMode, int chunksScanned, int chunksMissing,
                                             String contentHash, long worldRevision, long buildGeneration) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        return new NavGraphMetadata(SCHEMA_VERSION, region.id(), region.dimensionKey(),
                NavRegionManager.regionSignature(region), region.createdTick(),
                buildMode == null || buildMode.isBlank() ? "unknown" : buildMode,
                region.chunks().size(), Math.max(0, chunksScanned), Math.max(0, chunksMissing),
                region.minY(), region.maxY(), contentHash == null ? "" : contentHash,
                worldRevision, Math.max(1L, buildGeneration));
    }

    /**
     * True while the region has the same id, dimension and selection (chunks and Y bounds) as when
     * this was built. A null region never matches.
     */
    public boolean matches(NavRegion region) {
        return region != null
                && region.id().equals(regionId)
                && region.dimensionKey().equals(dimensionKey)
                && NavRegionManager.regionSignature(region).equals(regionSignature);
    }
}
