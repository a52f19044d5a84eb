package com.weldalin.apexcore.ai;

/**
 * Pure choice of the gunner's cover posture for one tick; GunnerCombatPostureController holds the
 * state and the Tacz gun goal carries the decision out.
 */
public final class GunnerCombatPosturePlanner {
    /** NONE leaves the normal gun behaviour in charge. */
    public enum Decision { NONE, MOVE_TO_COVER, HIDE_BEHIND_COVER, PEEK_FROM_COVER }

    public record Input(boolean directiveControlled, boolean ambushHold, boolean hasTarget, boolean postureEnabled,
                        boolean hasCoverAnchor, boolean inPeekWindow, boolean threatened, boolean coverAvailable,
                        long now, long hideUntil, long peekUntil) {}

    private GunnerCombatPosturePlanner() {}

    /**
     * Directives, ambush holds and a missing target leave movement alone. A running cycle hides
     * until hideUntil and peeks in (hideUntil, peekUntil]; otherwise a threatened gunner with a
     * cover spot breaks to it.
     */
    public static Decision decide(Input in) {
        if (in == null || !in.postureEnabled() || in.directiveControlled() || in.ambushHold() || !in.hasTarget()) {
            return Decision.NONE;
        }
        if (in.hasCoverAnchor()) {
            if (in.inPeekWindow() || (in.now() > in.hideUntil() && in.now() <= in.peekUntil())) return Decision.PEEK_FROM_COVER;
            if (in.now() <= in.hideUntil()) return Decision.HIDE_BEHIND_COVER;
            return Decision.NONE;
        }
        return in.threatened() && in.coverAvailable() ? Decision.MOVE_TO_COVER : Decision.NONE;
    }
}
