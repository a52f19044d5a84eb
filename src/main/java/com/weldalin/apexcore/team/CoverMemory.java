/*
 * Immutable cover-point record for one team in one dimension, normalized when it is built.
 */
package com.weldalin.apexcore.team;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Remembered cover point for a team. */
public record CoverMemory(int teamId,
                          String dimensionKey,
                          Vec3 position,
                          int score,
                          Mode mode,
                          Vec3 threatDirection,
                          @javax.annotation.Nullable Integer nearestNavNodeId,
                          long lastValidatedTick,
                          @javax.annotation.Nullable UUID sourceUuid,
                          int failedUseCount) {
    /**
     * A null dimension key becomes empty, a null mode becomes SKIRMISH, and a negative score or
     * failed-use count is raised to 0; position and threatDirection pass through unchecked.
     */
    public CoverMemory {
        dimensionKey = dimensionKey == null ? "" : dimensionKey;
        score = Math.max(0, score);
        mode = mode == null ? Mode.SKIRMISH : mode;
        failedUseCount = Math.max(0, failedUseCount);
    }

    public enum Mode { AMBUSH, FLEE, SUPPRESSION, SKIRMISH, LOOKOUT }
}
