/*
 * Turns damage, shots and recovery actions seen by hostile teams into observation evidence. Each
 * piece is checked by one shared gate against tactical places from a per-dimension spatial index,
 * and accepted results are written to team battlefield memory. The record methods build evidence
 * and pass it to accept, which refreshes the index, asks the gate to judge the candidate places
 * and keeps exact visual identities as contacts. tickDwell resamples those contacts every 20 ticks
 * while a team member still sees the source. Setting the system property
 * teammanagement.strongpointObservation to "false" turns off recording, accept, prewarm and dwell
 * sampling.
 */
package com.weldalin.apexcore.team.strongpoint;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLayout;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLayoutClassifier;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointTopology;
import com.weldalin.apexcore.nav.NavGraphMetadata;
import com.weldalin.apexcore.nav.NavGraphSavedData;
import com.weldalin.apexcore.nav.NavNode;
import com.weldalin.apexcore.nav.NavRegion;
import com.weldalin.apexcore.nav.NavRegionManager;
import com.weldalin.apexcore.nav.NavTileSavedData;
import com.weldalin.apexcore.nav.PersistentNavTileArtifact;
import com.weldalin.apexcore.nav.PersistentRegionalNavArtifact;
import com.weldalin.apexcore.nav.RegionalNavGraph;
import com.weldalin.apexcore.nav.RegionalRoutePlanner;
import com.weldalin.apexcore.nav.TacticalWorldRevisionTracker;
import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Intake for Strongpoint observations. */
public final class StrongpointObservationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrongpointObservationService.class);
    /**
     * One gate serves every team and dimension; only clear resets it.
     */
    private static final ObservationGate GATE = new ObservationGate();
    /**
     * Visual contacts keyed by observing team, source entity and place, guarded by synchronizing
     * on the map itself and capped at 128 entries by rememberVisualContact.
     */
    private static final Map<VisualContactKey, VisualContact> VISUAL_CONTACTS = new LinkedHashMap<>();
    /**
     * Cached spatial index per dimension key string, guarded by synchronizing on the map;
     * currentIndex decides when an entry is reused or replaced.
     */
    private static final Map<String, CachedAtlasIndex> ATLAS_INDEXES = new LinkedHashMap<>();

    private StrongpointObservationService() {}

    /**
     * The victim's team is the observer and the attacker's position is the observed point;
     * teamless victims and attackers that are not hostile produce nothing.
     */
    public static void recordDamage(ServerLevel level, LivingEntity victim, LivingEntity attacker, double rawDamage) {
        if (!enabled() || level == null || victim == null || attacker == null || rawDamage <= 0.0D) return;
        int teamId = TeamManager.getTeamId(victim.m_20148_());
        int attackerTeamId = TeamManager.getTeamId(attacker.m_20148_());
        if (teamId <= 0 || !hostile(teamId, attackerTeamId)) return;
        // Example: an attacker 30 blocks away and in sight gives DIRECT_VISUAL with zero
        // uncertainty and the attacker's UUID. At 60 blocks it gives DAMAGE_WITNESS with 6.0
        // uncertainty and no source UUID, so accept keeps no visual contact for it.
        double distance = victim.m_20270_(attacker);
        // A nearby attacker in line of sight counts as a direct sighting; otherwise the
        // report is a damage witness with a positional uncertainty.
        boolean visualSighting = distance <= 48.0D && victim.m_142582_(attacker);
        DamageEvidence evidence = new DamageEvidence(UUID.randomUUID(), teamId, level.m_46467_(),
                level.m_46472_().m_135782_().toString(), attacker.m_20182_(), visualSighting ? 0.0D : 6.0D,
                visualSighting ? ObservationProvenance.DIRECT_VISUAL : ObservationProvenance.DAMAGE_WITNESS,
                visualSighting ? attacker.m_20148_() : null, distance, rawDamage);
        accept(level, evidence);
    }

    /**
     * Every report from one shot shares a single event id, with at most one report per hostile
     * team. A teamless shooter is still reported, because hostile treats any subject team of zero
     * or less as hostile.
     */
    public static void recordVisibleShot(ServerLevel level, LivingEntity shooter) {
        if (!enabled() || level == null || shooter == null) return;
        int shooterTeam = TeamManager.getTeamId(shooter.m_20148_());
        UUID eventId = UUID.randomUUID();
        Map<Integer, LivingEntity> observers = new LinkedHashMap<>();
        // The search box is inflated by 48 on each side, so its corners reach farther than 48
        // blocks; the squared-distance check below trims it to a true 48-block radius.
        for (LivingEntity observer : level.m_6443_(LivingEntity.class, shooter.m_20191_().m_82400_(48.0D),
                e -> e != shooter && e.m_6084_())) {
            int team = TeamManager.getTeamId(observer.m_20148_());
            // Only the first qualifying observer per team is kept, in the order the level returns
            // entities.
            if (team <= 0 || !hostile(team, shooterTeam) || observers.containsKey(team)) continue;
            if (observer.m_20280_(shooter) <= 48.0D * 48.0D && observer.m_142582_(shooter)) observers.put(team, observer);
        }
        for (Map.Entry<Integer, LivingEntity> entry : observers.entrySet()) {
            double distance = entry.getValue().m_20270_(shooter);
            accept(level, new ShotEvidence(eventId, entry.getKey(), level.m_46467_(),
                    level.m_46472_().m_135782_().toString(), shooter.m_20182_(), 0.0D,
                    ObservationProvenance.DIRECT_VISUAL, shooter.m_20148_(), distance));
        }
    }

    /**
     * Recovery is witnessed around the target's position; the observer must be within 32 blocks of
     * it and see either the actor or the target.
     */
    public static void recordVisibleRecovery(ServerLevel level, LivingEntity actor, LivingEntity target,
                                             RecoveryEvidence.Action action) {
        if (!enabled() || level == null || actor == null || target == null || action == null) return;
        int teamId = TeamManager.getTeamId(actor.m_20148_());
        UUID eventId = UUID.randomUUID();
        Set<Integer> alreadyRecorded = new LinkedHashSet<>();
        Vec3 origin = target.m_20182_();
        for (LivingEntity observer : level.m_6443_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(32.0D),
                e -> e != actor && e != target && e.m_6084_())) {
            int observingTeam = TeamManager.getTeamId(observer.m_20148_());
            // Teams are deduplicated so each hostile team reports the event once, with the
            // distance from its first qualifying observer to the target.
            if (observingTeam <= 0 || !hostile(observingTeam, teamId) || alreadyRecorded.contains(observingTeam)) continue;
            if (observer.m_20238_(origin) > 32.0D * 32.0D || !(observer.m_142582_(actor) || observer.m_142582_(target))) continue;
            alreadyRecorded.add(observingTeam);
            accept(level, new RecoveryEvidence(eventId, observingTeam, level.m_46467_(),
                    level.m_46472_().m_135782_().toString(), origin, 0.0D, ObservationProvenance.VISIBLE_ACTION,
                    actor.m_20148_(), observer.m_20182_().m_82554_(origin), action));
        }
    }

    /**
     * Returns a NULL_EVIDENCE rejection also when the feature is disabled, so callers cannot tell
     * the two cases apart from the result.
     */
    public static ObservationGate.GateResult accept(ServerLevel level, ObservedEvidence evidence) {
        if (!enabled() || level == null || evidence == null)
            return ObservationGate.GateResult.rejected(ObservationGate.Rejection.NULL_EVIDENCE);
        TacticalPlaceSpatialIndex index = currentIndex(level);
        // The gate sees only the candidate places the current index offers for this evidence, so a
        // stale index would skew acceptance.
        var result = GATE.evaluate(evidence, index.candidates(evidence));
        if (result.isAccepted()) for (AcceptedObservation observation : result.accepted()) {
            TacticalPlace place = index.winningPlace(observation.placeId());
            // Memory is written only when the accepted place id still resolves in the index, but a
            // visual contact is remembered either way.
            if (place != null) TeamBattlefieldMemory.recordStrongpointObservation(observation, place, level.m_46467_());
            // Only exact visual identities are retained as visual contacts for dwell sampling.
            if (observation.visibleSourceUuid() != null && observation.provenance().preservesExactIdentity())
                rememberVisualContact(observation);
        }
        return result;
    }

    /**
     * After this the next currentIndex call finds no cache entry and reconciles from an empty
     * index.
     */
    public static void clear() {
        GATE.clear();
        synchronized (VISUAL_CONTACTS) { VISUAL_CONTACTS.clear(); }
        synchronized (ATLAS_INDEXES) { ATLAS_INDEXES.clear(); }
    }

    /**
     * Returns the winning atlas place and its source for the given place id,
     * or null when either is missing.
     */
    public static LayoutSource layoutSource(ServerLevel level, UUID placeId) {
        if (level == null || placeId == null) return null;
        TacticalPlaceSpatialIndex index = currentIndex(level);
        TacticalPlace place = index.winningPlace(placeId);
        TacticalPlaceSpatialIndex.SourceDescriptor source = index.winningSource(placeId);
        return place != null && source != null ? new LayoutSource(place, source) : null;
    }

    public record LayoutSource(TacticalPlace place, TacticalPlaceSpatialIndex.SourceDescriptor source) {
        public LayoutSource {
            if (place == null || source == null) throw new IllegalArgumentException("Layout source is required");
        }

        /** Builds a layout from the current region graph of the place. */
        public StrongpointLayout build(ServerLevel level, long tick, double traversalConfidence) {
            String dimension = level.m_46472_().m_135782_().toString();
            RegionalNavGraph graph = RegionalRoutePlanner.graphForRegion(dimension, place.regionId()).orElse(null);
            if (graph == null || !level.m_46805_(BlockPos.m_274561_(place.centerX(), place.centerY(), place.centerZ())))
                return StrongpointLayout.uncertain(place.id(), dimension, tick);
            // Member and entrance ids are capped at 32 before resolution, so stale ids can leave
            // fewer than 32 positions.
            List<BlockPos> strategicNodes = nodes(graph, place.memberNodeIds(), 32);
            List<BlockPos> entrances = nodes(graph, place.entranceNodeIds(), 32);
            // Entrances are ordered by each position's long key, which keeps chokes, exposed
            // points and targets stable whatever the id order.
            entrances = entrances.stream().sorted(Comparator.comparingLong(BlockPos::m_121878_)).toList();
            // Two or fewer entrances are treated as narrow passages.
            List<BlockPos> chokes = entrances.size() <= 2 ? entrances : List.of();
            // Cover points exist only for CHOKEPOINT places: the first 8 strategic nodes.
            List<BlockPos> cover = place.type() == TacticalPlaceType.CHOKEPOINT
                    ? strategicNodes.stream().limit(8).toList() : List.of();
            // Exposed points are entrances not already listed as cover, at most 8.
            List<BlockPos> exposed = entrances.stream().filter(p -> !cover.contains(p)).limit(8).toList();
            List<BlockPos> observation = place.type() == TacticalPlaceType.SNIPER_NEST
                    ? strategicNodes.stream().limit(8).toList() : List.of();
            // Targets pair up with observation points: for example, 3 observation points and 5
            // entrances give the first 3 sorted entrances.
            List<BlockPos> targets = observation.isEmpty() ? List.of() : entrances.stream().limit(observation.size()).toList();
            // Because nodes already caps entrances at 32, this equals the entrance count.
            int reachableExits = Math.min(entrances.size(), 32);
            double sightline = place.type() == TacticalPlaceType.SNIPER_NEST ? 0.80D : 0.0D;
            // Clamps to [0, 1]: 1.3 becomes 1.0 and -0.2 becomes 0.0.
            double confidence = Math.max(0.0D, Math.min(1.0D, traversalConfidence));
            StrongpointTopology topology = StrongpointLayoutClassifier.classify(
                    reachableExits, entrances.size(), chokes.size(), cover.size(), sightline,
                    !exposed.isEmpty(), !observation.isEmpty() && !targets.isEmpty(), confidence, false);
            return new StrongpointLayout(place.id(), dimension, source.worldRevision(), entrances, entrances,
                    chokes, exposed, cover, observation, targets, reachableExits, observation.isEmpty() ? 0.0D : 0.8D,
                    confidence, tick, source.buildGeneration(), topology);
        }

        /**
         * Takes the first limit ids, resolves each through the graph and maps an
         * IllegalArgumentException to null so stale ids drop out. Duplicate positions collapse
         * through distinct.
         */
        private static List<BlockPos> nodes(RegionalNavGraph graph, List<Integer> ids, int limit) {
            return ids.stream().limit(limit).map(id -> {
                try {
                    NavNode node = graph.node(id);
                    return new BlockPos(node.x(), node.y(), node.z());
                }
                catch (IllegalArgumentException stale) { return null; }
            }).filter(Objects::nonNull).distinct().toList();
        }
    }

    public static void prewarm(MinecraftServer server) {
        if (!enabled() || server == null) return;
        // Builds or refreshes the index of every server level ahead of the first observation.
        for (ServerLevel level : server.m_129785_()) currentIndex(level);
    }

    public static void tickDwell(ServerLevel level) {
        // Runs only on ticks divisible by 20, matching the 20-tick dwell duration reported below.
        if (!enabled() || level == null || level.m_46467_() % 20L != 0L) return;
        currentIndex(level);
        long now = level.m_46467_();
        String dimension = level.m_46472_().m_135782_().toString();
        List<Map.Entry<VisualContactKey, VisualContact>> contacts;
        synchronized (VISUAL_CONTACTS) {
            // Contacts unseen for more than 40 ticks expire: last seen at 100 survives at tick 140
            // but is removed at 160.
            VISUAL_CONTACTS.entrySet().removeIf(e -> now - e.getValue().lastVisualTick > 40L);
            // The snapshot lets accept, which can write to the map through rememberVisualContact,
            // run without the loop iterating the live map.
            contacts = List.copyOf(VISUAL_CONTACTS.entrySet());
        }
        for (Map.Entry<VisualContactKey, VisualContact> entry : contacts) {
            VisualContactKey key = entry.getKey();
            VisualContact contact = entry.getValue();
            // Skips contacts from other dimensions and those already sampled this tick.
            if (!dimension.equals(contact.dimensionKey()) || contact.lastSampleTick() >= now) continue;
            Entity candidate = level.m_8791_(key.sourceUuid());
            if (!(candidate instanceof LivingEntity source)) continue;
            if (!source.m_6084_()) continue;
            // Any living member of the observing team within 48 blocks that sees the source keeps
            // the contact alive.
            LivingEntity observer = level.m_6443_(LivingEntity.class, source.m_20191_().m_82400_(48.0D),
                    e -> e != source && e.m_6084_() && TeamManager.getTeamId(e.m_20148_()) == key.observingTeamId())
                    .stream()
                    .filter(e -> e.m_20280_(source) <= 48.0D * 48.0D && e.m_142582_(source))
                    .findFirst().orElse(null);
            if (observer == null) continue;
            DwellEvidence dwell = new DwellEvidence(UUID.randomUUID(), key.observingTeamId(), now, dimension,
                    source.m_20182_(), 0.0D, ObservationProvenance.DIRECT_VISUAL, source.m_20148_(),
                    observer.m_20270_(source), 20, now);
            var accepted = accept(level, dwell);
            // Stamps both the visual and sample ticks to now after accept, overriding the
            // preserved sample tick that rememberVisualContact may have written. Only contacts
            // still present, and not evicted by the cap, are updated.
            synchronized (VISUAL_CONTACTS) {
                VisualContact current = VISUAL_CONTACTS.get(key);
                if (current != null) VISUAL_CONTACTS.put(key, new VisualContact(current.dimensionKey(),
                        now, now));
            }
            // A rejected dwell sample drops the visual contact.
            if (!accepted.isAccepted()) synchronized (VISUAL_CONTACTS) { VISUAL_CONTACTS.remove(key); }
        }
    }

    /**
     * A fresh sighting keeps the previous sample tick, so repeated sightings do not make a contact
     * resample early. New contacts start at -1, which keeps them from being skipped as already
     * sampled in the next dwell tick.
     */
    private static void rememberVisualContact(AcceptedObservation observation) {
        VisualContactKey key = new VisualContactKey(observation.observingTeamId(), observation.visibleSourceUuid(),
                observation.placeId());
        synchronized (VISUAL_CONTACTS) {
            VisualContact previous = VISUAL_CONTACTS.get(key);
            long preservedSample = previous == null ? -1L : previous.lastSampleTick();
            VISUAL_CONTACTS.put(key, new VisualContact(observation.dimensionKey(), observation.eventTick(),
                    preservedSample));
            // Evicts the entry with the smallest last-visual tick until the map is back to 128
            // entries.
            while (VISUAL_CONTACTS.size() > 128) {
                VisualContactKey oldest = VISUAL_CONTACTS.entrySet().stream()
                        .min(Map.Entry.comparingByValue(Comparator.comparingLong(VisualContact::lastVisualTick)))
                        .map(Map.Entry::getKey).orElse(null);
                if (oldest == null) break;
                VISUAL_CONTACTS.remove(oldest);
            }
        }
    }

    /**
     * The stamp combines graph and tile mutation generations with the region lifecycle generation,
     * and the invalidation policy weighs it together with the world generation and region
     * revisions. Any decision other than REBUILD reuses the cached index and records the newly
     * observed world generation.
     */
    private static TacticalPlaceSpatialIndex currentIndex(ServerLevel level) {
        String dimension = level.m_46472_().m_135782_().toString();
        NavGraphSavedData graphs = NavGraphSavedData.get(level.m_7654_());
        NavTileSavedData tiles = NavTileSavedData.get(level.m_7654_());
        IndexStamp stamp = new IndexStamp(graphs.mutationGeneration(), tiles.mutationGeneration(),
                TacticalWorldRevisionTracker.lifecycleGeneration());
        long observedWorldGeneration = TacticalWorldRevisionTracker.generation();
        CachedAtlasIndex cached;
        synchronized (ATLAS_INDEXES) {
            cached = ATLAS_INDEXES.get(dimension);
            var decision = StrongpointIndexInvalidationPolicy.decide(
                    cached != null, cached != null && cached.stamp.equals(stamp),
                    cached == null ? -1L : cached.observedWorldGeneration, observedWorldGeneration,
                    cached != null && !cached.regionalSourceRevisions.isEmpty(),
                    () -> regionalSourcesCurrent(dimension, cached.regionalSourceRevisions));
            if (decision != StrongpointIndexInvalidationPolicy.Decision.REBUILD) {
                cached.observedWorldGeneration = observedWorldGeneration;
                return cached.index;
            }
        }
        // Reconciliation runs outside the lock; the result replaces whatever entry the dimension
        // has when it is stored.
        long started = System.nanoTime();
        SourceCollection sources = currentSources(dimension, graphs.artifacts(), tiles.validTilesForDimension(dimension));
        TacticalPlaceSpatialIndex previous = cached == null ? TacticalPlaceSpatialIndex.empty() : cached.index;
        // Reconciles against the previous index so only changed sources need reprocessing.
        var result = previous.reconcile(sources.snapshots());
        CachedAtlasIndex replacement = new CachedAtlasIndex(stamp, observedWorldGeneration,
                sources.regionalSourceRevisions(), result.index());
        synchronized (ATLAS_INDEXES) {
            ATLAS_INDEXES.put(dimension, replacement);
        }
        long micros = (System.nanoTime() - started) / 1000L;
        // Logs only when some source was rebuilt: at 5,000 microseconds (5 ms) or more as a
        // warning with the affected place ids, otherwise at debug level.
        if (result.rebuiltSources() > 0) {
            if (micros >= 5_000L) LOGGER.warn("Strongpoint atlas index reconciled {} source(s), {} affected "
                    + "place id(s) in {} us for {}", result.rebuiltSources(), result.affectedPlaceIds(), micros, dimension);
            else LOGGER.debug("Strongpoint atlas index reconciled {} source(s) in {} us for {}",
                    result.rebuiltSources(), micros, dimension);
        }
        return replacement.index;
    }

    /**
     * Regional artifacts count only when they are in this dimension and their region still exists.
     * Their metadata must match the region and their world revision must equal the region's
     * maximum revision. Tiles are taken as given, since the caller already asked for valid tiles
     * of this dimension.
     */
    private static SourceCollection currentSources(String dimension, List<PersistentRegionalNavArtifact> regions,
                                                   List<PersistentNavTileArtifact> tiles) {
        List<TacticalPlaceSpatialIndex.SourceSnapshot> snapshots = new ArrayList<>();
        Map<UUID, Long> regionalSourceRevisions = new LinkedHashMap<>();
        for (PersistentRegionalNavArtifact artifact : regions) {
            if (!dimension.equals(artifact.metadata().dimensionKey())) continue;
            NavRegion currentRegion = NavRegionManager.get(dimension, artifact.metadata().regionId()).orElse(null);
            if (currentRegion == null || !artifact.metadata().matches(currentRegion)
                    || artifact.metadata().worldRevision() != TacticalWorldRevisionTracker.maxRevision(currentRegion))
                continue;
            // Source keys are "region:<id>" or "tile:<region>:<x>:<z>", so each region and tile
            // has its own descriptor in the index.
            snapshots.add(source("region:" + artifact.metadata().regionId(), artifact.metadata(),
                    artifact.tacticalAtlas().schemaVersion(), artifact.tacticalAtlas().contentHash(),
                    artifact.tacticalAtlas().places()));
            // Recorded revisions let later calls check currency through regionalSourcesCurrent
            // without re-reading artifacts.
            regionalSourceRevisions.put(currentRegion.id(), artifact.metadata().worldRevision());
        }
        for (PersistentNavTileArtifact artifact : tiles) {
            snapshots.add(source("tile:" + artifact.key().regionId() + ":" + artifact.key().tileX() + ":" + artifact.key().tileZ(),
                    artifact.metadata(), artifact.tacticalAtlas().schemaVersion(), artifact.tacticalAtlas().contentHash(),
                    artifact.tacticalAtlas().places()));
        }
        return new SourceCollection(List.copyOf(snapshots), Map.copyOf(regionalSourceRevisions));
    }

    /**
     * Returns false on the first region that has disappeared or whose maximum revision changed; an
     * empty map returns true.
     */
    private static boolean regionalSourcesCurrent(String dimension, Map<UUID, Long> expected) {
        for (Map.Entry<UUID, Long> source : expected.entrySet()) {
            NavRegion current = NavRegionManager.get(dimension, source.getKey()).orElse(null);
            if (current == null || TacticalWorldRevisionTracker.maxRevision(current) != source.getValue()) return false;
        }
        return true;
    }

    private static TacticalPlaceSpatialIndex.SourceSnapshot source(String key, NavGraphMetadata metadata, int atlasSchema,
                                                                   String atlasHash, List<TacticalPlace> places) {
        // Joins every metadata and atlas field that affects the places with "|", so a change to
        // any of them yields a different descriptor hash for reconcile to detect.
        String descriptorHash = metadata.schemaVersion() + "|" + metadata.regionSignature() + "|" + metadata.minY()
                + "|" + metadata.maxY() + "|" + metadata.contentHash() + "|" + atlasSchema + "|" + atlasHash;
        return new TacticalPlaceSpatialIndex.SourceSnapshot(new TacticalPlaceSpatialIndex.SourceDescriptor(key,
                descriptorHash, metadata.worldRevision(), metadata.buildGeneration(), places.size()), places);
    }

    /**
     * Examples: an observer without a team, or the same team, is never hostile; a teamless subject
     * always is. Allied teams are hostile only when secretly hostile, and teams that are not
     * allied are hostile.
     */
    private static boolean hostile(int observerTeam, int subjectTeam) {
        if (observerTeam <= 0 || observerTeam == subjectTeam) return false;
        return subjectTeam <= 0 || !AllianceManager.isAllied(observerTeam, subjectTeam)
                || AllianceManager.isSecretHostile(observerTeam, subjectTeam);
    }

    private static boolean enabled() {
        // Read on every call, so the property can be toggled at runtime; any value other than
        // "false" (ignoring case) leaves the feature on.
        return !"false".equalsIgnoreCase(System.getProperty("teammanagement.strongpointObservation", "true"));
    }

    private record VisualContactKey(int observingTeamId, UUID sourceUuid, UUID placeId) {}
    private record VisualContact(String dimensionKey, long lastVisualTick, long lastSampleTick) {}
    /**
     * Equal stamps mean graphs, tiles and region lifecycle have not mutated since the index was
     * built.
     */
    private record IndexStamp(long graphGeneration, long tileGeneration, long regionLifecycleGeneration) {}
    private record SourceCollection(List<TacticalPlaceSpatialIndex.SourceSnapshot> snapshots,
                                    Map<UUID, Long> regionalSourceRevisions) {}

    private static final class CachedAtlasIndex {
        private final IndexStamp stamp;
        /**
         * Mutable and only updated while holding the ATLAS_INDEXES lock when the cached index is
         * reused.
         */
        private long observedWorldGeneration;
        private final Map<UUID, Long> regionalSourceRevisions;
        private final TacticalPlaceSpatialIndex index;
        private CachedAtlasIndex(IndexStamp stamp, long observedWorldGeneration,
                                 Map<UUID, Long> regionalSourceRevisions, TacticalPlaceSpatialIndex index) {
            this.stamp = stamp;
            this.observedWorldGeneration = observedWorldGeneration;
            this.regionalSourceRevisions = regionalSourceRevisions;
            this.index = index;
        }
    }
}
