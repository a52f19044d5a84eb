/*
 * Keeps a process-wide, synchronized record of which chunks each registered navigation region
 * watches, plus a revision number for every watched chunk, so callers can tell whether world
 * changes touched a region since they last looked. Regions are registered one at a time or
 * replaced together from a manager snapshot. Regions at or below the eager limit are indexed per
 * chunk, including a one-chunk border; larger ones are indexed only per dimension. Block and chunk
 * events feed markChanged, which stamps the chunk with the next global sequence value and raises
 * the maximum of each affected region.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class TacticalWorldRevisionTracker {
    /**
     * Revision for each watched chunk; 0 means the chunk is watched but unchanged since it was
     * first indexed. An entry is dropped once no region tracks its chunk.
     */
    private static final Map<DimensionChunk, Long> REVISIONS = new LinkedHashMap<>();
    /**
     * Maps a chunk to the ids of eagerly indexed regions whose captured chunks (the region plus
     * its border) contain it. Each set is stored as an immutable copy and is replaced, never
     * edited in place.
     */
    private static final Map<DimensionChunk, Set<UUID>> REGION_INDEX = new LinkedHashMap<>();
    /**
     * Maps a dimension key to the ids of regions above the eager limit; these regions have no
     * per-chunk entries.
     */
    private static final Map<String, Set<UUID>> LAZY_REGION_INDEX = new LinkedHashMap<>();
    /**
     * Highest revision in any captured chunk of each region. It stays 0 for lazily tracked regions
     * because markChanged only reaches regions listed in the per-chunk index.
     */
    private static final Map<DimensionRegion, Long> REGION_MAX_REVISIONS = new LinkedHashMap<>();
    private static final Map<DimensionRegion, NavRegion> REGISTERED_REGIONS = new LinkedHashMap<>();
    /**
     * Regions with more chunks than this go into the lazy index and capture no chunks.
     */
    private static final int MAX_EAGER_INDEX_CHUNKS = 40_000;
    /**
     * One counter shared by all chunks, so a later change anywhere always gets a larger revision
     * than any earlier one.
     */
    private static long revisionSequence;
    /**
     * Rises on every recorded chunk change and on every registration change.
     */
    private static long mutationGeneration;
    /**
     * Rises only when the set of registered regions changes.
     */
    private static long lifecycleGeneration;

    private TacticalWorldRevisionTracker() {
    }

    /**
     * Reads the system property on every call. Any value other than "false" (in any letter case)
     * leaves tracking on, and so does a missing property.
     */
    public static boolean enabled() {
        return !"false".equalsIgnoreCase(System.getProperty(
                "teammanagement.tacticalMutationTracking", "true"));
    }

    /**
     * Replaces all registrations with the snapshot's regions, keyed by dimension and id, so a
     * later duplicate overwrites an earlier one. If the result equals the current registrations
     * (by NavRegion equals), nothing is rebuilt and neither generation moves. Otherwise the
     * indexes are rebuilt, chunks that are still tracked keep their revisions, and chunks no
     * region covers lose theirs.
     */
    public static synchronized void rebuildIndex(NavRegionManager.Snapshot snapshot) {
        Map<DimensionRegion, NavRegion> replacement = new LinkedHashMap<>();
        if (snapshot != null) {
            for (NavRegion region : snapshot.regions()) {
                if (region != null) {
                    replacement.put(new DimensionRegion(region.dimensionKey(), region.id()), region);
                }
            }
        }
        if (REGISTERED_REGIONS.equals(replacement)) {
            return;
        }
        REGION_INDEX.clear();
        LAZY_REGION_INDEX.clear();
        REGION_MAX_REVISIONS.clear();
        REGISTERED_REGIONS.clear();
        replacement.values().forEach(TacticalWorldRevisionTracker::registerRegionInternal);
        // Runs after re-registering, so chunks covered by the new set keep their earlier
        // revisions.
        REVISIONS.keySet().removeIf(key -> !trackedByAnyRegion(key));
        mutationGeneration++;
        lifecycleGeneration++;
    }

    /**
     * Adds or replaces one region; registering a region equal to the current one does nothing. On
     * replacement, the old entry is removed without pruning, the new region is indexed, and only
     * then are untracked chunks pruned. As a result, chunks in both the old and new footprint keep
     * their revision, and the new region's maximum starts from it.
     */
    public static synchronized void registerRegion(NavRegion region) {
        if (region == null) return;
        DimensionRegion key = new DimensionRegion(region.dimensionKey(), region.id());
        NavRegion current = REGISTERED_REGIONS.get(key);
        if (region.equals(current)) {
            return;
        }
        if (current != null) {
            unregisterRegionInternal(region.dimensionKey(), region.id(), false);
        }
        registerRegionInternal(region);
        REVISIONS.keySet().removeIf(revisionKey -> !trackedByAnyRegion(revisionKey));
        mutationGeneration++;
        lifecycleGeneration++;
    }

    /**
     * Returns quietly for null arguments or an unknown region, leaving both generations untouched.
     */
    public static synchronized void unregisterRegion(String dimensionKey, UUID regionId) {
        if (dimensionKey == null || regionId == null) return;
        if (!unregisterRegionInternal(dimensionKey, regionId, true)) {
            return;
        }
        mutationGeneration++;
        lifecycleGeneration++;
    }

    /**
     * Returns false when the region was not registered. Both index kinds are rewritten with fresh
     * immutable sets, and per-chunk entries left with no region are removed. Only entries in the
     * same dimension are examined.
     */
    private static boolean unregisterRegionInternal(
            String dimensionKey, UUID regionId, boolean pruneRevisions) {
        if (REGISTERED_REGIONS.remove(new DimensionRegion(dimensionKey, regionId)) == null) {
            return false;
        }
        REGION_MAX_REVISIONS.remove(new DimensionRegion(dimensionKey, regionId));
        Set<UUID> lazy = new LinkedHashSet<>(LAZY_REGION_INDEX.getOrDefault(
                dimensionKey, Set.of()));
        lazy.remove(regionId);
        if (lazy.isEmpty()) {
            LAZY_REGION_INDEX.remove(dimensionKey);
        } else {
            LAZY_REGION_INDEX.put(dimensionKey, Set.copyOf(lazy));
        }
        REGION_INDEX.entrySet().removeIf(entry -> {
            if (!dimensionKey.equals(entry.getKey().dimensionKey())) {
                return false;
            }
            Set<UUID> ids = new LinkedHashSet<>(entry.getValue());
            ids.remove(regionId);
            if (ids.isEmpty()) return true;
            entry.setValue(Set.copyOf(ids));
            return false;
        });
        // registerRegion passes false so that overlapping chunks keep their revisions until the
        // replacement has been indexed.
        if (pruneRevisions) {
            REVISIONS.keySet().removeIf(key -> !trackedByAnyRegion(key));
        }
        return true;
    }

    /**
     * Maps the block position to its chunk and forwards to markChanged, passing the level's
     * dimension key and its m_46467_ value as the tick.
     */
    public static void onBlockChanged(ServerLevel level, BlockPos pos) {
        if (!enabled() || level == null || pos == null) return;
        String dimensionKey = level.m_46472_().m_135782_().toString();
        long now = level.m_46467_();
        markChanged(dimensionKey, new ChunkPos(pos), now);
    }

    public static void onChunkLifecycle(ServerLevel level, ChunkPos chunk) {
        if (!enabled() || level == null || chunk == null) return;
        String dimensionKey = level.m_46472_().m_135782_().toString();
        long now = level.m_46467_();
        markChanged(dimensionKey, chunk, now);
    }

    /**
     * When no eagerly indexed region's captured chunks include this chunk, returns an empty set
     * and changes no revision or generation. Otherwise the chunk gets the next global revision,
     * each listed region's maximum is raised to it, and mutationGeneration rises. Example: with
     * the sequence at 7 and the chunk watched by regions A and B, the chunk becomes 8 and both
     * maxima become at least 8.
     */
    public static synchronized Set<UUID> markChanged(String dimensionKey, ChunkPos chunk, long nowTick) {
        if (!enabled() || dimensionKey == null || chunk == null) return Set.of();
        DimensionChunk key = new DimensionChunk(dimensionKey, chunk.f_45578_, chunk.f_45579_);
        Set<UUID> combined = new LinkedHashSet<>(REGION_INDEX.getOrDefault(key, Set.of()));
        if (combined.isEmpty()) return Set.of();
        long revision = ++revisionSequence;
        REVISIONS.put(key, revision);
        for (UUID regionId : combined) {
            DimensionRegion regionKey = new DimensionRegion(dimensionKey, regionId);
            REGION_MAX_REVISIONS.merge(regionKey, revision, Math::max);
        }
        mutationGeneration++;
        return Set.copyOf(combined);
    }

    /**
     * Maps each captured chunk of the region to its current revision, using 0 for chunks with no
     * entry. The map is empty for a null region or a lazily tracked one.
     */
    public static synchronized Map<ChunkPos, Long> revisionSnapshot(NavRegion region) {
        if (region == null) return Map.of();
        Map<ChunkPos, Long> out = new LinkedHashMap<>();
        for (ChunkPos chunk : capturedChunks(region)) {
            out.put(chunk, REVISIONS.getOrDefault(new DimensionChunk(
                    region.dimensionKey(), chunk.f_45578_, chunk.f_45579_), 0L));
        }
        return Map.copyOf(out);
    }

    /**
     * True only when the current snapshot equals the expected map exactly. A single marked chunk
     * in the captured area, or a change in the region's chunk set, makes it false.
     */
    public static synchronized boolean matches(NavRegion region, Map<ChunkPos, Long> expected) {
        return region != null && expected != null && revisionSnapshot(region).equals(expected);
    }

    /**
     * A cheaper change check than matches: a stored maximum above a remembered one means some
     * captured chunk has changed since. Unregistered regions report 0.
     */
    public static synchronized long maxRevision(NavRegion region) {
        return region == null
                ? 0L
                : REGION_MAX_REVISIONS.getOrDefault(new DimensionRegion(
                region.dimensionKey(), region.id()), 0L);
    }

    // Region chunks plus a one-chunk border, sorted by x then z; empty for regions tracked lazily.
    public static List<ChunkPos> capturedChunks(NavRegion region) {
        if (region == null) return List.of();
        // Lazily tracked regions capture nothing, so they get no per-chunk index entries and an
        // empty revision snapshot.
        if (region.chunks().size() > MAX_EAGER_INDEX_CHUNKS) {
            return List.of();
        }
        Set<ChunkPos> expanded = new LinkedHashSet<>();
        List<ChunkPos> selected = new ArrayList<>(region.chunks());
        selected.sort(Comparator.<ChunkPos>comparingInt(pos -> pos.f_45578_)
                .thenComparingInt(pos -> pos.f_45579_));
        for (ChunkPos chunk : selected) {
            // The set absorbs overlaps between neighbours. Example: region chunks (0,0) and (1,0)
            // expand to the 12 chunks from (-1,-1) to (2,1).
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    expanded.add(new ChunkPos(chunk.f_45578_ + dx, chunk.f_45579_ + dz));
                }
            }
        }
        return expanded.stream()
                .sorted(Comparator.<ChunkPos>comparingInt(pos -> pos.f_45578_)
                        .thenComparingInt(pos -> pos.f_45579_))
                .toList();
    }

    /**
     * Counts per-chunk index keys, border chunks included; lazily tracked regions add nothing.
     */
    public static synchronized int trackedChunkCount() {
        return REGION_INDEX.size();
    }

    public static synchronized long generation() {
        return mutationGeneration;
    }

    public static synchronized long lifecycleGeneration() {
        return lifecycleGeneration;
    }

    /**
     * Returns every map and counter to its starting state, including the revision sequence.
     */
    public static synchronized void clearForTest() {
        REVISIONS.clear();
        REGION_INDEX.clear();
        LAZY_REGION_INDEX.clear();
        REGION_MAX_REVISIONS.clear();
        REGISTERED_REGIONS.clear();
        revisionSequence = 0L;
        mutationGeneration = 0L;
        lifecycleGeneration = 0L;
    }

    /**
     * Only adds entries; callers clear the maps or unregister any earlier entry for the same key
     * first.
     */
    private static void registerRegionInternal(NavRegion region) {
        if (region == null) return;
        DimensionRegion regionKey = new DimensionRegion(region.dimensionKey(), region.id());
        REGISTERED_REGIONS.put(regionKey, region);
        if (region.chunks().size() > MAX_EAGER_INDEX_CHUNKS) {
            // Too large to index per chunk; only remember the region per dimension.
            Set<UUID> ids = new LinkedHashSet<>(LAZY_REGION_INDEX.getOrDefault(region.dimensionKey(), Set.of()));
            ids.add(region.id());
            LAZY_REGION_INDEX.put(region.dimensionKey(), Set.copyOf(ids));
            REGION_MAX_REVISIONS.put(regionKey, 0L);
            return;
        }
        long maxRevision = 0L;
        for (ChunkPos chunk : capturedChunks(region)) {
            DimensionChunk key = new DimensionChunk(
                    region.dimensionKey(), chunk.f_45578_, chunk.f_45579_);
            Set<UUID> ids = new LinkedHashSet<>(REGION_INDEX.getOrDefault(key, Set.of()));
            ids.add(region.id());
            REGION_INDEX.put(key, Set.copyOf(ids));
            // putIfAbsent keeps a revision already recorded for a chunk another region watches, so
            // the new region's maximum reflects earlier changes there.
            REVISIONS.putIfAbsent(key, 0L);
            maxRevision = Math.max(maxRevision, REVISIONS.getOrDefault(key, 0L));
        }
        REGION_MAX_REVISIONS.put(regionKey, maxRevision);
    }

    /**
     * A chunk counts as tracked if it is in the per-chunk index. It also counts if a lazily
     * indexed region in its dimension, as returned by NavRegionManager.get, lists it among its own
     * chunks (border not included).
     */
    private static boolean trackedByAnyRegion(DimensionChunk key) {
        if (REGION_INDEX.containsKey(key)) return true;
        for (UUID regionId : LAZY_REGION_INDEX.getOrDefault(key.dimensionKey(), Set.of())) {
            NavRegion region = NavRegionManager.get(key.dimensionKey(), regionId).orElse(null);
            if (region != null && region.chunks().contains(new ChunkPos(key.x(), key.z()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record equality on dimension and coordinates lets a newly built key find existing map
     * entries.
     */
    private record DimensionChunk(String dimensionKey, int x, int z) {
    }

    private record DimensionRegion(String dimensionKey, UUID regionId) {
    }
}
