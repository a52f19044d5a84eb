/*
 * Keeps one row of Q values per state hash, with one slot per TerrainAction, written by update and
 * read by getBestAction and the dashboard summary. update applies the one-step Q-learning rule,
 * whose target is the reward plus gamma times the best value stored for the next state.
 * getBestAction takes the highest value among the moves allowed in the state, starting from STAY.
 * The map is a synchronized wrapper, and each row array is locked on itself while it is read or
 * changed.
 */
package com.weldalin.apexcore.cortex.terrain;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexSensors;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.world.entity.Mob;

/**
 * Tabular Q-learning of the TerrainAction per CortexSensors.State hash, beside the WarRoom's
 * tactical table. Same LRU bound and the same alpha/gamma settings as the WarRoom.
 */
public final class TerrainQTable {
    private TerrainQTable() {}

    private static final int MAX_ENTRIES = 50000;
    private static final TerrainAction[] ACTIONS = TerrainAction.values();
    /**
     * Access order means get and computeIfAbsent both refresh a state, so once an insert pushes
     * the size past 50000 the row used least recently is dropped.
     */
    private static final Map<Integer, double[]> Q_TABLE = Collections.synchronizedMap(
        new LinkedHashMap<Integer, double[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, double[]> eldest) {
                return size() > MAX_ENTRIES;
            }
        });
    private static final AtomicLong UPDATES = new AtomicLong();

    /** Greedy choice; an unseen state or a state where no move beats 0 stays put. */
    public static TerrainAction getBestAction(CortexSensors.State state, Mob mob) {
        if (state == null || mob == null) return TerrainAction.STAY;
        double[] q = Q_TABLE.get(state.hashCode());
        if (q == null) return TerrainAction.STAY;
        TerrainAction best = TerrainAction.STAY;
        double bestValue;
        // The row lock keeps a concurrent update from changing values partway through the scan.
        synchronized (q) {
            bestValue = q[TerrainAction.STAY.ordinal()];
            for (TerrainAction action : ACTIONS) {
                // Because the comparison is strict, a tie keeps the earlier choice, so a row with
                // all zeros yields STAY.
                if (allowed(action, state) && q[action.ordinal()] > bestValue) {
                    bestValue = q[action.ordinal()];
                    best = action;
                }
            }
        }
        return best;
    }

    /** Moves that make no sense in the state are never chosen greedily. */
    private static boolean allowed(TerrainAction action, CortexSensors.State state) {
        return switch (action) {
            case STAY -> true;
            case RETREAT_TO_COVER -> Double.isFinite(state.nearestCoverDistance);
            case FLANK_LEFT, FLANK_RIGHT -> state.enemyDistance >= 0;
            case CLAIM_HIGH_GROUND -> state.enemyDistance >= 0 && !state.hasHighGround;
        };
    }

    public static void update(CortexSensors.State oldState, TerrainAction action, double reward, CortexSensors.State newState) {
        if (oldState == null || action == null) return;
        if (safe(() -> TeamConfig.COMMON.trainingFrozen.get(), false)) return;
        double alpha = safe(() -> TeamConfig.COMMON.tacticalCortexAlpha.get(), 0.1);
        double gamma = safe(() -> TeamConfig.COMMON.tacticalCortexGamma.get(), 0.9);
        double next = 0.0;
        if (newState != null) {
            double[] nq = Q_TABLE.get(newState.hashCode());
            if (nq != null) {
                synchronized (nq) {
                    // A next state that is null or unseen leaves next at 0, so the target is the
                    // reward alone.
                    next = nq[0];
                    for (double v : nq) next = Math.max(next, v);
                }
            }
        }
        double[] q = Q_TABLE.computeIfAbsent(oldState.hashCode(), k -> new double[ACTIONS.length]);
        synchronized (q) {
            int a = action.ordinal();
            // Worked example with alpha 0.1, gamma 0.9, q 0, reward 1 and next 2: q becomes 0.1 *
            // (1 + 1.8 - 0) = 0.28.
            q[a] += alpha * (reward + gamma * next - q[a]);
        }
        // Frozen or rejected calls return before this line, so only applied updates are counted.
        UPDATES.incrementAndGet();
    }

    /** Text lines for /tmtrain terrain: table size, updates, and per action how often it leads and its mean Q. */
    public static String getSummaryForDashboard() {
        int[] bestCounts = new int[ACTIONS.length];
        double[] sums = new double[ACTIONS.length];
        int states;
        // Iterating a synchronized map's values needs the map's own lock held for the whole loop.
        synchronized (Q_TABLE) {
            states = Q_TABLE.size();
            for (double[] q : Q_TABLE.values()) {
                int best = 0;
                for (int i = 0; i < q.length; i++) {
                    sums[i] += q[i];
                    // Ties keep the lower ordinal, so a row with all zeros counts as a best for
                    // STAY.
                    if (q[i] > q[best]) best = i;
                }
                bestCounts[best]++;
            }
        }
        StringBuilder sb = new StringBuilder(String.format("Terrain Q-Table: %d states, %d updates", states, UPDATES.get()));
        for (TerrainAction action : ACTIONS) {
            int i = action.ordinal();
            // With no states the mean is shown as 0 rather than 0/0.
            sb.append(String.format("\n  %s: best in %d states, avg Q=%.3f", action, bestCounts[i], states > 0 ? sums[i] / states : 0.0));
        }
        return sb.toString();
    }

    private static <T> T safe(Supplier<T> s, T fallback) {
        try {
            T v = s.get();
            // A null setting also falls back, as does any Throwable thrown while reading the
            // config.
            return v != null ? v : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
