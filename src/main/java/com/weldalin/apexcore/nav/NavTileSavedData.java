/*
 * Keeps a map of persisted nav tiles keyed by tile key, rebuilt from a "tiles" list by load and
 * written back in key order by m_7176_. Every public method is synchronized on the instance, so
 * queries and mutations from different threads see one consistent map. Each change that alters the
 * map raises mutationGeneration and calls m_77762_, and callers can compare generation values to
 * tell whether the tiles changed. Validity is judged per tile by passing the region that
 * NavRegionManager returns for the tile's dimension and region id into the tile's matches check.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-level storage of persisted nav tiles, keyed by tile key.
 */
public final class NavTileSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavTileSavedData.class);
    private static final String DATA_NAME = "teammanagement_nav_tiles";

    /**
     * Holds one tile per key: upserting a key that already exists replaces its tile. Insertion
     * order is not what gets saved, because m_7176_ sorts by key.
     */
    private final Map<NavTileKey, PersistentNavTileArtifact> tiles = new LinkedHashMap<>();
    /**
     * Not written by m_7176_, so it starts over on each load: a new instance reads 0, and a loaded
     * one reads 1 before any further change.
     */
    private long mutationGeneration;

    public static NavTileSavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Server is required");
        }
        return server.m_129783_()
                .m_8895_()
                .m_164861_(
                        NavTileSavedData::load,
                        NavTileSavedData::new,
                        DATA_NAME);
    }

    /**
     * Entries are decoded one at a time, so a malformed entry is logged and skipped without losing
     * the rest. If two entries share a key, the later one wins.
     */
    static NavTileSavedData load(CompoundTag root) {
        NavTileSavedData data = new NavTileSavedData();
        // 9 = list tag, 10 = compound tag
        if (root == null || !root.m_128425_("tiles", 9)) {
            return data;
        }
        ListTag list = root.m_128437_("tiles", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                PersistentNavTileArtifact tile = NavTileArtifactSerializer
                        .decodeOrThrow(list.m_128728_(i));
                data.tiles.put(tile.key(), tile);
            } catch (RuntimeException exception) {
                LOGGER.warn(
                        "Skipping malformed persisted nav tile at index {}",
                        i,
                        exception);
            }
        }
        // Raised even when no entry decoded, so a loaded instance always reports a generation
        // above a freshly constructed one.
        data.mutationGeneration++;
        return data;
    }

    public synchronized void upsert(PersistentNavTileArtifact tile) {
        if (tile == null) {
            return;
        }
        tiles.put(tile.key(), tile);
        mutationGeneration++;
        m_77762_();
    }

    public synchronized void removeRegion(UUID regionId) {
        if (regionId == null) {
            return;
        }
        // removeIf returns true only when something was removed, so removing a region with no
        // tiles leaves the generation unchanged.
        if (tiles.entrySet().removeIf(entry -> regionId.equals(entry.getKey().regionId()))) {
            mutationGeneration++;
            m_77762_();
        }
    }

    public synchronized List<PersistentNavTileArtifact> tilesForRegion(UUID regionId) {
        if (regionId == null) {
            return List.of();
        }
        // Sorting by key gives callers a stable order no matter how the tiles were inserted.
        return tiles.values().stream()
                .filter(tile -> regionId.equals(tile.key().regionId()))
                .sorted(Comparator.comparing(PersistentNavTileArtifact::key))
                .toList();
    }

    public synchronized List<PersistentNavTileArtifact> validTilesForDimension(String dimensionKey) {
        List<PersistentNavTileArtifact> out = new ArrayList<>();
        for (PersistentNavTileArtifact tile : tiles.values()) {
            // A null dimensionKey never equals a stored key, so it yields an empty list. When a
            // tile's region is missing from NavRegionManager, null is passed to matches.
            if (!tile.metadata().dimensionKey().equals(dimensionKey)) {
                continue;
            }
            NavRegion region = NavRegionManager.get(
                    dimensionKey,
                    tile.key().regionId()).orElse(null);
            if (tile.matches(region)) {
                out.add(tile);
            }
        }
        // The returned list is an unmodifiable copy, so callers cannot alter it through the map.
        return List.copyOf(out);
    }

    public synchronized long mutationGeneration() {
        return mutationGeneration;
    }

    public synchronized boolean hasValidTile(NavTileKey key, NavRegion region) {
        PersistentNavTileArtifact tile = tiles.get(key);
        // An unknown key gives false without consulting the region.
        return tile != null && tile.matches(region);
    }

    public synchronized int validTileCount(NavRegion region) {
        if (region == null) {
            return 0;
        }
        int count = 0;
        for (PersistentNavTileArtifact tile : tiles.values()) {
            // The region id check comes first, so a tile from another region is never counted even
            // if its metadata would match.
            if (region.id().equals(tile.key().regionId()) && tile.matches(region)) {
                count++;
            }
        }
        return count;
    }

    public synchronized String diagnostics() {
        int valid = 0;
        int places = 0;
        for (PersistentNavTileArtifact tile : tiles.values()) {
            NavRegion region = NavRegionManager.get(
                    tile.metadata().dimensionKey(),
                    tile.key().regionId()).orElse(null);
            if (tile.matches(region)) {
                valid++;
            }
            // Places are summed over every stored tile, valid or not. For example, three tiles
            // with 4, 6 and 0 places, two of them valid, give "navtiles stored=3 valid=2
            // places=10".
            places += tile.tacticalAtlas().places().size();
        }
        return "navtiles stored="
                + tiles.size()
                + " valid="
                + valid
                + " places="
                + places;
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag root) {
        // load does not read schemaVersion back.
        root.m_128405_("schemaVersion", 1);
        ListTag list = new ListTag();
        // Sorting by key makes the saved list order deterministic regardless of insertion order.
        tiles.values().stream()
                .sorted(Comparator.comparing(PersistentNavTileArtifact::key))
                .forEach(tile -> list.add(NavTileArtifactSerializer.encode(tile)));
        root.m_128365_("tiles", list);
        return root;
    }
}
