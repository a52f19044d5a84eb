package com.weldalin.apexcore.ai;

/**
 * Holder of the intent modes; the search itself is ai.intent.IntentAStar, driven by IntentNavigator.
 */
public final class IntentPathfinder {

    /** AGGRESSIVE closes straight on the target; TACTICAL takes a flanking spot with sight of it. */
    public enum IntentMode { AGGRESSIVE, TACTICAL }

    private IntentPathfinder() {}
}
