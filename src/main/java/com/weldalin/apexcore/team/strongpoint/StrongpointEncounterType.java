/*
 * Kinds of strongpoint an encounter or its view can describe.
 */
package com.weldalin.apexcore.team.strongpoint;

public enum StrongpointEncounterType {
    SNIPER_STRONGPOINT,
    RECOVERY_STRONGPOINT
}
