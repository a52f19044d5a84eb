/*
 * Every built-in scenario is registered once, when the class is initialised, into an
 * insertion-ordered map keyed by scenario id, so all() walks them in registration order and get()
 * finds one by id.
 */
package com.weldalin.apexcore.training;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The built-in training scenarios, in build order. Each one's arena is placed from the structure
 * template apexcore:&lt;scenarioId&gt; (data/apexcore/structures/&lt;scenarioId&gt;.nbt).
 */
public final class TrainingScenarioCatalog {
    private static final Map<String, TrainingScenarioDefinition> SCENARIOS = new LinkedHashMap<>();

    static {
        // 600 ticks is 30 seconds at the game's 20 ticks a second; a player's episode ends once
        // the arena's game time since its start reaches this value.
        register("open_field", "Open floor with scattered cover blocks", 600);
        register("cover_lanes", "Floor crossed by two broken rows of walls", 600);
    }

    private TrainingScenarioCatalog() {}

    private static void register(String scenarioId, String description, int timeoutTicks) {
        SCENARIOS.put(scenarioId, new TrainingScenarioDefinition(
                scenarioId, new ResourceLocation("apexcore", scenarioId), description, timeoutTicks));
    }

    public static Collection<TrainingScenarioDefinition> all() {
        // The view reads straight through to the map, so callers cannot add or remove scenarios
        // through it.
        return Collections.unmodifiableCollection(SCENARIOS.values());
    }

    /** Null for an unknown id. */
    public static TrainingScenarioDefinition get(String scenarioId) {
        return scenarioId == null ? null : SCENARIOS.get(scenarioId);
    }

    public static boolean isEmpty() {
        return SCENARIOS.isEmpty();
    }
}
