/*
 * Identifies a tile by region and tile coordinates, requires a region id, and orders keys by
 * tileZ, then tileX, then region id, so sorted tiles run row by row.
 */
package com.weldalin.apexcore.nav;

import java.util.UUID;

public record NavTileKey(UUID regionId, int tileX, int tileZ) implements Comparable<NavTileKey> {
    public NavTileKey {
        if (regionId == null) throw new IllegalArgumentException("Region id is required");
    }

    @Override public int compareTo(NavTileKey other) {
        int z = Integer.compare(tileZ, other.tileZ);
        if (z != 0) return z;
        int x = Integer.compare(tileX, other.tileX);
        return x != 0 ? x : regionId.compareTo(other.regionId);
    }
}
