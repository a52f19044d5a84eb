/*
 * Stores one byte per block for a region's captured chunks over an inclusive y range, filled
 * through the Builder and read-only once built. The builder sorts and deduplicates the chunks,
 * gives each an index, fills every byte with an opaque UNKNOWN default, and lets callers overwrite
 * cells. build copies the data and computes a SHA-256 content hash. Readers find a byte by chunk
 * index, y offset, local z and local x, then unpack the semantic ordinal and two flags.
 */
package com.weldalin.apexcore.nav.tactical;

import com.weldalin.apexcore.nav.ChunkVoxelGridBuilder;
import com.weldalin.apexcore.nav.NavRegion;
import com.weldalin.apexcore.nav.SemanticNavCell;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

public final class RegionalSemanticSnapshot {
    /**
     * One horizontal 16 by 16 layer of a chunk.
     */
    private static final int CELLS_PER_CHUNK_LAYER = 256;
    // Each cell byte: low 6 bits semantic ordinal, then opaque and fluid flags.
    private static final int OPAQUE_MASK = 0x40;
    private static final int FLUID_MASK = 0x80;

    private final UUID regionId;
    private final String dimensionKey;
    private final long buildGeneration;
    private final int minY;
    private final int maxY;
    private final List<ChunkPos> chunks;
    /**
     * Chunk to its position in the sorted chunk list, which selects that chunk's block of bytes.
     */
    private final Map<ChunkPos, Integer> chunkIndexes;
    /**
     * Taken as supplied to the builder and not covered by the content hash.
     */
    private final Map<ChunkPos, Long> chunkRevisions;
    private final byte[] cells;
    /**
     * Depends only on region id, y range, chunk list and cell bytes, so equal content gives the
     * same hash whatever the generation or revisions.
     */
    private final String contentHash;

    private RegionalSemanticSnapshot(Builder builder) {
        this.regionId = builder.region.id();
        this.dimensionKey = builder.region.dimensionKey();
        this.buildGeneration = builder.buildGeneration;
        this.minY = builder.minY;
        this.maxY = builder.maxY;
        this.chunks = List.copyOf(builder.chunks);
        this.chunkIndexes = Map.copyOf(builder.chunkIndexes);
        this.chunkRevisions = Map.copyOf(builder.chunkRevisions);
        // Cloned so that later setCell calls on the same builder cannot alter a built snapshot.
        this.cells = builder.cells.clone();
        this.contentHash = hash(builder.region, minY, maxY, chunks, cells);
    }

    public static Builder builder(
            NavRegion region, long buildGeneration, List<ChunkPos> capturedChunks,
            int minY, int maxY, Map<ChunkPos, Long> chunkRevisions) {
        return new Builder(region, buildGeneration, capturedChunks, minY, maxY, chunkRevisions);
    }

    public UUID regionId() { return regionId; }
    public String dimensionKey() { return dimensionKey; }
    public long buildGeneration() { return buildGeneration; }
    public int minY() { return minY; }
    public int maxY() { return maxY; }
    public List<ChunkPos> chunks() { return chunks; }
    public Map<ChunkPos, Long> chunkRevisions() { return chunkRevisions; }
    public String contentHash() { return contentHash; }
    public int cellCount() { return cells.length; }

    public boolean contains(int x, int y, int z) {
        // Arithmetic shift floors negative coordinates: x = -1 falls in chunk -1.
        return y >= minY && y <= maxY && chunkIndexes.containsKey(new ChunkPos(x >> 4, z >> 4));
    }

    /**
     * An ordinal outside the enum's range decodes to UNKNOWN rather than throwing; a position
     * outside the snapshot throws through packedAt.
     */
    public RegionalSemanticCell cellAt(int x, int y, int z) {
        int packed = packedAt(x, y, z);
        int ordinal = packed & 0x3f;
        SemanticNavCell[] values = SemanticNavCell.values();
        SemanticNavCell semantic = ordinal >= 0 && ordinal < values.length
                ? values[ordinal] : SemanticNavCell.UNKNOWN;
        return new RegionalSemanticCell(semantic, (packed & OPAQUE_MASK) != 0,
                (packed & FLUID_MASK) != 0);
    }

    public ChunkVoxelGridBuilder.BlockCell blockCellAt(int x, int y, int z) {
        // Above or below the y range counts as SOLID without a lookup, but a horizontal miss
        // inside the range still throws.
        if (y < minY || y > maxY) return ChunkVoxelGridBuilder.BlockCell.SOLID;
        return cellAt(x, y, z).blockCell();
    }

    /**
     * Anything outside the snapshot, in any direction, reads as opaque, so this never throws.
     */
    public boolean isOpaque(int x, int y, int z) {
        return !contains(x, y, z) || (packedAt(x, y, z) & OPAQUE_MASK) != 0;
    }

    private int packedAt(int x, int y, int z) {
        if (y < minY || y > maxY) {
            throw new IllegalArgumentException("Y is outside semantic snapshot: " + y);
        }
        Integer chunkIndex = chunkIndexes.get(new ChunkPos(x >> 4, z >> 4));
        if (chunkIndex == null) {
            throw new IllegalArgumentException(
                    "Position is outside semantic snapshot: " + x + "," + z);
        }
        // x & 15 and z & 15 give local coordinates even for negatives: x = -1 is local 15 of chunk
        // -1.
        return Byte.toUnsignedInt(cells[index(chunkIndex, x & 15, y - minY, z & 15, maxY - minY + 1)]);
    }

    /**
     * Layout is chunk, then y, then z, then x. Example: height 2, chunk index 1, y offset 1, local
     * z 2 and local x 3 give 1*2*256 + 1*256 + 2*16 + 3 = 803.
     */
    private static int index(
            int chunkIndex, int localX, int yOffset, int localZ, int height) {
        return chunkIndex * height * CELLS_PER_CHUNK_LAYER
                + yOffset * CELLS_PER_CHUNK_LAYER + localZ * 16 + localX;
    }

    private static String hash(NavRegion region, int minY, int maxY,
            List<ChunkPos> chunks, byte[] cells) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each number goes in as fixed-width big-endian bytes, so the same values always
            // produce the same digest input.
            updateLong(digest, region.id().getMostSignificantBits());
            updateLong(digest, region.id().getLeastSignificantBits());
            updateInt(digest, minY);
            updateInt(digest, maxY);
            for (ChunkPos chunk : chunks) {
                updateInt(digest, chunk.f_45578_);
                updateInt(digest, chunk.f_45579_);
            }
            digest.update(cells);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Java platforms are required to provide SHA-256, so this path is not expected to be
            // reached.
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }

    private static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static void updateLong(MessageDigest digest, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            digest.update((byte) (value >>> shift));
        }
    }

    public static final class Builder {
        private final NavRegion region;
        private final long buildGeneration;
        private final int minY;
        private final int maxY;
        private final List<ChunkPos> chunks;
        private final Map<ChunkPos, Integer> chunkIndexes = new LinkedHashMap<>();
        private final Map<ChunkPos, Long> chunkRevisions;
        private final byte[] cells;

        private Builder(
                NavRegion region, long buildGeneration, List<ChunkPos> capturedChunks,
                int minY, int maxY, Map<ChunkPos, Long> chunkRevisions) {
            if (region == null) throw new IllegalArgumentException("Region is required");
            if (maxY < minY) {
                throw new IllegalArgumentException("Snapshot maxY must be >= minY");
            }
            this.region = region;
            // Generations below 1 are raised to 1.
            this.buildGeneration = Math.max(1L, buildGeneration);
            this.minY = minY;
            this.maxY = maxY;
            // Drops null entries and duplicates, then orders by f_45578_ and then f_45579_, so the
            // same chunk set always gives the same indexes and hash.
            this.chunks = capturedChunks == null ? List.of() : capturedChunks.stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted(Comparator.<ChunkPos>comparingInt(pos -> pos.f_45578_)
                            .thenComparingInt(pos -> pos.f_45579_))
                    .toList();
            if (this.chunks.isEmpty()) {
                throw new IllegalArgumentException("Snapshot requires captured chunks");
            }
            for (int i = 0; i < this.chunks.size(); i++) {
                chunkIndexes.put(this.chunks.get(i), i);
            }
            this.chunkRevisions = new LinkedHashMap<>();
            if (chunkRevisions != null) {
                this.chunkRevisions.putAll(chunkRevisions);
            }
            // Computed in long so an oversized product is caught instead of wrapping. Example:
            // 40,000 chunks by 384 layers by 256 is 3,932,160,000, above Integer.MAX_VALUE, and is
            // rejected.
            long length = (long) this.chunks.size() * (maxY - minY + 1L)
                    * CELLS_PER_CHUNK_LAYER;
            if (length > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "Semantic snapshot is too large: " + length);
            }
            cells = new byte[(int) length];
            // Cells that are never set read back as UNKNOWN and opaque.
            Arrays.fill(cells, pack(SemanticNavCell.UNKNOWN, true, false));
        }

        /**
         * Throws for a null cell or for a position outside the captured chunks or y range. A later
         * call for the same position overwrites the earlier value.
         */
        public void setCell(int x, int y, int z, RegionalSemanticCell cell) {
            if (cell == null) throw new IllegalArgumentException("Semantic cell is required");
            Integer chunkIndex = chunkIndexes.get(new ChunkPos(x >> 4, z >> 4));
            if (chunkIndex == null || y < minY || y > maxY) {
                throw new IllegalArgumentException("Cell is outside semantic snapshot: "
                        + x + "," + y + "," + z);
            }
            cells[RegionalSemanticSnapshot.index(
                    chunkIndex, x & 15, y - minY, z & 15, maxY - minY + 1)] =
                    pack(cell.semantic(), cell.opaque(), cell.fluid());
        }

        /**
         * Can be called more than once; each snapshot gets its own copy of the cells.
         */
        public RegionalSemanticSnapshot build() {
            return new RegionalSemanticSnapshot(this);
        }

        /**
         * The ordinal is masked to six bits, so only ordinals below 64 round-trip; bit 0x40 holds
         * opaque and 0x80 holds fluid.
         */
        private static byte pack(SemanticNavCell semantic, boolean opaque, boolean fluid) {
            int packed = semantic.ordinal() & 0x3f;
            if (opaque) packed |= OPAQUE_MASK;
            if (fluid) packed |= FLUID_MASK;
            return (byte) packed;
        }
    }
}
