/*
 * Builds a regional nav graph in two steps: ChunkVoxelGridBuilder turns the region's block cells
 * into a voxel grid, then IndoorLandmarkExtractor turns that grid into the graph. A null argument
 * throws IllegalArgumentException.
 */
package com.weldalin.apexcore.nav;

public final class GeneratedVoxelGraphBuilder {
    private GeneratedVoxelGraphBuilder() {}

    public static RegionalNavGraph build(
            NavRegion region,
            ChunkVoxelGridBuilder.BlockCellAccess source) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        if (source == null) throw new IllegalArgumentException("Block cell source is required");
        ChunkVoxelGridBuilder.VoxelGrid grid = new ChunkVoxelGridBuilder()
                .buildFromBlockCells(region, source);
        return new IndoorLandmarkExtractor().extract(region, grid);
    }
}
