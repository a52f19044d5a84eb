/*
 * Immutable plan for one member, holding its objective, position, a watched point that may be
 * null, two scores and the revision it was planned under.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record StrongpointAssignment(UUID member, Objective objective, BlockPos anchor,
                                    BlockPos watchedPoint, double coverScore, double routeCost,
                                    long revision) {
    public enum Objective { OBSERVE, AMBUSH, CONTAIN, SUPPRESS, DISENGAGE }
}
