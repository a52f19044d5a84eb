package com.weldalin.apexcore.cortex.player;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexSensors;
import com.weldalin.apexcore.cortex.TacticalCortex.CortexAction;

import java.util.Map;

/**
 * Reward bonus for doing what players did in the same state: the action's share of the
 * demonstrations there, scaled by how many there are. Demonstrations of the same scenario count
 * fully; without them the global ones count times playerDemoGlobalScale.
 */
public final class DemoRewardShaper {
    private DemoRewardShaper() {}

    static final double MAX_BONUS = 2.0;
    /** Weighted demonstrations a state needs before its share counts fully. */
    static final double CONFIDENT_WEIGHT = 5.0;

    public static double getBonus(String scenarioId, CortexSensors.State state, CortexAction action) {
        if (state == null || action == null) return 0.0;
        if (!TeamConfig.COMMON.playerDemoEnabled.get()) return 0.0;
        int hash = state.hashCode();
        double scale = 1.0;
        Map<CortexAction, Double> weights = scenarioId == null ? Map.of() : DemoStore.get().weights(scenarioId, hash);
        if (weights.isEmpty()) {
            weights = DemoStore.get().weights(null, hash);
            scale = TeamConfig.COMMON.playerDemoGlobalScale.get();
        }
        double total = 0.0;
        for (double w : weights.values()) total += w;
        if (total <= 0.0) return 0.0;
        double share = weights.getOrDefault(action, 0.0) / total;
        return MAX_BONUS * scale * share * Math.min(1.0, total / CONFIDENT_WEIGHT);
    }
}
