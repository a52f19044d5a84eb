/*
 * Ranks interrupt sources in a fixed priority: explicit player order, then safety emergency, then
 * a recovery fast track, which never interrupts DISENGAGE. When none applies, the current option
 * continues.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public final class StrongpointAuthorityPolicy {
    private StrongpointAuthorityPolicy() {}
    public enum Decision { CONTINUE, PLAYER_ORDER, SAFETY_PREEMPTION, RECOVERY_INTERRUPT }
    public static Decision decide(boolean explicitPlayerOrder, boolean safetyEmergency,
                                  boolean recoveryFastTrack, StrongpointOption option) {
        if (explicitPlayerOrder) return Decision.PLAYER_ORDER;
        if (safetyEmergency) return Decision.SAFETY_PREEMPTION;
        if (recoveryFastTrack && option != StrongpointOption.DISENGAGE) return Decision.RECOVERY_INTERRUPT;
        return Decision.CONTINUE;
    }
}
