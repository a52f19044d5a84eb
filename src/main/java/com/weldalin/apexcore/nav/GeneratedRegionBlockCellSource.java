/*
 * Supplies block cells for a nav region from two kinds of per-chunk source: live accessors
 * registered through putLiveAccess and NBT readers built from chunk tags through
 * putGeneratedChunk. A lookup finds its chunk, tries the live accessor first, then the NBT reader,
 * and answers SOLID when the chunk has neither. Chunks outside the region are ignored when
 * registered. The two maps never share a key, so the three counters split the region's chunks.
 */
package com.weldalin.apexcore.nav;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Reads generated chunks from NBT while preferring already loaded chunks.
 * A loaded chunk always overrides NBT for the same coordinates.
 */
public final class GeneratedRegionBlockCellSource implements ChunkVoxelGridBuilder.BlockCellAccess {
    private final NavRegion region;
    private final Map<ChunkPos, ChunkNbtBlockCellReader> generatedReaders = new HashMap<>();
    private final Map<ChunkPos, ChunkVoxelGridBuilder.BlockCellAccess> liveAccesses = new HashMap<>();

    public GeneratedRegionBlockCellSource(NavRegion region) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        this.region = region;
    }

    public void putGeneratedChunk(ChunkPos chunk, CompoundTag tag) {
        if (chunk == null || tag == null || !region.chunks().contains(chunk)) {
            return;
        }
        // If a live access is already registered, the tag is dropped, so the registration order
        // does not matter: either order leaves only the live access.
        if (!liveAccesses.containsKey(chunk)) {
            generatedReaders.put(chunk, new ChunkNbtBlockCellReader(tag));
        }
    }

    public void putLiveAccess(ChunkPos chunk, ChunkVoxelGridBuilder.BlockCellAccess access) {
        if (chunk == null || access == null || !region.chunks().contains(chunk)) {
            return;
        }
        liveAccesses.put(chunk, access);
        // The live access replaces any generated reader for the same chunk.
        generatedReaders.remove(chunk);
    }

    @Override
    public ChunkVoxelGridBuilder.BlockCell cellAt(int x, int y, int z) {
        // The arithmetic shift floors negative values: x = -1 gives chunk -1, and x = 17 gives
        // chunk 1.
        ChunkPos chunk = new ChunkPos(x >> 4, z >> 4);
        ChunkVoxelGridBuilder.BlockCellAccess live = liveAccesses.get(chunk);
        if (live != null) {
            return live.cellAt(x, y, z);
        }
        ChunkNbtBlockCellReader generated = generatedReaders.get(chunk);
        if (generated != null) {
            return generated.cellAt(x, y, z);
        }
        return ChunkVoxelGridBuilder.BlockCell.SOLID;
    }

    public int loadedChunks() {
        return liveAccesses.size();
    }

    public int generatedChunks() {
        return generatedReaders.size();
    }

    /**
     * With 9 region chunks, 2 live and 3 NBT-backed, this reports 4.
     */
    public int missingChunks() {
        return Math.max(0, region.chunks().size() - loadedChunks() - generatedChunks());
    }
}
