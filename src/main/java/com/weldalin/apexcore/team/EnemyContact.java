/*
 * Immutable record of what one observing team knows about one enemy: where and when it was seen,
 * how sure the team is, its tracking state and which sense reported it.
 */
package com.weldalin.apexcore.team;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Persistent enemy contact memory for a single observing team. */
public record EnemyContact(int observingTeamId,
                           @javax.annotation.Nullable UUID targetUuid,
                           int targetTeamId,
                           String dimensionKey,
                           Vec3 position,
                           long firstSeenTick,
                           long lastSeenTick,
                           long lastUpdatedTick,
                           double confidence,
                           State state,
                           @javax.annotation.Nullable UUID observerUuid,
                           Source source) {
    /**
     * Confidence is clamped to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0; a null state
     * defaults to LOST_CONTACT, a null source to SIGHT and a null dimension key to empty.
     */
    public EnemyContact {
        dimensionKey = dimensionKey == null ? "" : dimensionKey;
        confidence = Math.max(0.0D, Math.min(1.0D, confidence));
        state = state == null ? State.LOST_CONTACT : state;
        source = source == null ? Source.SIGHT : source;
    }

    public enum State { CONFIRMED_VISIBLE, SUSPECTED_PRESENT, LOST_CONTACT, CONFIRMED_LEFT, CONFIRMED_DEAD, CLEARED }

    public enum Source { SIGHT, DAMAGE, SOUND, LOOKOUT, EXPOSURE, SUPPRESSION, CORTEX }
}
