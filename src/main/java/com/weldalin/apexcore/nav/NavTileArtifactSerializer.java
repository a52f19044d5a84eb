/*
 * Converts a persisted nav tile artifact to and from an NBT compound. encode writes schema version
 * 1, the tile key, the core chunk bounds, then metadata and the tactical atlas through their own
 * serializers, followed by entrance positions per place and the seam portals. decodeOrThrow reads
 * the same keys back into a PersistentNavTileArtifact and throws IllegalArgumentException when the
 * region id, metadata or atlas is missing or malformed.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlasSerializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** NBT schema for a persisted nav tile artifact. */
final class NavTileArtifactSerializer {
    private NavTileArtifactSerializer() {}

    static CompoundTag encode(PersistentNavTileArtifact artifact) {
        CompoundTag root = new CompoundTag();
        root.m_128405_("schemaVersion", 1);
        root.m_128362_("regionId", artifact.key().regionId());
        root.m_128405_("tileX", artifact.key().tileX());
        root.m_128405_("tileZ", artifact.key().tileZ());
        root.m_128405_("coreMinChunkX", artifact.coreMinChunkX());
        root.m_128405_("coreMaxChunkX", artifact.coreMaxChunkX());
        root.m_128405_("coreMinChunkZ", artifact.coreMinChunkZ());
        root.m_128405_("coreMaxChunkZ", artifact.coreMaxChunkZ());
        root.m_128365_("metadata", RegionalNavGraphSerializer.encodeMetadata(artifact.metadata()));
        root.m_128365_("tacticalAtlas", TacticalPlaceAtlasSerializer.encode(artifact.tacticalAtlas()));
        ListTag entranceEntries = new ListTag();
        // Each map entry becomes one compound holding the place id and its positions in list
        // order; the map's iteration order fixes the order of entries in the tag.
        artifact.entrances().forEach((placeId, points) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("placeId", placeId);
            ListTag positions = new ListTag();
            for (BlockPos point : points) {
                CompoundTag position = new CompoundTag();
                position.m_128405_("x", point.m_123341_());
                position.m_128405_("y", point.m_123342_());
                position.m_128405_("z", point.m_123343_());
                positions.add(position);
            }
            entry.m_128365_("positions", positions);
            entranceEntries.add(entry);
        });
        root.m_128365_("entrances", entranceEntries);
        ListTag portals = new ListTag();
        for (com.weldalin.apexcore.nav.NavTilePortal portal : artifact.seamPortals()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("x", portal.x());
            entry.m_128405_("y", portal.y());
            entry.m_128405_("z", portal.z());
            // Sides are stored by enum constant name, so decoding depends on the names in
            // NavTilePortal.Side staying unchanged.
            entry.m_128359_("side", portal.side().name());
            portals.add(entry);
        }
        root.m_128365_("seamPortals", portals);
        return root;
    }

    static PersistentNavTileArtifact decodeOrThrow(CompoundTag root) {
        // 10 = compound tag
        if (root == null || !root.m_128403_("regionId") || !root.m_128425_("metadata", 10)
                || !root.m_128425_("tacticalAtlas", 10)) {
            throw new IllegalArgumentException("Persisted nav tile is missing required fields");
        }
        UUID regionId = root.m_128342_("regionId");
        NavGraphMetadata metadata = RegionalNavGraphSerializer.decodeMetadata(root.m_128469_("metadata"));
        // A null from decodeMetadata becomes the same exception type as a missing field, so
        // callers handle a single failure style.
        if (metadata == null) throw new IllegalArgumentException("Persisted nav tile metadata is malformed");
        TacticalPlaceAtlas atlas =
                TacticalPlaceAtlasSerializer.decodeOrThrow(root.m_128469_("tacticalAtlas"));
        // LinkedHashMap keeps entrances in the order they were written.
        Map<UUID, List<BlockPos>> entrances = new LinkedHashMap<>();
        ListTag entranceEntries = root.m_128437_("entrances", 10);
        for (int i = 0; i < entranceEntries.size(); i++) {
            CompoundTag entry = entranceEntries.m_128728_(i);
            // Entries without a place id are skipped instead of failing the tile.
            if (!entry.m_128403_("placeId")) continue;
            List<BlockPos> points = new ArrayList<>();
            ListTag positions = entry.m_128437_("positions", 10);
            for (int j = 0; j < positions.size(); j++) {
                CompoundTag position = positions.m_128728_(j);
                points.add(new BlockPos(position.m_128451_("x"), position.m_128451_("y"), position.m_128451_("z")));
            }
            // A repeated place id replaces the earlier position list, since the map keeps one list
            // per id.
            entrances.put(entry.m_128342_("placeId"), points);
        }
        List<com.weldalin.apexcore.nav.NavTilePortal> portals = new ArrayList<>();
        ListTag portalTags = root.m_128437_("seamPortals", 10);
        for (int i = 0; i < portalTags.size(); i++) {
            CompoundTag tag = portalTags.m_128728_(i);
            portals.add(new com.weldalin.apexcore.nav.NavTilePortal(
                    tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"),
                    com.weldalin.apexcore.nav.NavTilePortal.Side.valueOf(tag.m_128461_("side"))));
        }
        return new PersistentNavTileArtifact(
                new NavTileKey(regionId, root.m_128451_("tileX"), root.m_128451_("tileZ")),
                root.m_128451_("coreMinChunkX"), root.m_128451_("coreMaxChunkX"),
                root.m_128451_("coreMinChunkZ"), root.m_128451_("coreMaxChunkZ"),
                metadata, atlas, entrances, portals);
    }
}
