/*
 * Converts a TacticalPlaceAtlas to a Minecraft NBT CompoundTag and back. encode writes the header
 * fields, one compound per place in the atlas's sorted order, and a diagnostics compound of
 * counters plus a rejection-count map. decodeOrThrow reads the same keys, rebuilds each place
 * through decodePlace under the atlas's region id, and hands the result to the atlas constructor,
 * which validates and re-sorts it. Key names in the two paths must match, because only regionId,
 * places and each place's id are checked for presence.
 */
package com.weldalin.apexcore.nav.tactical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public final class TacticalPlaceAtlasSerializer {
    private TacticalPlaceAtlasSerializer() {
    }

    /**
     * The record constructor already guarantees a non-null hash, place list and diagnostics, so
     * only the atlas itself needs a null check here.
     */
    public static CompoundTag encode(final TacticalPlaceAtlas atlas) {
        if (atlas == null) {
            throw new IllegalArgumentException("Tactical atlas is required");
        }
        final CompoundTag root = new CompoundTag();
        root.m_128405_("schemaVersion", atlas.schemaVersion());
        root.m_128362_("regionId", atlas.regionId());
        root.m_128359_("contentHash", atlas.contentHash());
        final ListTag places = new ListTag();
        for (TacticalPlace place : atlas.places()) {
            places.add(encodePlace(place));
        }
        root.m_128365_("places", places);
        final CompoundTag diagnostics = new CompoundTag();
        diagnostics.m_128405_("candidatesExamined", atlas.diagnostics().candidatesExamined());
        diagnostics.m_128405_("candidatesAccepted", atlas.diagnostics().candidatesAccepted());
        final CompoundTag rejectionCounts = new CompoundTag();
        // The method reference receives each map entry as key and value, so every rejection reason
        // becomes its own integer entry; decoding copies them back into a LinkedHashMap key by
        // key.
        atlas.diagnostics().rejectionCounts().forEach(rejectionCounts::m_128405_);
        diagnostics.m_128365_("rejectionCounts", rejectionCounts);
        root.m_128365_("diagnostics", diagnostics);
        return root;
    }

    /**
     * Beyond these presence checks no field is validated here; a failure in any single place, such
     * as a missing id or an unknown type, propagates and rejects the whole atlas.
     */
    public static TacticalPlaceAtlas decodeOrThrow(final CompoundTag root) {
        // 9 = list tag, 10 = compound tag
        if (root == null || !root.m_128403_("regionId") || !root.m_128425_("places", 9)) {
            throw new IllegalArgumentException("Persisted tactical atlas is missing required fields");
        }
        final UUID regionId = root.m_128342_("regionId");
        final List<TacticalPlace> places = new ArrayList<>();
        final ListTag list = root.m_128437_("places", 10);
        for (int i = 0; i < list.size(); i++) {
            // Places are stored without a region id and take the atlas's one, so the constructor's
            // region check cannot fail for decoded places.
            places.add(decodePlace(regionId, list.m_128728_(i)));
        }
        final CompoundTag diagnosticsTag = root.m_128469_("diagnostics");
        final Map<String, Integer> rejectionCounts = new LinkedHashMap<>();
        final CompoundTag rejectionTag = diagnosticsTag.m_128469_("rejectionCounts");
        for (String key : rejectionTag.m_128431_()) {
            rejectionCounts.put(key, rejectionTag.m_128451_(key));
        }
        // Clamping means a stored version of 0 or -3 becomes 1 instead of failing the
        // constructor's positive-version check.
        return new TacticalPlaceAtlas(
                Math.max(1, root.m_128451_("schemaVersion")),
                regionId,
                root.m_128461_("contentHash"),
                places,
                new TacticalExtractionDiagnostics(
                        diagnosticsTag.m_128451_("candidatesExamined"),
                        diagnosticsTag.m_128451_("candidatesAccepted"),
                        rejectionCounts
                )
        );
    }

    /**
     * Writes no region id, since decodePlace restores it from the enclosing atlas; bounds go out
     * as integers, while centres and suitability go out as doubles.
     */
    private static CompoundTag encodePlace(final TacticalPlace place) {
        final CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", place.id());
        tag.m_128359_("type", place.type().name());
        tag.m_128405_("minX", place.bounds().minX());
        tag.m_128405_("minY", place.bounds().minY());
        tag.m_128405_("minZ", place.bounds().minZ());
        tag.m_128405_("maxX", place.bounds().maxX());
        tag.m_128405_("maxY", place.bounds().maxY());
        tag.m_128405_("maxZ", place.bounds().maxZ());
        tag.m_128347_("centerX", place.centerX());
        tag.m_128347_("centerY", place.centerY());
        tag.m_128347_("centerZ", place.centerZ());
        tag.m_128347_("suitability", place.suitability());
        // Node ids are written as integer arrays and decoded back through
        // Arrays.stream(...).boxed(), so list order survives the round trip.
        tag.m_128408_("memberNodeIds", place.memberNodeIds());
        tag.m_128408_("entranceNodeIds", place.entranceNodeIds());
        final CompoundTag scores = new CompoundTag();
        place.evidence().scores().forEach(scores::m_128347_);
        tag.m_128365_("scores", scores);
        final ListTag notes = new ListTag();
        place.evidence().notes().forEach(note -> notes.add(StringTag.m_129297_(note)));
        tag.m_128365_("notes", notes);
        return tag;
    }

    private static TacticalPlace decodePlace(final UUID regionId, final CompoundTag tag) {
        if (!tag.m_128403_("id")) {
            throw new IllegalArgumentException("Persisted tactical place has no id");
        }
        final Map<String, Double> scores = new LinkedHashMap<>();
        final CompoundTag scoresTag = tag.m_128469_("scores");
        for (String key : scoresTag.m_128431_()) {
            scores.put(key, scoresTag.m_128459_(key));
        }
        final List<String> notes = new ArrayList<>();
        // 8 = string tag
        final ListTag notesTag = tag.m_128437_("notes", 8);
        for (int i = 0; i < notesTag.size(); i++) {
            notes.add(notesTag.m_128778_(i));
        }
        return new TacticalPlace(
                tag.m_128342_("id"),
                regionId,
                TacticalPlaceType.valueOf(tag.m_128461_("type")),
                new TacticalBounds(
                        tag.m_128451_("minX"),
                        tag.m_128451_("minY"),
                        tag.m_128451_("minZ"),
                        tag.m_128451_("maxX"),
                        tag.m_128451_("maxY"),
                        tag.m_128451_("maxZ")
                ),
                tag.m_128459_("centerX"),
                tag.m_128459_("centerY"),
                tag.m_128459_("centerZ"),
                Arrays.stream(tag.m_128465_("memberNodeIds")).boxed().toList(),
                Arrays.stream(tag.m_128465_("entranceNodeIds")).boxed().toList(),
                tag.m_128459_("suitability"),
                new TacticalPlaceEvidence(scores, notes)
        );
    }
}
