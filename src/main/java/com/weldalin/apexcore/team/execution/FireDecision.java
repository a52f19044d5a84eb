/*
 * Immutable record of one fire decision made under a control grant. It holds a mode, optional
 * target, allow and lane flags, a reason and an inclusive tick window. The constructor ties the
 * target to the mode: DIRECT needs a target, NO_TARGET forbids one, and SUPPRESSION and HOLD
 * accept either.
 */
package com.weldalin.apexcore.team.execution;

import java.util.UUID;

public record FireDecision(
        UUID decisionId,
        UUID memberId,
        UUID grantId,
        UUID targetId,
        Mode mode,
        boolean allowed,
        boolean laneSafe,
        String reason,
        long issuedTick,
        long expiresTick) {
    public enum Mode {
        DIRECT,
        SUPPRESSION,
        HOLD,
        NO_TARGET
    }

    public FireDecision {
        if (decisionId == null || memberId == null || grantId == null || mode == null) {
            throw new IllegalArgumentException();
        }
        reason = reason == null ? "" : reason;
        if (expiresTick < issuedTick) {
            throw new IllegalArgumentException("expiresTick");
        }
        if (mode == Mode.DIRECT && targetId == null) {
            throw new IllegalArgumentException("targetId");
        }
        if (mode == Mode.NO_TARGET && targetId != null) {
            throw new IllegalArgumentException("targetId");
        }
    }

    /**
     * Inclusive on both ends; a decision issued and expiring at tick 30 is active only at 30.
     */
    public boolean activeAt(long tick) {
        return tick >= issuedTick && tick <= expiresTick;
    }
}
