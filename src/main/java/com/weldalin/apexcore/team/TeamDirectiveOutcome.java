/*
 * Results a team directive request can end with: accepted, unchanged, deferred, downgraded to
 * MARCH, or one of several rejections.
 */
package com.weldalin.apexcore.team;

public enum TeamDirectiveOutcome {
    ACCEPTED,
    NO_CHANGE,
    DEFERRED_PLAYER_ORDER,
    DOWNGRADED_TO_MARCH,
    REJECTED_NO_THREAT,
    REJECTED_DISABLED,
    REJECTED_ACTIVE_COMBAT,
    REJECTED_INVALID_ACTOR,
    REJECTED_STALE_GENERATION,
    REJECTED_CROSS_ARENA,
    REJECTED_TARGETLESS_EXTERNAL_GOAL,
    REJECTED_SUPPRESSION_OVERWRITE,
    REJECTED_UNCLASSIFIED_LEGACY_WRITER
}
