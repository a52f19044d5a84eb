/*
 * Keeps the latest navigation atlas snapshot in static fields guarded by the class lock, so
 * update, snapshot and clear always see the four fields as one set. update replaces all of them
 * together and skips an older tick for the same dimension. snapshot wraps the current values in an
 * immutable record for callers.
 */
package com.weldalin.apexcore.client;

import com.weldalin.apexcore.network.msg.S2CNavAtlasSnapshot;

import java.util.List;

/**
 * Stores the latest navigation atlas snapshot received from the logical server.
 */
public final class ClientTacticalAtlasView {

    private static String dimensionKey = "";
    private static long serverTick;
    private static List<S2CNavAtlasSnapshot.RegionView> regions = List.of();
    private static List<S2CNavAtlasSnapshot.EncounterView> encounters = List.of();

    private ClientTacticalAtlasView() {
    }

    public static synchronized void update(S2CNavAtlasSnapshot snapshot) {
        if (snapshot == null) {
            clear();
            return;
        }
        // Drops out-of-order packets for the same dimension. With tick 500 stored, a snapshot at
        // 480 is ignored. A snapshot at 500, or one from a different dimension at any tick,
        // replaces the state.
        if (dimensionKey.equals(snapshot.dimensionKey()) && snapshot.serverTick() < serverTick) {
            return;
        }
        dimensionKey = snapshot.dimensionKey();
        serverTick = snapshot.serverTick();
        // List.copyOf yields immutable lists, so readers can share these without guarding against
        // changes.
        regions = List.copyOf(snapshot.regions());
        encounters = List.copyOf(snapshot.encounters());
    }

    public static synchronized Snapshot snapshot() {
        return new Snapshot(dimensionKey, serverTick, regions, encounters);
    }

    public static synchronized void clear() {
        dimensionKey = "";
        serverTick = 0L;
        regions = List.of();
        encounters = List.of();
    }

    public record Snapshot(
            String dimensionKey,
            long serverTick,
            List<S2CNavAtlasSnapshot.RegionView> regions,
            List<S2CNavAtlasSnapshot.EncounterView> encounters) {

        public Snapshot {
            // The compact constructor turns null into empty values, so record readers never need
            // null checks on these fields.
            dimensionKey = dimensionKey == null ? "" : dimensionKey;
            regions = regions == null ? List.of() : List.copyOf(regions);
            encounters = encounters == null ? List.of() : List.copyOf(encounters);
        }

        public int placeCount() {
            // Adds up the places across every region. For example, regions holding 3 and 2 places
            // give 5, and no regions give 0.
            return regions.stream().mapToInt(region -> region.places().size()).sum();
        }
    }
}
