/*
 * Keeps each team's battlefield knowledge in static concurrent maps keyed by team id: enemy
 * contacts, squad intel, cover spots, zones and strongpoint encounters. Each record method checks
 * its input, updates one store, trims that store to a size cap and then calls markDirty. markDirty
 * gives the team a new revision and drops its cached snapshots. snapshotForTeam builds a filtered,
 * decayed view for one team and dimension and caches it by tick and revision, so repeat calls in
 * the same tick with no writes in between reuse it. Config values are read on every use and fall
 * back to defaults when the read throws.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.team.strongpoint.AcceptedObservation;
import com.weldalin.apexcore.team.strongpoint.ObservationType;
import com.weldalin.apexcore.team.strongpoint.RecoveryBeliefModelV1;
import com.weldalin.apexcore.team.strongpoint.SniperBeliefEvaluation;
import com.weldalin.apexcore.team.strongpoint.SniperBeliefModelV1;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounter;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterState;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterType;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.phys.Vec3;

/**
 * All state is static, so every caller in the process shares one store, and clearAll or
 * replacePersistentState affect every team at once.
 */
public final class TeamBattlefieldMemory {

    /**
     * Observing team id to target UUID to contact, so a team holds at most one contact per target
     * and a newer record replaces the older one.
     */
    private static final Map<Integer, Map<UUID, EnemyContact>> CONTACTS = new ConcurrentHashMap<>();
    private static final Map<Integer, Map<Integer, SquadIntel>> SQUADS = new ConcurrentHashMap<>();
    /**
     * Per-team cover lists are plain ArrayLists inside the concurrent map, and trimCover keeps
     * them sorted by score with the best first.
     */
    private static final Map<Integer, List<CoverMemory>> COVER = new ConcurrentHashMap<>();
    /**
     * Zones are appended in arrival order, so trimZones drops the earliest-recorded zone first.
     */
    private static final Map<Integer, List<ZoneMemory>> ZONES = new ConcurrentHashMap<>();
    private static final Map<Integer, Map<UUID, StrongpointEncounter>> STRONGPOINTS = new ConcurrentHashMap<>();
    /**
     * Revisions come from the shared REVISION_SEQUENCE, so a team's value changes on every write,
     * and a team with no write since the last clear reads as 0.
     */
    private static final Map<Integer, Long> TEAM_REVISIONS = new ConcurrentHashMap<>();
    /**
     * Team id to dimension key to the last built snapshot; markDirty removes a team's whole inner
     * map.
     */
    private static final Map<Integer, Map<String, CachedSnapshot>> SNAPSHOT_CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong REVISION_SEQUENCE = new AtomicLong();
    private static final SniperBeliefModelV1 SNIPER_BELIEF = new SniperBeliefModelV1();
    private static final RecoveryBeliefModelV1 RECOVERY_BELIEF = new RecoveryBeliefModelV1();

    private TeamBattlefieldMemory() {
    }

    /**
     * REVISION_SEQUENCE is not reset, so revisions issued after a clear never equal revisions
     * issued before it.
     */
    public static void clearAll() {
        CONTACTS.clear();
        SQUADS.clear();
        COVER.clear();
        ZONES.clear();
        STRONGPOINTS.clear();
        TEAM_REVISIONS.clear();
        SNAPSHOT_CACHE.clear();
    }

    public static void clearAllForTests() {
        clearAll();
    }

    public static void clearStrongpoints() {
        // Each team is marked dirty before the map is cleared, because afterwards the team ids are
        // gone and cached snapshots would still show the removed encounters.
        STRONGPOINTS.keySet().forEach(TeamBattlefieldMemory::markDirty);
        STRONGPOINTS.clear();
    }

    public static Set<Integer> teamsWithStrongpoints() {
        // Returns a copy, so callers can iterate it while other threads add or clear strongpoints.
        return Set.copyOf(STRONGPOINTS.keySet());
    }

    public static Optional<StrongpointEncounter> strongestActiveStrongpoint(
            final int teamId,
            final String dimensionKey,
            final long nowTick
    ) {
        if (teamId <= 0 || invalidDimension(dimensionKey)) {
            return Optional.empty();
        }
        // A view is built from each encounter at nowTick; only ACTIVE views count, and the one
        // with the highest view confidence wins. The view is computed twice per encounter, once
        // for state and once for the comparison.
        return STRONGPOINTS.getOrDefault(teamId, Map.of()).values().stream()
                .filter(encounter -> dimensionKey.equals(encounter.dimensionKey()))
                .filter(encounter -> StrongpointEncounterView.from(encounter, nowTick).state()
                        == StrongpointEncounterState.ACTIVE)
                .max(Comparator.comparingDouble(encounter ->
                        StrongpointEncounterView.from(encounter, nowTick).confidence()));
    }

    public static Optional<StrongpointEncounter> strongpoint(final int teamId, final UUID placeId) {
        // Does no validation; an unknown team or place id gives an empty Optional.
        return Optional.ofNullable(STRONGPOINTS.getOrDefault(teamId, Map.of()).get(placeId));
    }

    public static void recordEnemySeen(
            int observingTeamId,
            UUID targetUuid,
            int targetTeamId,
            String dimensionKey,
            Vec3 position,
            UUID observerUuid,
            long nowTick,
            EnemyContact.Source source
    ) {
        // Treats a sighting with no given confidence as full confidence 1.0.
        recordEnemySeen(observingTeamId, targetUuid, targetTeamId, dimensionKey, position, observerUuid, nowTick, source, 1.0);
    }

    public static void recordEnemySeen(
            int observingTeamId,
            UUID targetUuid,
            int targetTeamId,
            String dimensionKey,
            Vec3 position,
            UUID observerUuid,
            long nowTick,
            EnemyContact.Source source,
            double confidence
    ) {
        // Bad input and disabled memory are ignored silently; targetTeamId is stored without a
        // check.
        if (!enabled() || observingTeamId <= 0 || targetUuid == null || position == null || invalidDimension(dimensionKey)) return;
        Map<UUID, EnemyContact> contacts = CONTACTS.computeIfAbsent(observingTeamId, ignored -> new ConcurrentHashMap<>());
        EnemyContact previous = contacts.get(targetUuid);
        // firstSeenTick carries over from the earlier contact, so repeated sightings keep the
        // start of the encounter while lastSeen and lastUpdated both move to nowTick.
        long firstSeen = previous == null ? nowTick : previous.firstSeenTick();
        contacts.put(targetUuid, new EnemyContact(
                observingTeamId,
                targetUuid,
                targetTeamId,
                dimensionKey,
                position,
                firstSeen,
                nowTick,
                nowTick,
                TeamBattlefieldMemoryPolicy.clamp01(confidence),
                EnemyContact.State.CONFIRMED_VISIBLE,
                observerUuid,
                source
        ));
        // Trimming evicts the smallest lastUpdatedTick, and the new contact has nowTick, so it
        // survives unless other entries were updated in the same or a later tick.
        trimContacts(contacts);
        markDirty(observingTeamId);
    }

    /**
     * Unlike recordEnemySeen, this does not check whether memory is enabled, and it is a no-op for
     * a team or target it has never recorded.
     */
    public static void recordEnemyLost(int observingTeamId, UUID targetUuid, long nowTick) {
        Map<UUID, EnemyContact> contacts = CONTACTS.get(observingTeamId);
        if (contacts == null || targetUuid == null) return;
        EnemyContact c = contacts.get(targetUuid);
        if (c == null) return;
        contacts.put(targetUuid, new EnemyContact(
                c.observingTeamId(), c.targetUuid(), c.targetTeamId(), c.dimensionKey(), c.position(),
                c.firstSeenTick(), c.lastSeenTick(), nowTick,
                Math.max(0.25, c.confidence() * 0.75),
                TeamBattlefieldMemoryPolicy.afterLineOfSightLost(c.state()),
                c.observerUuid(), c.source()
        ));
        markDirty(observingTeamId);
    }

    public static void recordSuspectedZone(int teamId, String dimensionKey, Vec3 center, double radius, long nowTick, double confidence) {
        if (!enabled() || teamId <= 0 || center == null || invalidDimension(dimensionKey)) return;
        List<ZoneMemory> zones = ZONES.computeIfAbsent(teamId, ignored -> new ArrayList<>());
        // Zones are appended without merging nearby ones; radius and confidence are stored
        // unchecked, and expiry is nowTick plus suspectExpiryTicks, for example 1000 + 3600 = 4600
        // with the default.
        zones.add(new ZoneMemory(teamId, dimensionKey, center, radius, ZoneMemory.Type.SUSPECTED_ENEMY, confidence, nowTick, nowTick, nowTick + suspectExpiryTicks()));
        trimZones(zones);
        markDirty(teamId);
    }

    public static void confirmAreaClear(int teamId, String dimensionKey, Vec3 center, double radius, long nowTick) {
        if (!enabled() || teamId <= 0 || center == null || invalidDimension(dimensionKey)) return;
        // A negative radius counts as 0, so only contacts exactly at the center match; radius 8
        // gives a limit of 64 for the m_82557_ comparison.
        double radiusSqr = Math.max(0.0, radius) * Math.max(0.0, radius);
        Map<UUID, EnemyContact> contacts = CONTACTS.get(teamId);
        if (contacts != null) {
            // Matching contacts are rewritten in place rather than removed; the policy lowers
            // their confidence and moves their state. Contacts in another dimension or beyond the
            // radius are returned unchanged.
            contacts.replaceAll((uuid, c) -> {
                if (!dimensionKey.equals(c.dimensionKey()) || c.position().m_82557_(center) > radiusSqr) return c;
                return new EnemyContact(
                        c.observingTeamId(), c.targetUuid(), c.targetTeamId(), c.dimensionKey(), c.position(),
                        c.firstSeenTick(), c.lastSeenTick(), nowTick,
                        TeamBattlefieldMemoryPolicy.confidenceAfterClear(c.confidence()),
                        TeamBattlefieldMemoryPolicy.afterAreaCleared(c.state()),
                        c.observerUuid(), c.source()
                );
            });
        }
        List<ZoneMemory> zones = ZONES.computeIfAbsent(teamId, ignored -> new ArrayList<>());
        // The clear is also kept as a CLEARED zone with confidence 1.0, the raw unclamped radius
        // and the same expiry as a suspected zone.
        zones.add(new ZoneMemory(teamId, dimensionKey, center, radius, ZoneMemory.Type.CLEARED, 1.0, nowTick, nowTick, nowTick + suspectExpiryTicks()));
        trimZones(zones);
        markDirty(teamId);
    }

    public static void recordCover(CoverMemory memory, int threshold) {
        if (!enabled() || memory == null || invalidDimension(memory.dimensionKey())) return;
        // The policy decides whether the score meets the threshold; rejected cover neither changes
        // the list nor marks the team dirty.
        if (!TeamBattlefieldMemoryPolicy.acceptCoverScore(memory.score(), threshold)) return;
        List<CoverMemory> cover = COVER.computeIfAbsent(memory.teamId(), ignored -> new ArrayList<>());
        // Earlier cover in the same dimension with an m_82557_ value of 1.0 or less from the new
        // position is dropped, so near duplicates collapse into the latest record.
        cover.removeIf(existing ->
                existing.dimensionKey().equals(memory.dimensionKey())
                        && existing.position().m_82557_(memory.position()) <= 1.0
        );
        cover.add(memory);
        trimCover(cover);
        markDirty(memory.teamId());
    }

    public static void recordCover(int teamId, String dimensionKey, Vec3 position, double normalizedScore, long nowTick) {
        // A 0..1 score is clamped and scaled to a whole number out of 100: 0.456 becomes 45.6 and
        // rounds to 46, which passes the default threshold of 12.
        int score = (int)Math.round(TeamBattlefieldMemoryPolicy.clamp01(normalizedScore) * 100.0);
        recordCover(new CoverMemory(teamId, dimensionKey, position, score,
                CoverMemory.Mode.SKIRMISH, Vec3.f_82478_, null, nowTick, null, 0), coverMinScore());
    }

    public static void recordSquadIntel(SquadIntel intel) {
        // Both team ids must be positive; the observed squad is not checked against the observing
        // team.
        if (!enabled() || intel == null || intel.observingTeamId() <= 0 || intel.observedTeamId() <= 0) return;
        Map<Integer, SquadIntel> squads = SQUADS.computeIfAbsent(intel.observingTeamId(), ignored -> new ConcurrentHashMap<>());
        SquadIntel previous = squads.get(intel.observedTeamId());
        // Intel is kept only if it is at least as recent as what is stored; an equal tick replaces
        // it, and older intel is dropped without marking the team dirty.
        if (previous == null || intel.lastSeenTick() >= previous.lastSeenTick()) {
            squads.put(intel.observedTeamId(), intel);
            markDirty(intel.observingTeamId());
        }
    }

    public static TeamBattlefieldMemorySnapshot snapshotForTeam(int teamId, String dimensionKey, long nowTick) {
        if (teamId <= 0 || invalidDimension(dimensionKey)) {
            // Invalid input gets an empty snapshot that is never cached.
            return new TeamBattlefieldMemorySnapshot(teamId, dimensionKey, List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
        }
        long revision = TEAM_REVISIONS.getOrDefault(teamId, 0L);
        CachedSnapshot cached = SNAPSHOT_CACHE.getOrDefault(teamId, Map.of()).get(dimensionKey);
        // A hit needs both the same tick and the same revision; a new tick always rebuilds,
        // because decay and expiry depend on nowTick.
        if (cached != null && cached.nowTick() == nowTick && cached.teamRevision() == revision) {
            return cached.snapshot();
        }
        long halfLife = contactHalfLifeTicks();
        long expiry = suspectExpiryTicks();
        // Stored contacts keep their original confidence; each snapshot copies the actionable ones
        // with confidence decayed from lastUpdatedTick to nowTick using the configured half-life.
        List<EnemyContact> contacts = CONTACTS.getOrDefault(teamId, Map.of()).values().stream()
                .filter(c -> dimensionKey.equals(c.dimensionKey()))
                .filter(c -> TeamBattlefieldMemoryPolicy.isActionableContact(c, nowTick, halfLife, expiry))
                .map(c -> new EnemyContact(c.observingTeamId(), c.targetUuid(), c.targetTeamId(), c.dimensionKey(), c.position(),
                        c.firstSeenTick(), c.lastSeenTick(), c.lastUpdatedTick(),
                        TeamBattlefieldMemoryPolicy.decayedConfidence(c.confidence(), c.lastUpdatedTick(), nowTick, halfLife),
                        c.state(), c.observerUuid(), c.source()))
                .toList();
        // Squad intel is not filtered by dimension, unlike the other lists.
        List<SquadIntel> squads = SQUADS.getOrDefault(teamId, Map.of()).values().stream().toList();
        List<CoverMemory> cover = COVER.getOrDefault(teamId, List.of()).stream()
                .filter(c -> dimensionKey.equals(c.dimensionKey()))
                .sorted(Comparator.comparingInt(CoverMemory::score).reversed())
                .toList();
        // A zone with expiryTick of 0 or less never expires; otherwise it stays visible through
        // its expiry tick, so expiry 4600 shows at tick 4600 and is gone at 4601.
        List<ZoneMemory> zones = ZONES.getOrDefault(teamId, List.of()).stream()
                .filter(z -> dimensionKey.equals(z.dimensionKey()))
                .filter(z -> z.expiryTick() <= 0 || z.expiryTick() >= nowTick)
                .toList();
        // At most one opportunity, the best-scoring pair, and none when third-party analysis is
        // disabled.
        List<FightOpportunity> opportunities = findThirdPartyOpportunity(teamId, dimensionKey, nowTick, thirdPartyMinScore()).stream().toList();
        List<StrongpointEncounterView> strongpoints = STRONGPOINTS.getOrDefault(teamId, Map.of())
                .values().stream()
                .filter(encounter -> dimensionKey.equals(encounter.dimensionKey()))
                .map(encounter -> StrongpointEncounterView.from(encounter, nowTick))
                .filter(view -> view.state() != StrongpointEncounterState.RELEASED
                        || nowTick - view.lastEvidenceTick() <= 20L * 20L)
                .sorted(Comparator.comparingDouble(StrongpointEncounterView::confidence).reversed())
                .limit(32L)
                .toList();
        TeamBattlefieldMemorySnapshot snapshot = new TeamBattlefieldMemorySnapshot(
                teamId, dimensionKey, contacts, squads, cover, zones, opportunities, strongpoints
        );
        // If markDirty ran during the build, the snapshot is still returned but not stored, so the
        // next call rebuilds with the newer data.
        if (TEAM_REVISIONS.getOrDefault(teamId, 0L) == revision) {
            SNAPSHOT_CACHE.computeIfAbsent(teamId, ignored -> new ConcurrentHashMap<>())
                    .put(dimensionKey, new CachedSnapshot(nowTick, revision, snapshot));
        }
        return snapshot;
    }

    public static StrongpointEncounter recordStrongpointObservation(
            final AcceptedObservation observation,
            final TacticalPlace place,
            final long nowTick
    ) {
        // Returns null when the system property turns the feature off, when input is missing or
        // the team id is not positive, or when the observation names a different place.
        if (!strongpointBeliefEnabled() || observation == null || place == null
                || observation.observingTeamId() <= 0 || !place.id().equals(observation.placeId())) return null;
        var encounters = STRONGPOINTS.computeIfAbsent(
                observation.observingTeamId(), ignored -> new ConcurrentHashMap<>());
        StrongpointEncounter previous = encounters.get(place.id());
        // The full evidence list is copied and extended on every call, and the belief model
        // re-evaluates the whole history each time.
        var history = new ArrayList<>(previous == null ? List.<AcceptedObservation>of() : previous.evidence());
        history.add(observation);
        boolean wasActive = previous != null && previous.state() == StrongpointEncounterState.ACTIVE;
        // Only RECOVERY observations make a recovery encounter; every other type makes a sniper
        // one. The type follows the latest observation, so one place can switch between models.
        StrongpointEncounterType type = observation.type() == ObservationType.RECOVERY
                ? StrongpointEncounterType.RECOVERY_STRONGPOINT
                : StrongpointEncounterType.SNIPER_STRONGPOINT;
        SniperBeliefEvaluation evaluation = type == StrongpointEncounterType.SNIPER_STRONGPOINT
                ? SNIPER_BELIEF.evaluate(place, history, nowTick, wasActive)
                : RECOVERY_BELIEF.evaluate(place, history, nowTick, wasActive);
        // Min and max keep the span from shrinking when observations arrive out of order: stored
        // 100..300 plus an event at 200 stays 100..300, and an event at 50 gives 50..300.
        long firstTick = previous == null ? observation.eventTick()
                : Math.min(previous.firstEvidenceTick(), observation.eventTick());
        long lastEvidenceTick = previous == null ? observation.eventTick()
                : Math.max(previous.lastEvidenceTick(), observation.eventTick());
        // Position comes from the place center, while the dimension comes from the observation;
        // confidence, radius, combat tick and state all come from the model.
        StrongpointEncounter encounter = new StrongpointEncounter(
                observation.observingTeamId(), place.id(), type, observation.dimensionKey(),
                new Vec3(place.centerX(), place.centerY(), place.centerZ()),
                evaluation.confidence(), evaluation.uncertaintyRadius(),
                firstTick, lastEvidenceTick, evaluation.lastCombatTick(), evaluation.state(),
                history, evaluation.features(), evaluation.contributions()
        );
        encounters.put(place.id(), encounter);
        trimStrongpoints(encounters);
        markDirty(observation.observingTeamId());
        return encounter;
    }

    public static TeamBattlefieldMemorySnapshot snapshot(int teamId, String dimensionKey, long nowTick) {
        // Same result and cache as snapshotForTeam.
        return snapshotForTeam(teamId, dimensionKey, nowTick);
    }

    public static Optional<FightOpportunity> findThirdPartyOpportunity(int teamId, String dimensionKey, long nowTick, double minScore) {
        // Checks only the third-party flag; an unknown team has no squads and gets an empty
        // result.
        if (!thirdPartyEnabled()) return Optional.empty();
        List<SquadIntel> squads = SQUADS.getOrDefault(teamId, Map.of()).values().stream()
                .filter(s -> s.lastCentroid() != null)
                .toList();
        FightOpportunity best = null;
        // Every unordered pair of squads with a centroid is scored once, so 4 squads give 6 pairs.
        for (int i = 0; i < squads.size(); i++) {
            for (int j = i + 1; j < squads.size(); j++) {
                SquadIntel a = squads.get(i);
                SquadIntel b = squads.get(j);
                double score = TeamBattlefieldMemoryPolicy.thirdPartyScore(a, b, nowTick);
                if (score < minScore) continue;
                // The fight point comes from both centroids combined and scaled by 0.5, survivors
                // add both alive estimates, and weak adds weak and downed counts from both squads.
                Vec3 center = a.lastCentroid().m_82549_(b.lastCentroid()).m_82490_(0.5);
                int survivors = a.aliveEstimate() + b.aliveEstimate();
                int weak = a.weakEstimate() + a.downedEstimate() + b.weakEstimate() + b.downedEstimate();
                FightOpportunity opportunity = new FightOpportunity(teamId, a.observedTeamId(), b.observedTeamId(), center, survivors, weak, Math.max(a.lastCombatTick(), b.lastCombatTick()), score);
                // Strictly greater means the first pair found keeps a tie.
                if (best == null || opportunity.score() > best.score()) best = opportunity;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Only contacts and cover are exported; squads, zones and strongpoints are not.
     */
    static List<EnemyContact> allContactsForPersistence() {
        return CONTACTS.values().stream().flatMap(map -> map.values().stream()).toList();
    }

    static List<CoverMemory> allCoverForPersistence() {
        return COVER.values().stream().flatMap(Collection::stream).toList();
    }

    /**
     * Replaces only contacts and cover; squads, zones and strongpoints stay. Revisions and the
     * cache are cleared so later snapshots rebuild from the loaded data.
     */
    static void replacePersistentState(List<EnemyContact> contacts, List<CoverMemory> cover) {
        CONTACTS.clear();
        COVER.clear();
        TEAM_REVISIONS.clear();
        SNAPSHOT_CACHE.clear();
        if (contacts != null) {
            for (EnemyContact contact : contacts) {
                // Null entries and contacts without a target are skipped; a later contact for the
                // same team and target overwrites an earlier one.
                if (contact == null || contact.targetUuid() == null) continue;
                CONTACTS.computeIfAbsent(contact.observingTeamId(), ignored -> new ConcurrentHashMap<>())
                        .put(contact.targetUuid(), contact);
            }
        }
        if (cover != null) {
            for (CoverMemory memory : cover) {
                if (memory == null) continue;
                // Loaded cover is added without the sort or size cap that recordCover applies.
                COVER.computeIfAbsent(memory.teamId(), ignored -> new ArrayList<>()).add(memory);
            }
        }
    }

    private static boolean invalidDimension(String dimensionKey) {
        // Null or whitespace-only keys are rejected, so every store only ever holds real dimension
        // keys.
        return dimensionKey == null || dimensionKey.isBlank();
    }

    private static boolean enabled() {
        // Any Throwable while reading config yields the fallback, so memory stays on when config
        // cannot be read.
        try { return TeamConfig.COMMON.battlefieldMemoryEnabled.get(); } catch (Throwable ignored) { return true; }
    }

    private static boolean thirdPartyEnabled() {
        try { return TeamConfig.COMMON.battlefieldMemoryThirdPartyEnabled.get(); } catch (Throwable ignored) { return true; }
    }

    private static int contactHalfLifeTicks() {
        // Fallback half-life of 1200 ticks when the config value cannot be read.
        try { return TeamConfig.COMMON.battlefieldMemoryContactHalfLifeTicks.get(); } catch (Throwable ignored) { return 1200; }
    }

    private static int suspectExpiryTicks() {
        // This one expiry drives both suspected and cleared zones and the contact actionability
        // check.
        try { return TeamConfig.COMMON.battlefieldMemorySuspectExpiryTicks.get(); } catch (Throwable ignored) { return 3600; }
    }

    private static int coverMinScore() {
        try { return TeamConfig.COMMON.battlefieldMemoryCoverMinScore.get(); } catch (Throwable ignored) { return 12; }
    }

    private static double thirdPartyMinScore() {
        try { return TeamConfig.COMMON.battlefieldMemoryThirdPartyMinScore.get(); } catch (Throwable ignored) { return 10.0; }
    }

    private static int maxContacts() {
        try { return TeamConfig.COMMON.battlefieldMemoryMaxContactsPerTeam.get(); } catch (Throwable ignored) { return 64; }
    }

    private static boolean strongpointBeliefEnabled() {
        // Read from a JVM system property rather than TeamConfig; only the value false, in any
        // case, turns the feature off.
        return !"false".equalsIgnoreCase(System.getProperty("teammanagement.strongpointBelief", "true"));
    }

    private static void trimStrongpoints(final Map<UUID, StrongpointEncounter> encounters) {
        // Each pass scans every encounter and removes the one with the oldest lastEvidenceTick
        // until 32 remain.
        while (encounters.size() > 32) {
            UUID oldest = encounters.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().lastEvidenceTick()))
                    .map(Map.Entry::getKey).orElse(null);
            if (oldest == null) return;
            encounters.remove(oldest);
        }
    }

    private static int maxCover() {
        try { return TeamConfig.COMMON.battlefieldMemoryMaxCoverPerTeam.get(); } catch (Throwable ignored) { return 64; }
    }

    private static void trimContacts(Map<UUID, EnemyContact> contacts) {
        // At least one contact is always allowed, even if config gives 0 or less.
        int max = Math.max(1, maxContacts());
        while (contacts.size() > max) {
            UUID oldest = contacts.entrySet().stream()
                    .min(Comparator.comparingLong(e -> e.getValue().lastUpdatedTick()))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null) return;
            contacts.remove(oldest);
        }
    }

    private static void trimCover(List<CoverMemory> cover) {
        int max = Math.max(1, maxCover());
        // The whole list is re-sorted best first on every insert, so removing from the end drops
        // the lowest score: with a cap of 64 and 65 entries, the weakest entry goes.
        cover.sort(Comparator.comparingInt(CoverMemory::score).reversed());
        while (cover.size() > max) cover.remove(cover.size() - 1);
    }

    private static void trimZones(List<ZoneMemory> zones) {
        while (zones.size() > 128) zones.remove(0);
    }

    private static void markDirty(int teamId) {
        // Team ids of 0 or less never get a revision, matching the lookups that reject them.
        if (teamId <= 0) return;
        TEAM_REVISIONS.put(teamId, REVISION_SEQUENCE.incrementAndGet());
        // All dimensions of the team are dropped, since one write can affect squads, which every
        // dimension's snapshot includes.
        SNAPSHOT_CACHE.remove(teamId);
    }

    /**
     * The tick and revision the snapshot was built at; both must match for reuse.
     */
    private record CachedSnapshot(long nowTick, long teamRevision, TeamBattlefieldMemorySnapshot snapshot) {
    }
}
