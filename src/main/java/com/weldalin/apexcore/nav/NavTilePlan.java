/*
 * Immutable plan for one tile: the region chunks it owns (core), the surrounding chunks it loads
 * (halo) and the core's chunk bounds, validated so the halo holds the whole core and stays within
 * the planner's chunk limit.
 */
package com.weldalin.apexcore.nav;

import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public record NavTilePlan(
        NavTileKey key,
        Set<ChunkPos> coreChunks,
        Set<ChunkPos> haloChunks,
        int coreMinChunkX,
        int coreMaxChunkX,
        int coreMinChunkZ,
        int coreMaxChunkZ) {
    public NavTilePlan {
        if (key == null || coreChunks == null || coreChunks.isEmpty()
                || haloChunks == null || haloChunks.isEmpty()) {
            throw new IllegalArgumentException("Tile key, core chunks, and halo chunks are required");
        }
        coreChunks = Set.copyOf(coreChunks);
        haloChunks = Set.copyOf(haloChunks);
        if (!haloChunks.containsAll(coreChunks)) {
            throw new IllegalArgumentException("Tile halo must contain its core");
        }
        if (haloChunks.size() > NavTilePlanner.MAX_TILE_CHUNKS) {
            throw new IllegalArgumentException("Tile halo exceeds 64 chunks");
        }
    }

    public boolean owns(double blockX, double blockZ) {
        // Flooring before the shift maps negative coordinates correctly: x -0.5 floors to -1 and
        // shifts to chunk -1.
        return coreChunks.contains(new ChunkPos(
                (int) Math.floor(blockX) >> 4,
                (int) Math.floor(blockZ) >> 4));
    }

    public long estimatedSemanticBytes(int minY, int maxY) {
        // Height adds 9 to the span; 64 halo chunks with minY 0 and maxY 100 give 64 * 109 * 256 =
        // 1,785,856 bytes, and multiplyExact throws instead of wrapping on overflow.
        long height = Math.max(1L, (long) maxY - minY + 9L);
        return Math.multiplyExact(
                Math.multiplyExact((long) haloChunks.size(), height),
                256L);
    }

    public int minBlockX() { return coreMinChunkX << 4; }
    public int maxBlockX() { return (coreMaxChunkX << 4) + 15; }
    public int minBlockZ() { return coreMinChunkZ << 4; }
    public int maxBlockZ() { return (coreMaxChunkZ << 4) + 15; }
}
