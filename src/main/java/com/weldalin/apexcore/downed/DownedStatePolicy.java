/*
 * Counts an entity as downed only when marker eligibility and session activity both hold.
 */
package com.weldalin.apexcore.downed;

public final class DownedStatePolicy {
    private DownedStatePolicy() {
    }

    public static boolean shouldTreatAsDowned(boolean vanillaMarkerEligible, boolean vanillaSessionActive) {
        return vanillaMarkerEligible && vanillaSessionActive;
    }
}
