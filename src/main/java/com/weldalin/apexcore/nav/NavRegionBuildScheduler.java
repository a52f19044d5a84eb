/*
 * Routes each nav-region build request to one of two in-process engines and drives both from the
 * server tick. Regions that pass the semantic size check go to RuntimeBuilds, which captures
 * per-block semantic cells under a per-tick cell and time budget, extracts a graph and tactical
 * atlas on PerfExecutor, and commits only if generation, signature and chunk revisions still
 * match. Other regions go to Local, which resolves chunk availability either directly or, for
 * large regions, through AnvilRegionHeaderIndex under one budget shared across dimensions, then
 * builds a coarse or voxel graph and may chain a tiled follow-up build. Dirty marks are debounced
 * in a class-locked map that is flushed at the start of every tick, before the engines,
 * TiledNavRegionBuildService and boss-bar progress are ticked.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.nav.tactical.RegionalSemanticCell;
import com.weldalin.apexcore.nav.tactical.RegionalSemanticSnapshot;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceExtractor;
import com.weldalin.apexcore.perf.PerfExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NavRegionBuildScheduler {
    /**
     * Submission seam for coarse graph work: the public Local constructor wires
     * PerfExecutor::submit as primary and PerfExecutor::submitLocal as the single retry target,
     * and package-private constructors can pass their own.
     */
    @FunctionalInterface interface GraphTaskSubmitter { CompletableFuture<PreparedAsyncGraph> submit(String name, Supplier<PreparedAsyncGraph> work); }
    private static final Logger LOGGER = LoggerFactory.getLogger(NavRegionBuildScheduler.class);
    /**
     * Per-job cap for the legacy Local path: bounds how many chunk reads are issued and recorded
     * per tick, and how many reads may be outstanding at once.
     */
    private static final int DEFAULT_CHUNKS_PER_TICK = 64;
    /**
     * Per-job, per-tick ceiling on semantic cells captured; 4096 cells is exactly 16 full 16×16
     * layers of one chunk.
     */
    private static final int DEFAULT_CELLS_PER_TICK = 4096;
    /**
     * Wall-clock capture budget per job per tick (1 ms), checked before every cell alongside the
     * cell cap.
     */
    private static final long DEFAULT_CAPTURE_BUDGET_NANOS = 1_000_000L;
    /**
     * Quiet period after a mutation before a rebuild may start; each new mark pushes the start
     * tick further out.
     */
    private static final long DIRTY_DEBOUNCE_TICKS = 10L;
    /**
     * Upper bound on chunks × layers × 256 for the semantic route; a region above it falls back to
     * the coarse Local engine.
     */
    private static final long MAX_SEMANTIC_CELLS = 16_000_000L;
    /**
     * Non-semantic regions with more than 64 chunks need the anvil header index; exactly 64 still
     * takes the legacy small-region scan.
     */
    private static final int INDEXED_THRESHOLD_CHUNKS = 64;
    /**
     * Chunk budget shared by all dimensions' indexed scans in one tick; at 32 chunks per turn that
     * allows at most 8 full turns per tick.
     */
    private static final int INDEXED_GLOBAL_CHUNKS_PER_TICK = 256;
    private static final int INDEXED_JOB_CHUNKS_PER_TURN = 32;
    /**
     * Used twice: as the number of job visits admitted per tick and as the number of indexed scans
     * that may be open at once.
     */
    private static final int MAX_ACTIVE_INDEXED_JOBS = 16;
    /**
     * Time budget for the indexed pass, measured from the moment the tick's IndexedTickBudget is
     * created.
     */
    private static final long INDEXED_STAGE_BUDGET_NANOS = 2_000_000L;
    /**
     * How long an async coarse extraction may run before it is cancelled and retried once on the
     * fallback submitter.
     */
    private static final long EXTRACTION_WATCHDOG_NANOS = TimeUnit.SECONDS.toNanos(60L);
    private static final Local GLOBAL = new Local(DEFAULT_CHUNKS_PER_TICK);
    private static final RuntimeBuilds RUNTIME = new RuntimeBuilds(DEFAULT_CELLS_PER_TICK, DEFAULT_CAPTURE_BUDGET_NANOS);
    /**
     * Debounced rebuilds for non-semantic regions, keyed by dimension and region id; every access
     * holds the class lock, through synchronized static methods or explicit blocks.
     */
    private static final Map<DirtyBuildKey, PendingDirtyBuild> PENDING_DIRTY_BUILDS = new LinkedHashMap<>();
    /**
     * Rotates which level goes first each tick; floorMod keeps the start index valid even after
     * the int counter wraps negative.
     */
    private static int levelTickOffset;

    private NavRegionBuildScheduler() {}

    /**
     * Applies the rejections in order (oversized, then index required but disabled) before picking
     * an engine. A rejected job is returned already failed and attached to the boss bar, but it is
     * never registered with GLOBAL or RUNTIME, so no tick ever touches it.
     */
    public static NavRegionBuildJob enqueue(NavRegion region, ServerPlayer requestedBy) {
        NavRegionBuildJob job;
        if (!canBuild(region)) {
            job = new NavRegionBuildJob(region, requestedBy == null ? null : requestedBy.m_20148_());
            job.fail("Region has " + region.chunks().size() + " chunks, above nav_graph_max_build_chunks=" + maxBuildChunks());
        } else if (requiresAnvilHeaderIndex(region) && !anvilHeaderIndexEnabled()) {
            job = new NavRegionBuildJob(region, requestedBy == null ? null : requestedBy.m_20148_());
            job.fail("Large nav regions require anvil_header_index_enabled=true; refusing legacy full chunk-NBT scan");
        } else {
            // Semantic jobs start with startAfterTick 0, so they begin on the next tick of their
            // dimension; Local.enqueue returns the existing live job when the region signature has
            // not changed.
            job = canUseSemanticPipeline(region)
                    ? RUNTIME.enqueue(region, requestedBy == null ? null : requestedBy.m_20148_(), 0L)
                    : GLOBAL.enqueue(region, requestedBy == null ? null : requestedBy.m_20148_());
        }
        // The logged route comes from routeName, which repeats the decision chain above so the log
        // matches the branch actually taken.
        LOGGER.info("Nav build route region={} chunks={} route={} asyncEnabled={} anvilHeaderIndexEnabled={} maxBuildChunks={}",
                region.id(), region.chunks().size(), routeName(region), shouldExtractAsyncForDiagnostics(region),
                anvilHeaderIndexEnabled(), maxBuildChunks());
        NavRegionBossBarProgress.attach(job, requestedBy);
        return job;
    }

    /**
     * Returns a live job from the tiled service, GLOBAL or RUNTIME, checked in that order.
     * Otherwise, when a saved artifact already matches the region and the tiled service supports
     * it, it starts only the tiled build (flag false, unlike the true passed after a fresh coarse
     * build); failing that, it falls back to a full enqueue.
     */
    public static NavRegionBuildJob resumeOrAttach(ServerLevel level, NavRegion region, ServerPlayer requestedBy) {
        if (level == null || region == null) throw new IllegalArgumentException("Level and region are required");
        // Prefer a live in-memory job before consulting persisted graphs.
        NavRegionBuildJob current = TiledNavRegionBuildService.jobForRegion(region.dimensionKey(), region.id());
        if (current == null || current.isTerminal()) current = GLOBAL.jobForRegion(region.id());
        if (current == null || current.isTerminal()) current = RUNTIME.jobForRegion(region.id());
        if (current != null && !current.isTerminal()) {
            NavRegionBossBarProgress.attach(current, requestedBy);
            return current;
        }
        // Scans every saved artifact; metadata.matches decides whether the stored coarse graph
        // still fits this region.
        boolean coarseGraphExists = NavGraphSavedData.get(level.m_7654_()).artifacts().stream()
                .anyMatch(artifact -> artifact.metadata().matches(region));
        if (coarseGraphExists && TiledNavRegionBuildService.supports(region)) {
            NavRegionBuildJob tileJob = TiledNavRegionBuildService.enqueue(
                    level, region, requestedBy == null ? null : requestedBy.m_20148_(), false);
            NavRegionBossBarProgress.attach(tileJob, requestedBy);
            return tileJob;
        }
        return enqueue(region, requestedBy);
    }

    /**
     * Synchronized on the class because it shares PENDING_DIRTY_BUILDS with
     * flushPendingDirtyBuilds. Null and oversized regions are ignored without a job. Semantic
     * regions are debounced inside RuntimeBuilds instead of this map.
     */
    public static synchronized void markDirty(NavRegion region, long nowTick) {
        if (region == null) return;
        if (!canBuild(region)) return;
        if (canUseSemanticPipeline(region)) {
            RUNTIME.markDirty(region, nowTick);
            return;
        }
        DirtyBuildKey key = new DirtyBuildKey(region.dimensionKey(), region.id());
        // Saturating add: nowTick 100 gives readyTick 110, while a nowTick within 10 of
        // Long.MAX_VALUE yields MAX_VALUE instead of wrapping to a negative tick that would fire
        // at once.
        long readyTick = nowTick > Long.MAX_VALUE - DIRTY_DEBOUNCE_TICKS ? Long.MAX_VALUE : nowTick + DIRTY_DEBOUNCE_TICKS;
        boolean first = !PENDING_DIRTY_BUILDS.containsKey(key);
        // put replaces any earlier entry, so repeated marks both push readyTick later and record
        // the latest signature, which the flush compares against.
        PENDING_DIRTY_BUILDS.put(key, new PendingDirtyBuild(NavRegionManager.regionSignature(region), readyTick));
        if (first) LOGGER.debug("Deferred dirty nav rebuild region={} until tick={} after mutations settle", region.id(), readyTick);
    }

    /**
     * Order matters: deferred rebuilds are flushed first so jobs they enqueue are ticked in the
     * same call, then semantic and legacy jobs run per level, then indexed scans share one budget,
     * and finally the tiled service and boss bars see every job.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        flushPendingDirtyBuilds(server);
        // A config read that throws counts as enabled (see anvilHeaderIndexEnabled); with the
        // index off, pass 2 does nothing for any level.
        AnvilRegionHeaderIndex index = anvilHeaderIndexEnabled() ? AnvilRegionHeaderIndex.forServer(server) : null;
        if (index != null) index.tickWatchdog();
        List<ServerLevel> levels = new ArrayList<>();
        // Copied into a list so the rotation below can index it. Example: with 3 levels and
        // levelTickOffset 4, levelStart is 1 and the order is 1, 2, 0.
        for (ServerLevel level : server.m_129785_()) levels.add(level);
        int levelStart = levels.isEmpty() ? 0 : Math.floorMod(levelTickOffset++, levels.size());
        // Pass 1 ticks semantic builds and the legacy regions that do not use the anvil header index.
        for (int levelIndex = 0; levelIndex < levels.size(); levelIndex++) {
            ServerLevel level = levels.get((levelStart + levelIndex) % levels.size());
            RUNTIME.tick(level);
            String dimensionKey = level.m_46472_().m_135782_().toString();
            // Builds and publishes on the calling thread; a stale region makes
            // registerPreparedGraph throw CancellationException, which Local.registerCompletedScan
            // turns into a cancelled job.
            ScanRegistrar registrar = (region, scan) -> {
                PreparedGraph graphBuild = buildGraph(level, region, scan);
                registerPreparedGraph(level, dimensionKey, region, scan, graphBuild);
            };
            CoarseGraphProcessor processor = new CoarseGraphProcessor(level, dimensionKey);
            // The filter keeps indexed regions out of this pass so each Local job is driven by one
            // pass only. When the index is disabled, usesAnvilHeaderIndex is false for every
            // region, so every Local job runs here.
            GLOBAL.tickLegacyDimension(dimensionKey,
                    pos -> GeneratedChunkNavScanner.availabilityAsync(level, pos),
                    registrar, processor, region -> !usesAnvilHeaderIndex(region));
        }
        // Pass 2 shares one time and chunk budget across all dimensions for indexed scans,
        // visiting jobs round-robin and admitting up to 16 of them per tick.
        IndexedTickBudget indexedBudget = new IndexedTickBudget(System::nanoTime,
                INDEXED_STAGE_BUDGET_NANOS, INDEXED_GLOBAL_CHUNKS_PER_TICK);
        // One IndexedTickBudget spans all levels, so levels early in this tick's rotation can use
        // it up; the rotating levelStart lets other levels go first on later ticks.
        for (int levelIndex = 0; levelIndex < levels.size(); levelIndex++) {
            ServerLevel level = levels.get((levelStart + levelIndex) % levels.size());
            String dimensionKey = level.m_46472_().m_135782_().toString();
            ScanRegistrar registrar = (region, scan) -> {
                PreparedGraph graphBuild = buildGraph(level, region, scan);
                registerPreparedGraph(level, dimensionKey, region, scan, graphBuild);
            };
            CoarseGraphProcessor processor = new CoarseGraphProcessor(level, dimensionKey);
            if (index != null) GLOBAL.tickIndexedDimension(level, index, registrar, processor, indexedBudget);
        }
        List<NavRegionBuildJob> jobs = new ArrayList<>(GLOBAL.jobs());
        jobs.addAll(RUNTIME.jobs());
        // Runs after both passes, so tiled jobs enqueued by registerPreparedGraph during them are
        // already registered when the service ticks and when its job list is read.
        TiledNavRegionBuildService.tick(server);
        jobs.addAll(TiledNavRegionBuildService.jobs());
        NavRegionBossBarProgress.tick(jobs);
    }

    /**
     * Uses the voxel builder only when the policy allows voxel detail and at least one chunk is
     * live or has a stored generated tag; otherwise builds a "hybrid" coarse graph from the
     * scanned chunks. Example: a voxel-eligible region with no live and no stored chunks gets the
     * hybrid graph.
     */
    private static PreparedGraph buildGraph(ServerLevel level, NavRegion region,
                                            GeneratedChunkNavScanner.ScanResult scan) {
        if (RegionalNavGraphBuildPolicy.canBuildGeneratedVoxelDetail(region)) {
            GeneratedRegionBlockCellSource source = buildBlockCellSource(level, region);
            if (source.loadedChunks() + source.generatedChunks() > 0) {
                return new PreparedGraph(GeneratedVoxelGraphBuilder.build(region, source), "generated_voxel");
            }
        }
        return new PreparedGraph(CoarseChunkGraphBuilder.build(region, scan.scannedChunks()), "hybrid");
    }

    /**
     * Publishes a graph built by either Local path. The signature check discards work whose region
     * was deleted or reshaped after scanning; the graph is registered with the route planner
     * before it is persisted.
     */
    private static void registerPreparedGraph(ServerLevel level, String dimensionKey, NavRegion region,
            GeneratedChunkNavScanner.ScanResult scan, PreparedGraph prepared) {
        // Only publish when the region's current selection still matches the scanned one.
        NavRegion current = NavRegionManager.get(region.dimensionKey(), region.id()).orElse(null);
        if (current == null || !NavRegionManager.regionSignature(region).equals(NavRegionManager.regionSignature(current))) {
            throw new java.util.concurrent.CancellationException("stale coarse artifact discarded");
        }
        RegionalNavGraph graph = prepared.graph();
        RegionalRoutePlanner.registerGraph(dimensionKey, graph);
        NavGraphMetadata metadata = NavGraphMetadata.forRegion(region, prepared.buildMode(),
                scan.scannedChunks().size(), scan.missingChunks());
        NavGraphSavedData.get(level.m_7654_()).upsert(new PersistentRegionalNavGraph(metadata, graph));
        // Chains a tiled build (flag true) and carries over the Local job's requester so that
        // player also gets boss-bar progress for the follow-up.
        if (TiledNavRegionBuildService.supports(region)) {
            UUID requestedBy = GLOBAL.requestedByFor(region.id());
            NavRegionBuildJob tileJob = TiledNavRegionBuildService.enqueue(level, region, requestedBy, true);
            if (requestedBy != null) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(requestedBy);
                NavRegionBossBarProgress.attach(tileJob, player);
            }
        }
    }

    /**
     * Per chunk: a chunk that passes the chunk-source m_5563_ check gets a live accessor that
     * classifies block states when called, reusing one MutableBlockPos per chunk; otherwise the
     * stored generated tag is used if present. A chunk with neither is left out of the source.
     */
    private static GeneratedRegionBlockCellSource buildBlockCellSource(ServerLevel level, NavRegion region) {
        GeneratedRegionBlockCellSource source = new GeneratedRegionBlockCellSource(region);
        for (ChunkPos chunk : region.chunks()) {
            if (level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) {
                BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
                source.putLiveAccess(chunk, (x, y, z) ->
                        ChunkVoxelGridBuilder.toBlockCell(
                                SemanticBlockClassifier.classify(level.m_8055_(mutable.m_122178_(x, y, z)))));
            } else {
                GeneratedChunkNavScanner.generatedChunkTag(level, chunk)
                        .ifPresent(tag -> source.putGeneratedChunk(chunk, tag));
            }
        }
        return source;
    }

    /**
     * One line joining both engines, the header index, the tiled service and the dirty-map size;
     * buildabilityDiagnostics adds text only when some region is oversized.
     */
    public static String diagnostics() {
        return GLOBAL.diagnostics() + " | " + RUNTIME.diagnostics()
                + " | " + AnvilRegionHeaderIndex.diagnosticsAll()
                + " | " + TiledNavRegionBuildService.diagnostics(null)
                + " | pendingDirtyBuilds=" + pendingDirtyBuildCount() + buildabilityDiagnostics();
    }

    /**
     * Counts non-terminal jobs across all three engines; terminal jobs kept for reporting are
     * excluded.
     */
    public static int activeJobs() {
        int tiled = (int) TiledNavRegionBuildService.jobs().stream().filter(job -> !job.isTerminal()).count();
        return GLOBAL.activeJobs() + RUNTIME.activeJobs() + tiled;
    }
    /**
     * Resets the rotation, dirty map, both engines, boss bars, header index and tiled service, so
     * later calls start from generation 1 and an empty map.
     */
    public static void clearForTest() {
        levelTickOffset = 0;
        synchronized (NavRegionBuildScheduler.class) { PENDING_DIRTY_BUILDS.clear(); }
        GLOBAL.clear();
        RUNTIME.clear();
        NavRegionBossBarProgress.clear();
        AnvilRegionHeaderIndex.clearForTest();
        TiledNavRegionBuildService.clear("test reset");
    }

    /**
     * Same reset as clearForTest, but cancelled jobs carry the given reason (a default when null)
     * and the index is closed for this server rather than cleared.
     */
    public static void clearForServerLifecycle(MinecraftServer server, String reason) {
        levelTickOffset = 0;
        synchronized (NavRegionBuildScheduler.class) { PENDING_DIRTY_BUILDS.clear(); }
        GLOBAL.clear(reason == null ? "server lifecycle reset" : reason);
        RUNTIME.clear(reason == null ? "server lifecycle reset" : reason);
        NavRegionBossBarProgress.clear();
        AnvilRegionHeaderIndex.closeForServer(server, reason);
        TiledNavRegionBuildService.clear(reason);
    }

    /**
     * Null regions fail; the limit is the config value floored at 1, or 100,000 when the config
     * cannot be read.
     */
    public static boolean canBuild(NavRegion region) {
        return region != null && region.chunks().size() <= maxBuildChunks();
    }

    /**
     * Same test as requiresAnvilHeaderIndex plus the enabled flag. Example: a 65-chunk
     * non-semantic region requires the index, but uses it only while anvil_header_index_enabled is
     * true.
     */
    static boolean usesAnvilHeaderIndex(NavRegion region) {
        return region != null && !canUseSemanticPipeline(region)
                && region.chunks().size() > INDEXED_THRESHOLD_CHUNKS && anvilHeaderIndexEnabled();
    }

    private static boolean requiresAnvilHeaderIndex(NavRegion region) {
        return region != null && !canUseSemanticPipeline(region)
                && region.chunks().size() > INDEXED_THRESHOLD_CHUNKS;
    }

    /**
     * Mirrors the enqueue decision chain for logging; it does not itself choose the engine.
     */
    private static String routeName(NavRegion region) {
        if (region == null) return "invalid";
        if (!canBuild(region)) return "rejected_oversized";
        if (canUseSemanticPipeline(region)) return "semantic_runtime";
        if (requiresAnvilHeaderIndex(region)) {
            return anvilHeaderIndexEnabled() ? "anvil_header_index" : "rejected_index_disabled";
        }
        return "legacy_small_region";
    }

    private static boolean shouldExtractAsyncForDiagnostics(NavRegion region) {
        return Local.shouldExtractAsync(region);
    }

    /**
     * Any Throwable from reading config, such as config not being loaded yet, is treated as
     * enabled.
     */
    private static boolean anvilHeaderIndexEnabled() {
        try {
            return TeamConfig.COMMON.perfAnvilHeaderIndexEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A configured value of 0 or less becomes 1, so no region with chunks can pass canBuild then.
     */
    private static int maxBuildChunks() {
        try {
            return Math.max(1, TeamConfig.COMMON.perfNavGraphMaxBuildChunks.get());
        } catch (Throwable ignored) {
            return 100_000;
        }
    }

    /**
     * Empty when nothing exceeds the limit; otherwise gives the count and details for at most the
     * first three oversized regions.
     */
    private static String buildabilityDiagnostics() {
        int limit = maxBuildChunks();
        List<NavRegion> oversized = NavRegionManager.snapshot().regions().stream()
                .filter(region -> region.chunks().size() > limit)
                .toList();
        if (oversized.isEmpty()) return "";
        StringBuilder out = new StringBuilder(" | not_buildable=").append(oversized.size());
        for (int index = 0; index < Math.min(3, oversized.size()); index++) {
            NavRegion region = oversized.get(index);
            out.append(" [").append(region.name()).append(" selected=")
                    .append(region.chunks().size()).append(" limit=").append(limit).append(']');
        }
        return out.toString();
    }

    @FunctionalInterface public interface ChunkAvailability {
        GeneratedChunkNavScanner.Availability availability(ChunkPos pos);
    }

    @FunctionalInterface public interface AsyncChunkAvailability {
        CompletableFuture<GeneratedChunkNavScanner.Availability> availability(ChunkPos pos);
    }

    @FunctionalInterface public interface GraphRegistrar {
        void register(NavRegion region, Set<ChunkPos> scannedChunks);
    }

    @FunctionalInterface public interface ScanRegistrar {
        void register(NavRegion region, GeneratedChunkNavScanner.ScanResult scan);
    }

    /**
     * The compact constructor rejects a null graph and turns a null or blank mode into "unknown",
     * so metadata always gets a label.
     */
    public record PreparedGraph(RegionalNavGraph graph, String buildMode) {
        public PreparedGraph {
            if (graph == null) throw new IllegalArgumentException("graph is required");
            if (buildMode == null || buildMode.isBlank()) buildMode = "unknown";
        }
    }

    /**
     * build is called inside the work handed to the submitter, off the tick; commit is called from
     * completeAsyncExtraction only after the future is done.
     */
    public interface AsyncGraphProcessor {
        boolean supports(NavRegion region);
        PreparedGraph build(NavRegion region, GeneratedChunkNavScanner.ScanResult scan);
        void commit(NavRegion region, GeneratedChunkNavScanner.ScanResult scan, PreparedGraph prepared);
    }

    /**
     * supports excludes voxel-eligible regions, so those skip async extraction and go through the
     * synchronous ScanRegistrar, where buildGraph can pick the voxel builder.
     */
    private static final class CoarseGraphProcessor implements AsyncGraphProcessor {
        private final ServerLevel level;
        private final String dimensionKey;
        private CoarseGraphProcessor(ServerLevel level, String dimensionKey) {
            this.level = level;
            this.dimensionKey = dimensionKey;
        }
        @Override public boolean supports(NavRegion region) {
            return region != null && !RegionalNavGraphBuildPolicy.canBuildGeneratedVoxelDetail(region);
        }
        @Override public PreparedGraph build(NavRegion region, GeneratedChunkNavScanner.ScanResult scan) {
            return new PreparedGraph(CoarseChunkGraphBuilder.build(region, scan.scannedChunks()), "hybrid");
        }
        @Override public void commit(NavRegion region, GeneratedChunkNavScanner.ScanResult scan, PreparedGraph prepared) {
            registerPreparedGraph(level, dimensionKey, region, scan, prepared);
        }
    }

    /**
     * Identifies a pending rebuild; the dimension key is needed to find the level and its tick
     * clock when flushing.
     */
    private record DirtyBuildKey(String dimensionKey, UUID regionId) {}
    /**
     * The signature recorded at the last mark, and the level tick from which the rebuild may
     * start.
     */
    private record PendingDirtyBuild(String regionSignature, long readyTick) {}

    /**
     * For each entry: keep it while its level is absent or its readyTick has not arrived, drop it
     * when the region is gone or its signature no longer matches the latest mark, keep it while
     * any engine has a live build, otherwise remove it and enqueue with no requester.
     */
    private static synchronized void flushPendingDirtyBuilds(MinecraftServer server) {
        Iterator<Map.Entry<DirtyBuildKey, PendingDirtyBuild>> iterator = PENDING_DIRTY_BUILDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DirtyBuildKey, PendingDirtyBuild> entry = iterator.next();
            DirtyBuildKey key = entry.getKey();
            ServerLevel level = null;
            // Levels are matched by the string form of the dimension key, the same form used as
            // DirtyBuildKey.dimensionKey.
            for (ServerLevel candidate : server.m_129785_()) {
                if (candidate.m_46472_().m_135782_().toString().equals(key.dimensionKey())) {
                    level = candidate;
                    break;
                }
            }
            if (level == null || level.m_46467_() < entry.getValue().readyTick()) continue;
            NavRegion region = NavRegionManager.get(key.dimensionKey(), key.regionId()).orElse(null);
            if (region == null || !NavRegionManager.regionSignature(region).equals(entry.getValue().regionSignature())) {
                iterator.remove();
                continue;
            }
            // The entry stays so the rebuild waits for the running build to finish instead of
            // superseding it through enqueue.
            if (hasActiveBuild(region.dimensionKey(), region.id())) continue;
            iterator.remove();
            LOGGER.info("Starting deferred nav rebuild after mutation quiet period region={} name={}", region.id(), region.name());
            enqueue(region, null);
        }
    }

    /**
     * Checks GLOBAL, RUNTIME and then the tiled service; any non-terminal job counts as active.
     */
    private static boolean hasActiveBuild(String dimensionKey, UUID regionId) {
        NavRegionBuildJob job = GLOBAL.jobForRegion(regionId);
        if (job != null && !job.isTerminal()) return true;
        job = RUNTIME.jobForRegion(regionId);
        if (job != null && !job.isTerminal()) return true;
        job = TiledNavRegionBuildService.jobForRegion(dimensionKey, regionId);
        return job != null && !job.isTerminal();
    }

    private static synchronized int pendingDirtyBuildCount() {
        return PENDING_DIRTY_BUILDS.size();
    }

    /**
     * Requires voxel detail and estimates the capture size. Height is maxY − minY + 9, the layer
     * count of the capture range minY − 4 … maxY + 4 before clamping, and 256 cells per layer per
     * chunk. Example: 100 chunks, minY 60, maxY 100 → 100 × 49 × 256 = 1,254,400 ≤ 16,000,000, so
     * the region goes semantic.
     */
    private static boolean canUseSemanticPipeline(NavRegion region) {
        if (!RegionalNavGraphBuildPolicy.canBuildGeneratedVoxelDetail(region)) return false;
        long height = (long) region.maxY() - region.minY() + 9L;
        if (height <= 0L) return false;
        return TacticalWorldRevisionTracker.capturedChunks(region).size() * height * 256L <= MAX_SEMANTIC_CELLS;
    }

    public static boolean usesSemanticPipeline(NavRegion region) {
        return canUseSemanticPipeline(region);
    }

    /**
     * Result of the semantic worker task: the graph and the tactical atlas extracted from the same
     * snapshot.
     */
    private record ArtifactBuild(RegionalNavGraph graph, TacticalPlaceAtlas atlas) {}

    /**
     * Semantic engine, one RuntimeJob per region id. A job waits for startAfterTick, captures
     * cells over several ticks, extracts on PerfExecutor, then commits on the tick thread.
     * generations counts builds per region so a commit can tell whether a newer build has started.
     * Every method that touches the maps is synchronized on this instance or called from one that
     * is.
     */
    private static final class RuntimeBuilds {
        private final int cellsPerTick;
        private final long captureBudgetNanos;
        private final Map<UUID, RuntimeJob> jobs = new LinkedHashMap<>();
        private final Map<UUID, Long> generations = new LinkedHashMap<>();
        private RuntimeBuilds(int cellsPerTick, long captureBudgetNanos) {
            this.cellsPerTick = Math.max(1, cellsPerTick);
            this.captureBudgetNanos = Math.max(1L, captureBudgetNanos);
        }

        /**
         * A live job is not replaced: it is flagged cancelled and pending and returned, so the
         * next tick cancels it and restartPending starts a fresh job. Otherwise merge bumps the
         * region's generation (1 for a new region) and stores a new job.
         */
        private synchronized NavRegionBuildJob enqueue(NavRegion region, UUID requestedBy, long startAfterTick) {
            RuntimeJob previous = jobs.get(region.id());
            if (previous != null && !previous.job.isTerminal()) {
                previous.cancelled = true;
                previous.pending = true;
                previous.pendingAfterTick = Math.max(previous.pendingAfterTick, startAfterTick);
                return previous.job;
            }
            long generation = generations.merge(region.id(), 1L, Long::sum);
            RuntimeJob running = new RuntimeJob(new NavRegionBuildJob(region, requestedBy), generation, startAfterTick);
            jobs.put(region.id(), running);
            return running.job;
        }

        private synchronized NavRegionBuildJob jobForRegion(UUID regionId) {
            RuntimeJob running = jobs.get(regionId);
            return running == null ? null : running.job;
        }

        /**
         * startAfter is the clamped tick plus 10: now 200 gives 210. A live job is flagged, its
         * pending start is pushed out and any in-flight future is cancelled without interrupt;
         * with no live job a delayed job is enqueued directly.
         */
        private synchronized void markDirty(NavRegion region, long nowTick) {
            RuntimeJob running = jobs.get(region.id());
            long startAfter = Math.max(0L, nowTick) + DIRTY_DEBOUNCE_TICKS;
            if (running != null && !running.job.isTerminal()) {
                running.pending = true;
                running.pendingAfterTick = Math.max(running.pendingAfterTick, startAfter);
                running.cancelled = true;
                if (running.future != null) running.future.cancel(false);
                return;
            }
            enqueue(region, null, startAfter);
        }

        /**
         * Iterates a copy because restartPending replaces map entries. Checks run in order:
         * terminal, cancelled, waiting, extracting, capturing. A terminal job stays in the map and
         * retries restartPending every tick until pendingAfterTick arrives.
         */
        private synchronized void tick(ServerLevel level) {
            String dimensionKey = level.m_46472_().m_135782_().toString();
            long now = level.m_46467_();
            for (RuntimeJob running : new ArrayList<>(jobs.values())) {
                if (!dimensionKey.equals(running.job.region().dimensionKey())) continue;
                if (running.job.isTerminal()) {
                    restartPending(running, now);
                    continue;
                }
                if (running.cancelled) {
                    // The job is cancelled even if its worker is still running; the stale result
                    // is never read because restartPending replaces the RuntimeJob holding the
                    // future.
                    running.job.cancel("superseded by newer world revision");
                    restartPending(running, now);
                    continue;
                }
                if (now < running.startAfterTick) continue;
                if (running.future != null) {
                    completeExtraction(level, running, now);
                    continue;
                }
                // A new capture requires every selected chunk to pass m_5563_ first; if one does
                // not, the job fails instead of waiting. The first batch of cells is then captured
                // in this same tick.
                if (running.capture == null) {
                    if (!allRegionChunksLoaded(level, running.job.region())) {
                        running.job.fail("Semantic tactical build requires selected chunks to be loaded");
                        continue;
                    }
                    startCapture(level, running);
                }
                captureCells(level, running);
            }
        }

        /**
         * Revisions are snapshotted before the first cell so changes made during a multi-tick
         * capture are caught at the end. The Y range is padded by 4 and clamped to m_141937_() and
         * m_151558_() − 1; region Y 60..100 captures 56..104, 49 layers.
         */
        private void startCapture(ServerLevel level, RuntimeJob running) {
            NavRegion region = running.job.region();
            Map<ChunkPos, Long> revisions = TacticalWorldRevisionTracker.revisionSnapshot(region);
            List<ChunkPos> chunks = TacticalWorldRevisionTracker.capturedChunks(region);
            int minY = Math.max(level.m_141937_(), region.minY() - 4);
            int maxY = Math.min(level.m_151558_() - 1, region.maxY() + 4);
            RegionalSemanticSnapshot.Builder builder = RegionalSemanticSnapshot.builder(
                    region, running.generation, chunks, minY, maxY, revisions);
            running.capture = new CaptureCursor(builder, chunks, minY, maxY, revisions, region.chunks());
            running.job.startSnapshotting();
        }

        /**
         * Stops at 4096 cells or 1 ms, whichever comes first. Example: a 49-layer chunk holds
         * 12,544 cells, so at the cell cap it spans 4 ticks. A chunk that fails m_5563_
         * mid-capture is recorded as opaque UNKNOWN with the fluid flag false.
         */
        private void captureCells(ServerLevel level, RuntimeJob running) {
            CaptureCursor cursor = running.capture;
            long deadline = System.nanoTime() + captureBudgetNanos;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int captured = 0; !cursor.complete() && captured < cellsPerTick
                    && System.nanoTime() < deadline; captured++) {
                ChunkPos chunk = cursor.currentChunk();
                int x = chunk.m_45604_() + cursor.localX;
                int y = cursor.y;
                int z = chunk.m_45605_() + cursor.localZ;
                RegionalSemanticCell cell;
                if (level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) {
                    BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                    SemanticNavCell semantic = SemanticBlockClassifier.classify(state);
                    // Doors, gates, windows, glass and air are never marked opaque, whatever
                    // m_280555_ reports for their state; the third cell flag is the negation of
                    // the fluid state's m_76178_().
                    boolean opaque = semantic != SemanticNavCell.AIR
                            && semantic != SemanticNavCell.DOOR_OR_GATE
                            && semantic != SemanticNavCell.WINDOW_OR_GLASS
                            && state.m_280555_();
                    cell = new RegionalSemanticCell(semantic, opaque, !state.m_60819_().m_76178_());
                } else {
                    cell = new RegionalSemanticCell(SemanticNavCell.UNKNOWN, true, false);
                }
                cursor.builder.setCell(x, y, z, cell);
                // Progress advances once per finished chunk, and only for chunks in the region's
                // selection; other chunks in the captured list do not count.
                boolean selectedChunkCompleted = cursor.advance();
                if (selectedChunkCompleted)
                    running.job.advanceProcessedChunks(1, 0);
            }
            if (!cursor.complete()) return;
            // If any chunk revision moved during capture, the snapshot is discarded by flagging
            // cancel and a debounced restart, without building it.
            if (!TacticalWorldRevisionTracker.matches(running.job.region(), cursor.revisions)) {
                running.cancelled = true;
                running.pending = true;
                running.pendingAfterTick = Math.max(running.pendingAfterTick, level.m_46467_() + DIRTY_DEBOUNCE_TICKS);
                return;
            }
            RegionalSemanticSnapshot snapshot = cursor.builder.build();
            running.snapshot = snapshot;
            running.capture = null;
            running.job.startExtractingAsync();
            // The worker checks the cancelled flag before voxel extraction and again before atlas
            // extraction, so a supersede can stop it between stages.
            running.future = PerfExecutor.submit("semantic-region-" + running.job.region().id(), () -> {
                if (running.cancelled) throw new java.util.concurrent.CancellationException("semantic build cancelled");
                ChunkVoxelGridBuilder.VoxelGrid grid = new ChunkVoxelGridBuilder()
                        .buildFromBlockCells(running.job.region(), snapshot::blockCellAt);
                RegionalNavGraph graph = new IndoorLandmarkExtractor().extract(running.job.region(), grid);
                if (running.cancelled) throw new java.util.concurrent.CancellationException("semantic build cancelled");
                TacticalPlaceAtlas atlas = new TacticalPlaceExtractor()
                        .extract(running.job.region(), snapshot, graph);
                return new ArtifactBuild(graph, atlas);
            });
        }

        /**
         * Runs only once the future is done. The commit guard compares generation, old and current
         * signatures, revisions recorded in the snapshot against current ones, and the cancelled
         * flag; a failed check cancels the job. On success the graph goes to the route planner,
         * then the artifact is saved, and a pending restart may follow.
         */
        private void completeExtraction(ServerLevel level, RuntimeJob running, long now) {
            if (!running.future.isDone()) return;
            try {
                ArtifactBuild build = running.future.join();
                running.future = null;
                NavRegion currentRegion = NavRegionManager
                        .get(running.job.region().dimensionKey(), running.job.region().id())
                        .orElse(null);
                if (currentRegion == null || !RegionalArtifactCommitGuard.canCommit(
                        running.generation, generations.getOrDefault(running.job.region().id(), 0L),
                        NavRegionManager.regionSignature(running.job.region()),
                        NavRegionManager.regionSignature(currentRegion),
                        running.snapshot.chunkRevisions(),
                        TacticalWorldRevisionTracker.revisionSnapshot(running.job.region()),
                        running.cancelled)) {
                    running.job.cancel("stale semantic artifact discarded");
                    restartPending(running, now);
                    return;
                }
                running.job.startRegistering();
                NavGraphMetadata metadata = NavGraphMetadata.forRegion(running.job.region(),
                        "semantic_snapshot", running.job.region().chunks().size(), 0,
                        running.snapshot.contentHash(),
                        TacticalWorldRevisionTracker.maxRevision(running.job.region()),
                        running.generation);
                PersistentRegionalNavArtifact artifact =
                        new PersistentRegionalNavArtifact(metadata, build.graph(), build.atlas());
                RegionalRoutePlanner.registerGraph(running.job.region().dimensionKey(), build.graph());
                NavGraphSavedData.get(level.m_7654_()).upsert(artifact);
                running.job.complete("saved artifact nodes=" + build.graph().nodes().size()
                        + " edges=" + build.graph().edges().size()
                        + " places=" + build.atlas().places().size());
                restartPending(running, now);
            } catch (java.util.concurrent.CancellationException ex) {
                running.future = null;
                running.job.cancel("semantic extraction cancelled");
                restartPending(running, now);
            } catch (CompletionException ex) {
                running.future = null;
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                running.job.fail("Semantic extraction failed: " + cause.getClass().getSimpleName()
                        + ": " + safeMessage(cause.getMessage()));
                restartPending(running, now);
            }
        }

        /**
         * Acts only when a restart is pending and its tick has arrived. It takes the region's
         * current definition from the manager, falling back to the job's copy, bumps the
         * generation and starts a job with no requester that is eligible immediately.
         */
        private void restartPending(RuntimeJob running, long now) {
            if (!running.pending || now < running.pendingAfterTick) return;
            NavRegion region = NavRegionManager.get(
                    running.job.region().dimensionKey(), running.job.region().id())
                    .orElse(running.job.region());
            long generation = generations.merge(region.id(), 1L, Long::sum);
            jobs.put(region.id(), new RuntimeJob(new NavRegionBuildJob(region, null), generation, now));
        }

        /**
         * Checks the region's selected chunks, not the possibly larger captured list used by
         * startCapture.
         */
        private static boolean allRegionChunksLoaded(ServerLevel level, NavRegion region) {
            for (ChunkPos chunk : region.chunks()) {
                if (!level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) return false;
            }
            return true;
        }

        private synchronized int activeJobs() {
            int count = 0;
            for (RuntimeJob running : jobs.values()) if (!running.job.isTerminal()) count++;
            return count;
        }

        private synchronized Collection<NavRegionBuildJob> jobs() {
            return jobs.values().stream().map(running -> running.job).toList();
        }

        /**
         * Calls activeJobs while already holding this lock; Java monitors are re-entrant, so this
         * does not block.
         */
        private synchronized String diagnostics() {
            long pending = jobs.values().stream().filter(job -> job.pending).count();
            return "semanticbuild jobs=" + jobs.size() + " active=" + activeJobs()
                    + " pending=" + pending;
        }

        private synchronized void clear() { clear("cleared"); }

        /**
         * Clearing generations means the next build of any region starts again at generation 1.
         */
        private synchronized void clear(String reason) {
            for (RuntimeJob running : jobs.values()) {
                running.cancelled = true;
                if (running.future != null) running.future.cancel(false);
                running.job.cancel(reason);
            }
            jobs.clear();
            generations.clear();
        }
    }

    /**
     * generation is fixed at creation and later compared with the map's current value. The mutable
     * fields hold the phase: capture is non-null while capturing, future while extracting, and
     * snapshot is kept after capture for the commit check.
     */
    private static final class RuntimeJob {
        private final NavRegionBuildJob job;
        private final long generation;
        private final long startAfterTick;
        private boolean cancelled;
        private boolean pending;
        private long pendingAfterTick;
        private CaptureCursor capture;
        private RegionalSemanticSnapshot snapshot;
        private CompletableFuture<ArtifactBuild> future;

        private RuntimeJob(NavRegionBuildJob job, long generation, long startAfterTick) {
            this.job = job;
            this.generation = generation;
            this.startAfterTick = Math.max(0L, startAfterTick);
        }
    }

    /**
     * Walks every cell of the captured chunks: X fastest, then Z, then Y from minY to maxY, then
     * the next chunk. Its revisions are those captured when the capture started.
     */
    private static final class CaptureCursor {
        private final RegionalSemanticSnapshot.Builder builder;
        private final List<ChunkPos> chunks;
        private final int minY;
        private final int maxY;
        private final Map<ChunkPos, Long> revisions;
        private final Set<ChunkPos> selectedChunks;
        private int chunkIndex;
        private int y;
        private int localZ;
        private int localX;

        private CaptureCursor(RegionalSemanticSnapshot.Builder builder, List<ChunkPos> chunks,
                              int minY, int maxY, Map<ChunkPos, Long> revisions,
                              Set<ChunkPos> selectedChunks) {
            this.builder = builder;
            this.chunks = chunks;
            this.minY = minY;
            this.maxY = maxY;
            this.revisions = revisions;
            this.selectedChunks = selectedChunks;
            this.y = minY;
        }

        private ChunkPos currentChunk() { return chunks.get(chunkIndex); }
        /**
         * Completion is tied to chunkIndex reaching the list size; an empty chunk list is complete
         * immediately.
         */
        private boolean complete() { return chunkIndex >= chunks.size(); }

        /**
         * Returns true when a chunk's last cell has been passed and that chunk is in the selected
         * set. Example: localX 15, localZ 15, y == maxY rolls over to the next chunk at minY.
         */
        private boolean advance() {
            localX++;
            if (localX < 16) return false;
            localX = 0;
            localZ++;
            if (localZ < 16) return false;
            localZ = 0;
            y++;
            if (y <= maxY) return false;
            y = minY;
            ChunkPos completed = chunks.get(chunkIndex);
            chunkIndex++;
            return selectedChunks.contains(completed);
        }
    }

    private static String safeMessage(String message) {
        return message == null || message.isBlank() ? "unknown" : message;
    }

    /**
     * Coarse engine keyed by region id. Each RunningJob is driven either by the legacy path
     * (availability futures per chunk, per-job budget) or by the indexed path
     * (IndexedNavRegionScan under the shared IndexedTickBudget), then finishes synchronously
     * through a ScanRegistrar or asynchronously through an AsyncGraphProcessor.
     */
    public static final class Local {
        private final int chunksPerTick;
        private final Predicate<NavRegion> asyncBuildPolicy;
        private final GraphTaskSubmitter taskSubmitter;
        private final GraphTaskSubmitter fallbackTaskSubmitter;
        private final LongSupplier nanoTime;
        private final long extractionWatchdogNanos;
        private final Map<UUID, RunningJob> jobs = new LinkedHashMap<>();
        private int indexedRoundRobinOffset;
        private int activeIndexedScans;

        public Local(int chunksPerTick) {
            this(chunksPerTick, Local::shouldExtractAsync, PerfExecutor::submit);
        }

        Local(int chunksPerTick, Predicate<NavRegion> asyncBuildPolicy) {
            this(chunksPerTick, asyncBuildPolicy, PerfExecutor::submit);
        }

        Local(int chunksPerTick, Predicate<NavRegion> asyncBuildPolicy, GraphTaskSubmitter taskSubmitter) {
            this(chunksPerTick, asyncBuildPolicy, taskSubmitter, PerfExecutor::submitLocal,
                    System::nanoTime, NavRegionBuildScheduler.EXTRACTION_WATCHDOG_NANOS);
        }

        /**
         * Null collaborators fall back to defaults; a null policy means never extract async.
         * chunksPerTick and the watchdog are floored at 1.
         */
        Local(int chunksPerTick, Predicate<NavRegion> asyncBuildPolicy, GraphTaskSubmitter taskSubmitter,
                GraphTaskSubmitter fallbackTaskSubmitter, LongSupplier nanoTime, long extractionWatchdogNanos) {
            this.chunksPerTick = Math.max(1, chunksPerTick);
            this.asyncBuildPolicy = asyncBuildPolicy == null ? region -> false : asyncBuildPolicy;
            this.taskSubmitter = taskSubmitter == null ? PerfExecutor::submit : taskSubmitter;
            this.fallbackTaskSubmitter = fallbackTaskSubmitter == null
                    ? PerfExecutor::submitLocal : fallbackTaskSubmitter;
            this.nanoTime = nanoTime == null ? System::nanoTime : nanoTime;
            this.extractionWatchdogNanos = Math.max(1L, extractionWatchdogNanos);
        }

        /**
         * A live job for an unchanged region is reused. Otherwise the new job replaces any
         * previous one, which is cancelled, has its futures cancelled and gives back its indexed
         * scan slot.
         */
        public synchronized NavRegionBuildJob enqueue(NavRegion region, UUID requestedBy) {
            RunningJob current = jobs.get(region.id());
            if (current != null && !current.job.isTerminal() && NavRegionManager
                    .regionSignature(current.job.region())
                    .equals(NavRegionManager.regionSignature(region))) return current.job;
            NavRegionBuildJob job = new NavRegionBuildJob(region, requestedBy);
            RunningJob previous = jobs.put(region.id(), new RunningJob(job));
            if (previous != null) {
                previous.job.cancel("superseded by a newer build for the same region");
                cancelRunning(previous);
            }
            return job;
        }

        private synchronized NavRegionBuildJob jobForRegion(UUID regionId) {
            RunningJob running = jobs.get(regionId);
            return running == null ? null : running.job;
        }

        /**
         * Reads the requester of whichever job is stored for the region, terminal or not;
         * registerPreparedGraph uses it to pass boss-bar progress on to the tiled build.
         */
        private synchronized UUID requestedByFor(UUID regionId) {
            NavRegionBuildJob job = jobForRegion(regionId);
            return job == null ? null : job.requestedBy();
        }

        /**
         * Adapts a loaded predicate: true becomes LOADED and false MISSING, so this path never
         * records GENERATED; the registrar receives only the scanned chunk set.
         */
        public synchronized void tick(Predicate<ChunkPos> loadedChunks, GraphRegistrar registrar) {
            tickInternal(null, pos -> CompletableFuture.completedFuture(loadedChunks.test(pos)
                    ? GeneratedChunkNavScanner.Availability.LOADED : GeneratedChunkNavScanner.Availability.MISSING),
                    (region, scan) -> registrar.register(region, scan.scannedChunks()), null);
        }

        public synchronized void tickDimension(String dimensionKey, Predicate<ChunkPos> loadedChunks,
                GraphRegistrar registrar) {
            tickInternal(dimensionKey, pos -> CompletableFuture.completedFuture(loadedChunks.test(pos)
                            ? GeneratedChunkNavScanner.Availability.LOADED : GeneratedChunkNavScanner.Availability.MISSING),
                    (region, scan) -> registrar.register(region, scan.scannedChunks()), null);
        }

        public synchronized void tickDimension(String dimensionKey, ChunkAvailability availability,
                ScanRegistrar registrar) {
            tickInternal(dimensionKey, asAsync(availability), registrar, null);
        }

        public synchronized void tickDimension(String dimensionKey, ChunkAvailability availability,
                ScanRegistrar registrar, AsyncGraphProcessor asyncProcessor) {
            tickInternal(dimensionKey, asAsync(availability), registrar, asyncProcessor);
        }

        public synchronized void tickDimension(String dimensionKey, AsyncChunkAvailability availability,
                ScanRegistrar registrar, AsyncGraphProcessor asyncProcessor) {
            tickInternal(dimensionKey, availability, registrar, asyncProcessor);
        }

        /**
         * Used only by the scheduler's tick; the filter keeps indexed regions out of the legacy
         * pass.
         */
        private synchronized void tickLegacyDimension(String dimensionKey, AsyncChunkAvailability availability,
                ScanRegistrar registrar, AsyncGraphProcessor asyncProcessor, Predicate<NavRegion> regionFilter) {
            tickInternal(dimensionKey, availability, registrar, asyncProcessor, regionFilter);
        }

        private void tickInternal(String dimensionKey, AsyncChunkAvailability availability,
                ScanRegistrar registrar, AsyncGraphProcessor asyncProcessor) {
            tickInternal(dimensionKey, availability, registrar, asyncProcessor, region -> true);
        }

        /**
         * Per live job in the dimension: poll an extraction in progress, or drain finished reads
         * and then issue new ones within chunksPerTick. Reads still pending are skipped without
         * spending budget. Example with 64: if 64 reads are outstanding and none is done, no new
         * read is issued that tick.
         */
        private void tickInternal(String dimensionKey, AsyncChunkAvailability availability,
                ScanRegistrar registrar, AsyncGraphProcessor asyncProcessor,
                Predicate<NavRegion> regionFilter) {
            if (availability == null || registrar == null) return;
            for (RunningJob running : new ArrayList<>(jobs.values())) {
                NavRegionBuildJob job = running.job;
                if (job.isTerminal() || dimensionKey != null && !dimensionKey.equals(job.region().dimensionKey())) continue;
                if (regionFilter != null && !regionFilter.test(job.region())) continue;
                if (running.extractionFuture != null) {
                    completeAsyncExtraction(running, asyncProcessor);
                    continue;
                }
                job.startSnapshotting();
                int budget = chunksPerTick;
                Iterator<PendingChunkRead> pending = running.pendingReads.iterator();
                while (budget > 0 && pending.hasNext()) {
                    PendingChunkRead read = pending.next();
                    if (!read.future().isDone()) continue;
                    recordAvailability(running, read.chunk(), completedAvailability(read.future()));
                    pending.remove();
                    budget--;
                }
                int issued = 0;
                while (budget > 0 && issued < chunksPerTick
                        && running.pendingReads.size() < chunksPerTick && running.chunks.hasNext()) {
                    ChunkPos chunk = running.chunks.next();
                    // A null future counts as MISSING; a future that is already done is recorded
                    // at once and spends budget, while others are queued in pendingReads.
                    CompletableFuture<GeneratedChunkNavScanner.Availability> future = availability.availability(chunk);
                    if (future == null) future = CompletableFuture.completedFuture(
                            GeneratedChunkNavScanner.Availability.MISSING);
                    issued++;
                    if (future.isDone()) {
                        recordAvailability(running, chunk, completedAvailability(future));
                        budget--;
                    } else running.pendingReads.add(new PendingChunkRead(chunk, future));
                }
                // The scan ends only when every chunk has been issued and no read is outstanding;
                // a scan with no LOADED or GENERATED chunk fails the job.
                if (!running.chunks.hasNext() && running.pendingReads.isEmpty()) {
                    if (running.scanned.isEmpty()) {
                        job.fail("No loaded or generated chunks were available for async graph generation");
                        continue;
                    }
                    if (asyncProcessor != null && asyncProcessor.supports(job.region())
                            && asyncBuildPolicy.test(job.region())) {
                        job.startExtractingAsync();
                        // Counters are copied into locals for the worker's ScanResult; the scanned
                        // set itself is shared by reference, not copied.
                        Set<ChunkPos> scanned = running.scanned;
                        int loadedCount = running.loadedCount;
                        int generatedCount = running.generatedCount;
                        int missingCount = running.job.progress().skippedChunks();
                        startAsyncExtraction(running, () -> {
                            GeneratedChunkNavScanner.ScanResult scanResult =
                                    new GeneratedChunkNavScanner.ScanResult(scanned, loadedCount,
                                            generatedCount, missingCount);
                            return new PreparedAsyncGraph(scanResult, asyncProcessor.build(job.region(), scanResult));
                        });
                    } else {
                        GeneratedChunkNavScanner.ScanResult scan = new GeneratedChunkNavScanner.ScanResult(running.scanned,
                                running.loadedCount, running.generatedCount, running.job.progress().skippedChunks());
                        registerCompletedScan(running, registrar, scan);
                    }
                }
            }
        }


        /**
         * Visits this dimension's live indexed jobs round-robin until the shared budget runs out.
         * Each visit spends one of the tick's 16 admissions, even a visit that only polls an
         * extraction or finds no free scan slot. A turn either advances planning or advances
         * classification, never both.
         */
        private synchronized void tickIndexedDimension(ServerLevel level, AnvilRegionHeaderIndex index,
                ScanRegistrar registrar, AsyncGraphProcessor asyncProcessor, IndexedTickBudget budget) {
            if (level == null || index == null || registrar == null || budget.exhausted()) return;
            String dimensionKey = level.m_46472_().m_135782_().toString();
            List<RunningJob> eligible = jobs.values().stream()
                    .filter(running -> !running.job.isTerminal())
                    .filter(running -> dimensionKey.equals(running.job.region().dimensionKey()))
                    .filter(running -> NavRegionBuildScheduler.usesAnvilHeaderIndex(running.job.region()))
                    .toList();
            if (eligible.isEmpty()) return;
            int start = Math.floorMod(indexedRoundRobinOffset, eligible.size());
            int visited = 0;
            while (visited < eligible.size() && !budget.exhausted()) {
                RunningJob running = eligible.get((start + visited) % eligible.size());
                visited++;
                NavRegionBuildJob job = running.job;
                if (!budget.admitIndexedJob()) break;
                if (running.extractionFuture != null) {
                    completeAsyncExtraction(running, asyncProcessor);
                    continue;
                }
                if (running.indexedScan == null) {
                    // At most 16 scans may be open at once across all dimensions; a job without a
                    // slot waits for a later visit.
                    if (activeIndexedScans >= MAX_ACTIVE_INDEXED_JOBS) continue;
                    running.indexedScan = new IndexedNavRegionScan(job);
                    running.indexedAdmitted = true;
                    activeIndexedScans++;
                }
                // A turn is 32 chunks or whatever the shared budget has left; planning and
                // classification both report the chunks they consumed.
                int turn = Math.min(INDEXED_JOB_CHUNKS_PER_TURN, budget.remainingChunks());
                // The first turn of the tick gets no deadline, so at least one turn makes progress
                // even if the clock is already past; later turns share the 2 ms deadline.
                long turnDeadline = budget.deadlineForNextTurn();
                if (!running.indexedScan.planningComplete()) {
                    int consumed = running.indexedScan.advancePlanning(turn, turnDeadline);
                    budget.consume(consumed);
                    continue;
                }
                IndexedNavRegionScan.AdvanceResult advanced =
                        running.indexedScan.advanceClassification(level, index, turn, turnDeadline);
                budget.consume(advanced.consumedChunks());
                // On failure or completion the scan is closed and its slot released before the
                // job's next step, so a finished job no longer counts toward the 16 open scans.
                if (advanced.failure() != null) {
                    running.indexedScan.close();
                    running.indexedScan = null;
                    releaseIndexedAdmission(running);
                    job.fail(advanced.failure());
                    continue;
                }
                if (advanced.complete()) {
                    GeneratedChunkNavScanner.ScanResult scan = running.indexedScan.result();
                    running.indexedHeaderFailures = running.indexedScan.failedRegionFiles();
                    running.lastIndexedHeaderFailure = running.indexedScan.lastFailure();
                    running.indexedScan.close();
                    running.indexedScan = null;
                    releaseIndexedAdmission(running);
                    finishScan(running, registrar, asyncProcessor, scan);
                }
            }
            // The next visit starts after the last job visited: 5 eligible, start 2, visited 3
            // gives offset 0. max(1, …) moves the start on even when nothing was visited.
            indexedRoundRobinOffset = (start + Math.max(1, visited)) % eligible.size();
        }

        /**
         * Ends an indexed scan with the same rules as the legacy path: fail when nothing was
         * scanned, async when processor and policy agree, otherwise register synchronously.
         */
        private void finishScan(RunningJob running, ScanRegistrar registrar,
                AsyncGraphProcessor asyncProcessor, GeneratedChunkNavScanner.ScanResult scan) {
            NavRegionBuildJob job = running.job;
            if (scan.scannedChunks().isEmpty()) {
                job.fail("No loaded or generated chunks were available for async graph generation");
                return;
            }
            if (asyncProcessor != null && asyncProcessor.supports(job.region())
                    && asyncBuildPolicy.test(job.region())) {
                job.startExtractingAsync();
                startAsyncExtraction(running, () -> new PreparedAsyncGraph(scan, asyncProcessor.build(job.region(), scan)));
            } else {
                registerCompletedScan(running, registrar, scan);
            }
        }

        /**
         * While running, only the watchdog is checked: started at t and polled at t + 61 s, it
         * triggers a retry, and the reset start time gives the retry its own 60 s. Once done, the
         * result is committed and the job completed. Errors raised after clearExtraction reach
         * retryLocalOrFail with no saved work, so they fail the job directly.
         */
        private void completeAsyncExtraction(RunningJob running, AsyncGraphProcessor asyncProcessor) {
            CompletableFuture<PreparedAsyncGraph> future = running.extractionFuture;
            if (future == null) return;
            if (!future.isDone()) {
                if (nanoTime.getAsLong() - running.extractionStartedNanos > extractionWatchdogNanos) {
                    retryLocalOrFail(running, "worker did not complete within "
                            + TimeUnit.NANOSECONDS.toSeconds(extractionWatchdogNanos) + " seconds", null);
                }
                return;
            }
            try {
                if (asyncProcessor == null) throw new IllegalStateException("Async graph processor is unavailable");
                PreparedAsyncGraph completed = future.join();
                clearExtraction(running);
                GeneratedChunkNavScanner.ScanResult scan = completed.scan();
                PreparedGraph prepared = completed.graph();
                running.job.startRegistering();
                asyncProcessor.commit(running.job.region(), scan, prepared);
                completeJob(running, scan, prepared.graph().nodes().size(), prepared.graph().edges().size());
            } catch (java.util.concurrent.CancellationException ex) {
                retryLocalOrFail(running, "worker cancelled the extraction", ex);
            } catch (CompletionException ex) {
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                retryLocalOrFail(running, "worker failed: " + cause.getClass().getSimpleName()
                        + ": " + cleanMessage(cause.getMessage()), cause);
            } catch (RuntimeException ex) {
                retryLocalOrFail(running, "worker failed: " + ex.getClass().getSimpleName()
                        + ": " + cleanMessage(ex.getMessage()), ex);
            }
        }

        /**
         * The work supplier is kept so the same task can be resubmitted on the fallback submitter;
         * the retry flag is reset for this new extraction.
         */
        private void startAsyncExtraction(RunningJob running, Supplier<PreparedAsyncGraph> work) {
            running.extractionWork = work;
            running.extractionFallbackAttempted = false;
            running.extractionStartedNanos = nanoTime.getAsLong();
            running.extractionFuture = taskSubmitter.submit("nav-region-graph-" + running.job.region().id(), work);
            running.job.reportIndexedStage("extracting_async", "extracting coarse graph asynchronously");
        }

        /**
         * Allows one fallback submission per extraction; a second failure, or a failure with no
         * saved work, clears the extraction and fails the job with executor diagnostics.
         */
        private void retryLocalOrFail(RunningJob running, String reason, Throwable failure) {
            // Cancel the current attempt, then retry once on the fallback submitter before failing.
            CompletableFuture<PreparedAsyncGraph> current = running.extractionFuture;
            if (current != null) current.cancel(false);
            if (!running.extractionFallbackAttempted && running.extractionWork != null) {
                running.extractionFallbackAttempted = true;
                running.extractionStartedNanos = nanoTime.getAsLong();
                LOGGER.warn("Nav coarse extraction retrying locally region={} reason={} executor={}",
                        running.job.region().id(), reason, PerfExecutor.diagnosticsLine());
                running.job.reportIndexedStage("extracting_async_fallback",
                        "primary async worker stalled; retrying once on local executor");
                running.extractionFuture = fallbackTaskSubmitter.submit(
                        "nav-region-graph-local-retry-" + running.job.region().id(),
                        running.extractionWork);
                return;
            }
            clearExtraction(running);
            running.job.fail("Async graph extraction failed after local retry: " + reason
                    + " | " + PerfExecutor.diagnosticsLine());
        }

        /**
         * Leaves extractionFallbackAttempted unchanged; startAsyncExtraction is the method that
         * resets it.
         */
        private static void clearExtraction(RunningJob running) {
            running.extractionFuture = null;
            running.extractionWork = null;
            running.extractionStartedNanos = 0L;
        }

        /**
         * Runs the registrar on the calling thread. A CancellationException (a stale region in
         * registerPreparedGraph) cancels the job; otherwise node and edge counts are read back
         * from the route planner by region id, and stay 0 if no graph is found.
         */
        private void registerCompletedScan(RunningJob running, ScanRegistrar registrar,
                GeneratedChunkNavScanner.ScanResult scan) {
            NavRegionBuildJob job = running.job;
            job.startRegistering();
            try {
                registrar.register(job.region(), scan);
            } catch (java.util.concurrent.CancellationException ex) {
                job.cancel("stale coarse artifact discarded");
                return;
            }
            int nodes = 0;
            int edges = 0;
            for (RegionalNavGraph graph : RegionalRoutePlanner.graphsForDimension(job.region().dimensionKey())) {
                if (job.region().id().equals(graph.regionId())) {
                    nodes = graph.nodes().size();
                    edges = graph.edges().size();
                    break;
                }
            }
            completeJob(running, scan, nodes, edges);
        }

        /**
         * Header problems from an indexed scan downgrade the result to partial; on the legacy path
         * indexedHeaderFailures stays 0, so it always completes.
         */
        private void completeJob(RunningJob running, GeneratedChunkNavScanner.ScanResult scan, int nodes, int edges) {
            String message = "saved graph nodes=" + nodes + " edges=" + edges
                    + " loaded=" + scan.loadedChunks() + " generated=" + scan.generatedChunks()
                    + " skipped=" + scan.missingChunks();
            if (running.indexedHeaderFailures > 0) {
                running.job.partial(message + " headerProblems=" + running.indexedHeaderFailures
                        + " last=" + running.lastIndexedHeaderFailure);
            } else running.job.complete(message);
        }

        /**
         * All four config conditions must hold; the minimum chunk count is floored at 1, and any
         * config read error disables async extraction.
         */
        private static boolean shouldExtractAsync(NavRegion region) {
            if (region == null) return false;
            try {
                return TeamConfig.COMMON.perfEnabled.get()
                        && TeamConfig.COMMON.perfAsyncExecutionEnabled.get()
                        && TeamConfig.COMMON.perfAsyncNavGraphBuildEnabled.get()
                        && region.chunks().size() >= Math.max(1, TeamConfig.COMMON.perfAsyncNavGraphMinChunks.get());
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static String cleanMessage(String message) {
            return message == null || message.isBlank() ? "unknown" : message;
        }

        public synchronized int activeJobs() {
            int count = 0;
            for (RunningJob running : jobs.values()) if (!running.job.isTerminal()) count++;
            return count;
        }

        public synchronized Collection<NavRegionBuildJob> jobs() {
            List<NavRegionBuildJob> out = new ArrayList<>();
            for (RunningJob running : jobs.values()) out.add(running.job);
            return out;
        }

        public synchronized String diagnostics() {
            StringBuilder out = new StringBuilder("navbuild jobs=").append(jobs.size())
                    .append(" active=").append(activeJobs());
            for (RunningJob running : jobs.values()) {
                out.append(" | ").append(running.job.region().name())
                        .append(" state=").append(running.job.state())
                        .append(" ").append(running.job.progress().summary())
                        .append(" pendingReads=").append(running.pendingReads.size())
                        .append(" regionLeases=").append(running.indexedScan == null
                                ? 0 : running.indexedScan.unresolvedLeases())
                        .append(" elapsedMs=").append(running.job.elapsedMillis())
                        .append(" message=").append(running.job.message());
            }
            return out.append(" | indexedActive=").append(activeIndexedScans).toString();
        }

        public synchronized void clear() { clear("cleared"); }

        /**
         * Each job is cancelled and releases its slot, then the counters are reset outright, so
         * the next tick starts from an empty rotation.
         */
        public synchronized void clear(String reason) {
            for (RunningJob running : jobs.values()) {
                running.job.cancel(reason);
                cancelRunning(running);
            }
            jobs.clear();
            indexedRoundRobinOffset = 0;
            activeIndexedScans = 0;
        }

        private void cancelRunning(RunningJob running) {
            if (running == null) return;
            running.cancelFutures();
            releaseIndexedAdmission(running);
        }

        /**
         * The indexedAdmitted flag makes release idempotent, so close-and-release paths and
         * cancelRunning can both call it; the counter is floored at 0.
         */
        private void releaseIndexedAdmission(RunningJob running) {
            if (running == null || !running.indexedAdmitted) return;
            running.indexedAdmitted = false;
            activeIndexedScans = Math.max(0, activeIndexedScans - 1);
        }

        /**
         * Per-job scan state. The chunks iterator is drained only by the legacy path; the indexed
         * path keeps its own state in indexedScan, which is non-null only while this job holds a
         * scan slot.
         */
        private static final class RunningJob {
            private final NavRegionBuildJob job;
            private final Iterator<ChunkPos> chunks;
            private final Set<ChunkPos> scanned = new LinkedHashSet<>();
            private final List<PendingChunkRead> pendingReads = new ArrayList<>();
            private int loadedCount;
            private int generatedCount;
            private CompletableFuture<PreparedAsyncGraph> extractionFuture;
            private Supplier<PreparedAsyncGraph> extractionWork;
            private long extractionStartedNanos;
            private boolean extractionFallbackAttempted;
            private IndexedNavRegionScan indexedScan;
            private boolean indexedAdmitted;
            private int indexedHeaderFailures;
            private String lastIndexedHeaderFailure = "none";
            private RunningJob(NavRegionBuildJob job) {
                this.job = job;
                this.chunks = job.region().chunks().iterator();
            }

            /**
             * Cancels without interrupt and closes the indexed scan; releasing the scan slot is
             * left to cancelRunning.
             */
            private void cancelFutures() {
                if (extractionFuture != null) extractionFuture.cancel(false);
                extractionFuture = null;
                extractionWork = null;
                if (indexedScan != null) {
                    indexedScan.close();
                    indexedScan = null;
                }
                for (PendingChunkRead read : pendingReads) read.future().cancel(false);
                pendingReads.clear();
            }
        }

        private static AsyncChunkAvailability asAsync(ChunkAvailability availability) {
            if (availability == null) return null;
            return pos -> CompletableFuture.completedFuture(availability.availability(pos));
        }

        /**
         * Called only on futures that are already done; a null result, a cancelled future or an
         * exceptional future all count as MISSING.
         */
        private static GeneratedChunkNavScanner.Availability completedAvailability(
                CompletableFuture<GeneratedChunkNavScanner.Availability> future) {
            try {
                GeneratedChunkNavScanner.Availability state = future.getNow(GeneratedChunkNavScanner.Availability.MISSING);
                return state == null ? GeneratedChunkNavScanner.Availability.MISSING : state;
            } catch (java.util.concurrent.CancellationException | CompletionException ex) {
                return GeneratedChunkNavScanner.Availability.MISSING;
            }
        }

        /**
         * LOADED and GENERATED chunks join the scanned set and count as processed; every other
         * state counts as skipped, which later becomes the scan's missing count.
         */
        private static void recordAvailability(RunningJob running, ChunkPos chunk,
                                               GeneratedChunkNavScanner.Availability state) {
            if (state == GeneratedChunkNavScanner.Availability.LOADED) {
                running.scanned.add(chunk);
                running.loadedCount++;
                running.job.advanceProcessedChunks(1, 0);
            } else if (state == GeneratedChunkNavScanner.Availability.GENERATED) {
                running.scanned.add(chunk);
                running.generatedCount++;
                running.job.advanceProcessedChunks(1, 0);
            } else running.job.advanceProcessedChunks(0, 1);
        }
    }

    /**
     * A chunk whose availability lookup has not finished yet, kept until a later tick records it.
     */
    private record PendingChunkRead(ChunkPos chunk,
                                    CompletableFuture<GeneratedChunkNavScanner.Availability> future) {}

    /** Shared indexed-build time and chunk budget for one server tick. */
    static final class IndexedTickBudget {
        /**
         * The clock is injectable; the deadline is fixed at construction, so all dimensions in one
         * tick share the same end time.
         */
        private final LongSupplier nanoTime;
        private final long deadlineNanos;
        private int remainingChunks;
        private int admittedJobs;
        private boolean attemptedTurn;

        IndexedTickBudget(LongSupplier nanoTime, long budgetNanos, int chunkBudget) {
            this.nanoTime = nanoTime == null ? System::nanoTime : nanoTime;
            long now = this.nanoTime.getAsLong();
            this.deadlineNanos = now + Math.max(1L, budgetNanos);
            this.remainingChunks = Math.max(1, chunkBudget);
        }

        /**
         * Time is not checked until a turn has consumed budget, so one turn always runs; after
         * that the budget is exhausted when chunks reach 0 or the deadline passes.
         */
        boolean exhausted() {
            return remainingChunks <= 0 || (attemptedTurn && nanoTime.getAsLong() >= deadlineNanos);
        }

        int remainingChunks() { return Math.max(0, remainingChunks); }

        long deadlineForNextTurn() {
            return attemptedTurn ? deadlineNanos : Long.MAX_VALUE;
        }

        /**
         * Marks that a turn happened and subtracts the chunks consumed; negative counts are
         * ignored and the remainder is floored at 0.
         */
        void consume(int chunks) {
            attemptedTurn = true;
            remainingChunks = Math.max(0, remainingChunks - Math.max(0, chunks));
        }

        /**
         * Counts job visits per tick, not open scans; the 17th visit in one tick is refused.
         */
        boolean admitIndexedJob() {
            if (admittedJobs >= MAX_ACTIVE_INDEXED_JOBS) return false;
            admittedJobs++;
            return true;
        }
    }
    /**
     * Carries the exact scan the graph was built from, so commit and the completion message report
     * that scan's counts.
     */
    record PreparedAsyncGraph(GeneratedChunkNavScanner.ScanResult scan, PreparedGraph graph) {}
}
