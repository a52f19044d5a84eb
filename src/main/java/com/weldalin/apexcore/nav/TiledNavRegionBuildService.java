/*
 * Runs large nav region builds tile by tile from the server tick. enqueue plans the tiles, skips
 * ones already committed and registers a build; each tick then moves each build's current tile
 * forward by at most one step. A tile goes through four stages: serializing loaded halo chunks on
 * the server thread, reading the rest from Anvil region files on an I/O pool, extracting places,
 * entrances and seam portals through PerfExecutor, and committing the artifact to NavTileSavedData
 * back on the server thread. A shared byte budget and a cap of two active tiles across all builds
 * decide admission, while tick-rate throttling, a pause-aware watchdog and region signature checks
 * decide when a tile waits, fails or is discarded.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.nav.tactical.RegionalSemanticSnapshot;
import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceExtractor;
import com.weldalin.apexcore.perf.PerfExecutor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

/**
 * Builds large [NAV] regions as a sequence of independent semantic tiles.
 * Halo terrain is read from Anvil region files and overlaid with NBT captured
 * from currently loaded chunks on the server thread, so worker threads never
 * touch the world. Each completed tile is stored in NavTileSavedData.
 */
final class TiledNavRegionBuildService {
    /**
     * Cap on tiles in flight across all builds together, not per build; tick counts active tiles
     * once and adds one for each tile it starts.
     */
    private static final int MAX_ACTIVE_TILES = 2;
    // Upper bound on one tile's lifetime so a stuck read or extraction cannot
    // hold its memory reservation forever.
    private static final long TILE_WATCHDOG_NANOS = TimeUnit.MINUTES.toNanos(2L);
    /**
     * One entry per dimension and region pair, kept in insertion order so tick serves builds in
     * the order they were enqueued. It is read and changed only inside synchronized static
     * methods, which share the class lock. Builds that reach a terminal state stay here until a
     * later enqueue for the same key or clear removes them.
     */
    private static final Map<BuildKey, RunningBuild> BUILDS = new LinkedHashMap<>();
    /**
     * Shared by admission on the server thread and by the Anvil readers on the I/O threads; clear
     * replaces it, so reservations against the old instance no longer count.
     */
    private static NavTileByteBudget byteBudget = newByteBudget();
    private static ExecutorService ioExecutor;
    private static ExecutorService cpuGateExecutor;

    private TiledNavRegionBuildService() {}

    /**
     * Only regions with more than 64 chunks take the tiled path, so a 64-chunk region does not.
     */
    static boolean supports(NavRegion region) {
        return region != null
                && region.chunks().size() > 64;
    }

    /**
     * Any earlier build for the same region is removed and cancelled first, even when the new job
     * turns out to need no work. Unless force is set, leading tiles that are already validly
     * stored are counted as processed with zero failures. If every tile is skipped, the job
     * completes at once and is never registered, so tick never sees it.
     */
    static synchronized NavRegionBuildJob enqueue(
            ServerLevel level, NavRegion region, UUID requestedBy, boolean force) {
        if (level == null || region == null) {
            throw new IllegalArgumentException("Level and region are required");
        }
        List<NavTilePlan> plans = NavTilePlanner.plan(region);
        NavRegionBuildJob job = new NavRegionBuildJob(region, requestedBy);
        // The tile count is handed to the job before any tile is counted done, and each finished,
        // skipped or failed tile later calls completeRegionFile once.
        job.startTiledDetails(plans.size());
        BuildKey key = new BuildKey(region.dimensionKey(), region.id());
        RunningBuild previous = BUILDS.remove(key);
        if (previous != null) {
            previous.cancel("superseded by a newer tiled build");
        }
        NavTileSavedData saved = NavTileSavedData.get(level.m_7654_());
        RunningBuild build = new RunningBuild(
                job, plans, level.m_141937_(), level.m_151558_() - 1);
        if (!force) {
            // Only a leading run of valid tiles is skipped here; a valid tile behind an invalid
            // one is skipped later, after the tile before it commits.
            while (build.nextPlan < plans.size()
                    && saved.hasValidTile(plans.get(build.nextPlan).key(), region)) {
                NavTilePlan existing = plans.get(build.nextPlan++);
                job.advanceProcessedChunks(existing.coreChunks().size(), 0);
                job.completeRegionFile();
            }
        }
        if (build.nextPlan >= plans.size()) {
            job.complete("all " + plans.size() + " semantic tiles were already committed");
        } else {
            BUILDS.put(key, build);
        }
        return job;
    }

    /**
     * Each call does at most one step per build: a terminal build is skipped, a missing dimension
     * fails the job, a changed region cancels it, an active tile advances, a build with no plans
     * left finishes, and otherwise a new tile may be admitted if the active cap and the byte
     * budget allow.
     */
    static synchronized void tick(MinecraftServer server) {
        if (server == null || BUILDS.isEmpty()) return;

        // Tile work runs on fewer ticks as TPS drops and on every tick once
        // the average tick time is back at or below 50 ms.
        int workRate = workRatePercent(server.m_129903_());
        // Skipped ticks stamp the pause start on active tiles so the watchdog does not count the
        // time they were held back.
        if (!shouldRunAtRate(server.m_129921_(), workRate)) {
            beginPause();
            return;
        }
        resumeFromPause();

        // Counted before the loop and raised each time a tile starts, so two idle builds cannot
        // both start a tile when one slot is left.
        int active = (int) BUILDS.values().stream().filter(build -> build.active != null).count();
        for (RunningBuild build : new ArrayList<>(BUILDS.values())) {
            if (build.job.isTerminal()) continue;
            ServerLevel level = level(server, build.job.region().dimensionKey());
            if (level == null) {
                build.job.fail("dimension is unavailable for tiled nav build");
                build.cancelActive();
                continue;
            }
            NavRegion current = NavRegionManager.get(
                    build.job.region().dimensionKey(), build.job.region().id()).orElse(null);
            // Comparing signatures of the stored region and the job's copy catches edits made
            // after the job was created; a deleted region also cancels.
            if (current == null || !NavRegionManager.regionSignature(current)
                    .equals(NavRegionManager.regionSignature(build.job.region()))) {
                build.job.cancel("region changed while semantic tiles were building");
                build.cancelActive();
                continue;
            }

            if (build.active != null) {
                advanceActive(level, build);
                continue;
            }
            if (build.nextPlan >= build.plans.size()) {
                finish(build);
                continue;
            }
            if (active >= MAX_ACTIVE_TILES) continue;

            NavTilePlan plan = build.plans.get(build.nextPlan);
            long estimatedBytes;
            try {
                // Reserve five times the snapshot estimate plus 8 MiB of
                // scratch headroom for the read and extraction stages.
                long snapshotBytes = Math.multiplyExact(plan.estimatedSemanticBytes(
                        build.job.region().minY(), build.job.region().maxY()), 5L);
                estimatedBytes = Math.addExact(snapshotBytes, 8L * 1024L * 1024L);
            } catch (ArithmeticException ex) {
                // Counts as one failed tile and moves on, so the build continues with the next
                // plan.
                build.failTile(plan, "semantic tile size overflow");
                continue;
            }
            // Example with the default 128 MiB budget: a 4 MiB snapshot estimate reserves 20 MiB
            // plus 8 MiB, 28 MiB, and is admitted; a 25 MiB estimate needs 133 MiB and fails the
            // whole job. The build then stays terminal in the map.
            if (estimatedBytes > byteBudget.maxBytes()) {
                // A tile larger than the whole budget can never be admitted;
                // fail the build instead of waiting for memory forever.
                build.job.fail(
                        "semantic tile needs " + estimatedBytes
                                + " bytes, above nav tile budget " + byteBudget.maxBytes());
                continue;
            }
            NavTileByteBudget.Reservation reservation = byteBudget.tryReserve(estimatedBytes);
            // A null reservation means the budget is full; nothing advances and the same plan is
            // tried again on the next tick that runs.
            if (reservation == null) {
                build.job.reportIndexedStage("waiting_memory",
                        "waiting for semantic tile memory: "
                                + byteBudget.reservedBytes()
                                + "/" + byteBudget.maxBytes() + " bytes reserved");
                continue;
            }
            WorkInput input = createInput(
                    level, build.job.region(), plan, build.levelMinY, build.levelMaxY);
            // Sorted by z and then x, the same order readSemanticTile uses, so capture proceeds
            // row by row through the halo.
            List<ChunkPos> loadedChunks = plan.haloChunks().stream()
                    .filter(chunk -> level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_))
                    .sorted(Comparator.comparingInt((ChunkPos chunk) -> chunk.f_45579_)
                            .thenComparingInt(chunk -> chunk.f_45578_))
                    .toList();
            build.job.reportIndexedStage(loadedChunks.isEmpty()
                            ? "reading_payloads" : "capturing_loaded",
                    loadedChunks.isEmpty()
                            ? "reading tile " + (build.nextPlan + 1) + "/" + build.plans.size()
                                    + " directly from Anvil region files"
                            : "capturing " + loadedChunks.size()
                                    + " loaded chunk(s) before Anvil import");
            // Starting the tile is the only step done this tick; capture or the I/O launch begins
            // on the next run of advanceActive.
            build.active = new ActiveTile(
                    plan, reservation, input, loadedChunks, System.nanoTime());
            active++;
        }
    }

    /**
     * Maps the average tick time to the share of ticks, in percent, on which
     * tile work runs.
     */
    static int workRatePercent(double averageTickTimeMs) {
        // Non-finite or non-positive averages, as before any timings exist, are treated as a
        // healthy server.
        if (!Double.isFinite(averageTickTimeMs) || averageTickTimeMs <= 0.0D) return 100;
        if (averageTickTimeMs <= 50.0D) return 100;
        // Worked values: 52 ms gives about 19.2 TPS and 80 percent, 55 ms gives about 18.2 and 60,
        // 58 ms gives about 17.2 and 40, and 60 ms gives about 16.7 and 0, which stops tile work.
        double tps = Math.min(20.0D, 1000.0D / averageTickTimeMs);
        if (tps >= 19.0D) return 80;
        if (tps >= 18.0D) return 60;
        if (tps >= 17.0D) return 40;
        return 0;
    }

    static boolean shouldRunAtRate(long tick, int percent) {
        // Percent is turned into run slots out of every five ticks. Example: 80 gives 4 slots, so
        // ticks whose number mod 5 is 0 to 3 run and the fifth is skipped; 100 or more always
        // runs, below 20 never runs. floorMod keeps negative tick numbers in 0 to 4.
        int slots = Math.max(0, Math.min(5, percent / 20));
        return slots >= 5 || (slots > 0 && Math.floorMod(tick, 5L) < slots);
    }

    private static void beginPause() {
        long now = System.nanoTime();
        for (RunningBuild build : BUILDS.values()) {
            // Only the first skipped tick of a pause is stamped; zero marks a tile that is not
            // paused.
            if (build.active != null && build.active.pausedAtNanos == 0L) {
                build.active.pausedAtNanos = now;
            }
        }
    }

    private static void resumeFromPause() {
        long now = System.nanoTime();
        for (RunningBuild build : BUILDS.values()) {
            if (build.active != null && build.active.pausedAtNanos != 0L) {
                // Pushing the start time forward by the pause length keeps the watchdog measuring
                // running time only. Example: a tile paused for 30 seconds gets its start shifted
                // by 30 seconds.
                build.active.startedNanos += Math.max(0L, now - build.active.pausedAtNanos);
                build.active.pausedAtNanos = 0L;
            }
        }
    }

    /**
     * Stages are told apart by which futures exist: no I/O future means loaded chunks are still
     * being captured or the read has not been launched, an I/O future without a CPU future means
     * the read is pending, and a CPU future means extraction or commit. Each call makes at most
     * one transition and returns.
     */
    private static void advanceActive(ServerLevel level, RunningBuild build) {
        ActiveTile active = build.active;
        long age = System.nanoTime() - active.startedNanos;
        // The age check comes before any stage work, so a tile stuck in any stage, capture
        // included, fails once its unpaused time passes two minutes.
        if (age > TILE_WATCHDOG_NANOS) {
            // Release the reservation so other tiles can proceed; the
            // cancelled worker may still unwind later.
            active.cancel();
            build.active = null;
            build.failTile(active.plan, "tile worker exceeded two-minute watchdog");
            return;
        }
        if (active.ioFuture == null) {
            // Loaded chunks are serialized here on the server thread, one per tick.
            if (active.nextLoadedChunk < active.loadedChunks.size()) {
                ChunkPos chunk = active.loadedChunks.get(active.nextLoadedChunk++);
                // A lookup that returns no chunk leaves that position out of the live map, so the
                // worker reads it from disk instead.
                LevelChunk loaded = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
                if (loaded != null) {
                    active.liveChunkTags.put(
                            chunk, ChunkSerializer.m_63454_(level, loaded));
                }
                build.job.reportIndexedStage("capturing_loaded",
                        "capturing loaded chunks " + active.nextLoadedChunk + "/"
                                + active.loadedChunks.size()
                                + " for tile " + (build.nextPlan + 1)
                                + "/" + build.plans.size());
                return;
            }
            // The read sees an immutable copy of the captured tags rather than the map this thread
            // filled.
            WorkInput completedInput = active.input.withLiveChunks(active.liveChunkTags);
            active.ioFuture = CompletableFuture.supplyAsync(
                    () -> readSemanticTile(completedInput), ioExecutor());
            build.job.reportIndexedStage("reading_payloads",
                    "reading tile " + (build.nextPlan + 1) + "/" + build.plans.size()
                            + " directly from Anvil region files");
            return;
        }
        if (active.cpuFuture == null) {
            if (!active.ioFuture.isDone()) {
                build.job.reportIndexedStage("reading_payloads",
                        "reading tile " + (build.nextPlan + 1) + "/"
                                + build.plans.size() + "; " + byteBudget.diagnostics());
                return;
            }
            try {
                // The read stage is done here, so join returns at once or throws the read failure
                // wrapped in a CompletionException.
                TileSemanticInput input = active.ioFuture.join();
                build.job.reportIndexedStage("extracting_tiles",
                        "extracting tactical places from tile " + (build.nextPlan + 1)
                                + "/" + build.plans.size());
                active.cpuFuture = PerfExecutor.submit(
                        "nav-semantic-tile-" + active.plan.key().tileX()
                                + "-" + active.plan.key().tileZ(),
                        () -> extract(input));
            } catch (CompletionException ex) {
                failActive(build, root(ex));
            }
            return;
        }
        if (!active.cpuFuture.isDone()) {
            build.job.reportIndexedStage("extracting_tiles",
                    "extracting tactical places from tile " + (build.nextPlan + 1)
                            + "/" + build.plans.size());
            return;
        }
        try {
            PersistentNavTileArtifact artifact = active.cpuFuture.join();
            NavRegion current = NavRegionManager.get(
                    build.job.region().dimensionKey(), build.job.region().id()).orElse(null);
            // The artifact is checked against the region as it is now, so a tile built before a
            // region edit is not stored; the CancellationException thrown here lands in the
            // RuntimeException handler and counts as a failed tile.
            if (current == null || !artifact.matches(current)) {
                throw new CancellationException("stale semantic tile discarded");
            }
            build.job.reportIndexedStage("committing_tiles",
                    "committing semantic tile " + (build.nextPlan + 1)
                            + "/" + build.plans.size());
            NavTileSavedData.get(level.m_7654_()).upsert(artifact);
            // Order matters: progress and nextPlan move before the reservation is released and the
            // slot cleared, so the next tick admits the following plan rather than this one.
            build.job.advanceProcessedChunks(active.plan.coreChunks().size(), 0);
            build.job.completeRegionFile();
            build.nextPlan++;
            active.close();
            build.active = null;
            // Skip following tiles that are already committed and still valid.
            while (build.nextPlan < build.plans.size()
                    && NavTileSavedData.get(level.m_7654_())
                            .hasValidTile(build.plans.get(build.nextPlan).key(), build.job.region())) {
                NavTilePlan existing = build.plans.get(build.nextPlan++);
                build.job.advanceProcessedChunks(existing.coreChunks().size(), 0);
                build.job.completeRegionFile();
            }
            if (build.nextPlan >= build.plans.size()) finish(build);
        } catch (CompletionException ex) {
            // CompletionException is unwrapped first so the failure message names the exception
            // thrown inside the extraction.
            failActive(build, root(ex));
        } catch (RuntimeException ex) {
            failActive(build, ex);
        }
    }

    /**
     * Releasing the reservation before failTile frees budget for the next tile; a missing active
     * tile makes this a no-op.
     */
    private static void failActive(RunningBuild build, Throwable failure) {
        ActiveTile active = build.active;
        if (active == null) return;
        active.close();
        build.active = null;
        build.failTile(active.plan, failure.getClass().getSimpleName()
                + ": " + safe(failure.getMessage()));
    }

    /**
     * Runs on an I/O thread and touches only the WorkInput and the region files. Captured live
     * tags are written straight into the builder, and remaining halo chunks are grouped by their
     * region file path and read in one batch per file. Checked failures leave wrapped in
     * CompletionException, so join on the server thread sees them uniformly.
     */
    private static TileSemanticInput readSemanticTile(WorkInput input) {
        try {
            RegionalSemanticSnapshot.Builder builder = RegionalSemanticSnapshot.builder(
                    input.tileRegion, 1L, new ArrayList<>(input.plan.haloChunks()),
                    input.captureMinY, input.captureMaxY, input.revisions);
            AnvilChunkPayloadReader reader = new AnvilChunkPayloadReader(byteBudget);
            int readChunks = 0;
            int missingChunks = 0;
            int externalChunks = 0;
            long compressedBytes = 0L;
            // Chunks not captured live are grouped by region file and read in
            // one batch per .mca file, each written into the builder as read.
            Map<Path, List<ChunkPos>> diskChunksByRegion = new LinkedHashMap<>();
            List<ChunkPos> chunks = input.plan.haloChunks().stream()
                    .sorted(Comparator.comparingInt((ChunkPos chunk) -> chunk.f_45579_)
                            .thenComparingInt(chunk -> chunk.f_45578_))
                    .toList();
            for (ChunkPos chunk : chunks) {
                CompoundTag liveTag = input.liveChunkTags.get(chunk);
                if (liveTag != null) {
                    writeChunkCells(builder, normalizedChunkTag(liveTag),
                            chunk, input.captureMinY, input.captureMaxY);
                    readChunks++;
                    continue;
                }
                // The path map built in createInput has an entry for every region key of the halo,
                // so each remaining chunk finds its file here.
                Path path = input.regionPaths.get(regionKey(chunk));
                diskChunksByRegion.computeIfAbsent(path, ignored -> new ArrayList<>()).add(chunk);
            }
            for (Map.Entry<Path, List<ChunkPos>> entry : diskChunksByRegion.entrySet()) {
                AnvilChunkPayloadReader.BatchStats stats = reader.readBatch(
                        entry.getKey(), entry.getValue(),
                        (chunk, value) -> writeChunkCells(builder,
                                normalizedChunkTag(value.tag()), chunk,
                                input.captureMinY, input.captureMaxY));
                readChunks += stats.readChunks();
                missingChunks += stats.missingChunks();
                externalChunks += stats.externalChunks();
                compressedBytes += stats.compressedBytes();
            }
            return new TileSemanticInput(input.region, input.tileRegion, input.plan,
                    builder.build(), readChunks, missingChunks, externalChunks, compressedBytes);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the throw before wrapping, so the pool thread
            // still sees the interruption.
            Thread.currentThread().interrupt();
            throw new CompletionException(new IOException("nav tile read was interrupted", ex));
        } catch (IOException ex) {
            throw new CompletionException(ex);
        }
    }

    /**
     * Writes every cell of one chunk column between the capture bounds, inclusive. Example: bounds
     * 56 to 124 give 69 layers, so 69 × 256 = 17664 setCell calls per chunk.
     */
    private static void writeChunkCells(
            RegionalSemanticSnapshot.Builder builder, CompoundTag chunkTag,
            ChunkPos chunk, int captureMinY, int captureMaxY) {
        ChunkNbtBlockCellReader cells = new ChunkNbtBlockCellReader(chunkTag);
        int minX = chunk.m_45604_();
        int minZ = chunk.m_45605_();
        for (int y = captureMinY; y <= captureMaxY; y++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    int x = minX + localX;
                    int z = minZ + localZ;
                    builder.setCell(x, y, z, cells.regionalCellAt(x, y, z));
                }
            }
        }
    }

    /**
     * Builds the voxel grid, the graph and the tactical atlas over the whole halo tile, then keeps
     * only places whose center the plan's owns check accepts. The atlas copy keeps the original
     * schema, region id, hash and diagnostics with the clipped place list.
     */
    private static PersistentNavTileArtifact extract(TileSemanticInput input) {
        ChunkVoxelGridBuilder.VoxelGrid grid =
                new ChunkVoxelGridBuilder().buildFromBlockCells(
                        input.tileRegion, input.snapshot::blockCellAt);
        RegionalNavGraph graph =
                new IndoorLandmarkExtractor().extract(input.tileRegion, grid);
        TacticalPlaceAtlas extracted =
                new TacticalPlaceExtractor().extract(input.tileRegion, input.snapshot, graph);
        List<TacticalPlace> ownedPlaces = extracted.places().stream()
                .filter(place -> input.plan.owns(place.centerX(), place.centerZ()))
                .toList();
        TacticalPlaceAtlas clipped = new TacticalPlaceAtlas(
                extracted.schemaVersion(), extracted.regionId(), extracted.contentHash(),
                ownedPlaces, extracted.diagnostics());
        // On a repeated node id the first node is kept, so the toMap merge never throws.
        Map<Integer, NavNode> nodes = graph.nodes().stream()
                .collect(Collectors.toMap(NavNode::id, node -> node,
                        (left, right) -> left, LinkedHashMap::new));
        Map<UUID, List<BlockPos>> entrances = new LinkedHashMap<>();
        for (TacticalPlace place : ownedPlaces) {
            // Entrance ids with no node in the graph are dropped, and each place keeps at most 64
            // distinct positions.
            List<BlockPos> points = place.entranceNodeIds().stream()
                    .map(nodes::get)
                    .filter(Objects::nonNull)
                    .map(node -> new BlockPos(node.x(), node.y(), node.z()))
                    .distinct()
                    .limit(64L)
                    .toList();
            entrances.put(place.id(), points);
        }
        List<NavTilePortal> portals = seamPortals(input.plan, graph);
        NavGraphMetadata metadata = NavGraphMetadata.forRegion(
                input.region, "tiled_semantic", input.readChunks, input.missingChunks,
                input.snapshot.contentHash(), 0L, 1L);
        return new PersistentNavTileArtifact(input.plan.key(),
                input.plan.coreMinChunkX(), input.plan.coreMaxChunkX(),
                input.plan.coreMinChunkZ(), input.plan.coreMaxChunkZ(),
                metadata, clipped, entrances, portals);
    }

    /**
     * Walkable sample nodes on the tile's block edges become portals; a node on a corner yields
     * one portal per edge it touches. The size check runs after each node, so the list can end
     * just past 4096.
     */
    private static List<NavTilePortal> seamPortals(NavTilePlan plan, RegionalNavGraph graph) {
        List<NavTilePortal> out = new ArrayList<>();
        for (NavNode node : graph.nodes()) {
            if (node.kind() != NavNode.Kind.WALKABLE_SAMPLE) continue;
            if (node.z() == plan.minBlockZ()) out.add(new NavTilePortal(
                    node.x(), node.y(), node.z(), NavTilePortal.Side.NORTH));
            if (node.x() == plan.maxBlockX()) out.add(new NavTilePortal(
                    node.x(), node.y(), node.z(), NavTilePortal.Side.EAST));
            if (node.z() == plan.maxBlockZ()) out.add(new NavTilePortal(
                    node.x(), node.y(), node.z(), NavTilePortal.Side.SOUTH));
            if (node.x() == plan.minBlockX()) out.add(new NavTilePortal(
                    node.x(), node.y(), node.z(), NavTilePortal.Side.WEST));
            if (out.size() >= 4096) break;
        }
        return out;
    }

    /**
     * Region files are resolved once per region and keyed by the same packed value regionKey
     * computes. The capture height is the region's range widened by 4 blocks each way and clamped
     * to the level bounds; example: region 60 to 120 in a level from -64 gives 56 to 124.
     */
    private static WorkInput createInput(
            ServerLevel level, NavRegion region, NavTilePlan plan,
            int levelMinY, int levelMaxY) {
        Map<Long, Path> paths = new LinkedHashMap<>();
        for (ChunkPos chunk : plan.haloChunks()) {
            // floorDiv sends negative chunks to the right region: chunk -1 maps to region -1 and
            // chunk 33 to region 1.
            int regionX = Math.floorDiv(chunk.f_45578_, 32);
            int regionZ = Math.floorDiv(chunk.f_45579_, 32);
            paths.computeIfAbsent(pack(regionX, regionZ),
                    ignored -> AnvilRegionHeaderIndex.regionPath(level, regionX, regionZ));
        }
        int minY = Math.max(levelMinY, region.minY() - 4);
        int maxY = Math.min(levelMaxY, region.maxY() + 4);
        NavRegion tileRegion = tileRegion(region, plan);
        return new WorkInput(region, tileRegion, plan, Map.copyOf(paths), minY, maxY,
                Map.of(), TacticalWorldRevisionTracker.revisionSnapshot(tileRegion));
    }

    /**
     * Runs the read and extraction on the calling thread with no live chunks, naming each region
     * file r.X.Z.mca inside the given directory. The reader still draws on the shared byte budget.
     */
    static PersistentNavTileArtifact buildTileForTest(
            NavRegion region, NavTilePlan plan, Path regionDirectory, int levelMinY, int levelMaxY) {
        Map<Long, Path> paths = new LinkedHashMap<>();
        for (ChunkPos chunk : plan.haloChunks()) {
            int regionX = Math.floorDiv(chunk.f_45578_, 32);
            int regionZ = Math.floorDiv(chunk.f_45579_, 32);
            paths.putIfAbsent(pack(regionX, regionZ),
                    regionDirectory.resolve("r." + regionX + "." + regionZ + ".mca"));
        }
        NavRegion tileRegion = tileRegion(region, plan);
        WorkInput input = new WorkInput(region, tileRegion, plan, Map.copyOf(paths),
                Math.max(levelMinY, region.minY() - 4),
                Math.min(levelMaxY, region.maxY() + 4),
                Map.of(), TacticalWorldRevisionTracker.revisionSnapshot(tileRegion));
        return extract(readSemanticTile(input));
    }

    /** Copy of the region that covers the tile's halo chunks. */
    private static NavRegion tileRegion(NavRegion region, NavTilePlan plan) {
        // Keeps the parent region's id, dimension, height range and creator fields while swapping
        // in the halo chunks, so the tile graph and snapshot cover the halo.
        return new NavRegion(region.id(), region.name() + " tile "
                + plan.key().tileX() + "," + plan.key().tileZ(), region.dimensionKey(),
                plan.haloChunks(), region.minY(), region.maxY(), region.createdBy(),
                region.createdTick(), region.dirty());
    }

    /** Strips an outer "Level" compound envelope when present. */
    private static CompoundTag normalizedChunkTag(CompoundTag root) {
        // Type 10 is the NBT compound type, so a Level entry of another type leaves the root in
        // use.
        return root.m_128425_("Level", 10)
                ? root.m_128469_("Level")
                : root;
    }

    private static long regionKey(ChunkPos chunk) {
        return pack(Math.floorDiv(chunk.f_45578_, 32), Math.floorDiv(chunk.f_45579_, 32));
    }

    private static long pack(int x, int z) {
        // The x value fills the high 32 bits and the masked z the low 32, so the XOR acts as an
        // OR. Example: region -1, 2 packs to 0xFFFFFFFF00000002.
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    private static ServerLevel level(MinecraftServer server, String dimensionKey) {
        // Linear scan comparing each level's key string with the stored dimension key; no match
        // returns null, which tick turns into a failed job.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimensionKey)) return level;
        }
        return null;
    }

    private static synchronized ExecutorService ioExecutor() {
        // Created lazily and again after clear shuts it down, with two threads so at most two tile
        // reads run at once.
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            ioExecutor = Executors.newFixedThreadPool(2, factory("team-management-nav-anvil"));
        }
        return ioExecutor;
    }

    private static synchronized ExecutorService cpuGateExecutor() {
        if (cpuGateExecutor == null || cpuGateExecutor.isShutdown()) {
            cpuGateExecutor = Executors.newFixedThreadPool(2, factory("team-management-nav-tile-cpu"));
        }
        return cpuGateExecutor;
    }

    private static ThreadFactory factory(String name) {
        // Every thread from one factory shares the same name; daemon threads do not keep the JVM
        // alive.
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    static synchronized Collection<NavRegionBuildJob> jobs() {
        return BUILDS.values().stream().map(build -> build.job).toList();
    }

    static synchronized NavRegionBuildJob jobForRegion(String dimensionKey, UUID regionId) {
        RunningBuild build = BUILDS.get(new BuildKey(dimensionKey, regionId));
        return build == null ? null : build.job;
    }

    static synchronized String diagnostics(MinecraftServer server) {
        int active = (int) BUILDS.values().stream().filter(build -> build.active != null).count();
        String store = server == null ? "navtiles store=unavailable"
                : NavTileSavedData.get(server).diagnostics();
        StringBuilder out = new StringBuilder()
                .append("navtile-builds=").append(BUILDS.size())
                .append(" active=").append(active)
                .append(" | ").append(byteBudget.diagnostics())
                .append(" | ").append(store);
        for (RunningBuild build : BUILDS.values()) {
            out.append(" | ").append(build.job.region().name())
                    .append(" state=").append(build.job.state().name().toLowerCase())
                    .append(" progress=").append(build.job.progress().summary())
                    .append(" message=").append(build.job.message());
        }
        return out.toString();
    }

    /**
     * Cancels every build and its active tile, then shuts the pools down with interrupts. Nulling
     * the pools lets the next read create fresh ones, and the new byte budget starts with nothing
     * reserved.
     */
    static synchronized void clear(String reason) {
        for (RunningBuild build : BUILDS.values()) {
            build.cancel(reason == null ? "cleared" : reason);
        }
        BUILDS.clear();
        if (ioExecutor != null) ioExecutor.shutdownNow();
        if (cpuGateExecutor != null) cpuGateExecutor.shutdownNow();
        ioExecutor = null;
        cpuGateExecutor = null;
        byteBudget = newByteBudget();
    }

    private static NavTileByteBudget newByteBudget() {
        // 134217728 bytes is 128 MiB, kept when the config cannot be read or the MiB to byte
        // product overflows. Example: a config of 256 gives 268435456 bytes.
        long bytes = 134217728L;
        try {
            bytes = Math.multiplyExact(
                    TeamConfig.COMMON.perfNavTileMaxInflightMib.get(),
                    1024L * 1024L);
        } catch (Throwable ignored) {
            // Config unavailable or invalid; keep the built-in default.
        }
        // The system property is taken as raw bytes and wins over the config value when it parses.
        String override = System.getProperty("teammanagement.navTileMaxBytes");
        if (override != null && !override.isBlank()) {
            try {
                bytes = Long.parseLong(override);
            } catch (NumberFormatException ignored) {
                // Malformed override; keep the previous value.
            }
        }
        return new NavTileByteBudget(bytes);
    }

    private static void finish(RunningBuild build) {
        // Example: 10 plans with 2 failures gives a partial result reading committed 8/10.
        if (build.failures == 0) {
            build.job.complete("committed " + build.plans.size() + " semantic tiles");
        } else {
            build.job.partial("committed " + (build.plans.size() - build.failures)
                    + "/" + build.plans.size() + " semantic tiles; failed="
                    + build.failures + " last=" + build.lastFailure);
        }
    }

    private static Throwable root(Throwable failure) {
        Throwable current = failure;
        // Unwraps nested wrappers until it meets another exception type or a wrapper with no
        // cause, which is then returned itself.
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static String safe(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    private record BuildKey(String dimensionKey, UUID regionId) {}

    /**
     * Everything a worker needs to read a tile without the world; liveChunkTags starts empty and
     * is filled only through withLiveChunks once capture ends.
     */
    private record WorkInput(
            NavRegion region,
            NavRegion tileRegion,
            NavTilePlan plan,
            Map<Long, Path> regionPaths,
            int captureMinY,
            int captureMaxY,
            Map<ChunkPos, CompoundTag> liveChunkTags,
            Map<ChunkPos, Long> revisions) {
        private WorkInput withLiveChunks(Map<ChunkPos, CompoundTag> liveChunks) {
            return new WorkInput(region, tileRegion, plan, regionPaths, captureMinY,
                    captureMaxY, Map.copyOf(liveChunks), revisions);
        }
    }

    private record TileSemanticInput(
            NavRegion region,
            NavRegion tileRegion,
            NavTilePlan plan,
            RegionalSemanticSnapshot snapshot,
            int readChunks,
            int missingChunks,
            int externalChunks,
            long compressedBytes) {}

    /**
     * Per-region progress: nextPlan indexes the tile being worked on or next to start, and active
     * holds at most one tile at a time.
     */
    private static final class RunningBuild {
        private final NavRegionBuildJob job;
        private final List<NavTilePlan> plans;
        private final int levelMinY;
        private final int levelMaxY;
        private int nextPlan;
        private int failures;
        private String lastFailure = "none";
        private ActiveTile active;

        private RunningBuild(
                NavRegionBuildJob job, List<NavTilePlan> plans, int levelMinY, int levelMaxY) {
            this.job = job;
            this.plans = plans;
            this.levelMinY = levelMinY;
            this.levelMaxY = levelMaxY;
        }

        /**
         * A failed tile counts its core chunks as failed, moves on to the next plan and finishes
         * the build when it was the last one, so one bad tile never stops the others.
         */
        private void failTile(NavTilePlan plan, String reason) {
            failures++;
            lastFailure = "tile " + plan.key().tileX() + "," + plan.key().tileZ()
                    + ": " + safe(reason);
            job.advanceProcessedChunks(0, plan.coreChunks().size());
            job.completeRegionFile();
            nextPlan++;
            job.reportIndexedStage("tile_failed", lastFailure
                    + "; continuing with remaining tiles");
            if (nextPlan >= plans.size()) finish(this);
        }

        /**
         * Clearing the slot even when nothing is active leaves the build in its idle state.
         */
        private void cancelActive() {
            if (active != null) active.cancel();
            active = null;
        }

        private void cancel(String reason) {
            cancelActive();
            job.cancel(reason);
        }
    }

    /**
     * Owns one budget reservation for the lifetime of one tile; startedNanos is mutable so pauses
     * can shift it.
     */
    private static final class ActiveTile implements AutoCloseable {
        private final NavTilePlan plan;
        private final NavTileByteBudget.Reservation reservation;
        private final WorkInput input;
        private final List<ChunkPos> loadedChunks;
        private final Map<ChunkPos, CompoundTag> liveChunkTags = new LinkedHashMap<>();
        private long startedNanos;
        private long pausedAtNanos;
        private int nextLoadedChunk;
        private CompletableFuture<TileSemanticInput> ioFuture;
        private CompletableFuture<PersistentNavTileArtifact> cpuFuture;
        private boolean closed;

        private ActiveTile(
                NavTilePlan plan, NavTileByteBudget.Reservation reservation,
                WorkInput input, List<ChunkPos> loadedChunks, long startedNanos) {
            this.plan = plan;
            this.reservation = reservation;
            this.input = input;
            this.loadedChunks = loadedChunks;
            this.startedNanos = startedNanos;
        }

        /**
         * Interrupts whichever stages have started and releases the reservation right away,
         * without waiting for a worker that is already running to stop.
         */
        private void cancel() {
            if (ioFuture != null) ioFuture.cancel(true);
            if (cpuFuture != null) cpuFuture.cancel(true);
            close();
        }

        @Override
        public void close() {
            // The closed flag makes release happen once, even when both cancel and close run on
            // the same tile.
            if (closed) return;
            closed = true;
            reservation.close();
        }
    }
}
