/*
 * Keeps an immutable index of tactical places from an ordered stack of sources, where each
 * source's places are bucketed by 16-block XZ column and split into sniper-nest and
 * defensible-room maps. The winners map resolves each place id to the last source in order that
 * holds it. reconcile builds a new index from fresh snapshots, reusing unchanged source indexes
 * and re-resolving winners only for affected ids. query walks the columns under an observation's
 * candidate envelope in every source and keeps a place only when that source is its winner.
 */
package com.weldalin.apexcore.team.strongpoint;

import com.weldalin.apexcore.nav.tactical.TacticalBounds;
import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable spatial index over tactical-place source snapshots.
 *
 * <p>Every occupied 16×16 XZ column indexes each overlapping place once for that source. Candidate
 * lookup visits only columns intersecting the inclusive observation candidate envelope and never
 * needs a caller-supplied radius. Place identity is resolved across sources, with the later source
 * winning.
 */
public final class TacticalPlaceSpatialIndex {
    /**
     * A block coordinate falls in column floorDiv(x, 16), e.g. x = 31 gives column 1 and x = -1
     * gives column -1.
     */
    private static final int CELL_SIZE = 16;

    /**
     * Insertion order is precedence: findWinner scans from the end, so a later key beats an
     * earlier one for the same place id.
     */
    private final LinkedHashMap<String, SourceIndex> sources;
    /**
     * Holds an entry only for ids present in at least one source; ids no source holds have no
     * entry.
     */
    private final Map<UUID, Winner> winners;

    private TacticalPlaceSpatialIndex(LinkedHashMap<String, SourceIndex> sources, Map<UUID, Winner> winners) {
        this.sources = new LinkedHashMap<>(sources);
        this.winners = Map.copyOf(winners);
    }

    /** Creates an empty index. */
    public static TacticalPlaceSpatialIndex empty() {
        return new TacticalPlaceSpatialIndex(new LinkedHashMap<>(), Map.of());
    }

    /**
     * Reconciles changed source snapshots into a new immutable index.
     *
     * <p>Retained descriptors are structurally shared, changed or removed sources mark their
     * previous and replacement ids affected, and a change in the relative order of retained sources
     * marks every id of the new sources affected. Only affected ids have winners re-resolved across
     * the full source stack. A no-op reconciliation returns this same instance.
     */
    ReconcileResult reconcile(List<SourceSnapshot> requestedSources) {
        // A null request counts as an empty list, so every previous source is dropped and all its
        // ids are re-resolved.
        List<SourceSnapshot> snapshots = requestedSources == null ? List.of() : requestedSources;
        LinkedHashMap<String, SourceIndex> nextSources = new LinkedHashMap<>();
        Set<UUID> affected = new LinkedHashSet<>();
        int rebuilt = 0;
        for (SourceSnapshot snapshot : snapshots) {
            if (snapshot == null) {
                continue;
            }
            String key = snapshot.descriptor().key();
            // Null snapshots are skipped, but a repeated key in one request aborts the whole
            // reconciliation.
            if (nextSources.containsKey(key)) {
                throw new IllegalArgumentException("Duplicate tactical-place source key: " + key);
            }
            SourceIndex previous = sources.get(key);
            // Descriptor equality is the only change test; the place lists are not compared, so a
            // snapshot whose descriptor equals the old one keeps the old SourceIndex even if its
            // places differ.
            if (previous != null && previous.descriptor.equals(snapshot.descriptor())) {
                nextSources.put(key, previous);
                continue;
            }
            // Old ids are marked too, so an id the replacement no longer holds falls back to an
            // earlier source or loses its winner.
            if (previous != null) {
                affected.addAll(previous.placesById.keySet());
            }
            SourceIndex replacement = SourceIndex.build(snapshot);
            nextSources.put(key, replacement);
            affected.addAll(replacement.placesById.keySet());
            rebuilt++;
        }
        // Keys missing from the request are dropped, and their ids must be re-resolved against the
        // remaining sources.
        for (Map.Entry<String, SourceIndex> previous : sources.entrySet()) {
            if (!nextSources.containsKey(previous.getKey())) {
                affected.addAll(previous.getValue().placesById.keySet());
            }
        }
        // Compares only keys present both before and after, e.g. old [a, b, c] and new [b, a] give
        // [a, b] versus [b, a], a reorder; appending a new key d gives [a, b] both times, no
        // reorder.
        List<String> previousCommonOrder = sources.keySet().stream()
                .filter(nextSources::containsKey)
                .toList();
        List<String> nextCommonOrder = nextSources.keySet().stream()
                .filter(sources::containsKey)
                .toList();
        if (!previousCommonOrder.equals(nextCommonOrder)) {
            nextSources.values().forEach(source -> affected.addAll(source.placesById.keySet()));
        }
        // With no rebuild and equal sizes, the key sets are identical, so unchanged order means
        // nothing can differ.
        if (rebuilt == 0 && affected.isEmpty() && sources.size() == nextSources.size()
                && previousCommonOrder.equals(nextCommonOrder)) {
            return new ReconcileResult(this, 0, 0);
        }
        // Unaffected ids keep their old Winner, which still points at the shared SourceIndex under
        // the same key.
        Map<UUID, Winner> nextWinners = new LinkedHashMap<>(winners);
        for (UUID placeId : affected) {
            nextWinners.remove(placeId);
            Winner winner = findWinner(nextSources, placeId);
            if (winner != null) {
                nextWinners.put(placeId, winner);
            }
        }
        // affectedPlaceIds counts distinct ids, since affected is a set.
        return new ReconcileResult(new TacticalPlaceSpatialIndex(nextSources, nextWinners),
                rebuilt, affected.size());
    }

    /** Returns the winning places of the evidence's place type whose cells intersect the candidate envelope. */
    List<TacticalPlace> candidates(ObservedEvidence evidence) {
        return query(evidence).candidates();
    }

    /**
     * examinedEntries counts every bucket entry visited in every source, before winner filtering
     * and deduplication, so a place spanning several columns is counted once per column.
     */
    QueryResult query(ObservedEvidence evidence) {
        if (evidence == null) {
            return new QueryResult(List.of(), 0);
        }
        ObservationGate.CandidateEnvelope envelope = ObservationGate.candidateEnvelope(evidence);
        // RECOVERY evidence searches defensible rooms; every other observation type searches
        // sniper nests.
        TacticalPlaceType type = evidence.type() == ObservationType.RECOVERY
                ? TacticalPlaceType.DEFENSIBLE_ROOM : TacticalPlaceType.SNIPER_NEST;
        Map<UUID, TacticalPlace> candidates = new LinkedHashMap<>();
        int examined = 0;
        for (Map.Entry<String, SourceIndex> sourceEntry : sources.entrySet()) {
            SourceQuery sourceQuery = sourceEntry.getValue().query(type, envelope);
            examined += sourceQuery.examinedEntries;
            for (TacticalPlace place : sourceQuery.places) {
                Winner winner = winners.get(place.id());
                // A place shadowed by a later source is skipped here and emitted only while
                // scanning its winning source, so each id appears at most once.
                if (winner != null && winner.sourceKey.equals(sourceEntry.getKey())) {
                    candidates.put(place.id(), winner.place);
                }
            }
        }
        // Order is source precedence first, then each source's column scan order.
        return new QueryResult(new ArrayList<>(candidates.values()), examined);
    }

    /** Returns the effective place for an id across all registered sources. */
    public TacticalPlace winningPlace(UUID placeId) {
        // Returns null when no source holds the id.
        Winner winner = winners.get(placeId);
        return winner == null ? null : winner.place;
    }

    /** Returns immutable metadata for the winning source, if the place ID resolves. */
    public SourceDescriptor winningSource(UUID placeId) {
        Winner winner = winners.get(placeId);
        if (winner == null) {
            return null;
        }
        // Returns that source's current descriptor, which is the provenance of the returned
        // winning place.
        SourceIndex source = sources.get(winner.sourceKey);
        return source == null ? null : source.descriptor;
    }

    int sourceCount() {
        return sources.size();
    }

    /**
     * Scans from last to first, so for sources [a, b] both holding an id, b wins; returns null
     * when no source holds it.
     */
    private static Winner findWinner(LinkedHashMap<String, SourceIndex> orderedSources, UUID placeId) {
        List<Map.Entry<String, SourceIndex>> ordered = new ArrayList<>(orderedSources.entrySet());
        for (int index = ordered.size() - 1; index >= 0; index--) {
            Map.Entry<String, SourceIndex> source = ordered.get(index);
            TacticalPlace place = source.getValue().placesById.get(placeId);
            if (place != null) {
                return new Winner(source.getKey(), place);
            }
        }
        return null;
    }

    /** Public provenance and invalidation fingerprint for one tactical-place source. */
    public record SourceDescriptor(String key, String contentHash, long worldRevision,
            long buildGeneration, int placeCount) {
        /**
         * Values are normalised before equality is used by reconcile: a null hash becomes an empty
         * string and negative counters clamp to zero, so such descriptors compare equal to their
         * normalised form.
         */
        public SourceDescriptor {
            if (key == null || key.isBlank()) {
                throw new IllegalArgumentException("Source key is required");
            }
            contentHash = contentHash == null ? "" : contentHash;
            worldRevision = Math.max(0L, worldRevision);
            buildGeneration = Math.max(0L, buildGeneration);
            placeCount = Math.max(0, placeCount);
        }
    }

    /** Package-private immutable source transition input. */
    record SourceSnapshot(SourceDescriptor descriptor, List<TacticalPlace> places) {
        SourceSnapshot {
            if (descriptor == null) {
                throw new IllegalArgumentException("Source descriptor is required");
            }
            // placeCount is checked against the raw list size, including null entries and repeated
            // ids, e.g. [p, null, p] requires a count of 3 though only one place is indexed.
            places = places == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(places));
            if (descriptor.placeCount() != places.size()) {
                throw new IllegalArgumentException("Source place count does not match its descriptor");
            }
        }
    }

    /**
     * The index is this same instance when nothing changed, with both counts zero.
     */
    record ReconcileResult(TacticalPlaceSpatialIndex index, int rebuiltSources, int affectedPlaceIds) {
    }

    /** Ordered candidate copies plus the physical entries examined by the column walk. */
    record QueryResult(List<TacticalPlace> candidates, int examinedEntries) {
        /**
         * The candidate list is copied into an unmodifiable list, and a negative count is clamped
         * to zero.
         */
        QueryResult {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            examinedEntries = Math.max(0, examinedEntries);
        }
    }

    private record Winner(String sourceKey, TacticalPlace place) {
    }

    private record SourceQuery(List<TacticalPlace> places, int examinedEntries) {
    }

    /**
     * placesById holds every place type, so a place of another type can still win an id yet never
     * appear in query results.
     */
    private static final class SourceIndex {
        private final SourceDescriptor descriptor;
        private final Map<UUID, TacticalPlace> placesById;
        private final Map<Long, List<TacticalPlace>> sniperBuckets;
        private final Map<Long, List<TacticalPlace>> roomBuckets;

        private SourceIndex(SourceDescriptor descriptor, Map<UUID, TacticalPlace> placesById,
                Map<Long, List<TacticalPlace>> sniperBuckets, Map<Long, List<TacticalPlace>> roomBuckets) {
            this.descriptor = descriptor;
            this.placesById = Map.copyOf(placesById);
            // The bucket maps arrive already frozen from build, so they are stored as given.
            this.sniperBuckets = sniperBuckets;
            this.roomBuckets = roomBuckets;
        }

        private static SourceIndex build(SourceSnapshot snapshot) {
            // A repeated id within one snapshot keeps its first position but the value of its last
            // occurrence.
            Map<UUID, TacticalPlace> deduplicated = new LinkedHashMap<>();
            for (TacticalPlace place : snapshot.places()) {
                if (place != null) {
                    deduplicated.put(place.id(), place);
                }
            }
            Map<Long, List<TacticalPlace>> sniper = new LinkedHashMap<>();
            Map<Long, List<TacticalPlace>> rooms = new LinkedHashMap<>();
            for (TacticalPlace place : deduplicated.values()) {
                Map<Long, List<TacticalPlace>> target =
                        place.type() == TacticalPlaceType.SNIPER_NEST ? sniper
                                : place.type() == TacticalPlaceType.DEFENSIBLE_ROOM ? rooms : null;
                if (target != null) {
                    addToBuckets(target, place);
                }
            }
            return new SourceIndex(snapshot.descriptor(), deduplicated, freeze(sniper), freeze(rooms));
        }

        private SourceQuery query(TacticalPlaceType type, ObservationGate.CandidateEnvelope envelope) {
            // Any type other than DEFENSIBLE_ROOM reads the sniper buckets.
            Map<Long, List<TacticalPlace>> buckets = type == TacticalPlaceType.DEFENSIBLE_ROOM
                    ? roomBuckets : sniperBuckets;
            // Envelope bounds are inclusive on both ends and are floored to columns, e.g. minX =
            // -0.5 gives column -1.
            int minCellX = cell(envelope.minX());
            int maxCellX = cell(envelope.maxX());
            int minCellZ = cell(envelope.minZ());
            int maxCellZ = cell(envelope.maxZ());
            Map<UUID, TacticalPlace> found = new LinkedHashMap<>();
            int examined = 0;
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                    List<TacticalPlace> bucket = buckets.get(cellKey(cellX, cellZ));
                    if (bucket == null) {
                        continue;
                    }
                    // Counts whole bucket sizes, including places already found through a
                    // neighbouring column.
                    examined += bucket.size();
                    for (TacticalPlace place : bucket) {
                        found.put(place.id(), place);
                    }
                }
            }
            return new SourceQuery(new ArrayList<>(found.values()), examined);
        }

        private static void addToBuckets(Map<Long, List<TacticalPlace>> buckets, TacticalPlace place) {
            TacticalBounds bounds = place.bounds();
            int minCellX = Math.floorDiv(bounds.minX(), CELL_SIZE);
            // The maximum uses maxX + 1, so a place spanning x 0 to 15 is registered in columns 0
            // and 1; widening to long keeps maxX + 1 from overflowing at the int limit.
            int maxCellX = floorDiv((long) bounds.maxX() + 1L, CELL_SIZE);
            int minCellZ = Math.floorDiv(bounds.minZ(), CELL_SIZE);
            int maxCellZ = floorDiv((long) bounds.maxZ() + 1L, CELL_SIZE);
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                    // A place with bounds 0..15 on both axes lands in four buckets: columns (0,0),
                    // (1,0), (0,1) and (1,1).
                    buckets.computeIfAbsent(cellKey(cellX, cellZ), ignored -> new ArrayList<>()).add(place);
                }
            }
        }

        private static Map<Long, List<TacticalPlace>> freeze(Map<Long, List<TacticalPlace>> mutable) {
            Map<Long, List<TacticalPlace>> frozen = new LinkedHashMap<>();
            // Each bucket list becomes an unmodifiable copy, and the outer map an unmodifiable
            // view, so the shared index cannot change after build.
            mutable.forEach((key, value) -> frozen.put(key, List.copyOf(value)));
            return Collections.unmodifiableMap(frozen);
        }

        private static int cell(double coordinate) {
            // Values outside int range clamp to the int limits; NaN fails both comparisons and
            // casts to column 0.
            double value = Math.floor(coordinate / CELL_SIZE);
            if (value <= Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            }
            if (value >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) value;
        }

        private static int floorDiv(long value, int divisor) {
            // Clamps the long quotient to int range, matching cell for the double envelope bounds.
            long result = Math.floorDiv(value, divisor);
            if (result <= Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            }
            if (result >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) result;
        }

        private static long cellKey(int cellX, int cellZ) {
            // Puts X in the high 32 bits and Z, masked to stop sign extension, in the low 32, so
            // (0, -1) and (-1, 0) give different keys and each pair maps to one key.
            return ((long) cellX << 32) ^ ((long) cellZ & 0xffff_ffffL);
        }
    }
}
