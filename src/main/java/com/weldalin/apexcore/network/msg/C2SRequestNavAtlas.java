/*
 * Answers a client's request for a navigation snapshot around the requesting player. handle queues
 * the work onto the server thread. handleServer checks the dimension and team access, then gathers
 * places within 32 chunks from saved regional graph artifacts and saved tiles, keeping one
 * RegionAccumulator per region. Regions are then ranked by their nearest gathered place and
 * trimmed to 32 regions and 512 places in total through nearestPlaces. They are sent back, with
 * the team's nearby strongpoints, as one S2CNavAtlasSnapshot. Every sort breaks ties on an id
 * string, so the same saved data always yields the same order.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.nav.NavGraphSavedData;
import com.weldalin.apexcore.nav.NavRegion;
import com.weldalin.apexcore.nav.NavRegionManager;
import com.weldalin.apexcore.nav.NavTileSavedData;
import com.weldalin.apexcore.nav.PersistentNavTileArtifact;
import com.weldalin.apexcore.nav.PersistentRegionalNavArtifact;
import com.weldalin.apexcore.nav.RectangularChunkSet;
import com.weldalin.apexcore.nav.TacticalWorldRevisionTracker;
import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client asks for a compact nearby snapshot of current navigation data.
 * The dimension is rejected if it does not match the player's.
 */
public record C2SRequestNavAtlas(String dimensionKey) {
    /**
     * Serves three caps: the chunk radius of every nearPlayer check (a square of 65 by 65 chunks
     * around the player), the number of regions seeded from the region list, and the number of
     * regions in the reply.
     */
    private static final int MAX_DISTANCE_CHUNKS = 32;
    /**
     * A null key becomes the empty string, so encode and the dimension comparison in handleServer
     * never see null.
     */
    public C2SRequestNavAtlas { dimensionKey = dimensionKey == null ? "" : dimensionKey; }

    public static void encode(C2SRequestNavAtlas message, FriendlyByteBuf buffer) {
        // Written and read with the same 128 limit; decode must read exactly what this writes.
        buffer.m_130072_(message.dimensionKey, 128);
    }
    public static C2SRequestNavAtlas decode(FriendlyByteBuf buffer) {
        return new C2SRequestNavAtlas(buffer.m_130136_(128));
    }
    public static void handle(C2SRequestNavAtlas message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // A message with no sending player is marked handled but does nothing; otherwise the work
        // runs later on the server thread through enqueueWork.
        if (sender != null) context.enqueueWork(() -> handleServer(sender, message));
        context.setPacketHandled(true);
    }

    @SuppressWarnings("unchecked")
    private static void handleServer(ServerPlayer sender, C2SRequestNavAtlas message) {
        String currentDimension = sender.m_284548_().m_46472_().m_135782_().toString();
        // Only the dimension the player is in can be requested; anything else gets a chat message
        // and no reply packet.
        if (!currentDimension.equals(message.dimensionKey)) {
            sender.m_213846_(Component.m_237113_("Nav atlas request rejected: wrong dimension"));
            return;
        }
        // Access depends on the sender's team id and the result of m_20310_(2), both passed to
        // NavAtlasAccessPolicy.
        if (!NavAtlasAccessPolicy.canViewGeometry(TeamManager.getTeamId(sender.m_20148_()), sender.m_20310_(2))) {
            sender.m_213846_(Component.m_237113_("Nav atlas request rejected: join or control a team first"));
            return;
        }
        ChunkPos center = sender.m_146902_();
        Map<UUID, RegionAccumulator> accumulated = new LinkedHashMap<>();

        // Seeds up to 32 nearby regions, chosen by id string rather than by distance, so they
        // appear even with no places; regions found later through computeIfAbsent are not bound by
        // this limit.
        NavRegionManager.list(currentDimension).stream()
                .filter(candidate -> nearPlayer(candidate, center))
                .sorted(Comparator.comparing(candidate -> candidate.id().toString()))
                .limit(MAX_DISTANCE_CHUNKS)
                .forEach(candidate -> accumulated.putIfAbsent(candidate.id(), new RegionAccumulator(candidate)));

        // Sorting by region id string fixes the order in which artifacts feed the accumulators,
        // which decides which place wins on a duplicate id.
        List<PersistentRegionalNavArtifact> artifacts = NavGraphSavedData.get(sender.m_20194_()).artifacts().stream()
                .filter(candidateArtifact -> currentDimension.equals(candidateArtifact.metadata().dimensionKey()))
                .sorted(Comparator.comparing(candidateArtifact -> candidateArtifact.metadata().regionId().toString()))
                .toList();
        for (PersistentRegionalNavArtifact artifact : artifacts) {
            NavRegion region = NavRegionManager.get(currentDimension, artifact.metadata().regionId()).orElse(null);
            // Skips artifacts whose region is no longer registered or lies outside the 32-chunk
            // square.
            if (region == null || !nearPlayer(region, center)) continue;
            List<S2CNavAtlasSnapshot.PlaceView> places = artifact.tacticalAtlas().places().stream()
                    .filter(place -> nearPlayer(place, center))
                    .map(place -> S2CNavAtlasSnapshot.PlaceView.from(place, artifact.graph()))
                    .toList();
            if (places.isEmpty()) continue;
            // Stale when the metadata no longer matches the region or its world revision differs
            // from the highest revision tracked for that region.
            boolean stale = !artifact.metadata().matches(region)
                    || artifact.metadata().worldRevision() != TacticalWorldRevisionTracker.maxRevision(region);
            // Graph artifacts run before tiles, so on a shared place id the artifact's view is
            // kept, while a later non-blank tile hash replaces the artifact's hash.
            accumulated.computeIfAbsent(region.id(), ignored -> new RegionAccumulator(region))
                    .add(artifact.metadata().contentHash(), artifact.metadata().worldRevision(), stale, places);
        }
        // Unlike artifacts, tiles are not filtered by region nearness, only their places are, and
        // a tile counts as stale only when it no longer matches its region.
        for (PersistentNavTileArtifact tile : NavTileSavedData.get(sender.m_20194_()).validTilesForDimension(currentDimension)) {
            NavRegion region = NavRegionManager.get(currentDimension, tile.key().regionId()).orElse(null);
            if (region == null) continue;
            List<S2CNavAtlasSnapshot.PlaceView> places = tile.tacticalAtlas().places().stream()
                    .filter(place -> nearPlayer(place, center))
                    .map(place -> S2CNavAtlasSnapshot.PlaceView.from(place, tile.entrancesFor(place.id())))
                    .toList();
            if (places.isEmpty()) continue;
            accumulated.computeIfAbsent(region.id(), ignored -> new RegionAccumulator(region))
                    .add(tile.metadata().contentHash(), tile.metadata().worldRevision(), !tile.matches(region), places);
        }

        List<S2CNavAtlasSnapshot.RegionView> regions = new ArrayList<>();
        int totalPlaces = 0;
        // Nearest region first, judged by its closest place; regions with no places sort last
        // because their distance is infinite.
        for (RegionAccumulator value : accumulated.values().stream()
                .sorted(Comparator.comparingDouble((RegionAccumulator accumulator) -> accumulator.nearestDistanceSquared(center))
                        .thenComparing(accumulator -> accumulator.region.id().toString()))
                .toList()) {
            // Stops at 32 regions or 512 places; for example, after regions holding 500 places the
            // next one may take only 12.
            if (regions.size() >= MAX_DISTANCE_CHUNKS || totalPlaces >= 512) break;
            int remaining = 512 - totalPlaces;
            List<S2CNavAtlasSnapshot.PlaceView> places = nearestPlaces(value.places.values(), center, remaining);
            regions.add(new S2CNavAtlasSnapshot.RegionView(value.region.id(), value.region.name(),
                    value.contentHash, value.worldRevision, value.stale, places));
            totalPlaces += places.size();
        }
        long nowTick = sender.m_284548_().m_46467_();
        int teamId = TeamManager.getTeamId(sender.m_20148_());
        // A team id of zero or below gets no encounters; otherwise at most 64 strongpoints are
        // kept, those whose center falls in the 32-chunk square.
        List<S2CNavAtlasSnapshot.EncounterView> encounters = teamId <= 0 ? List.of()
                : TeamBattlefieldMemory.snapshotForTeam(teamId, currentDimension, nowTick).strongpoints().stream()
                        .filter(view -> nearPlayer(view.center().f_82479_, view.center().f_82481_, center))
                        .limit(64L)
                        .map(view -> S2CNavAtlasSnapshot.EncounterView.from(view, teamId))
                        .toList();
        // The reply carries the tick read from the player's level along with the region and
        // encounter lists.
        NetworkHandler.sendTo(sender, new S2CNavAtlasSnapshot(currentDimension, nowTick, regions, encounters));
    }

    /**
     * Selects the nearest places deterministically while retaining only the requested budget.
     */
    static List<S2CNavAtlasSnapshot.PlaceView> nearestPlaces(Collection<S2CNavAtlasSnapshot.PlaceView> places,
                                                             ChunkPos center,
                                                             int limit) {
        // The guard also keeps the PriorityQueue capacity below at least 1, which its constructor
        // requires.
        if (places == null || places.isEmpty() || center == null || limit <= 0) return List.of();
        // Orders by distance from the chunk center, then by higher suitability, then by id string,
        // so ties resolve the same way on every call.
        Comparator<S2CNavAtlasSnapshot.PlaceView> nearestFirst =
                Comparator.comparingDouble((S2CNavAtlasSnapshot.PlaceView candidate) -> distanceSquared(candidate, center))
                        .thenComparing(Comparator.comparingDouble(S2CNavAtlasSnapshot.PlaceView::suitability).reversed())
                        .thenComparing(candidate -> candidate.id().toString());
        // The reversed order makes peek return the worst place kept so far, so the heap never
        // holds more than limit entries.
        PriorityQueue<S2CNavAtlasSnapshot.PlaceView> selected = new PriorityQueue<>(limit, nearestFirst.reversed());
        for (S2CNavAtlasSnapshot.PlaceView place : places) {
            if (place == null) continue;
            if (selected.size() < limit) {
                selected.add(place);
            } else if (nearestFirst.compare(place, selected.peek()) < 0) {
                selected.poll();
                selected.add(place);
            }
        }
        // The heap's iteration order is not sorted, so the result is sorted again, nearest first.
        return selected.stream().sorted(nearestFirst).toList();
    }
    private static double distanceSquared(S2CNavAtlasSnapshot.PlaceView place, ChunkPos center) {
        // Uses the block coordinates of the chunk's middle; chunk (2, -1) gives (40, -8).
        double centerX = center.f_45578_ * 16.0 + 8.0;
        double centerZ = center.f_45579_ * 16.0 + 8.0;
        double dx = place.centerX() - centerX; double dz = place.centerZ() - centerZ; return dx * dx + dz * dz;
    }
    private static boolean nearPlayer(NavRegion region, ChunkPos center) {
        // When the chunks reduce to one bounding rectangle, a single intersection test against the
        // square replaces the per-chunk scan.
        RectangularChunkSet rectangle = RectangularChunkSet.covering(region.chunks());
        if (rectangle != null) {
            return rectangle.intersects(center.f_45578_ - MAX_DISTANCE_CHUNKS, center.f_45578_ + MAX_DISTANCE_CHUNKS,
                    center.f_45579_ - MAX_DISTANCE_CHUNKS, center.f_45579_ + MAX_DISTANCE_CHUNKS);
        }
        // Fallback: true as soon as any chunk lies within 32 chunks on both axes; a region with no
        // chunks returns false.
        for (ChunkPos chunk : region.chunks()) {
            if (Math.abs(chunk.f_45578_ - center.f_45578_) <= MAX_DISTANCE_CHUNKS
                    && Math.abs(chunk.f_45579_ - center.f_45579_) <= MAX_DISTANCE_CHUNKS) return true;
        }
        return false;
    }
    private static boolean nearPlayer(TacticalPlace place, ChunkPos center) {
        return nearPlayer(place.centerX(), place.centerZ(), center);
    }
    private static boolean nearPlayer(double x, double z, ChunkPos center) {
        // Flooring before the cast keeps negative coordinates in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is chunk -1, where a bare cast would give chunk 0.
        int chunkX = (int) Math.floor(x) >> 4; int chunkZ = (int) Math.floor(z) >> 4;
        return Math.abs(chunkX - center.f_45578_) <= MAX_DISTANCE_CHUNKS && Math.abs(chunkZ - center.f_45579_) <= MAX_DISTANCE_CHUNKS;
    }
    /**
     * Merges every source that describes one region: places keyed by id with the first kept, the
     * last non-blank hash, the highest revision, and stale if any source was stale.
     */
    private static final class RegionAccumulator {
        private final NavRegion region;
        private final Map<UUID, S2CNavAtlasSnapshot.PlaceView> places = new LinkedHashMap<>();
        private String contentHash = ""; private long worldRevision; private boolean stale;
        private RegionAccumulator(NavRegion region) { this.region = region; }
        private void add(String hash, long revision, boolean stale, List<S2CNavAtlasSnapshot.PlaceView> additions) {
            if (hash != null && !hash.isBlank()) contentHash = hash;
            // The revision starts at 0, so the merged value is never below 0.
            worldRevision = Math.max(worldRevision, revision);
            this.stale |= stale;
            for (S2CNavAtlasSnapshot.PlaceView place : additions) places.putIfAbsent(place.id(), place);
        }
        private double nearestDistanceSquared(ChunkPos center) {
            // Infinity for a region with no places, placing it after every region that has one.
            return places.values().stream().mapToDouble(place -> distanceSquared(place, center)).min().orElse(Double.POSITIVE_INFINITY);
        }
    }
}
