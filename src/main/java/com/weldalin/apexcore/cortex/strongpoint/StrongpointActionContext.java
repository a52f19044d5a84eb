/*
 * Immutable bundle of precomputed facts that StrongpointActionMask reads to permit or mask each
 * strongpoint option. The canonical constructor clamps encounter confidence into 0..1 and floors
 * both member counts at zero. Because the two shorter constructors chain into it, every
 * construction path yields these normalised values. The shorter constructors fill the remaining
 * fields with fixed defaults.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public record StrongpointActionContext(boolean explicitPlayerOrder,
                                       double encounterConfidence,
                                       int healthyMobileMembers,
                                       boolean removingObserverLosesLastDefender,
                                       boolean observationAnchorReachable,
                                       int rangedReadyMembers,
                                       boolean ammunitionReady,
                                       boolean safeSuppressionLane,
                                       boolean fallbackReachable,
                                       boolean observationExecutorEnabled,
                                       boolean safetyEmergency,
                                       StrongpointTopology topology,
                                       int coveredAmbushAssignments,
                                       int reachableEgressAssignments,
                                       boolean ambushExecutorEnabled,
                                       boolean containExecutorEnabled,
                                       boolean remainingDefender) {
    public StrongpointActionContext(boolean explicitPlayerOrder, double confidence, int healthy,
                                    boolean lastDefenderLoss, boolean observationReachable,
                                    int rangedReady, boolean ammo, boolean safeLane, boolean fallbackReachable) {
        // Defaults: the observation executor is enabled and there is no safety emergency.
        this(explicitPlayerOrder, confidence, healthy, lastDefenderLoss, observationReachable,
                rangedReady, ammo, safeLane, fallbackReachable, true, false);
    }

    public StrongpointActionContext(boolean explicitPlayerOrder, double confidence, int healthy,
                                    boolean lastDefenderLoss, boolean observationReachable,
                                    int rangedReady, boolean ammo, boolean safeLane, boolean fallbackReachable,
                                    boolean observationExecutorEnabled, boolean safetyEmergency) {
        // Defaults: topology UNCERTAIN, zero ambush and egress assignments, both executors
        // disabled and a remaining defender present. With these, the mask rejects AMBUSH and
        // CONTAIN at their topology check.
        this(explicitPlayerOrder, confidence, healthy, lastDefenderLoss, observationReachable,
                rangedReady, ammo, safeLane, fallbackReachable, observationExecutorEnabled, safetyEmergency,
                StrongpointTopology.UNCERTAIN, 0, 0, false, false, true);
    }

    public StrongpointActionContext {
        // Example: 1.4 becomes 1.0 and -0.2 becomes 0.0, so the mask's 0.40 and 0.65 thresholds
        // always compare against a bounded value.
        encounterConfidence = Math.max(0, Math.min(1, encounterConfidence));
        healthyMobileMembers = Math.max(0, healthyMobileMembers);
        rangedReadyMembers = Math.max(0, rangedReadyMembers);
    }
}
