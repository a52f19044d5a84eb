package com.weldalin.apexcore.cortex.player;

/**
 * How a recorded player episode ended; the weight scales what its samples count in the DemoStore.
 * Leaving the arena alive (TIMEOUT) counts fully, an unfinished episode half, a death a quarter.
 */
public enum EpisodeOutcome {
    TIMEOUT(1.0),
    DISCONNECTED(0.5),
    PLAYER_DIED(0.25);

    final double weight;

    EpisodeOutcome(double weight) {
        this.weight = weight;
    }
}
