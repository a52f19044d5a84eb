package com.weldalin.apexcore.cortex.terrain;

/** Positioning choice of the TerrainQTable, merged with the tactical action by TacticalCortex. */
public enum TerrainAction {
    STAY,
    RETREAT_TO_COVER,
    FLANK_LEFT,
    FLANK_RIGHT,
    CLAIM_HIGH_GROUND
}
