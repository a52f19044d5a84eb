package com.weldalin.apexcore.nav;

/**
 * Semantic class of one block cell. RegionalSemanticSnapshot stores the ordinal, so constants are
 * only ever added at the end.
 */
public enum SemanticNavCell {
    AIR,
    DOOR_OR_GATE,
    HAZARD,
    CLIMB_SURFACE,
    SOLID,
    PARTIAL,
    STAIR_OR_SLOPE,
    WINDOW_OR_GLASS,
    UNKNOWN
}
