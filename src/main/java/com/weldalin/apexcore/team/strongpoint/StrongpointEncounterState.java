/*
 * Encounter states: SUSPECTED before activation, ACTIVE, then RELEASED once activity ends.
 */
package com.weldalin.apexcore.team.strongpoint;

public enum StrongpointEncounterState {
    SUSPECTED,
    ACTIVE,
    RELEASED
}
