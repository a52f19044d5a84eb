/*
 * Splits a region's chunks into 6x6 tiles by floor division of chunk coordinates, groups each
 * chunk under its tile, and freezes every occupied tile into a NavTilePlan with a full one-chunk
 * halo. Plans come back sorted by tile z then x as an unmodifiable list, so the same region always
 * yields the same tiling.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Deterministic square-halo tiling. A 6x6 core with a one-chunk halo is a
 * 64-chunk maximum working set.
 */
public final class NavTilePlanner {
    public static final int CORE_CHUNKS_PER_AXIS = 6;
    public static final int HALO_CHUNKS = 1;
    public static final int MAX_TILE_CHUNKS = 64;

    private NavTilePlanner() {}

    public static List<NavTilePlan> plan(NavRegion region) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        Map<TileCoordinate, Set<ChunkPos>> cores = new LinkedHashMap<>();
        for (ChunkPos chunk : region.chunks()) {
            // floorDiv keeps negative chunks in the right tile: chunk x -1 goes to tile -1, not 0.
            TileCoordinate coordinate = new TileCoordinate(
                    Math.floorDiv(chunk.f_45578_, CORE_CHUNKS_PER_AXIS),
                    Math.floorDiv(chunk.f_45579_, CORE_CHUNKS_PER_AXIS));
            cores.computeIfAbsent(coordinate, ignored -> new LinkedHashSet<>()).add(chunk);
        }
        List<NavTilePlan> plans = new ArrayList<>(cores.size());
        cores.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> plans.add(freeze(region, entry.getKey(), entry.getValue())));
        return List.copyOf(plans);
    }

    private static NavTilePlan freeze(NavRegion region, TileCoordinate coordinate, Set<ChunkPos> coreChunks) {
        // The halo spans the tile's whole 8x8 square, whichever core chunks the region actually
        // has; tile (1,-1) covers chunks 5..12 on x and -7..0 on z.
        int tileMinX = coordinate.x * CORE_CHUNKS_PER_AXIS;
        int tileMinZ = coordinate.z * CORE_CHUNKS_PER_AXIS;
        int tileMaxX = tileMinX + CORE_CHUNKS_PER_AXIS - 1;
        int tileMaxZ = tileMinZ + CORE_CHUNKS_PER_AXIS - 1;
        Set<ChunkPos> halo = new LinkedHashSet<>();
        for (int z = tileMinZ - HALO_CHUNKS; z <= tileMaxZ + HALO_CHUNKS; z++) {
            for (int x = tileMinX - HALO_CHUNKS; x <= tileMaxX + HALO_CHUNKS; x++) {
                halo.add(new ChunkPos(x, z));
            }
        }
        // (6 + 2 * 1)^2 = 64, so this holds for the current constants and catches edits to them.
        if (halo.size() != MAX_TILE_CHUNKS) {
            throw new IllegalStateException("A full semantic tile must contain exactly 64 halo chunks");
        }
        // Core chunks are re-sorted by z then x so plan contents do not depend on the region's
        // iteration order.
        List<ChunkPos> sortedCore = coreChunks.stream()
                .sorted(Comparator.<ChunkPos>comparingInt(pos -> pos.f_45579_).thenComparingInt(pos -> pos.f_45578_))
                .toList();
        return new NavTilePlan(
                new NavTileKey(region.id(), coordinate.x, coordinate.z),
                new LinkedHashSet<>(sortedCore),
                halo,
                tileMinX, tileMaxX, tileMinZ, tileMaxZ);
    }

    private record TileCoordinate(int x, int z) implements Comparable<TileCoordinate> {
        @Override public int compareTo(TileCoordinate other) {
            int zCompare = Integer.compare(z, other.z);
            return zCompare != 0 ? zCompare : Integer.compare(x, other.x);
        }
    }
}
