/*
 * Decides how a region's navigation graph may be built. Building is synchronous when the estimated
 * voxel count, chunks × height × 256 cells, is at most MAX_SYNC_VOXELS, and asynchronous
 * otherwise. Generated voxel detail is allowed for 1 to 64 chunks. A null region gets false from
 * every boolean check.
 */
package com.weldalin.apexcore.nav;

public final class RegionalNavGraphBuildPolicy {
    public static final int MAX_SYNC_VOXELS = 1_048_576;
    public static final int MAX_GENERATED_DETAIL_CHUNKS = 64;

    private static final int CELLS_PER_CHUNK_LAYER = 16 * 16;

    private RegionalNavGraphBuildPolicy() {
    }

    public static boolean canBuildSynchronously(NavRegion region) {
        return region != null && estimatedVoxelCount(region) <= MAX_SYNC_VOXELS;
    }

    public static boolean shouldBuildAsynchronously(NavRegion region) {
        return region != null && !canBuildSynchronously(region);
    }

    public static boolean canBuildGeneratedVoxelDetail(NavRegion region) {
        return region != null
            && !region.chunks().isEmpty()
            && region.chunks().size() <= MAX_GENERATED_DETAIL_CHUNKS;
    }

    /**
     * Example: 4 chunks with minY -64 and maxY 319 give height 384 and 4 × 384 × 256 = 393,216
     * voxels, which is within the limit. Eleven such chunks give 1,081,344 voxels and go async. A
     * null region, or maxY below minY, yields Long.MAX_VALUE and so never counts as synchronous.
     */
    public static long estimatedVoxelCount(NavRegion region) {
        if (region == null) {
            return Long.MAX_VALUE;
        }
        // maxY is widened to long before the subtraction, so extreme Y values cannot overflow int.
        long height = (long) region.maxY() - region.minY() + 1L;
        if (height <= 0L) {
            return Long.MAX_VALUE;
        }
        return region.chunks().size() * height * CELLS_PER_CHUNK_LAYER;
    }
}
