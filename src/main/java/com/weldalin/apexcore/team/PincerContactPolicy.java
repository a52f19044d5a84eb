/*
 * Maps a first contact to one pincer decision using a fixed precedence.
 */
package com.weldalin.apexcore.team;

/** Pure first-contact synchronization policy for concealed pincer members. */
public final class PincerContactPolicy {
    public enum Decision { COMMIT_NOW, SYNCHRONIZE_CONCEALED, MICRO_REPOSITION, ABORT_TO_COMBAT }

    private PincerContactPolicy() {}

    /**
     * Being spotted, damaged or timed out aborts first. Only exactly one visible hostile with
     * certain contact commits. Anything else waits if concealed and repositions if not, so zero
     * visible hostiles never commit.
     */
    public static Decision decide(int visibleHostiles, boolean uncertainContact, boolean concealed,
                                  boolean spotted, boolean damaged, boolean timedOut) {
        if (spotted || damaged || timedOut) {
            return Decision.ABORT_TO_COMBAT;
        }
        if (visibleHostiles == 1 && !uncertainContact) return Decision.COMMIT_NOW;
        return concealed
                ? Decision.SYNCHRONIZE_CONCEALED
                : Decision.MICRO_REPOSITION;
    }
}
