package com.weldalin.apexcore.nav;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registry of the nav regions of every dimension. Regions are restored from NavRegionSavedData when
 * the server starts, and every change is mirrored into TacticalWorldRevisionTracker. The tracker is
 * always called outside this class's lock, because the tracker calls get() while holding its own.
 */
@Mod.EventBusSubscriber(modid = "apexcore")
public final class NavRegionManager {
    /**
     * ChunkSelectionBounds.count reports Integer.MAX_VALUE for a selection that does not fit in an
     * int, so that count is refused as well.
     */
    private static final int MAX_REGION_CHUNKS = Integer.MAX_VALUE - 1;
    /** Regions per dimension key, in creation order. */
    private static final Map<String, Map<UUID, NavRegion>> REGIONS = new LinkedHashMap<>();

    private NavRegionManager() {
    }

    public static ValidationResult validateChunkCount(int chunkCount) {
        if (chunkCount <= 0) return ValidationResult.invalid("select at least one chunk");
        if (chunkCount > MAX_REGION_CHUNKS) {
            return ValidationResult.invalid("selection has " + chunkCount + " chunks, above the limit of "
                    + MAX_REGION_CHUNKS);
        }
        return ValidationResult.ok();
    }

    /**
     * minY must lie below maxY (the saved form rejects equal bounds too), and both must stay inside
     * the level's height range.
     */
    public static ValidationResult validateBounds(int minY, int maxY, int levelMinY, int levelMaxY) {
        if (minY >= maxY) {
            return ValidationResult.invalid("minY (" + minY + ") must be below maxY (" + maxY + ")");
        }
        if (minY < levelMinY || maxY > levelMaxY) {
            return ValidationResult.invalid("Y range " + minY + ".." + maxY + " is outside the world height "
                    + levelMinY + ".." + levelMaxY);
        }
        return ValidationResult.ok();
    }

    /**
     * Validates, registers and returns a new region with a fresh id. Invalid input throws
     * IllegalArgumentException with the validation message. The caller persists the snapshot.
     */
    public static NavRegion create(String name, String dimensionKey, Set<ChunkPos> chunks, int minY, int maxY,
                                   int levelMinY, int levelMaxY, UUID createdBy, long createdTick) {
        if (dimensionKey == null || dimensionKey.isBlank()) throw new IllegalArgumentException("Dimension is required");
        ValidationResult count = validateChunkCount(chunks == null ? 0 : chunks.size());
        if (!count.isValid()) throw new IllegalArgumentException(count.message());
        ValidationResult bounds = validateBounds(minY, maxY, levelMinY, levelMaxY);
        if (!bounds.isValid()) throw new IllegalArgumentException(bounds.message());
        UUID id = UUID.randomUUID();
        String regionName = name == null || name.isBlank() ? "Nav Region " + id.toString().substring(0, 8) : name;
        // Regions are created active; the saved data stores this flag as "active".
        NavRegion region = new NavRegion(id, regionName, dimensionKey, chunks, minY, maxY, createdBy, createdTick, true);
        synchronized (NavRegionManager.class) {
            REGIONS.computeIfAbsent(dimensionKey, ignored -> new LinkedHashMap<>()).put(id, region);
        }
        TacticalWorldRevisionTracker.registerRegion(region);
        return region;
    }

    /** Unregisters a region that create registered. The caller persists the snapshot. */
    public static void remove(String dimensionKey, UUID regionId) {
        synchronized (NavRegionManager.class) {
            Map<UUID, NavRegion> regions = REGIONS.get(dimensionKey);
            if (regions != null) regions.remove(regionId);
        }
        TacticalWorldRevisionTracker.unregisterRegion(dimensionKey, regionId);
    }

    /** The first region of the dimension with the same chunk set and Y bounds. */
    public static synchronized Optional<NavRegion> findEquivalent(String dimensionKey, Set<ChunkPos> chunks, int minY, int maxY) {
        if (dimensionKey == null || chunks == null || chunks.isEmpty()) return Optional.empty();
        for (NavRegion region : REGIONS.getOrDefault(dimensionKey, Map.of()).values()) {
            if (region.minY() == minY && region.maxY() == maxY && sameChunks(region.chunks(), chunks)) {
                return Optional.of(region);
            }
        }
        return Optional.empty();
    }

    public static synchronized Optional<NavRegion> get(String dimensionKey, UUID regionId) {
        if (dimensionKey == null || regionId == null) return Optional.empty();
        return Optional.ofNullable(REGIONS.getOrDefault(dimensionKey, Map.of()).get(regionId));
    }

    public static synchronized List<NavRegion> list(String dimensionKey) {
        return List.copyOf(REGIONS.getOrDefault(dimensionKey, Map.of()).values());
    }

    /** All regions of all dimensions, the form NavRegionSavedData stores. */
    public static synchronized Snapshot snapshot() {
        List<NavRegion> all = new ArrayList<>();
        REGIONS.values().forEach(regions -> all.addAll(regions.values()));
        return new Snapshot(all);
    }

    /**
     * Identifies a region's selection: dimension, Y bounds and chunks. A rectangle is named by its
     * corners; any other chunk set by its size and a hash of its sorted positions.
     */
    public static String regionSignature(NavRegion region) {
        if (region == null) return "";
        RectangularChunkSet rectangle = RectangularChunkSet.covering(region.chunks());
        String chunks = rectangle != null
                ? "rect:" + rectangle.minX() + "," + rectangle.minZ() + "," + rectangle.maxX() + "," + rectangle.maxZ()
                : "set:" + region.chunks().size() + ":" + chunkHash(region.chunks());
        return region.dimensionKey() + "|" + region.minY() + ".." + region.maxY() + "|" + chunks;
    }

    /** Restores the saved regions of this world and re-registers their persisted graphs. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        Snapshot saved = NavRegionSavedData.get(server).snapshot();
        replaceAll(saved);
        for (PersistentRegionalNavArtifact artifact
                : NavGraphSavedData.validArtifactsForRegions(NavGraphSavedData.get(server).artifacts())) {
            RegionalRoutePlanner.registerGraph(artifact.metadata().dimensionKey(), artifact.graph());
        }
    }

    /** Regions belong to one world, so nothing is carried into the next server start. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        replaceAll(new Snapshot(List.of()));
        RegionalRoutePlanner.clear();
    }

    /** A block change bumps the revision of its chunk; the regions covering it rebuild once the edits settle. */
    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            rebuildChanged(level, () -> TacticalWorldRevisionTracker.onBlockChanged(level, event.getPos()));
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        onChunkLifecycle(event);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        onChunkLifecycle(event);
    }

    private static void onChunkLifecycle(ChunkEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            rebuildChanged(level, () -> TacticalWorldRevisionTracker.onChunkLifecycle(level, event.getChunk().m_7697_()));
        }
    }

    /** The tracker raises the maximum revision of exactly the regions whose chunks changed; those are marked dirty. */
    private static void rebuildChanged(ServerLevel level, Runnable change) {
        List<NavRegion> regions = list(level.m_46472_().m_135782_().toString());
        long[] before = new long[regions.size()];
        for (int i = 0; i < before.length; i++) before[i] = TacticalWorldRevisionTracker.maxRevision(regions.get(i));
        change.run();
        for (int i = 0; i < before.length; i++) {
            if (TacticalWorldRevisionTracker.maxRevision(regions.get(i)) > before[i]) {
                NavRegionBuildScheduler.markDirty(regions.get(i), level.m_46467_());
            }
        }
    }

    private static void replaceAll(Snapshot snapshot) {
        synchronized (NavRegionManager.class) {
            REGIONS.clear();
            for (NavRegion region : snapshot.regions()) {
                if (region != null) {
                    REGIONS.computeIfAbsent(region.dimensionKey(), ignored -> new LinkedHashMap<>()).put(region.id(), region);
                }
            }
        }
        TacticalWorldRevisionTracker.rebuildIndex(snapshot);
    }

    private static boolean sameChunks(Set<ChunkPos> a, Set<ChunkPos> b) {
        if (a.size() != b.size()) return false;
        RectangularChunkSet ra = RectangularChunkSet.covering(a);
        RectangularChunkSet rb = RectangularChunkSet.covering(b);
        // Two filled rectangles are equal when their corners are; a rectangle never equals a
        // set with gaps of the same size.
        if (ra != null || rb != null) {
            return ra != null && rb != null && ra.minX() == rb.minX() && ra.minZ() == rb.minZ()
                    && ra.maxX() == rb.maxX() && ra.maxZ() == rb.maxZ();
        }
        return a.containsAll(b);
    }

    private static String chunkHash(Set<ChunkPos> chunks) {
        List<ChunkPos> sorted = new ArrayList<>(chunks);
        sorted.sort(Comparator.<ChunkPos>comparingInt(pos -> pos.f_45578_).thenComparingInt(pos -> pos.f_45579_));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (ChunkPos chunk : sorted) {
                digest.update((chunk.f_45578_ + "," + chunk.f_45579_ + ";").getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest(), 0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public record Snapshot(List<NavRegion> regions) {
        public Snapshot {
            regions = regions == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(regions));
        }
    }

    public record ValidationResult(boolean isValid, String message) {
        static ValidationResult ok() {
            return new ValidationResult(true, "");
        }

        static ValidationResult invalid(String message) {
            return new ValidationResult(false, message);
        }
    }
}
