/*
 * Immutable record of one persisted tile. The compact constructor checks that key, metadata and
 * atlas belong to one region and that metadata and atlas share a content hash. It then rewrites
 * entrances and seamPortals into null-free, de-duplicated, sorted and capped collections, so equal
 * inputs give equal records. matches hands validity against a region to the metadata.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Persisted nav tile: key, core chunk bounds, metadata, tactical atlas and
 * normalized entrances and seam portals.
 */
public record PersistentNavTileArtifact(
        NavTileKey key,
        int coreMinChunkX,
        int coreMaxChunkX,
        int coreMinChunkZ,
        int coreMaxChunkZ,
        NavGraphMetadata metadata,
        TacticalPlaceAtlas tacticalAtlas,
        Map<UUID, List<BlockPos>> entrances,
        List<NavTilePortal> seamPortals) {
    public PersistentNavTileArtifact {
        if (key == null || metadata == null || tacticalAtlas == null) {
            throw new IllegalArgumentException(
                    "Tile key, metadata, and tactical atlas are required");
        }
        // Region ids are compared through the key, so the key's region id must not be null or this
        // throws.
        if (!key.regionId().equals(metadata.regionId())
                || !key.regionId().equals(tacticalAtlas.regionId())) {
            throw new IllegalArgumentException(
                    "Tile components belong to different regions");
        }
        // The hashes must be exactly equal, with no exemption for blank values.
        if (!metadata.contentHash().equals(tacticalAtlas.contentHash())) {
            throw new IllegalArgumentException(
                    "Tile metadata and atlas content hashes do not match");
        }
        // Entries with a null place id are dropped, and a null position list becomes empty. Inside
        // each list, nulls and duplicates are removed, the rest are sorted by the three BlockPos
        // int accessors in the order shown, and only the first 64 after sorting are kept.
        Map<UUID, List<BlockPos>> normalized = new LinkedHashMap<>();
        if (entrances != null) {
            entrances.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        if (entry.getKey() == null) {
                            return;
                        }
                        normalized.put(
                                entry.getKey(),
                                entry.getValue() == null
                                        ? List.of()
                                        : entry.getValue().stream()
                                        .filter(Objects::nonNull)
                                        .distinct()
                                        .sorted(Comparator
                                                .comparingInt(BlockPos::m_123342_)
                                                .thenComparingInt(BlockPos::m_123343_)
                                                .thenComparingInt(BlockPos::m_123341_))
                                        .limit(64)
                                        .toList());
                    });
        }
        // The result is an unmodifiable copy, so the record's map cannot be changed afterwards.
        entrances = Map.copyOf(normalized);
        // Null portals and equal duplicates are removed. The rest are sorted by side ordinal, then
        // y, z and x, and capped at 4096, keeping the lowest in that order.
        seamPortals = seamPortals == null
                ? List.of()
                : seamPortals.stream()
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator
                        .comparing((NavTilePortal portal) -> portal.side()
                                .ordinal())
                        .thenComparingInt(NavTilePortal::y)
                        .thenComparingInt(NavTilePortal::z)
                        .thenComparingInt(NavTilePortal::x))
                .limit(4096)
                .toList();
    }

    public boolean matches(NavRegion region) {
        // Callers may pass null when a region is missing, and the result then rests on the
        // metadata's handling of null.
        return metadata.matches(region);
    }

    public List<BlockPos> entrancesFor(UUID placeId) {
        // A place with no recorded entrances gives an empty list rather than null.
        return entrances.getOrDefault(placeId, List.of());
    }
}
