package com.weldalin.apexcore.cortex.terrain;

/**
 * Kind of position a mob stands in. OPEN_FIELD comes first: CortexSensors feeds ordinal() into
 * the state hash and treats a missing type as 0.
 */
public enum StrategicPositionType {
    OPEN_FIELD,
    SNIPER_NEST,
    TUNNEL,
    PILLAR_COVER,
    CORRIDOR
}
