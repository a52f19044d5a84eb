/*
 * Immutable record of a team's zone claim whose constructor normalises its inputs.
 */
package com.weldalin.apexcore.team;

import net.minecraft.world.phys.Vec3;

/** A team's remembered claim about a zone in a dimension. */
public record ZoneMemory(
        int teamId,
        String dimensionKey,
        Vec3 center,
        double radius,
        ZoneMemory.Type type,
        double confidence,
        long firstTick,
        long lastUpdateTick,
        long expiryTick
) {
    public enum Type {
        SUSPECTED_ENEMY,
        CLEARED,
        ACTIVE_FIGHT,
        RECENT_SUPPRESSION,
        DANGEROUS_OPEN_AREA
    }

    /**
     * A null dimension becomes an empty string, a negative radius becomes 0, a null type becomes
     * SUSPECTED_ENEMY, and confidence is clamped to [0, 1], so 1.4 becomes 1.0; tick values are
     * stored unchecked.
     */
    public ZoneMemory {
        dimensionKey = dimensionKey == null ? "" : dimensionKey;
        radius = Math.max(0.0D, radius);
        type = type == null ? Type.SUSPECTED_ENEMY : type;
        confidence = Math.max(0.0D, Math.min(1.0D, confidence));
    }
}
