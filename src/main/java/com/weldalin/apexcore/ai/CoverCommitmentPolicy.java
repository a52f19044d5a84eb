/*
 * Turns a snapshot of combat facts into one of three decisions with a fixed priority: retreat
 * flags first, then nearby useful cover, then a usable shot, and finally the team emergency flag.
 */
package com.weldalin.apexcore.ai;

public final class CoverCommitmentPolicy {
    public static final double DEFAULT_MAX_COVER_DISTANCE = 6.0D;
    public static final int DEFAULT_MAX_TRAVEL_TICKS = 30;

    private CoverCommitmentPolicy() {
    }

    public enum Decision {
        TAKE_COVER,
        HOLD_AND_FIGHT,
        EMERGENCY_RETREAT
    }

    public record Facts(
            boolean explicitRetreat,
            boolean hardSafetyHazard,
            boolean teamEmergency,
            boolean validTarget,
            boolean weaponUsable,
            boolean coverReachable,
            boolean coverImprovesSafety,
            double coverDistance,
            int estimatedTravelTicks,
            boolean exposedCrossing
    ) {
        /**
         * Normalises input so bad values fail the cover checks: a NaN or negative distance becomes
         * infinity, and negative travel ticks become 0.
         */
        public Facts {
            if (Double.isNaN(coverDistance) || coverDistance < 0.0D) {
                coverDistance = Double.POSITIVE_INFINITY;
            }
            estimatedTravelTicks = Math.max(0, estimatedTravelTicks);
        }
    }

    public static Decision decide(Facts facts) {
        if (facts == null) {
            return Decision.HOLD_AND_FIGHT;
        }

        // Either retreat flag overrides everything else, including reachable cover and a clear
        // shot.
        if (facts.explicitRetreat() || facts.hardSafetyHazard()) {
            return Decision.EMERGENCY_RETREAT;
        }

        boolean viableShot = facts.validTarget() && facts.weaponUsable();
        // Every condition must hold, and the limits are inclusive, so 6.0 blocks and 30 ticks
        // still qualify while 6.1 blocks does not.
        boolean nearbyUsefulCover = facts.coverReachable()
                && facts.coverImprovesSafety()
                && facts.coverDistance() <= DEFAULT_MAX_COVER_DISTANCE
                && facts.estimatedTravelTicks() <= DEFAULT_MAX_TRAVEL_TICKS
                && !facts.exposedCrossing();

        // Good cover wins even when a viable shot exists.
        if (nearbyUsefulCover) {
            return Decision.TAKE_COVER;
        }

        if (viableShot) {
            return Decision.HOLD_AND_FIGHT;
        }

        // With no cover and no shot, only the team emergency flag turns the decision into a
        // retreat.
        return facts.teamEmergency() ? Decision.EMERGENCY_RETREAT : Decision.HOLD_AND_FIGHT;
    }
}
