package com.weldalin.apexcore.nav.tactical;

/**
 * Closed vocabulary of explainable persistent tactical places.
 */
public enum TacticalPlaceType {
    /**
     * Atlas output is sorted by constant name, so renaming a constant reorders places.
     */
    SNIPER_NEST,
    CHOKEPOINT,
    DEFENSIBLE_ROOM
}
