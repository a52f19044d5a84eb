/*
 * Turns layout measurements into a topology label through rules checked in a fixed order:
 * disqualifying checks first, then multiple exits, then a single choke, then an open sniper lane,
 * and UNCERTAIN when none apply. The layout overload derives the counts and flags from the
 * record's lists and never marks the input stale.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public final class StrongpointLayoutClassifier {
    private StrongpointLayoutClassifier() {
    }

    public static StrongpointTopology classify(
            int reachableExits,
            int reachableIngresses,
            int narrowChokepoints,
            int coveredAmbushPoints,
            double sniperLaneScore,
            boolean exposedApproach,
            boolean safeRangedLane,
            double confidence,
            boolean stale) {
        // These checks win over all later rules; e.g. five exits with confidence 0.39 still give
        // UNCERTAIN.
        if (stale || confidence < 0.4 || reachableExits < 1) {
            return StrongpointTopology.UNCERTAIN;
        }
        // Three or more exits are enough here, even at confidence 0.5, where the later rules,
        // which need 0.65, could not match.
        if (reachableExits >= 3) {
            return StrongpointTopology.MULTI_EXIT;
        }
        // Zero or three-plus ingresses never count as a single choke, even with chokepoints and
        // ambush cover present.
        if ((reachableIngresses == 1 || reachableIngresses == 2)
                && narrowChokepoints > 0
                && coveredAmbushPoints > 0
                && confidence >= 0.65) {
            return StrongpointTopology.SINGLE_CHOKE;
        }
        if (sniperLaneScore >= 0.65 && exposedApproach && safeRangedLane && confidence >= 0.65) {
            return StrongpointTopology.OPEN_SNIPER;
        }
        return StrongpointTopology.UNCERTAIN;
    }

    /**
     * The ingress count is the ingress list size, a safe ranged lane means both sniper origin and
     * endpoint lists are non-empty, and stale is fixed at false.
     */
    public static StrongpointTopology classify(StrongpointLayout layout) {
        if (layout == null) {
            return StrongpointTopology.UNCERTAIN;
        }
        return classify(
                layout.reachableExitCount(),
                layout.ingress().size(),
                layout.narrowChokepoints().size(),
                layout.coveredAmbushPoints().size(),
                layout.sniperLaneScore(),
                !layout.exposedApproaches().isEmpty(),
                !layout.sniperLaneOrigins().isEmpty() && !layout.sniperLaneEndpoints().isEmpty(),
                layout.enemyFlowConfidence(),
                false);
    }
}
