/*
 * Persists per-team learning state for a server. It holds one identity per team id with a
 * generation counter, a seeded policy per identity, running totals per macro name and per option
 * phase, dashboard counters and demo-policy settings. Callers reach the instance through get, then
 * use identityFor or policyFor to create a team's identity and policy on first use, and the record
 * and update methods to add statistics. Every public instance method is synchronized on this
 * object. m_7176_ writes all of it into one compound tag, and load rebuilds it, dropping entries
 * that fail validation and clamping counts and settings into range.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StrongpointLearningSavedData extends SavedData {
    public static final String DATA_NAME = "teammanagement_strongpoint_learning";
    /**
     * load accepts saves whose schemaVersion is from 1 up to this value and starts empty
     * otherwise; only schema 1 triggers the legacy key rewrite in decodePolicy.
     */
    public static final int SCHEMA_VERSION = 3;

    /**
     * Current identity per team id; teamDeleted removes entries here while lastGeneration keeps
     * the team's counter, so a recreated team gets the next generation.
     */
    private final Map<Integer, TeamLearningIdentity> activeIdentities = new HashMap<>();
    private final Map<Integer, Integer> lastGeneration = new HashMap<>();
    /**
     * Keyed by identity UUID and kept for identities that are no longer active; insertion order is
     * preserved, so saves list policies in creation or load order.
     */
    private final Map<UUID, StrongpointPolicyV1> policies = new LinkedHashMap<>();
    private final Map<String, MacroAggregate> macroTable = new LinkedHashMap<>();
    /**
     * EnumMap, so phases are saved in the enum's declaration order.
     */
    private final EnumMap<StrongpointOptionPhase, PhaseAggregate> phaseExploration = new EnumMap<>(StrongpointOptionPhase.class);
    private final DashboardCounters dashboardCounters = new DashboardCounters();
    private final DemoPolicyState demoPolicy = new DemoPolicyState();
    /**
     * Kept at 1 or higher by setDoctrineVersion and load.
     */
    private int doctrineVersion = 1;

    /**
     * Rejects a null server; the chained call receives load and the no-argument constructor as its
     * two factories, together with DATA_NAME.
     */
    public static StrongpointLearningSavedData get(MinecraftServer server) {
        if (server == null) throw new IllegalArgumentException("Server is required");
        return server.m_129783_().m_8895_().m_164861_(StrongpointLearningSavedData::load, StrongpointLearningSavedData::new, DATA_NAME);
    }

    /**
     * Returns the existing identity if there is one; otherwise it creates one with a random UUID
     * and a generation one past the last recorded, stores both, and seeds a fresh policy. Example:
     * team 7's first call gets generation 1; after teamDeleted(7) the next call finds no active
     * identity, reads lastGeneration 1 and creates generation 2 with a new UUID and a new policy,
     * leaving the old policy in the map.
     */
    public synchronized TeamLearningIdentity identityFor(int teamId) {
        // Zero and negative ids are rejected before any map is touched.
        if (teamId <= 0) throw new IllegalArgumentException("Positive team id required");
        TeamLearningIdentity existing = activeIdentities.get(teamId);
        if (existing != null) return existing;
        int generation = lastGeneration.getOrDefault(teamId, 0) + 1;
        TeamLearningIdentity created = new TeamLearningIdentity(UUID.randomUUID(), generation);
        activeIdentities.put(teamId, created);
        lastGeneration.put(teamId, generation);
        policies.put(created.id(), new StrongpointPolicyV1(seed(created)));
        m_77762_();
        return created;
    }

    public synchronized StrongpointPolicyV1 policyFor(int teamId) {
        TeamLearningIdentity identity = identityFor(teamId);
        // identityFor already stores a policy for identities it creates, so computeIfAbsent only
        // builds one for an identity restored by load whose policy entry was absent or skipped;
        // this path does not call m_77762_.
        return policies.computeIfAbsent(identity.id(), ignored -> new StrongpointPolicyV1(seed(identity)));
    }

    public synchronized void teamDeleted(int teamId) {
        // Only the active identity is dropped; the generation counter and the policy stay, and
        // m_77762_ is called only when an entry was actually removed.
        if (activeIdentities.remove(teamId) != null) m_77762_();
    }

    /**
     * Returns null for teams without an active identity; unlike identityFor, it never creates one.
     */
    public synchronized TeamLearningIdentity activeIdentity(int teamId) { return activeIdentities.get(teamId); }

    public synchronized int doctrineVersion() { return doctrineVersion; }

    public synchronized void setDoctrineVersion(int value) {
        // Values below 1 are raised to 1, so 0 or -3 both store 1.
        doctrineVersion = Math.max(1, value);
        m_77762_();
    }

    public synchronized void recordMacroOutcome(String macroName,
                                                StrongpointOptionPhase phase,
                                                double reward,
                                                boolean success,
                                                boolean terminal) {
        // Null or blank macro names are ignored without calling m_77762_.
        if (macroName == null || macroName.isBlank()) return;
        macroTable.computeIfAbsent(macroName, ignored -> new MacroAggregate()).record(reward, success, terminal);
        // The phase is optional; when it is present, the same reward is also added to that phase's
        // live total.
        if (phase != null) {
            phaseExploration.computeIfAbsent(phase, ignored -> new PhaseAggregate()).record(reward, terminal);
        }
        m_77762_();
    }

    public synchronized void recordPhaseExploration(StrongpointOptionPhase phase,
                                                    double epsilon,
                                                    boolean completed,
                                                    boolean arena) {
        // A null phase is ignored without calling m_77762_.
        if (phase == null) return;
        phaseExploration.computeIfAbsent(phase, ignored -> new PhaseAggregate()).recordExploration(epsilon, completed, arena);
        m_77762_();
    }

    /**
     * Overwrites rather than adds: each argument is clamped into 0..1,000,000,000, so -5 is stored
     * as 0 and 3,000,000,000 as 1,000,000,000.
     */
    public synchronized void recordDashboardCounters(long proposed, long vetoed, long executed, long liveTerminals, long arenaTerminals) {
        dashboardCounters.proposed = clampCount(proposed);
        dashboardCounters.vetoed = clampCount(vetoed);
        dashboardCounters.executed = clampCount(executed);
        dashboardCounters.liveTerminals = clampCount(liveTerminals);
        dashboardCounters.arenaTerminals = clampCount(arenaTerminals);
        m_77762_();
    }

    public synchronized void updateDemoPolicy(boolean enabled, double globalScale, int inferenceWindowTicks) {
        demoPolicy.enabled = enabled;
        // A negative scale becomes 0 and a window below 1 tick becomes 1.
        demoPolicy.globalScale = Math.max(0.0D, globalScale);
        demoPolicy.inferenceWindowTicks = Math.max(1, inferenceWindowTicks);
        m_77762_();
    }

    /**
     * Calls m_77762_ for changes made directly to a policy object obtained from policyFor, which
     * the record methods here do not observe.
     */
    public synchronized void policyChanged() { m_77762_(); }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schemaVersion", SCHEMA_VERSION);
        root.m_128405_("doctrineVersion", doctrineVersion);
        ListTag identities = new ListTag();
        activeIdentities.forEach((teamId, identity) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("teamId", teamId);
            tag.m_128362_("uuid", identity.id());
            tag.m_128405_("generation", identity.generation());
            identities.add(tag);
        });
        root.m_128365_("identities", identities);
        ListTag generations = new ListTag();
        lastGeneration.forEach((teamId, generation) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("teamId", teamId);
            tag.m_128405_("generation", generation);
            generations.add(tag);
        });
        root.m_128365_("generations", generations);
        ListTag policyList = new ListTag();
        // Each policy is flattened into a single tag by encodePolicy.
        policies.forEach((identity, policy) -> policyList.add(encodePolicy(identity, policy)));
        root.m_128365_("policies", policyList);

        ListTag macroList = new ListTag();
        macroTable.forEach((name, aggregate) -> macroList.add(aggregate.encode(name)));
        root.m_128365_("macroTable", macroList);
        ListTag phaseList = new ListTag();
        phaseExploration.forEach((phase, aggregate) -> phaseList.add(aggregate.encode(phase)));
        root.m_128365_("phaseExploration", phaseList);
        CompoundTag counters = new CompoundTag();
        counters.m_128356_("proposedDecisions", dashboardCounters.proposed);
        counters.m_128356_("vetoedDecisions", dashboardCounters.vetoed);
        counters.m_128356_("executedDecisions", dashboardCounters.executed);
        counters.m_128356_("liveTerminals", dashboardCounters.liveTerminals);
        counters.m_128356_("arenaTerminals", dashboardCounters.arenaTerminals);
        root.m_128365_("dashboardCounters", counters);
        CompoundTag demo = new CompoundTag();
        demo.m_128379_("enabled", demoPolicy.enabled);
        demo.m_128347_("globalScale", demoPolicy.globalScale);
        demo.m_128405_("inferenceWindowTicks", demoPolicy.inferenceWindowTicks);
        root.m_128365_("demoPolicy", demo);
        return root;
    }

    /**
     * Starts from defaults and fills in only what validates, so a null root or an unsupported
     * schema yields an empty instance.
     */
    public static StrongpointLearningSavedData load(CompoundTag root) {
        StrongpointLearningSavedData data = new StrongpointLearningSavedData();
        if (root == null) return data;
        // A save without schemaVersion is treated as schema 1.
        int schema = root.m_128425_("schemaVersion", 3) ? root.m_128451_("schemaVersion") : 1;
        if (schema < 1 || schema > SCHEMA_VERSION) return data;
        if (root.m_128425_("doctrineVersion", 3)) {
            data.doctrineVersion = Math.max(1, root.m_128451_("doctrineVersion"));
        }
        ListTag identities = root.m_128437_("identities", 10);
        for (int i = 0; i < identities.size(); i++) {
            CompoundTag tag = identities.m_128728_(i);
            // Identity entries with a non-positive team id or generation, or failing the uuid
            // check, are skipped.
            if (tag.m_128451_("teamId") <= 0 || !tag.m_128403_("uuid") || tag.m_128451_("generation") <= 0) continue;
            TeamLearningIdentity identity = new TeamLearningIdentity(tag.m_128342_("uuid"), tag.m_128451_("generation"));
            data.activeIdentities.put(tag.m_128451_("teamId"), identity);
        }
        ListTag generations = root.m_128437_("generations", 10);
        for (int i = 0; i < generations.size(); i++) {
            CompoundTag tag = generations.m_128728_(i);
            // Negative generations load as 0; non-positive team ids are dropped.
            if (tag.m_128451_("teamId") > 0) data.lastGeneration.put(tag.m_128451_("teamId"), Math.max(0, tag.m_128451_("generation")));
        }
        ListTag policies = root.m_128437_("policies", 10);
        // schema == 1 selects the legacy key remapping inside decodePolicy.
        for (int i = 0; i < policies.size(); i++) decodePolicy(policies.m_128728_(i), data, schema == 1);
        ListTag macroList = root.m_128437_("macroTable", 10);
        for (int i = 0; i < macroList.size(); i++) {
            CompoundTag tag = macroList.m_128728_(i);
            String name = tag.m_128461_("name");
            // Rows with a null or blank name are dropped; a later row with the same name replaces
            // an earlier one.
            if (name != null && !name.isBlank()) data.macroTable.put(name, MacroAggregate.decode(tag));
        }
        ListTag phaseList = root.m_128437_("phaseExploration", 10);
        for (int i = 0; i < phaseList.size(); i++) {
            CompoundTag tag = phaseList.m_128728_(i);
            // Unknown or missing phase names give null, and the row is dropped.
            StrongpointOptionPhase phase = enumOrNull(StrongpointOptionPhase.class, tag.m_128461_("phase"));
            if (phase != null) data.phaseExploration.put(phase, PhaseAggregate.decode(tag));
        }
        // Counters and demo settings keep their defaults when their compound tags are absent, and
        // loaded values get the same clamps the setters apply.
        if (root.m_128425_("dashboardCounters", 10)) {
            CompoundTag counters = root.m_128469_("dashboardCounters");
            data.dashboardCounters.proposed = clampCount(counters.m_128454_("proposedDecisions"));
            data.dashboardCounters.vetoed = clampCount(counters.m_128454_("vetoedDecisions"));
            data.dashboardCounters.executed = clampCount(counters.m_128454_("executedDecisions"));
            data.dashboardCounters.liveTerminals = clampCount(counters.m_128454_("liveTerminals"));
            data.dashboardCounters.arenaTerminals = clampCount(counters.m_128454_("arenaTerminals"));
        }
        if (root.m_128425_("demoPolicy", 10)) {
            CompoundTag demo = root.m_128469_("demoPolicy");
            data.demoPolicy.enabled = demo.m_128471_("enabled");
            data.demoPolicy.globalScale = Math.max(0.0D, demo.m_128459_("globalScale"));
            data.demoPolicy.inferenceWindowTicks = Math.max(1, demo.m_128451_("inferenceWindowTicks"));
        }
        return data;
    }

    /**
     * Flattens the policy's nested Q snapshot into one entry per key and option, pairing each Q
     * value with its count from the visit snapshot, or 0 when the visit snapshot has no count for
     * that pair.
     */
    private static CompoundTag encodePolicy(UUID identity, StrongpointPolicyV1 policy) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("identity", identity);
        tag.m_128356_("seed", policy.seed());
        tag.m_128405_("completed", policy.completedEpisodes());
        ListTag rows = new ListTag();
        policy.snapshotQ().forEach((key, row) -> row.forEach((option, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("key", key);
            entry.m_128359_("option", option.name());
            entry.m_128347_("q", value);
            entry.m_128405_("visits", policy.snapshotVisits().getOrDefault(key, Map.of()).getOrDefault(option, 0));
            rows.add(entry);
        }));
        tag.m_128365_("rows", rows);
        return tag;
    }

    /**
     * Policy tags without an identity entry are skipped; the policy is rebuilt from the stored
     * seed, not recomputed from the identity.
     */
    private static void decodePolicy(CompoundTag tag, StrongpointLearningSavedData data, boolean legacy) {
        if (!tag.m_128403_("identity")) return;
        UUID identity = tag.m_128342_("identity");
        StrongpointPolicyV1 policy = new StrongpointPolicyV1(tag.m_128454_("seed"));
        policy.restoreCompletedEpisodes(Math.max(0, tag.m_128451_("completed")));
        ListTag rows = tag.m_128437_("rows", 10);
        // At most 1536 rows are restored per policy; any beyond that are dropped.
        for (int i = 0; i < rows.size() && i < 1536; i++) {
            CompoundTag row = rows.m_128728_(i);
            // A row whose option name fails valueOf, or any other runtime failure in restore,
            // skips that row only.
            try {
                // Schema 1 keys lack the trailing segment; map them to the UNCERTAIN bucket.
                policy.restore(legacy ? row.m_128461_("key") + "|UNCERTAIN" : row.m_128461_("key"),
                        StrongpointOption.valueOf(row.m_128461_("option")),
                        row.m_128459_("q"),
                        row.m_128451_("visits"));
            } catch (RuntimeException ignored) { }
        }
        // A duplicate identity replaces the policy decoded earlier.
        data.policies.put(identity, policy);
    }

    private static long seed(TeamLearningIdentity identity) {
        // XORs both UUID halves with the generation shifted into the high 32 bits, so generation 2
        // mixes in 2 << 32 = 8,589,934,592; the same identity always yields the same seed.
        return identity.id().getMostSignificantBits() ^ identity.id().getLeastSignificantBits() ^ ((long) identity.generation() << 32);
    }

    /**
     * Saturates into 0..1,000,000,000 before narrowing to int, so the cast cannot overflow.
     */
    private static int clampCount(long value) { return (int) Math.max(0L, Math.min(1_000_000_000L, value)); }
    /**
     * Bounds sums to plus or minus 1,000,000, so repeated large rewards stop at the limit.
     */
    private static double clampReward(double value) { return Math.max(-1_000_000.0D, Math.min(1_000_000.0D, value)); }
    /**
     * Returns null for a null or unknown name instead of throwing, because Enum.valueOf reports
     * both cases with runtime exceptions.
     */
    private static <E extends Enum<E>> E enumOrNull(Class<E> type, String value) {
        try {
            return Enum.valueOf(type, value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static final class MacroAggregate {
        private long runs;
        private long successes;
        private long terminals;
        private double rewardTotal;
        private long lastUpdatedTick;

        void record(double reward, boolean success, boolean terminal) {
            // Counts saturate at 1,000,000,000 instead of wrapping.
            runs = clampCount(runs + 1L);
            successes = clampCount(successes + (success ? 1L : 0L));
            terminals = clampCount(terminals + (terminal ? 1L : 0L));
            rewardTotal = clampReward(rewardTotal + reward);
            // Advances by one for each record call and does not read a game clock.
            lastUpdatedTick = Math.max(0L, lastUpdatedTick + 1L);
        }

        CompoundTag encode(String name) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("name", name);
            tag.m_128356_("runs", runs);
            tag.m_128356_("successes", successes);
            tag.m_128356_("terminals", terminals);
            tag.m_128347_("rewardTotal", rewardTotal);
            tag.m_128356_("lastUpdatedTick", lastUpdatedTick);
            return tag;
        }

        /**
         * Counts are clamped again on load; rewardTotal is taken as read.
         */
        static MacroAggregate decode(CompoundTag tag) {
            MacroAggregate aggregate = new MacroAggregate();
            aggregate.runs = clampCount(tag.m_128454_("runs"));
            aggregate.successes = clampCount(tag.m_128454_("successes"));
            aggregate.terminals = clampCount(tag.m_128454_("terminals"));
            aggregate.rewardTotal = tag.m_128459_("rewardTotal");
            aggregate.lastUpdatedTick = Math.max(0L, tag.m_128454_("lastUpdatedTick"));
            return aggregate;
        }
    }

    /**
     * Per-phase totals fed by two paths: record adds rewards to the live total, while
     * recordExploration adds epsilon to the live or the arena total.
     */
    private static final class PhaseAggregate {
        private long eligibleRuns;
        private long completedRuns;
        private long arenaRuns;
        private double liveExploration;
        private double arenaExploration;

        void record(double reward, boolean terminal) {
            eligibleRuns = clampCount(eligibleRuns + 1L);
            if (terminal) completedRuns = clampCount(completedRuns + 1L);
            liveExploration = clampReward(liveExploration + reward);
        }

        /**
         * Example: recordExploration(0.2, true, true) on a fresh aggregate gives eligibleRuns 1,
         * completedRuns 1, arenaRuns 1 and arenaExploration 0.2, and leaves liveExploration
         * unchanged.
         */
        void recordExploration(double epsilon, boolean completed, boolean arena) {
            eligibleRuns = clampCount(eligibleRuns + 1L);
            if (completed) completedRuns = clampCount(completedRuns + 1L);
            if (arena) arenaRuns = clampCount(arenaRuns + 1L);
            if (arena) arenaExploration = clampReward(arenaExploration + epsilon);
            else liveExploration = clampReward(liveExploration + epsilon);
        }

        CompoundTag encode(StrongpointOptionPhase phase) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("phase", phase.name());
            tag.m_128356_("eligibleRuns", eligibleRuns);
            tag.m_128356_("completedRuns", completedRuns);
            tag.m_128356_("arenaRuns", arenaRuns);
            tag.m_128347_("liveExploration", liveExploration);
            tag.m_128347_("arenaExploration", arenaExploration);
            return tag;
        }

        static PhaseAggregate decode(CompoundTag tag) {
            PhaseAggregate aggregate = new PhaseAggregate();
            aggregate.eligibleRuns = clampCount(tag.m_128454_("eligibleRuns"));
            aggregate.completedRuns = clampCount(tag.m_128454_("completedRuns"));
            aggregate.arenaRuns = clampCount(tag.m_128454_("arenaRuns"));
            aggregate.liveExploration = tag.m_128459_("liveExploration");
            aggregate.arenaExploration = tag.m_128459_("arenaExploration");
            return aggregate;
        }
    }

    /**
     * Replaced as a whole by recordDashboardCounters; every value stays within 0..1,000,000,000.
     */
    private static final class DashboardCounters {
        private long proposed;
        private long vetoed;
        private long executed;
        private long liveTerminals;
        private long arenaTerminals;
    }

    /**
     * These defaults apply to a fresh instance and to saves that have no demoPolicy tag.
     */
    private static final class DemoPolicyState {
        private boolean enabled = true;
        private double globalScale = 1.0D;
        private int inferenceWindowTicks = 20;
    }
}
