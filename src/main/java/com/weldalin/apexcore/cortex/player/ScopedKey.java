/*
 * Immutable value key pairing a scenario id with an int state hash. equals and hashCode both use
 * exactly these two fields, so equal keys hash alike and the class can serve as a map or set key.
 */
package com.weldalin.apexcore.cortex.player;

import java.util.Objects;

/** Key made of a scenario id and a state hash; rendered as {@code scenarioId:stateHash}. */
public final class ScopedKey {

    private final String scenarioId;
    private final int stateHash;

    public ScopedKey(String scenarioId, int stateHash) {
        // Turning a null id into the empty string lets equals call scenarioId.equals without a
        // null check.
        this.scenarioId = scenarioId == null ? "" : scenarioId;
        this.stateHash = stateHash;
    }

    public String scenarioId() {
        return scenarioId;
    }

    public int stateHash() {
        return stateHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScopedKey other)) {
            return false;
        }
        return stateHash == other.stateHash && scenarioId.equals(other.scenarioId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scenarioId, stateHash);
    }

    @Override
    public String toString() {
        // The char ':' is appended as text because the left operand is already a String, so id "a"
        // with hash -5 renders as a:-5.
        return scenarioId + ':' + stateHash;
    }
}
