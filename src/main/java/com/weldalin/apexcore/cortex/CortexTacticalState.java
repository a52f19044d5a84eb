/*
 * Keeps one mutable TacticalFlags record per mob UUID. set rewrites it from a chosen CortexAction,
 * and applyCloseCombatDecision rewrites it from a close-combat decision. get reads it and discards
 * entries older than five seconds. Both writers reuse the mob's existing record and reset it with
 * clearFlags first, so each write reflects only the latest decision.
 */
package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.cortex.close.CloseCombatDecision;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores per-mob tactical flags. Flags are ephemeral and expire quickly.
 */
public class CortexTacticalState {
    /**
     * Entries leave the map only through the expiry in get or through clear, so a mob that is
     * never queried again keeps its entry.
     */
    private static final Map<UUID, TacticalFlags> FLAGS = new ConcurrentHashMap<>();

    /**
     * A null Double field means no override. get hands out the live instance, so later writes show
     * through to anyone holding it.
     */
    public static class TacticalFlags {
        public boolean preferStrafeLeft = false;
        public boolean preferStrafeRight = false;
        public boolean preferBackpedal = false;
        public boolean attemptFlank = false;
        public boolean useCover = false;
        public boolean peekLeft = false;
        public boolean peekRight = false;
        public boolean closeCombatActive = false;
        public Double maxStrafeWidth = null;
        public Double preferredRangeMax = null;
        public Double overrideRangeMin = null;
        public Double overrideRangeMax = null;
        /**
         * Wall-clock milliseconds of the last write, which get compares against the 5000 ms
         * expiry.
         */
        public long timestamp;
    }

    public static void set(UUID mobId, TacticalCortex.CortexAction action, CortexSensors.State state) {
        if (mobId == null || action == null) return;
        TacticalFlags f = FLAGS.computeIfAbsent(mobId, k -> new TacticalFlags());
        // Resetting first stops flags from an earlier action, such as a strafe, from surviving
        // into a range change.
        clearFlags(f);
        switch (action) {
            case STRAFE_LEFT -> f.preferStrafeLeft = true;
            case STRAFE_RIGHT -> f.preferStrafeRight = true;
            case BACKPEDAL -> f.preferBackpedal = true;
            case FLANK -> f.attemptFlank = true;
            case CLOSE_RANGE -> {
                // encourage approaching
                f.overrideRangeMin = 0.0;
                // With optimalRangeMax 20 the approach band is 0 to 12. Without a state or a
                // positive maximum, it is 0 to 15.
                f.overrideRangeMax = (state != null && state.optimalRangeMax > 0) ? state.optimalRangeMax * 0.6 : 15.0;
            }
            case MEDIUM_RANGE -> {
                // Copies the sensed band as it is, falling back to 10 to 30 only when state is
                // null.
                f.overrideRangeMin = (state != null) ? state.optimalRangeMin : 10.0;
                f.overrideRangeMax = (state != null) ? state.optimalRangeMax : 30.0;
            }
            case LONG_RANGE -> {
                // With optimalRangeMax 20 the minimum is 16, and the maximum of 999 leaves the
                // band open upward. Without a positive maximum the minimum is 25.
                f.overrideRangeMin = (state != null && state.optimalRangeMax > 0) ? state.optimalRangeMax * 0.8 : 25.0;
                f.overrideRangeMax = 999.0;
            }
            // Other actions set no flags, but the entry still gets a fresh timestamp.
            default -> {
            }
        }
        f.timestamp = System.currentTimeMillis();
    }

    public static TacticalFlags get(UUID mobId) {
        if (mobId == null) return null;
        TacticalFlags f = FLAGS.get(mobId);
        if (f == null) return null;
        // expire after 5s
        if (System.currentTimeMillis() - f.timestamp > 5000L) {
            FLAGS.remove(mobId);
            return null;
        }
        return f;
    }

    public static void clear(UUID mobId) {
        if (mobId != null) FLAGS.remove(mobId);
    }

    public static void applyCloseCombatDecision(UUID mobId, CloseCombatDecision decision) {
        if (mobId == null || decision == null) return;
        TacticalFlags flags = FLAGS.computeIfAbsent(mobId, ignored -> new TacticalFlags());
        clearFlags(flags);
        // Only the close-combat fields are filled in, so strafe direction, flanking and the range
        // overrides stay cleared.
        flags.closeCombatActive = true;
        flags.useCover = decision.useCover();
        flags.peekLeft = decision.peekLeft();
        flags.peekRight = decision.peekRight();
        flags.preferBackpedal = decision.preferBackpedal();
        flags.maxStrafeWidth = decision.maxStrafeWidth();
        flags.preferredRangeMax = decision.preferredRangeMax();
        flags.timestamp = System.currentTimeMillis();
    }

    private static void clearFlags(TacticalFlags flags) {
        flags.preferStrafeLeft = false;
        flags.preferStrafeRight = false;
        flags.preferBackpedal = false;
        flags.attemptFlank = false;
        flags.useCover = false;
        flags.peekLeft = false;
        flags.peekRight = false;
        flags.closeCombatActive = false;
        flags.maxStrafeWidth = null;
        flags.preferredRangeMax = null;
        flags.overrideRangeMin = null;
        flags.overrideRangeMax = null;
    }
}
