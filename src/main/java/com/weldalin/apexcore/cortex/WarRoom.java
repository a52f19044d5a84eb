/*
 * Picks and learns high-level tactical actions with tabular Q-learning, keyed by the hash of a
 * sensed state. getBestAction reads either the live table or, when training is frozen and a
 * champion snapshot is loaded, the champion table. On the live path, strong global demo counts can
 * override its greedy choice. updateWeights applies a one-step Q update to the live table only
 * and, as the shared update counter passes multiples of 100, pushes table size and mean Q to
 * CortexSharedState. save and load move either table, plus close-combat policies, epsilon and
 * dashboard stats, through one versioned NBT compound; load routes rows by the stored role.
 */
package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.close.CloseCombatLongTermMemory;
import com.weldalin.apexcore.cortex.player.DemoStat;
import com.weldalin.apexcore.cortex.player.DemoStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * WarRoom - Tactical Atlas for Q-Values.
 * 
 * Q-TABLE STRUCTURE:
 * - Stores Q-values as Map<StateHash, Map<CortexAction, QValue>>.
 * - StateHash = Game State (State Machine position).
 * - CortexAction = High-level tactical intent (Swarm Strategy).
 * - A separate champion table holds a frozen snapshot used for evaluation.
 */
public class WarRoom {
    /**
     * Caps each table separately, counting distinct state hashes rather than action entries.
     */
    private static final int MAX_Q_ENTRIES = 50000;
    /**
     * The third constructor argument makes the map access-ordered, so each get or put moves a
     * state to the newest end. Once a put brings the size to 50001, the least recently touched
     * state is evicted. The synchronized wrapper locks single calls, but iteration must hold the
     * map's own lock, as updateLearningProgress and save do.
     */
    private static final Map<Integer, Map<TacticalCortex.CortexAction, Double>> Q_TABLE = Collections.synchronizedMap(
        new LinkedHashMap<Integer, Map<TacticalCortex.CortexAction, Double>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Map<TacticalCortex.CortexAction, Double>> eldest) {
                return size() > MAX_Q_ENTRIES;
            }
        }
    );
    /**
     * Same eviction as the live table; rows arrive only through load with the champion role, and
     * updateWeights never writes here.
     */
    private static final Map<Integer, Map<TacticalCortex.CortexAction, Double>> CHAMPION_Q_TABLE = Collections.synchronizedMap(
        new LinkedHashMap<Integer, Map<TacticalCortex.CortexAction, Double>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Map<TacticalCortex.CortexAction, Double>> eldest) {
                return size() > MAX_Q_ENTRIES;
            }
        }
    );

    /**
     * Get the greedy best action for the given state, possibly overridden by strong demo data.
     */
    public static TacticalCortex.CortexAction getBestAction(CortexSensors.State state) {
        // Rows are keyed by hashCode alone, so two states with equal hashes share one row of
        // Q-values.
        int hash = state.hashCode();
        boolean evaluatingChampion = useChampionSnapshotForEvaluation();
        Map<Integer, Map<TacticalCortex.CortexAction, Double>> table = evaluatingChampion ? CHAMPION_Q_TABLE : Q_TABLE;
        Map<TacticalCortex.CortexAction, Double> actions = table.get(hash);
        
        if (actions == null) {
            // A frozen champion snapshot is never grown: an unseen state yields NONE instead of
            // creating a row.
            if (evaluatingChampion) {
                return TacticalCortex.CortexAction.NONE;
            }
            actions = table.computeIfAbsent(hash, k -> new ConcurrentHashMap<>());
        }

        TacticalCortex.CortexAction bestAction = TacticalCortex.CortexAction.NONE;
        // Starting below every finite value lets any enabled entry win; if none is enabled,
        // bestAction stays NONE.
        double maxVal = -Double.MAX_VALUE;

        // A first visit seeds each enabled action with a value in [0, 0.01), so an untrained row
        // still has a varied greedy pick; disabled actions get no entry.
        if (actions.isEmpty()) {
            for (TacticalCortex.CortexAction candidate : TacticalCortex.CortexAction.values()) {
                if (TacticalCortex.isActionEnabled(candidate)) {
                    actions.putIfAbsent(candidate, Math.random() * 0.01); // Initialize with small random noise
                }
            }
        }

        for (Map.Entry<TacticalCortex.CortexAction, Double> entry : actions.entrySet()) {
            // Security: only pick enabled actions
            if (!TacticalCortex.isActionEnabled(entry.getKey())) continue;
            
            if (entry.getValue() > maxVal) {
                maxVal = entry.getValue();
                bestAction = entry.getKey();
            }
        }

        // Veteran Trust: Blend Q-Value with Demo Data
        TacticalCortex.CortexAction finalAction = bestAction;
        // Demo data only steers the live table, so champion evaluation reflects the snapshot
        // alone.
        if (!evaluatingChampion) {
            DemoStore demoStore = DemoStore.get();
            TacticalCortex.CortexAction demoBestAction = null;
            double demoBestWeight = 0;

            // Finds the enabled action with the largest weighted demo count for this state hash; a
            // count must exceed 0 to be picked.
            for (TacticalCortex.CortexAction action : TacticalCortex.CortexAction.values()) {
                if (!TacticalCortex.isActionEnabled(action)) continue;
                
                DemoStat stat = demoStore.getGlobal(hash, action);
                if (stat != null) {
                   double weight = stat.getWeightedCount();
                   if (weight > demoBestWeight) {
                       demoBestWeight = weight;
                       demoBestAction = action;
                   }
                }
            }

            // If we have strong demo confidence (weighted count >= 5), prefer it over the soup
            double demoScale = safeDouble(() -> TeamConfig.COMMON.playerDemoGlobalScale.get(), 1.0);
            // The threshold tests the unscaled weight, while the contest against Q uses the scaled
            // weight. For example, weight 6 with scale 0.5 against Q 2.0 gives 3.0 > 2.0, so the
            // demo action wins; weight 4 never overrides, whatever the scale.
            double demoConfidenceThreshold = 5.0; 
            
            if (demoBestAction != null && demoBestWeight >= demoConfidenceThreshold) {
                // If the greedy pick is NONE and has no entry, it competes as 0.0.
                double qValue = actions.getOrDefault(bestAction, 0.0);
                if (demoBestWeight * demoScale > qValue) {
                    finalAction = demoBestAction;
                }
            }
        }

        // Returns NONE whenever the chosen action is not enabled.
        return TacticalCortex.isActionEnabled(finalAction) ? finalAction : TacticalCortex.CortexAction.NONE;
    }

    /**
     * Update Q-value for a state-action pair based on received reward.
     */
    public static void updateWeights(CortexSensors.State state, TacticalCortex.CortexAction action, double reward) {
        // With no next state the update treats the step as terminal, so the target is just the
        // reward.
        updateWeights(state, action, reward, null, false);
    }

    public static void updateWeights(CortexSensors.State state, TacticalCortex.CortexAction action, double reward, CortexSensors.State nextState, boolean isTerminal) {
        // Null inputs, disabled actions and frozen training leave every table unchanged.
        if (state == null || action == null) return;
        // Security: don't update disabled actions
        if (!TacticalCortex.isActionEnabled(action)) return;
        // Security: don't update frozen (champion) weights
        try {
            if (safeBool(() -> TeamConfig.COMMON.trainingFrozen.get(), false)) return;
        } catch (Throwable ignored) {}

        int hash = state.hashCode();
        Map<TacticalCortex.CortexAction, Double> actions = Q_TABLE.get(hash);
        if (actions == null) {
            // Unlike getBestAction, no seeding happens here, so a new row starts with only the
            // updated action.
            actions = Q_TABLE.computeIfAbsent(hash, k -> new ConcurrentHashMap<>());
        }

        // These reads have no fallback, so a config failure here propagates to the caller.
        double alpha = TeamConfig.COMMON.tacticalCortexAlpha.get(); // Learning Rate
        double gamma = TeamConfig.COMMON.tacticalCortexGamma.get(); // Discount Factor

        double targetValue;
        if (isTerminal || nextState == null) {
            targetValue = reward;
        } else {
            double maxNextQ = getMaxQValue(nextState);
            targetValue = reward + (gamma * maxNextQ);
        }

        // Q-Update: Q(s,a) = Q(s,a) + alpha * (Target - Q(s,a))
        actions.merge(action, targetValue, (oldQ, target) -> oldQ + alpha * (target - oldQ));
        
        // Update shared state for dashboard
        CortexSharedState.recordQTableUpdate();
        // Throttles the full-table scan in updateLearningProgress.
        if (CortexSharedState.getQTableUpdates() % 100 == 0) {
            updateLearningProgress();
        }
    }

    private static void updateLearningProgress() {
        int size;
        double avgQ;
        
        // Holding the table lock for the whole scan blocks inserts and evictions mid-iteration.
        // The average covers every stored entry, disabled actions included, and costs time
        // proportional to all entries.
        synchronized (Q_TABLE) {
            size = Q_TABLE.size();
            if (size == 0) {
                avgQ = 0.0;
            } else {
                double sum = 0;
                int count = 0;
                for (Map<TacticalCortex.CortexAction, Double> actions : Q_TABLE.values()) {
                    for (double q : actions.values()) {
                        sum += q;
                        count++;
                    }
                }
                avgQ = count > 0 ? sum / count : 0.0;
            }
        }
        
        CortexSharedState.updateLearningProgress(size, avgQ);
    }

    /**
     * Reads only the live table; this supplies the bootstrap term of the update target.
     */
    private static double getMaxQValue(CortexSensors.State state) {
        if (state == null) return 0.0;
        int hash = state.hashCode();
        Map<TacticalCortex.CortexAction, Double> actions = Q_TABLE.get(hash);
        // An unseen or empty next state contributes 0 to the target.
        if (actions == null || actions.isEmpty()) return 0.0;
        
        // If every entry is disabled, max stays at the sentinel and the check below returns 0.
        double max = -Double.MAX_VALUE;
        for (Map.Entry<TacticalCortex.CortexAction, Double> entry : actions.entrySet()) {
            if (!TacticalCortex.isActionEnabled(entry.getKey())) continue;
            if (entry.getValue() > max) max = entry.getValue();
        }
        // No enabled action found: fall back to 0
        return max > -Double.MAX_VALUE / 2 ? max : 0.0;
    }

    public static void load(CompoundTag tag) {
        // A missing or newer version aborts before any table is touched; versions up to 1 are
        // accepted.
        if (!tag.m_128441_("version")) {
            ApexCoreMod.LOGGER.error("WarRoom file corrupted (missing version tag)");
            return;
        }

        int version = tag.m_128451_("version");
        if (version > 1) {
            ApexCoreMod.LOGGER.error("WarRoom file version {} too new (current: 1). Update mod!", version);
            return;
        }

        // An absent role means live. Only "champion", matched after trimming and ignoring case,
        // selects the champion table.
        String snapshotRole = tag.m_128441_("snapshotRole") ? tag.m_128461_("snapshotRole") : "live";
        Map<Integer, Map<TacticalCortex.CortexAction, Double>> targetTable = isChampionSnapshot(snapshotRole) ? CHAMPION_Q_TABLE : Q_TABLE;

        // Holding the lock across clear and refill makes other callers wait rather than see a
        // half-loaded table. Only the target table is replaced.
        synchronized (targetTable) {
            targetTable.clear();
            
            // Requests a list of compound tags, type id 10.
            ListTag statesList = tag.m_128437_("states", 10);
            for (int i = 0; i < statesList.size(); i++) {
                CompoundTag stateTag = statesList.m_128728_(i);
                int stateHash = stateTag.m_128451_("stateHash");
                
                CompoundTag actionsTag = stateTag.m_128469_("actions");
                Map<TacticalCortex.CortexAction, Double> actions = new ConcurrentHashMap<>();
                
                // An action name that no longer matches an enum constant is logged and dropped;
                // the rest of the row is kept.
                for (String actionName : actionsTag.m_128431_()) {
                    try {
                        TacticalCortex.CortexAction action = TacticalCortex.CortexAction.valueOf(actionName);
                        actions.put(action, actionsTag.m_128459_(actionName));
                    } catch (IllegalArgumentException e) {
                        ApexCoreMod.LOGGER.warn("Skipping unknown action: {}", actionName);
                    }
                }
                
                // A repeated stateHash overwrites the earlier row. Beyond 50000 rows, the earliest
                // loaded rows are evicted.
                targetTable.put(stateHash, actions);
            }
        }

        // Type id 9 checks for a list. A snapshot without policies clears close-combat memory
        // instead of keeping the old one.
        if (tag.m_128425_("closeCombatPolicies", 9)) {
            CloseCombatLongTermMemory.loadNbt(tag.m_128437_("closeCombatPolicies", 10));
        } else {
            CloseCombatLongTermMemory.clear();
        }

        // Epsilon and dashboard stats are global: a champion load that carries them replaces the
        // live values too.
        if (tag.m_128441_("epsilon")) {
            TacticalCortex.setCurrentEpsilon(tag.m_128459_("epsilon"));
        }

        if (tag.m_128441_("dashboardStats")) {
            CortexSharedState.clear();
            CortexSharedState.loadStats(tag.m_128469_("dashboardStats"));
        }

        ApexCoreMod.LOGGER.info("Loaded WarRoom snapshot role '{}' with {} states", snapshotRole, targetTable.size());
    }

    public static CompoundTag save() {
        return save("live");
    }

    public static CompoundTag save(String snapshotRole) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", 1);
        tag.m_128356_("timestamp", System.currentTimeMillis());

        // A null or blank role is saved as live; any other string is written as given, and load
        // treats every non-champion role as live.
        String normalizedRole = snapshotRole == null || snapshotRole.isBlank() ? "live" : snapshotRole;
        tag.m_128359_("snapshotRole", normalizedRole);

        Map<Integer, Map<TacticalCortex.CortexAction, Double>> snapshot;
        // Copying under the lock lets serialization iterate a private copy ordered from least to
        // most recently used. Inner maps are shared, but they are concurrent maps.
        synchronized (isChampionSnapshot(normalizedRole) ? CHAMPION_Q_TABLE : Q_TABLE) {
            snapshot = new LinkedHashMap<>(isChampionSnapshot(normalizedRole) ? CHAMPION_Q_TABLE : Q_TABLE);
        }

        tag.m_128405_("entryCount", snapshot.size());

        ListTag statesList = new ListTag();
        for (Map.Entry<Integer, Map<TacticalCortex.CortexAction, Double>> entry : snapshot.entrySet()) {
            CompoundTag stateTag = new CompoundTag();
            stateTag.m_128405_("stateHash", entry.getKey());

            CompoundTag actionsTag = new CompoundTag();
            for (Map.Entry<TacticalCortex.CortexAction, Double> actionEntry : entry.getValue().entrySet()) {
                actionsTag.m_128347_(actionEntry.getKey().name(), actionEntry.getValue());
            }
            stateTag.m_128365_("actions", actionsTag);
            
            statesList.add(stateTag);
        }

        tag.m_128365_("states", statesList);
        // Close-combat policies, epsilon and dashboard stats are written whatever the role.
        tag.m_128365_("closeCombatPolicies", CloseCombatLongTermMemory.saveNbt());
        tag.m_128347_("epsilon", TacticalCortex.getCurrentEpsilonLive());

        CompoundTag statsTag = new CompoundTag();
        CortexSharedState.saveStats(statsTag);
        tag.m_128365_("dashboardStats", statsTag);

        return tag;
    }

    /**
     * Empties both tables and the shared stats, then restarts epsilon at the configured starting
     * value, or 1.0 if the config cannot be read.
     */
    public static void clearRuntimeState() {
        synchronized (Q_TABLE) {
            Q_TABLE.clear();
        }
        synchronized (CHAMPION_Q_TABLE) {
            CHAMPION_Q_TABLE.clear();
        }
        CloseCombatLongTermMemory.clear();
        CortexSharedState.clear();
        TacticalCortex.setCurrentEpsilon(safeDouble(() -> TeamConfig.COMMON.tacticalCortexEpsilon.get(), 1.0));
    }

    public static int getStateCount() {
        synchronized (Q_TABLE) {
            return Q_TABLE.size();
        }
    }

    public static boolean hasChampionSnapshot() {
        synchronized (CHAMPION_Q_TABLE) {
            return !CHAMPION_Q_TABLE.isEmpty();
        }
    }

    /**
     * Any Throwable, including unboxing a null result, yields the fallback.
     */
    private static double safeDouble(Supplier<Double> s, double fallback) {
        try { return s.get(); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * A null result also yields the fallback.
     */
    private static boolean safeBool(Supplier<Boolean> s, boolean fallback) {
        try {
            Boolean v = s.get();
            return v != null ? v : fallback;
        } catch (Throwable ignored) { return fallback; }
    }

    private static boolean isChampionSnapshot(String snapshotRole) {
        if (snapshotRole == null) {
            return false;
        }
        return "champion".equalsIgnoreCase(snapshotRole.trim());
    }

    /**
     * Champion evaluation needs both frozen training and a non-empty champion table; otherwise the
     * live table is used.
     */
    private static boolean useChampionSnapshotForEvaluation() {
        try {
            return safeBool(() -> TeamConfig.COMMON.trainingFrozen.get(), false)
                && hasChampionSnapshot();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
