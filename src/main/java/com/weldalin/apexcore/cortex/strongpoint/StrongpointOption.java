/*
 * Lists every strongpoint option; enabledInV1 marks the five that acquire accepts and rejects all
 * others.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public enum StrongpointOption {
    CLAIM, HOLD, RELOCATE, WITHDRAW,
    OBSERVE,
    AMBUSH,
    CONTAIN,
    SUPPRESS,
    COUNTER_POSITION,
    FLANK,
    BREACH,
    DISENGAGE;

    public boolean enabledInV1() {
        return this == OBSERVE || this == AMBUSH || this == CONTAIN
                || this == SUPPRESS || this == DISENGAGE;
    }
}
