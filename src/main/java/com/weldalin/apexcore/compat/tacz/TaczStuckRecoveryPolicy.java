/*
 * Decides when a client recovers from a stale soft lock on a held TaCZ gun and how often recovery
 * may be tried; lock age is measured in milliseconds, while attempts are spaced in ticks.
 */
package com.weldalin.apexcore.compat.tacz;

final class TaczStuckRecoveryPolicy {
    static final long STALE_LOCK_AGE_MS = 750L;
    static final long RECOVERY_INTERVAL_TICKS = 10L;

    private TaczStuckRecoveryPolicy() {
    }

    static boolean shouldRecoverClientLock(boolean holdingTaczGun,
                                           boolean screenOpen,
                                           boolean clientDown,
                                           boolean shootInputActive,
                                           boolean usingItem,
                                           boolean readyToDraw,
                                           boolean reloading,
                                           boolean bolting,
                                           boolean serverBolting,
                                           boolean stuckSoftLockActive,
                                           boolean shootRecorded,
                                           long nowMs,
                                           long softLockStartedMs) {
        // Any activity blocks recovery: an open screen, clientDown, item use, reload, shoot input
        // or a bolt on either side; after that, a soft lock must be active with a known start
        // time.
        if (!holdingTaczGun || screenOpen || clientDown || usingItem || reloading) {
            return false;
        }
        if (shootInputActive || bolting || serverBolting) {
            return false;
        }
        if (!stuckSoftLockActive) {
            return false;
        }
        if (softLockStartedMs < 0L) {
            return false;
        }
        // Example: a lock started at 1000 ms becomes stale at 1750 ms; a clock reading below the
        // start also counts as stale.
        return nowMs < softLockStartedMs || nowMs - softLockStartedMs >= STALE_LOCK_AGE_MS;
    }

    static boolean shouldAttemptRecoveryTick(long lastRecoveryTick, long currentTick) {
        // At most one attempt per 10 ticks, with a backwards tick treated as elapsed.
        return currentTick < lastRecoveryTick
                || currentTick - lastRecoveryTick >= RECOVERY_INTERVAL_TICKS;
    }
}
