/*
 * Builds a coarse navigation graph with one node per loaded chunk. Each node gets a walk edge to
 * each of its four side neighbours that is also loaded. Chunks are sorted by Z, then X, so node
 * ids 1..n come out in a fixed order whatever the input set's iteration order. Every node sits at
 * the region's middle height.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public final class CoarseChunkGraphBuilder {
    private CoarseChunkGraphBuilder() {
    }

    public static RegionalNavGraph build(NavRegion region, Set<ChunkPos> loadedChunks) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        if (loadedChunks == null || loadedChunks.isEmpty()) {
            throw new IllegalArgumentException("At least one loaded chunk is required");
        }

        RegionalNavGraph.Builder builder = RegionalNavGraph.builder(region.id());
        Map<ChunkPos, Integer> nodeIds = new LinkedHashMap<>();
        // The middle of the Y range, rounded down: minY 60 and maxY 65 give 60 + 2 = 62. The
        // max(0, ...) keeps y at minY if the range is inverted.
        int y = region.minY() + Math.max(0, (region.maxY() - region.minY()) / 2);

        List<ChunkPos> chunks = new ArrayList<>(loadedChunks);
        chunks.sort(Comparator
                .comparingInt((ChunkPos chunk) -> chunk.f_45579_)
                .thenComparingInt(chunk -> chunk.f_45578_));

        for (int index = 0; index < chunks.size(); index++) {
            ChunkPos chunk = chunks.get(index);
            // Ids start at 1, so id 0 never refers to a chunk.
            int id = index + 1;
            nodeIds.put(chunk, id);
            builder.addNode(new NavNode(id, NavNode.Kind.WALKABLE_SAMPLE, chunk.m_151390_(), y, chunk.m_151393_()));
        }

        // Each adjacent pair is visited from both sides, so addEdge is called once for each
        // direction.
        for (Map.Entry<ChunkPos, Integer> entry : nodeIds.entrySet()) {
            ChunkPos chunk = entry.getKey();
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_ + 1, chunk.f_45579_));
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_ - 1, chunk.f_45579_));
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_, chunk.f_45579_ + 1));
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_, chunk.f_45579_ - 1));
        }

        return builder.build();
    }

    private static void addNeighborEdges(
            RegionalNavGraph.Builder builder,
            Map<ChunkPos, Integer> nodeIds,
            int from,
            ChunkPos neighbor
    ) {
        // A neighbour outside the loaded set gets no edge, even if it belongs to the region.
        Integer to = nodeIds.get(neighbor);
        if (to != null) {
            builder.addEdge(NavEdge.walk(from, to));
        }
    }
}
