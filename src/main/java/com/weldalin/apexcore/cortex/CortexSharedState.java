/*
 * Collects process-wide cortex analytics in static fields. recordDecision, recordTerminalReward,
 * recordQTableUpdate and updateLearningProgress feed counters, per-action running averages and a
 * bounded deque of recent decisions. getGlobalMetrics and getDirectiveDiagnostics turn that state
 * into nested string-keyed maps. saveStats and loadStats move the counters and averages to and
 * from a CompoundTag, but the recent-decision deque lives only in memory. clear resets every
 * stored statistic to its starting value.
 */
package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.TacticalCortex.CortexAction;
import com.weldalin.apexcore.team.TeamDirectiveDiagnostics;
import com.weldalin.apexcore.training.TrainingArenaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

/**
 * Centralized storage for shared cortex state across all mobs.
 * Tracks global metrics, recent decisions, and overall learning progress.
 */
public class CortexSharedState {
    
    // Use thread-safe collections for recent decisions to allow safe iteration
    private static final int MAX_DECISIONS = 1000;
    /**
     * Newest decisions sit at the head and recordDecision trims from the tail, so at most
     * MAX_DECISIONS records remain. The add-then-trim pair, the snapshot in getRecentDecisions and
     * clear all lock on this deque, so none of them interleaves with the others.
     */
    private static final ConcurrentLinkedDeque<DecisionRecord> RECENT_DECISIONS = new ConcurrentLinkedDeque<>();
    
    // Global counters (thread-safe)
    private static final AtomicLong totalDecisions = new AtomicLong(0);
    /**
     * Each recordDecision call increments exactly one of these two alongside totalDecisions.
     */
    private static final AtomicLong arenaDecisions = new AtomicLong(0);
    private static final AtomicLong wildDecisions = new AtomicLong(0);
    
    // Action distribution tracking
    private static final Map<CortexAction, AtomicLong> actionCounts = new ConcurrentHashMap<>();
    /**
     * Entries appear lazily on the first decision with that action. Actions never chosen are
     * therefore absent from the metrics and the saved tag, not reported as zero.
     */
    private static final Map<CortexAction, RunningAverage> actionRewards = new ConcurrentHashMap<>();
    
    // Performance metrics (thread-safe)
    private static final AtomicLong killsInArena = new AtomicLong(0);
    private static final AtomicLong deathsInArena = new AtomicLong(0);
    /**
     * Kill rewards and death penalties are averaged separately, and only recordTerminalReward
     * feeds them.
     */
    private static final RunningAverage terminalKillRewards = new RunningAverage();
    private static final RunningAverage terminalDeathPenalties = new RunningAverage();
    
    // Learning progress
    private static final AtomicLong qTableUpdates = new AtomicLong(0);
    /**
     * Both values are overwritten wholesale by updateLearningProgress. They hold whatever the last
     * caller reported and are not computed here.
     */
    private static double lastKnownQTableSize = 0.0;
    private static double lastKnownAvgQValue = 0.0;
    
    // Each decision record
    public static class DecisionRecord {
        /**
         * Wall-clock milliseconds taken when the decision is recorded.
         */
        public final long timestamp;
        public final UUID mobId;
        public final String mobName;
        public final CortexSensors.State state;
        public final CortexAction action;
        public final double reward;
        public final boolean wasRandom;
        public final boolean inArena;

        
        public DecisionRecord(long timestamp, UUID mobId, String mobName, 
                             CortexSensors.State state, CortexAction action, 
                             double reward, boolean wasRandom, boolean inArena) {
            this.timestamp = timestamp;
            this.mobId = mobId;
            this.mobName = mobName;
            this.state = state;
            this.action = action;
            this.reward = reward;
            this.wasRandom = wasRandom;
            this.inArena = inArena;
        }
    }
    
    // Running average helper class
    private static class RunningAverage {
        /**
         * loadStats and clear set these two fields directly to restore or reset an average.
         */
        private double average = 0.0;
        private long count = 0;
        
        /**
         * Incremental mean in which each value moves the average by its difference divided by the
         * new count. For example, an average of 2.0 over one value plus a new 4.0 gives count 2
         * and 2.0 + (4.0 - 2.0) / 2 = 3.0.
         */
        public synchronized void add(double value) {
            count++;
            average = average + (value - average) / count;
        }
        
        public synchronized double get() {
            return average;
        }
    }
    
    /**
     * Record a cortex decision for analytics.
     */
    public static void recordDecision(Mob mob, CortexSensors.State state, CortexAction action, 
                                     double reward, boolean wasRandom, boolean inArena) {
        // A null mob, state or action drops the decision silently, so no counter or average
        // changes either.
        if (mob == null || state == null || action == null) return;
        
        // Record the decision
        DecisionRecord record = new DecisionRecord(
            System.currentTimeMillis(),
            mob.m_20148_(),
            mob.m_7755_().getString(),
            state,
            action,
            reward,
            wasRandom,
            inArena
        );
        
        // Thread-safe add to front of deque
        synchronized (RECENT_DECISIONS) {
            // Adding at the front keeps the deque ordered newest first, which getRecentDecisions
            // relies on.
            RECENT_DECISIONS.addFirst(record);
            // Keep only recent decisions
            while (RECENT_DECISIONS.size() > MAX_DECISIONS) {
                // Removes the oldest records until the size is back at MAX_DECISIONS, normally one
                // per call once the deque is full.
                RECENT_DECISIONS.removeLast();
            }
        }
        
        // Update counters
        totalDecisions.incrementAndGet();
        if (inArena) {
            arenaDecisions.incrementAndGet();
        } else {
            wildDecisions.incrementAndGet();
        }
        
        // Update action statistics
        actionCounts.computeIfAbsent(action, k -> new AtomicLong(0)).incrementAndGet();
        actionRewards.computeIfAbsent(action, k -> new RunningAverage()).add(reward);
    }
    
    /**
     * Record a terminal reward (kill/death in arena).
     */
    public static void recordTerminalReward(boolean kill, double reward) {
        // Any call with kill false counts as a death and goes to the penalty average.
        if (kill) {
            killsInArena.incrementAndGet();
            terminalKillRewards.add(reward);
        } else {
            deathsInArena.incrementAndGet();
            terminalDeathPenalties.add(reward);
        }
    }
    
    /**
     * Record a Q-table update.
     */
    public static void recordQTableUpdate() {
        qTableUpdates.incrementAndGet();
    }
    
    /**
     * Update learning progress statistics.
     */
    public static void updateLearningProgress(int qTableSize, double avgQValue) {
        // The int size is widened to double to match the field it is stored in.
        lastKnownQTableSize = qTableSize;
        lastKnownAvgQValue = avgQValue;
    }
    
    public static long getQTableUpdates() {
        return qTableUpdates.get();
    }
    
    /**
     * Get recent decision history (thread-safe copy).
     */
    public static List<DecisionRecord> getRecentDecisions(int limit) {
        synchronized (RECENT_DECISIONS) {
            // Streams from the head, so the first limit entries are the newest. A limit above the
            // size returns all records, a negative limit makes Stream.limit throw
            // IllegalArgumentException, and the returned list is new and detached from the deque.
            return RECENT_DECISIONS.stream()
                .limit(limit)
                .collect(Collectors.toList());
        }
    }
    
    /**
     * Get global cortex statistics for dashboard.
     */
    public static Map<String, Object> getGlobalMetrics() {
        // A fresh map is built on every call, with top-level counters and epsilons plus
        // actionCounts, averageRewards, terminalRewards and learningProgress sub-maps.
        Map<String, Object> metrics = new HashMap<>();
        
        // Basic counters
        metrics.put("totalDecisions", totalDecisions.get());
        metrics.put("arenaDecisions", arenaDecisions.get());
        metrics.put("wildDecisions", wildDecisions.get());
        // Both epsilon values are read live from other classes at call time and are not stored or
        // saved here.
        metrics.put("currentEpsilon", TacticalCortex.getCurrentEpsilonLive());
        metrics.put("trainingEpsilon", TrainingArenaManager.getTrainingEpsilon());
        
        // Action distribution
        Map<String, Long> counts = new HashMap<>();
        actionCounts.forEach((action, count) -> counts.put(action.name(), count.get()));
        metrics.put("actionCounts", counts);
        
        // Action performance
        Map<String, Double> rewards = new HashMap<>();
        actionRewards.forEach((action, avg) -> rewards.put(action.name(), avg.get()));
        metrics.put("averageRewards", rewards);
        // Uses the name-keyed copies just built, so the weighted figure matches the counts and
        // averages reported in the same snapshot.
        metrics.put("weightedAverageReward", weightedAverageReward(counts, rewards));
        
        // Terminal rewards summary
        Map<String, Object> terminal = new HashMap<>();
        terminal.put("kills", killsInArena.get());
        terminal.put("deaths", deathsInArena.get());
        terminal.put("avgKillReward", terminalKillRewards.get());
        terminal.put("avgDeathPenalty", terminalDeathPenalties.get());
        // Reports the config value as read now, or the fallback when the config cannot be read.
        terminal.put("configuredDeathPenalty", safeDeathPenaltyConfig());
        metrics.put("terminalRewards", terminal);
        
        // Learning progress
        Map<String, Object> learning = new HashMap<>();
        learning.put("qTableUpdates", qTableUpdates.get());
        learning.put("qTableSize", lastKnownQTableSize);
        learning.put("avgQValue", lastKnownAvgQValue);
        metrics.put("learningProgress", learning);
        
        return metrics;
    }
    
    /**
     * Save statistics to NBT for persistence.
     */
    public static void saveStats(CompoundTag tag) {
        // These keys match the ones loadStats checks. The recent-decision deque and the epsilons
        // are not written.
        tag.m_128356_("totalDecisions", totalDecisions.get());
        tag.m_128356_("arenaDecisions", arenaDecisions.get());
        tag.m_128356_("wildDecisions", wildDecisions.get());
        
        // Save action counts
        CompoundTag countsTag = new CompoundTag();
        // Action names become tag keys, and loadStats maps them back with CortexAction.valueOf.
        actionCounts.forEach((action, count) -> 
            countsTag.m_128356_(action.name(), count.get()));
        tag.m_128365_("actionCounts", countsTag);
        
        // Save action rewards
        CompoundTag rewardsTag = new CompoundTag();
        actionRewards.forEach((action, avg) -> 
            rewardsTag.m_128347_(action.name(), avg.get()));
        tag.m_128365_("averageRewards", rewardsTag);
        
        // Save performance metrics
        tag.m_128356_("killsInArena", killsInArena.get());
        tag.m_128356_("deathsInArena", deathsInArena.get());
        tag.m_128347_("avgKillReward", terminalKillRewards.get());
        tag.m_128347_("avgDeathPenalty", terminalDeathPenalties.get());
        // The config value is written as well, but loadStats does not read it back.
        tag.m_128347_("configuredDeathPenalty", safeDeathPenaltyConfig());
        
        // Save learning progress
        tag.m_128356_("qTableUpdates", qTableUpdates.get());
        tag.m_128347_("qTableSize", lastKnownQTableSize);
        tag.m_128347_("avgQValue", lastKnownAvgQValue);
    }
    
    /**
     * Load statistics from NBT.
     */
    public static void loadStats(CompoundTag tag) {
        // Each value is restored only when its key is present. A tag that lacks a key leaves that
        // counter at its current in-memory value instead of zeroing it.
        if (tag.m_128441_("totalDecisions")) {
            totalDecisions.set(tag.m_128454_("totalDecisions"));
        }
        if (tag.m_128441_("arenaDecisions")) {
            arenaDecisions.set(tag.m_128454_("arenaDecisions"));
        }
        if (tag.m_128441_("wildDecisions")) {
            wildDecisions.set(tag.m_128454_("wildDecisions"));
        }
        
        // Load action counts
        if (tag.m_128441_("actionCounts")) {
            CompoundTag countsTag = tag.m_128469_("actionCounts");
            // Loaded entries replace existing ones per action, while actions absent from the tag
            // keep their in-memory entries. A name that matches no CortexAction makes valueOf
            // throw, and that entry is skipped.
            for (String key : countsTag.m_128431_()) {
                try {
                    CortexAction action = CortexAction.valueOf(key);
                    actionCounts.put(action, new AtomicLong(countsTag.m_128454_(key)));
                } catch (Exception ignored) {}
            }
        }
        
        // Load action rewards
        if (tag.m_128441_("averageRewards")) {
            CompoundTag rewardsTag = tag.m_128469_("averageRewards");
            for (String key : rewardsTag.m_128431_()) {
                try {
                    CortexAction action = CortexAction.valueOf(key);
                    RunningAverage avg = new RunningAverage();
                    avg.average = rewardsTag.m_128459_(key);
                    // Only the mean is saved, so the restored average is weighted as 50 samples.
                    // The next reward r then moves it by (r - average) / 51 rather than replacing
                    // it.
                    avg.count = 50;
                    actionRewards.put(action, avg);
                } catch (Exception ignored) {}
            }
        }
        
        // Load performance metrics
        if (tag.m_128441_("killsInArena")) {
            killsInArena.set(tag.m_128454_("killsInArena"));
        }
        if (tag.m_128441_("deathsInArena")) {
            deathsInArena.set(tag.m_128454_("deathsInArena"));
        }
        if (tag.m_128441_("avgKillReward")) {
            // Same 50-sample weighting as for the per-action averages.
            terminalKillRewards.average = tag.m_128459_("avgKillReward");
            terminalKillRewards.count = 50;
        }
        if (tag.m_128441_("avgDeathPenalty")) {
            terminalDeathPenalties.average = tag.m_128459_("avgDeathPenalty");
            terminalDeathPenalties.count = 50;
        }
        // The configured death penalty is always read live from the config
        if (tag.m_128441_("configuredDeathPenalty")) {}
        
        // Load learning progress
        if (tag.m_128441_("qTableUpdates")) {
            qTableUpdates.set(tag.m_128454_("qTableUpdates"));
        }
        if (tag.m_128441_("qTableSize")) {
            lastKnownQTableSize = tag.m_128459_("qTableSize");
        }
        if (tag.m_128441_("avgQValue")) {
            lastKnownAvgQValue = tag.m_128459_("avgQValue");
        }
    }
    
    /**
     * Clear all stored statistics.
     */
    public static void clear() {
        // Locks like the writers so that a concurrent recordDecision does not interleave with the
        // clear.
        synchronized (RECENT_DECISIONS) {
            RECENT_DECISIONS.clear();
        }
        totalDecisions.set(0);
        arenaDecisions.set(0);
        wildDecisions.set(0);
        actionCounts.clear();
        actionRewards.clear();
        killsInArena.set(0);
        deathsInArena.set(0);
        // RunningAverage has no reset method, so its fields are zeroed directly. With count 0, the
        // next add makes the new value the whole average: 0 + (v - 0) / 1 = v.
        terminalKillRewards.average = 0;
        terminalKillRewards.count = 0;
        terminalDeathPenalties.average = 0;
        terminalDeathPenalties.count = 0;
        qTableUpdates.set(0);
        lastKnownQTableSize = 0;
        lastKnownAvgQValue = 0;
    }

    /**
     * Copies the team-directive counters with Map.copyOf, which rejects null keys and values. Each
     * recent mismatch is turned into a plain map, so the result holds names and values rather than
     * live snapshot objects.
     */
    public static Map<String, Object> getDirectiveDiagnostics() {
        Map<String, Object> diagnostics = new HashMap<>();
        diagnostics.put("surfaceCounts", java.util.Map.copyOf(TeamDirectiveDiagnostics.surfaceCounts()));
        diagnostics.put("reasonCounts", java.util.Map.copyOf(TeamDirectiveDiagnostics.reasonCounts()));
        diagnostics.put("recentMismatches", TeamDirectiveDiagnostics.recent().stream()
                .map(CortexSharedState::snapshotMismatch)
                .toList());
        return diagnostics;
    }

    private static Map<String, Object> snapshotMismatch(TeamDirectiveDiagnostics.Snapshot snapshot) {
        Map<String, Object> data = new HashMap<>();
        // Enum fields are stored by name, while the owners, revision and tick are put as they are.
        data.put("surface", snapshot.surface.name());
        data.put("reason", snapshot.reason.name());
        data.put("source", snapshot.source.name());
        data.put("outcome", snapshot.outcome.name());
        data.put("requestedOrder", snapshot.requestedOrder.name());
        data.put("appliedOrder", snapshot.appliedOrder.name());
        data.put("proposedOwner", snapshot.proposedOwner);
        data.put("actualOwner", snapshot.actualOwner);
        data.put("orderRevision", snapshot.orderRevision);
        data.put("tick", snapshot.tick);
        return data;
    }

    /**
     * Catches any Throwable so that metrics and saving keep working when the config value cannot
     * be read, returning the fixed fallback in that case.
     */
    private static double safeDeathPenaltyConfig() {
        try {
            return TeamConfig.COMMON.trainingTerminalDeathPenalty.get();
        } catch (Throwable ignored) {
            return -75.0D;
        }
    }

    /**
     * Weights each action's average by its count. For example, counts {A=3, B=1} and averages
     * {A=2.0, B=6.0} give (2.0*3 + 6.0*1) / 4 = 3.0. Averages without a positive count are
     * skipped, and with no counted action the result is 0.0 instead of a division by zero.
     */
    static double weightedAverageReward(Map<String, Long> counts, Map<String, Double> averages) {
        long totalCount = 0;
        double weightedTotal = 0.0D;
        for (Map.Entry<String, Double> entry : averages.entrySet()) {
            long count = counts.getOrDefault(entry.getKey(), 0L);
            if (count <= 0) {
                continue;
            }
            totalCount += count;
            weightedTotal += entry.getValue() * count;
        }
        return totalCount > 0 ? weightedTotal / totalCount : 0.0D;
    }
}
