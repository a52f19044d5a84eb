/*
 * Per-voxel semantic sample with opacity and fluid flags, from which a coarse block cell is
 * derived.
 */
package com.weldalin.apexcore.nav.tactical;

import com.weldalin.apexcore.nav.ChunkVoxelGridBuilder;
import com.weldalin.apexcore.nav.SemanticNavCell;

public record RegionalSemanticCell(
        SemanticNavCell semantic,
        boolean opaque,
        boolean fluid) {
    /**
     * A null semantic becomes UNKNOWN, so blockCell never switches on null.
     */
    public RegionalSemanticCell {
        semantic = semantic == null ? SemanticNavCell.UNKNOWN : semantic;
    }

    public ChunkVoxelGridBuilder.BlockCell blockCell() {
        // Only the semantic decides the result; opaque and fluid are ignored, and UNKNOWN counts
        // as SOLID.
        return switch (semantic) {
            case HAZARD -> ChunkVoxelGridBuilder.BlockCell.HAZARD;
            case CLIMB_SURFACE -> ChunkVoxelGridBuilder.BlockCell.CLIMB_SURFACE;
            case AIR, DOOR_OR_GATE -> ChunkVoxelGridBuilder.BlockCell.PASSABLE;
            case SOLID, PARTIAL, STAIR_OR_SLOPE, WINDOW_OR_GLASS, UNKNOWN ->
                    ChunkVoxelGridBuilder.BlockCell.SOLID;
        };
    }
}
