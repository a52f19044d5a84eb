package com.weldalin.apexcore.util;

/**
 * Added to every entity by mixin.EntityTmMixin. Callers reach it through instanceof, so without
 * the mixin applied the sliding visual is simply skipped.
 */
public interface ITmEntityMixin {
    /** Client-visible slide pose flag, synced by S2CSyncSlideState. */
    boolean tm_isVisualSliding();

    void tm_setVisualSliding(boolean sliding);
}
