/*
 * Persists the configured navigation regions with the world and converts them to and from NBT. get
 * fetches or creates the single instance under DATA_NAME, load and decodeSnapshot rebuild it from
 * a tag, and the save override writes encodeSnapshot's output back. Each region becomes one
 * compound entry whose chunks are stored either as four rectangle bounds or as an explicit x/z
 * list, and decoding accepts either form. Entries that fail to decode are dropped instead of
 * failing the whole load, so a damaged save yields fewer regions, not an error.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World save data holding the configured navigation regions.
 */
public final class NavRegionSavedData extends SavedData {
    /**
     * Storage key for get; a different key would leave regions saved under this one unread.
     */
    private static final String DATA_NAME = "teammanagement_nav_regions";

    /**
     * Never null: the initializer, replace and decodeSnapshot all fall back to an empty Snapshot,
     * so snapshot() is safe to iterate without a null check.
     */
    private NavRegionManager.Snapshot snapshot = new NavRegionManager.Snapshot(List.of());

    /**
     * Rejects a null server up front, then passes load to decode stored data and the constructor
     * for a fresh empty instance, both keyed by DATA_NAME.
     */
    public static NavRegionSavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Server is required");
        }
        return server.m_129783_().m_8895_().m_164861_(
                NavRegionSavedData::load,
                NavRegionSavedData::new,
                DATA_NAME);
    }

    public static NavRegionSavedData load(CompoundTag tag) {
        NavRegionSavedData data = new NavRegionSavedData();
        data.snapshot = decodeSnapshot(tag);
        return data;
    }

    public void replace(NavRegionManager.Snapshot snapshot) {
        // A null argument clears every region rather than storing null.
        this.snapshot = snapshot == null ? new NavRegionManager.Snapshot(List.of()) : snapshot;
        m_77762_();
    }

    public NavRegionManager.Snapshot snapshot() {
        return snapshot;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128391_(encodeSnapshot(snapshot));
        return tag;
    }

    /**
     * A null snapshot or null regions still produce an empty "regions" list, so decodeSnapshot
     * always finds that key.
     */
    public static CompoundTag encodeSnapshot(NavRegionManager.Snapshot snapshot) {
        CompoundTag root = new CompoundTag();
        ListTag regions = new ListTag();
        if (snapshot != null) {
            for (NavRegion region : snapshot.regions()) {
                if (region == null) {
                    continue;
                }
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("id", region.id());
                entry.m_128359_("name", region.name());
                entry.m_128359_("dimension", region.dimensionKey());
                entry.m_128405_("minY", region.minY());
                entry.m_128405_("maxY", region.maxY());
                entry.m_128362_("createdBy", region.createdBy());
                entry.m_128356_("createdTick", region.createdTick());
                entry.m_128379_("active", region.dirty());

                // When covering returns a rectangle, only its four bounds are written, so for
                // example 100 chunks cost four ints instead of 100 x/z pairs; a null result falls
                // back to listing every chunk.
                RectangularChunkSet rectangle = RectangularChunkSet.covering(region.chunks());
                if (rectangle != null) {
                    CompoundTag bounds = new CompoundTag();
                    bounds.m_128405_("minX", rectangle.minX());
                    bounds.m_128405_("minZ", rectangle.minZ());
                    bounds.m_128405_("maxX", rectangle.maxX());
                    bounds.m_128405_("maxZ", rectangle.maxZ());
                    entry.m_128365_("rectangle", bounds);
                } else {
                    ListTag chunks = new ListTag();
                    for (ChunkPos chunk : region.chunks()) {
                        CompoundTag chunkTag = new CompoundTag();
                        chunkTag.m_128405_("x", chunk.f_45578_);
                        chunkTag.m_128405_("z", chunk.f_45579_);
                        chunks.add(chunkTag);
                    }
                    entry.m_128365_("chunks", chunks);
                }
                regions.add(entry);
            }
        }
        root.m_128365_("regions", regions);
        return root;
    }

    /**
     * Each compound is decoded on its own and nulls from decodeRegion are skipped, so one bad
     * entry does not discard the others.
     */
    public static NavRegionManager.Snapshot decodeSnapshot(CompoundTag tag) {
        // 9 = list tag, 10 = compound tag
        if (tag == null || !tag.m_128425_("regions", 9)) {
            return new NavRegionManager.Snapshot(List.of());
        }
        List<NavRegion> regions = new ArrayList<>();
        ListTag list = tag.m_128437_("regions", 10);
        for (int i = 0; i < list.size(); i++) {
            NavRegion region = decodeRegion(list.m_128728_(i));
            if (region != null) {
                regions.add(region);
            }
        }
        return new NavRegionManager.Snapshot(regions);
    }

    /**
     * Rectangle bounds take precedence when present; the list path keeps insertion order and
     * collapses duplicate coordinates through the set.
     */
    private static NavRegion decodeRegion(CompoundTag entry) {
        try {
            UUID id = entry.m_128342_("id");
            String name = entry.m_128461_("name");
            String dimension = entry.m_128461_("dimension");
            int minY = entry.m_128451_("minY");
            int maxY = entry.m_128451_("maxY");
            UUID createdBy = entry.m_128342_("createdBy");
            long createdTick = entry.m_128454_("createdTick");
            boolean active = entry.m_128471_("active");
            Set<ChunkPos> chunks;
            if (entry.m_128425_("rectangle", 10)) {
                CompoundTag bounds = entry.m_128469_("rectangle");
                chunks = new RectangularChunkSet(
                        bounds.m_128451_("minX"), bounds.m_128451_("minZ"),
                        bounds.m_128451_("maxX"), bounds.m_128451_("maxZ"));
            } else {
                Set<ChunkPos> legacy = new LinkedHashSet<>();
                ListTag chunkList = entry.m_128437_("chunks", 10);
                for (int i = 0; i < chunkList.size(); i++) {
                    CompoundTag chunkTag = chunkList.m_128728_(i);
                    legacy.add(new ChunkPos(chunkTag.m_128451_("x"), chunkTag.m_128451_("z")));
                }
                chunks = legacy;
            }
            // Rejects a blank dimension, an empty chunk set or an empty vertical span; minY 64
            // with maxY 64 is dropped.
            if (dimension.isBlank() || chunks.isEmpty() || minY >= maxY) {
                return null;
            }
            return new NavRegion(id, name, dimension, chunks, minY, maxY, createdBy, createdTick, active);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
