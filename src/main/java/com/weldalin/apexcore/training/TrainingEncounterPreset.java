/*
 * Immutable description of a training encounter: an id plus two entity type locations and how many
 * of each side take part, validated on construction.
 */
package com.weldalin.apexcore.training;

import net.minecraft.resources.ResourceLocation;

public record TrainingEncounterPreset(
        String presetId,
        ResourceLocation entityTypeA,
        ResourceLocation entityTypeB,
        int countA,
        int countB) {

    /**
     * Built-in preset with one pillager on each side; as a static field it passes through the
     * validating constructor when the record class initialises.
     */
    public static final TrainingEncounterPreset PILLAGER_GUNNER_VS_PILLAGER_GUNNER =
            new TrainingEncounterPreset(
                    "pillager_gunner_vs_pillager_gunner",
                    ResourceLocation.parse("minecraft:pillager"),
                    ResourceLocation.parse("minecraft:pillager"),
                    1,
                    1);

    /**
     * Throws IllegalArgumentException naming the bad field for a null or blank id, a null type, or
     * a count of zero or less; for example, countB 0 fails.
     */
    public TrainingEncounterPreset(
            String presetId,
            ResourceLocation entityTypeA,
            ResourceLocation entityTypeB,
            int countA,
            int countB) {
        if (presetId == null || presetId.isBlank()) {
            throw new IllegalArgumentException("presetId");
        }
        if (entityTypeA == null) {
            throw new IllegalArgumentException("entityTypeA");
        }
        if (entityTypeB == null) {
            throw new IllegalArgumentException("entityTypeB");
        }
        if (countA <= 0) {
            throw new IllegalArgumentException("countA");
        }
        if (countB <= 0) {
            throw new IllegalArgumentException("countB");
        }
        this.presetId = presetId;
        this.entityTypeA = entityTypeA;
        this.entityTypeB = entityTypeB;
        this.countA = countA;
        this.countB = countB;
    }
}
