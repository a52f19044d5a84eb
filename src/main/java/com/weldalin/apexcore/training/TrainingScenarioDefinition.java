package com.weldalin.apexcore.training;

import net.minecraft.resources.ResourceLocation;

/**
 * One training scenario: its id, the structure template its arena is built from, a short
 * description ("unknown" for the placeholder of a saved id no longer in the catalog) and the
 * episode length in ticks.
 */
public record TrainingScenarioDefinition(
        String scenarioId,
        ResourceLocation structureId,
        String description,
        int timeoutTicks) {}
