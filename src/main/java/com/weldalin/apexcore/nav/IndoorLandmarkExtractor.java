package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.ChunkVoxelGridBuilder.VoxelGrid;
import com.weldalin.apexcore.nav.ChunkVoxelGridBuilder.VoxelKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/**
 * Turns a region's voxel grid into its nav graph: one WALKABLE_SAMPLE node per walkable floor cell,
 * and edges to the four horizontal neighbours for walking (one block up or down), falling, climbing
 * walls and jumping gaps. Nodes are numbered from 1 in grid order (chunk, y, z, x), so the same grid
 * always gives the same graph.
 */
public final class IndoorLandmarkExtractor {
    private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    /** Deepest drop and highest wall looked for; the mob's profile decides what it may use. */
    private static final int MAX_FALL_SCAN = 8;
    private static final int MAX_CLIMB_SCAN = 16;
    private static final int MAX_GAP_SCAN = 4;
    private static final double HAZARD_PENALTY = 4.0D;

    public RegionalNavGraph extract(NavRegion region, VoxelGrid grid) {
        if (region == null || grid == null) throw new IllegalArgumentException("Region and voxel grid are required");
        if (!region.id().equals(grid.regionId())) throw new IllegalArgumentException("Voxel grid belongs to another region");
        RegionalNavGraph.Builder builder = RegionalNavGraph.builder(region.id());
        Map<Long, Integer> ids = new HashMap<>();
        List<NavNode> nodes = new ArrayList<>();
        for (ChunkPos chunk : grid.chunks()) {
            for (int y = grid.minY(); y <= grid.maxY(); y++) {
                for (int z = chunk.m_45605_(); z < chunk.m_45605_() + 16; z++) {
                    for (int x = chunk.m_45604_(); x < chunk.m_45604_() + 16; x++) {
                        if (!grid.isWalkable(x, y, z)) continue;
                        NavNode node = new NavNode(nodes.size() + 1, NavNode.Kind.WALKABLE_SAMPLE, x, y, z);
                        ids.put(key(x, y, z), node.id());
                        nodes.add(node);
                        builder.addNode(node);
                    }
                }
            }
        }
        for (NavNode node : nodes) {
            for (int[] direction : DIRECTIONS) addEdges(builder, grid, ids, node, direction[0], direction[1]);
        }
        return builder.build();
    }

    private static void addEdges(RegionalNavGraph.Builder builder, VoxelGrid grid, Map<Long, Integer> ids,
                                 NavNode node, int dx, int dz) {
        int x = node.x() + dx;
        int y = node.y();
        int z = node.z() + dz;
        VoxelKind feet = kind(grid, x, y, z);
        if (feet == null) return;
        if (feet == VoxelKind.WALKABLE_FLOOR) {
            add(builder, grid, ids, node, x, y, z, NavEdge.Kind.WALK, 0, 0);
            return;
        }
        if (feet == VoxelKind.SOLID || feet == VoxelKind.CLIMB_SURFACE) {
            // A one-block step is a jump and needs headroom above the mob; higher ledges are wall
            // climbs that need the space in front of the wall free.
            if (isFloor(grid, x, y + 1, z) && !blocked(grid, node.x(), y + 2, node.z())) {
                add(builder, grid, ids, node, x, y + 1, z, NavEdge.Kind.WALK, 1, 0);
                return;
            }
            for (int h = 2; h <= MAX_CLIMB_SCAN; h++) {
                if (blocked(grid, node.x(), y + h, node.z())) return;
                VoxelKind wall = kind(grid, x, y + h, z);
                if (wall == null) return;
                if (wall == VoxelKind.WALKABLE_FLOOR) {
                    add(builder, grid, ids, node, x, y + h, z, NavEdge.Kind.CLIMB, h, 0);
                    return;
                }
                if (wall != VoxelKind.SOLID && wall != VoxelKind.CLIMB_SURFACE) return;
            }
            return;
        }
        if (feet == VoxelKind.HAZARD || blocked(grid, x, y + 1, z)) return;
        if (isFloor(grid, x, y - 1, z)) {
            add(builder, grid, ids, node, x, y - 1, z, NavEdge.Kind.WALK, 0, 0);
            return;
        }
        // The neighbour is open with nothing to stand on: fall to the first floor below, and
        // separately look for a floor across the gap at the same height.
        for (int d = 2; d <= MAX_FALL_SCAN; d++) {
            VoxelKind below = kind(grid, x, y - d, z);
            if (below == null || below == VoxelKind.HAZARD || below == VoxelKind.SOLID) break;
            if (below == VoxelKind.WALKABLE_FLOOR) {
                add(builder, grid, ids, node, x, y - d, z, NavEdge.Kind.FALL, 0, 0);
                break;
            }
        }
        for (int k = 2; k <= MAX_GAP_SCAN + 1; k++) {
            int gx = node.x() + dx * k;
            int gz = node.z() + dz * k;
            VoxelKind cell = kind(grid, gx, y, gz);
            if (cell == VoxelKind.WALKABLE_FLOOR) {
                add(builder, grid, ids, node, gx, y, gz, NavEdge.Kind.GAP_JUMP, 0, k - 1);
                return;
            }
            if (cell == null || cell != VoxelKind.PASSABLE || blocked(grid, gx, y + 1, gz) || isFloor(grid, gx, y - 1, gz)) return;
        }
    }

    private static void add(RegionalNavGraph.Builder builder, VoxelGrid grid, Map<Long, Integer> ids, NavNode from,
                            int x, int y, int z, NavEdge.Kind kind, int climb, int gap) {
        Integer to = ids.get(key(x, y, z));
        if (to == null) return;
        boolean hazard = false;
        for (int[] direction : DIRECTIONS) {
            hazard |= kind(grid, x + direction[0], y, z + direction[1]) == VoxelKind.HAZARD;
        }
        builder.addEdge(new NavEdge(from.id(), to, kind, climb, gap, y - from.y(),
                hazard ? NavEdge.LandingType.HAZARD : NavEdge.LandingType.FLOOR, hazard ? HAZARD_PENALTY : 0.0D));
    }

    /** Null outside the grid. */
    private static VoxelKind kind(VoxelGrid grid, int x, int y, int z) {
        return grid.containsWorld(x, y, z) ? grid.kindAt(x, y, z) : null;
    }

    private static boolean isFloor(VoxelGrid grid, int x, int y, int z) {
        return kind(grid, x, y, z) == VoxelKind.WALKABLE_FLOOR;
    }

    /** Solid cells block a body; cells above the grid count as free. */
    private static boolean blocked(VoxelGrid grid, int x, int y, int z) {
        return kind(grid, x, y, z) == VoxelKind.SOLID;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }
}
