package com.weldalin.apexcore.client;

/**
 * Pure decision with no game state, so callers supply every flag.
 */
public final class OverlayVisibilityPolicy {

    private OverlayVisibilityPolicy() {
    }

    /**
     * Returns whether APEXcore overlays should be hidden due to invisibility.
     *
     * @param hideWhenInvisible feature toggle
     * @param hasInvisibilityEffect whether the invisibility effect is active
     * @param invisibleFlag entity's invisible render flag
     */
    public static boolean shouldHideForInvisibility(
            boolean hideWhenInvisible,
            boolean hasInvisibilityEffect,
            boolean invisibleFlag
    ) {
        // With the toggle off, overlays are never hidden; with it on, either signal alone hides
        // them.
        return hideWhenInvisible && (hasInvisibilityEffect || invisibleFlag);
    }
}
