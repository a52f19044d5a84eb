/*
 * Turns a NavRegion's chunks into a flat byte grid of VoxelKind ordinals, one per block from the
 * region's minY to its maxY. Each chunk gets its position in the region's list as an index, and
 * the grid is laid out by chunk, then Y, then Z, then X. One path takes VoxelKind directly from a
 * BlockAccess. The other first samples coarse BlockCell values, then derives each voxel from its
 * own block and the blocks directly below and above. That second path marks floors that have solid
 * support and open headroom. The resulting VoxelGrid copies its inputs and answers lookups by
 * world coordinates.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class ChunkVoxelGridBuilder {
    private static final int CHUNK_WIDTH = 16;
    private static final int CELLS_PER_CHUNK_LAYER = CHUNK_WIDTH * CHUNK_WIDTH;

    /**
     * Fills each voxel straight from access.kindAt, with no neighbour analysis.
     */
    public VoxelGrid build(NavRegion region, BlockAccess access) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        if (access == null) throw new IllegalArgumentException("Block access is required");
        // The range is inclusive, so minY 60 and maxY 63 give a height of 4.
        int height = region.maxY() - region.minY() + 1;
        if (height <= 0) throw new IllegalArgumentException("Region maxY must be >= minY");
        List<ChunkPos> chunks = new ArrayList<>(region.chunks());
        Map<ChunkPos, Integer> chunkIndexes = new LinkedHashMap<>();
        for (int i = 0; i < chunks.size(); i++) {
            chunkIndexes.put(chunks.get(i), i);
        }
        // The array size is chunks * height * 256, so a 4-chunk region 4 blocks tall needs 4096
        // bytes.
        byte[] voxels = new byte[chunks.size() * height * CELLS_PER_CHUNK_LAYER];
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            ChunkPos chunk = chunks.get(chunkIndex);
            int minX = chunk.m_45604_();
            int minZ = chunk.m_45605_();
            for (int y = region.minY(); y <= region.maxY(); y++) {
                for (int localZ = 0; localZ < CHUNK_WIDTH; localZ++) {
                    for (int localX = 0; localX < CHUNK_WIDTH; localX++) {
                        int x = minX + localX;
                        int z = minZ + localZ;
                        // The ordinal is stored as a byte, which holds VoxelKind's five values.
                        voxels[index(chunkIndex, localX, y - region.minY(), localZ, height)] =
                                (byte) access.kindAt(x, y, z).ordinal();
                    }
                }
            }
        }
        return new VoxelGrid(region.id(), region.minY(), region.maxY(), chunks, chunkIndexes, voxels);
    }

    public VoxelGrid build(NavRegion region, Level level) {
        if (level == null) throw new IllegalArgumentException("Level is required");
        // One mutable position is reused by every lookup the lambda makes.
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        return buildFromBlockCells(region, (x, y, z) -> classify(level, mutablePos.m_122178_(x, y, z)));
    }

    public VoxelGrid buildFromBlockCells(NavRegion region, BlockCellAccess access) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        if (access == null) throw new IllegalArgumentException("Block cell access is required");
        int height = region.maxY() - region.minY() + 1;
        if (height <= 0) throw new IllegalArgumentException("Region maxY must be >= minY");
        List<ChunkPos> chunks = new ArrayList<>(region.chunks());
        Map<ChunkPos, Integer> chunkIndexes = new LinkedHashMap<>();
        for (int i = 0; i < chunks.size(); i++) {
            chunkIndexes.put(chunks.get(i), i);
        }
        // First pass: store raw BlockCell ordinals for every position. This must finish before the
        // second pass reads the neighbours above and below each cell.
        byte[] cells = new byte[chunks.size() * height * CELLS_PER_CHUNK_LAYER];
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            ChunkPos chunk = chunks.get(chunkIndex);
            int minX = chunk.m_45604_();
            int minZ = chunk.m_45605_();
            for (int y = region.minY(); y <= region.maxY(); y++) {
                for (int localZ = 0; localZ < CHUNK_WIDTH; localZ++) {
                    for (int localX = 0; localX < CHUNK_WIDTH; localX++) {
                        int x = minX + localX;
                        int z = minZ + localZ;
                        cells[index(chunkIndex, localX, y - region.minY(), localZ, height)] =
                                (byte) access.cellAt(x, y, z).ordinal();
                    }
                }
            }
        }
        // The second pass writes to a separate array, so each classification reads only first-pass
        // cells.
        byte[] voxels = new byte[cells.length];
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            for (int yOffset = 0; yOffset < height; yOffset++) {
                for (int localZ = 0; localZ < CHUNK_WIDTH; localZ++) {
                    for (int localX = 0; localX < CHUNK_WIDTH; localX++) {
                        int cellIndex = index(chunkIndex, localX, yOffset, localZ, height);
                        voxels[cellIndex] = (byte) classifyCell(cells, chunkIndex, localX, yOffset, localZ, height).ordinal();
                    }
                }
            }
        }
        return new VoxelGrid(region.id(), region.minY(), region.maxY(), chunks, chunkIndexes, voxels);
    }

    private static BlockCell classify(Level level, BlockPos pos) {
        return toBlockCell(SemanticBlockClassifier.classify(level.m_8055_(pos)));
    }

    static BlockCell toBlockCell(SemanticNavCell cell) {
        // A null category is treated as solid.
        if (cell == null) return BlockCell.SOLID;
        return switch (cell) {
            // Doors and gates count as passable. Glass, stairs, partial blocks and UNKNOWN all
            // count as solid.
            case AIR, DOOR_OR_GATE -> BlockCell.PASSABLE;
            case HAZARD -> BlockCell.HAZARD;
            case CLIMB_SURFACE -> BlockCell.CLIMB_SURFACE;
            case SOLID, PARTIAL, STAIR_OR_SLOPE, WINDOW_OR_GLASS, UNKNOWN -> BlockCell.SOLID;
        };
    }

    /**
     * Hazard, climb and solid cells keep their own kind. A passable cell becomes WALKABLE_FLOOR
     * only when the cell below is SOLID and the cell above is PASSABLE. Otherwise a hazard, and
     * then a climb surface, directly below or above carries over to this cell.
     */
    private static VoxelKind classifyCell(byte[] cells, int chunkIndex, int localX, int yOffset, int localZ, int height) {
        BlockCell body = blockCell(cells, chunkIndex, localX, yOffset, localZ, height);
        if (body == BlockCell.HAZARD) return VoxelKind.HAZARD;
        if (body == BlockCell.CLIMB_SURFACE) return VoxelKind.CLIMB_SURFACE;
        if (body == BlockCell.SOLID) return VoxelKind.SOLID;
        // The bottom and top layers lack a neighbour on one side, so they never become floor. With
        // height 4, only offsets 1 and 2 can.
        if (yOffset <= 0 || yOffset + 1 >= height) return VoxelKind.PASSABLE;
        BlockCell support = blockCell(cells, chunkIndex, localX, yOffset - 1, localZ, height);
        BlockCell head = blockCell(cells, chunkIndex, localX, yOffset + 1, localZ, height);
        // Example: stone at offset 1 and air at offsets 2 and 3 make offset 2 a walkable floor.
        if (support == BlockCell.SOLID && head == BlockCell.PASSABLE) return VoxelKind.WALKABLE_FLOOR;
        if (support == BlockCell.HAZARD || head == BlockCell.HAZARD) return VoxelKind.HAZARD;
        if (support == BlockCell.CLIMB_SURFACE || head == BlockCell.CLIMB_SURFACE) return VoxelKind.CLIMB_SURFACE;
        return VoxelKind.PASSABLE;
    }

    private static BlockCell blockCell(byte[] cells, int chunkIndex, int localX, int yOffset, int localZ, int height) {
        int ordinal = cells[index(chunkIndex, localX, yOffset, localZ, height)];
        // Relies on the first pass having written only BlockCell ordinals.
        return BlockCell.values()[ordinal];
    }

    private static int index(int chunkIndex, int localX, int yOffset, int localZ, int height) {
        // With height 4, chunk 1, y offset 2, z 3 and x 5 give 1024 + 512 + 48 + 5 = 1589.
        return chunkIndex * height * CELLS_PER_CHUNK_LAYER + yOffset * CELLS_PER_CHUNK_LAYER + localZ * CHUNK_WIDTH + localX;
    }

    /**
     * Ordinals are stored in grid bytes and decoded with values(), so reordering the constants
     * changes what built grids mean.
     */
    public enum VoxelKind {
        PASSABLE,
        SOLID,
        WALKABLE_FLOOR,
        HAZARD,
        CLIMB_SURFACE
    }

    /**
     * Ordinals fill the first-pass array and are decoded with values(), so the constant order
     * matters.
     */
    public enum BlockCell {
        PASSABLE,
        SOLID,
        HAZARD,
        CLIMB_SURFACE
    }

    @FunctionalInterface
    public interface BlockAccess {
        VoxelKind kindAt(int x, int y, int z);
    }

    @FunctionalInterface
    public interface BlockCellAccess {
        BlockCell cellAt(int x, int y, int z);
    }

    /**
     * An immutable snapshot: the chunk list, the index map and the voxel array are all copied on
     * construction.
     */
    public static final class VoxelGrid {
        private final UUID regionId;
        private final int minY;
        private final int maxY;
        private final List<ChunkPos> chunks;
        private final Map<ChunkPos, Integer> chunkIndexes;
        private final byte[] voxels;

        private VoxelGrid(
                UUID regionId,
                int minY,
                int maxY,
                List<ChunkPos> chunks,
                Map<ChunkPos, Integer> chunkIndexes,
                byte[] voxels
        ) {
            this.regionId = regionId;
            this.minY = minY;
            this.maxY = maxY;
            this.chunks = List.copyOf(chunks);
            this.chunkIndexes = Map.copyOf(chunkIndexes);
            this.voxels = voxels.clone();
        }

        public UUID regionId() {
            return regionId;
        }

        public int minY() {
            return minY;
        }

        public int maxY() {
            return maxY;
        }

        public List<ChunkPos> chunks() {
            return chunks;
        }

        public boolean containsWorld(int x, int y, int z) {
            // x >> 4 rounds toward negative infinity, so x = -1 falls in chunk -1.
            return y >= minY && y <= maxY && chunkIndexes.containsKey(new ChunkPos(x >> 4, z >> 4));
        }

        public VoxelKind kindAt(int x, int y, int z) {
            // A Y outside the grid or an unselected chunk throws, rather than returning a default
            // kind.
            if (y < minY || y > maxY) throw new IllegalArgumentException("Y is outside voxel grid: " + y);
            ChunkPos chunk = new ChunkPos(x >> 4, z >> 4);
            Integer chunkIndex = chunkIndexes.get(chunk);
            if (chunkIndex == null) throw new IllegalArgumentException("Position is outside selected chunks: " + x + "," + z);
            int localX = x & 15;
            int localZ = z & 15;
            // Height is recomputed from minY and maxY to match the builder's index layout.
            int ordinal = voxels[index(chunkIndex, localX, y - minY, localZ, maxY - minY + 1)];
            return VoxelKind.values()[ordinal];
        }

        public boolean isWalkable(int x, int y, int z) {
            return kindAt(x, y, z) == VoxelKind.WALKABLE_FLOOR;
        }
    }
}
