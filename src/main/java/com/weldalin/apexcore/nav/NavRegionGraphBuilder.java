/*
 * Both build branches end the same way: the new graph is registered with RegionalRoutePlanner,
 * then upserted into NavGraphSavedData. They differ only in what is captured and stored alongside
 * it. Any RuntimeException inside the build is logged and turned into a failure suffix rather than
 * thrown, so the caller always gets a BuildResult. Only null arguments escape as exceptions.
 * capture is used only by the semantic branch, and BuildResult carries the text appended to the
 * caller's chat message.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.tactical.RegionalSemanticCell;
import com.weldalin.apexcore.nav.tactical.RegionalSemanticSnapshot;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceExtractor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a small region's graph on the server thread, for regions whose voxel count allows it. A
 * region the semantic pipeline covers gets the same artifact as an asynchronous semantic build
 * (graph plus tactical places) in one go; any other gets the coarse chunk graph, with the tactical
 * tiles queued as NavRegionBuildScheduler does after a coarse scan.
 */
public final class NavRegionGraphBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavRegionGraphBuilder.class);

    private NavRegionGraphBuilder() {
    }

    /**
     * Null arguments throw before the try block, so they are the one failure not reported as a
     * message suffix.
     */
    public static BuildResult buildAndRegister(ServerLevel level, String dimensionKey, NavRegion region) {
        if (level == null || dimensionKey == null || region == null) {
            throw new IllegalArgumentException("Level, dimension and region are required");
        }
        // A region over the build cap gets a suffix naming its chunk count; nothing is registered
        // or saved.
        if (!NavRegionBuildScheduler.canBuild(region)) return BuildResult.notBuildable(region.chunks().size());
        try {
            if (NavRegionBuildScheduler.usesSemanticPipeline(region)) {
                RegionalSemanticSnapshot snapshot = capture(level, region);
                // The voxel grid, graph and atlas all read the same captured snapshot, so they
                // agree on the blocks they saw.
                ChunkVoxelGridBuilder.VoxelGrid grid = new ChunkVoxelGridBuilder()
                        .buildFromBlockCells(region, snapshot::blockCellAt);
                RegionalNavGraph graph = new IndoorLandmarkExtractor().extract(region, grid);
                TacticalPlaceAtlas atlas = new TacticalPlaceExtractor().extract(region, snapshot, graph);
                // Scanned is the full chunk count and missing is 0, because capture records
                // unloaded chunks as UNKNOWN cells instead of leaving them out; the generation is
                // fixed at 1.
                NavGraphMetadata metadata = NavGraphMetadata.forRegion(region, "semantic_sync",
                        region.chunks().size(), 0, snapshot.contentHash(),
                        TacticalWorldRevisionTracker.maxRevision(region), 1L);
                // The planner keys graphs by region id, so this replaces any graph registered
                // earlier for the same region.
                RegionalRoutePlanner.registerGraph(dimensionKey, graph);
                NavGraphSavedData.get(level.m_7654_()).upsert(new PersistentRegionalNavArtifact(metadata, graph, atlas));
                return BuildResult.built(graph, atlas.places().size());
            }
            // LinkedHashSet keeps the region's chunk order; only chunks passing the check reach
            // the coarse builder.
            Set<ChunkPos> loaded = new LinkedHashSet<>();
            for (ChunkPos chunk : region.chunks()) {
                if (level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) loaded.add(chunk);
            }
            RegionalNavGraph graph = CoarseChunkGraphBuilder.build(region, loaded);
            RegionalRoutePlanner.registerGraph(dimensionKey, graph);
            // Missing is the remainder: a 40-chunk region with 33 loaded saves scanned=33,
            // missing=7.
            NavGraphSavedData.get(level.m_7654_()).upsert(new PersistentRegionalNavGraph(NavGraphMetadata.forRegion(
                    region, "hybrid", loaded.size(), region.chunks().size() - loaded.size()), graph));
            if (TiledNavRegionBuildService.supports(region)) {
                // The tiled build is queued only after the coarse graph is registered and saved,
                // and only for regions the tiled service supports.
                TiledNavRegionBuildService.enqueue(level, region, region.createdBy(), true);
            }
            // The coarse path builds no atlas, so it reports 0 places.
            return BuildResult.built(graph, 0);
        } catch (RuntimeException ex) {
            LOGGER.warn("Synchronous nav build failed region={} name={}", region.id(), region.name(), ex);
            // The suffix reads, for example, "; nav graph build failed: IllegalStateException:
            // boom", omitting the colon part when the exception has no message.
            return new BuildResult("; nav graph build failed: " + ex.getClass().getSimpleName()
                    + (ex.getMessage() == null ? "" : ": " + ex.getMessage()));
        }
    }

    /**
     * Reads the region and its one-chunk border, padded 4 blocks above and below, the way the
     * scheduler's semantic capture does; unloaded border chunks are recorded as opaque UNKNOWN.
     */
    private static RegionalSemanticSnapshot capture(ServerLevel level, NavRegion region) {
        Map<ChunkPos, Long> revisions = TacticalWorldRevisionTracker.revisionSnapshot(region);
        List<ChunkPos> chunks = TacticalWorldRevisionTracker.capturedChunks(region);
        // The 4-block padding is clamped to the level, so a region spanning 0..64 reads -4..68
        // unless that passes the world floor or ceiling; maxY stays inclusive.
        int minY = Math.max(level.m_141937_(), region.minY() - 4);
        int maxY = Math.min(level.m_151558_() - 1, region.maxY() + 4);
        RegionalSemanticSnapshot.Builder builder = RegionalSemanticSnapshot.builder(region, 1L, chunks, minY, maxY, revisions);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // One shared cell instance stands in for every block of an unloaded chunk.
        RegionalSemanticCell unknown = new RegionalSemanticCell(SemanticNavCell.UNKNOWN, true, false);
        for (ChunkPos chunk : chunks) {
            // The loaded check runs once per chunk rather than once per block.
            boolean loaded = level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_);
            for (int y = minY; y <= maxY; y++) {
                // Each chunk contributes its full 16 by 16 columns, starting at its lowest block
                // coordinates, for every Y in the padded range.
                for (int z = chunk.m_45605_(); z < chunk.m_45605_() + 16; z++) {
                    for (int x = chunk.m_45604_(); x < chunk.m_45604_() + 16; x++) {
                        if (!loaded) {
                            builder.setCell(x, y, z, unknown);
                            continue;
                        }
                        BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                        SemanticNavCell semantic = SemanticBlockClassifier.classify(state);
                        // Same opacity rule as the scheduler's capture: doors and glass never block sight.
                        boolean opaque = semantic != SemanticNavCell.AIR && semantic != SemanticNavCell.DOOR_OR_GATE
                                && semantic != SemanticNavCell.WINDOW_OR_GLASS && state.m_280555_();
                        builder.setCell(x, y, z, new RegionalSemanticCell(semantic, opaque, !state.m_60819_().m_76178_()));
                    }
                }
            }
        }
        return builder.build();
    }

    /** The outcome, as the suffix C2SCreateNavRegion appends to its chat message. */
    public record BuildResult(String messageSuffix) {
        public static BuildResult queuedAsync() {
            return new BuildResult("; nav graph build queued (progress in the boss bar)");
        }

        public static BuildResult notBuildable(int chunkCount) {
            // The count shown is the region's chunk count, for comparison with the
            // nav_graph_max_build_chunks setting.
            return new BuildResult("; no nav graph built: " + chunkCount
                    + " chunks exceed nav_graph_max_build_chunks");
        }

        /**
         * Package-private, so only builders in this package report a successful build; the node
         * and edge counts come from the registered graph.
         */
        static BuildResult built(RegionalNavGraph graph, int places) {
            return new BuildResult("; built nav graph nodes=" + graph.nodes().size() + " edges=" + graph.edges().size()
                    + " places=" + places);
        }
    }
}
