/*
 * Stateless decision functions for a client-side bolting resync: shape tests on client bolting and
 * cooldown values, start-tick tracking, a rate-limited request test, and checks that a server
 * snapshot justifies clearing the client's bolting flag. The tick rules and constants match
 * TaczBlockedShootResyncPolicy. Its shape tests, however, read client cooldowns instead of synced
 * ones and have no sprint term.
 */
package com.weldalin.apexcore.compat.tacz;

final class TaczBoltingResyncPolicy {
    static final long DEFAULT_STUCK_TICKS = 30L;
    static final long DEFAULT_REQUEST_INTERVAL_TICKS = 20L;
    static final long COMPLETED_BOLT_PROBE_TICKS = 1L;
    static final long COMPLETED_BOLT_PROBE_INTERVAL_TICKS = 2L;

    private TaczBoltingResyncPolicy() {
    }

    static boolean isClientStuckBoltingShape(boolean holdingTaczGun,
                                             boolean screenOpen,
                                             boolean attackDown,
                                             boolean usingItem,
                                             boolean reloading,
                                             boolean clientBolting,
                                             long clientShootCooldown,
                                             long clientDrawCooldown,
                                             long clientMeleeCooldown) {
        // Needs attack held and bolting with every client cooldown at zero or below, so a bolt
        // flag remaining after all cooldowns ended matches, while one still covered by a cooldown
        // does not.
        return holdingTaczGun
                && !screenOpen
                && attackDown
                && !usingItem
                && !reloading
                && clientBolting
                && clientShootCooldown <= 0L
                && clientDrawCooldown <= 0L
                && clientMeleeCooldown <= 0L;
    }

    static boolean isCompletedBoltProbeShape(boolean holdingTaczGun,
                                             boolean screenOpen,
                                             boolean usingItem,
                                             boolean reloading,
                                             boolean clientBolting,
                                             long clientShootCooldown,
                                             long clientDrawCooldown,
                                             long clientMeleeCooldown) {
        // Same as the stuck shape without the attack requirement, so it also matches while attack
        // is released.
        return holdingTaczGun
                && !screenOpen
                && !usingItem
                && !reloading
                && clientBolting
                && clientShootCooldown <= 0L
                && clientDrawCooldown <= 0L
                && clientMeleeCooldown <= 0L;
    }

    static long nextStuckStartTick(boolean stuckShape, long currentStartTick, long currentTick) {
        // -1 means no stuck run; a tick earlier than the stored start restarts the run at the
        // current tick.
        if (!stuckShape) {
            return -1L;
        }
        if (currentStartTick < 0L || currentTick < currentStartTick) {
            return currentTick;
        }
        return currentStartTick;
    }

    static boolean shouldRequestResync(boolean stuckShape,
                                       long stuckStartTick,
                                       long lastRequestTick,
                                       long currentTick,
                                       long thresholdTicks,
                                       long requestIntervalTicks) {
        if (!stuckShape || stuckStartTick < 0L) {
            return false;
        }
        // Example with threshold 30 and interval 20: stuck since 200 with the last request at 215,
        // tick 230 passes the threshold but is only 15 ticks after the request, so 235 is the
        // first tick returning true.
        long threshold = Math.max(1L, thresholdTicks);
        if (currentTick >= stuckStartTick && currentTick - stuckStartTick < threshold) {
            return false;
        }
        long interval = Math.max(1L, requestIntervalTicks);
        return currentTick < lastRequestTick || currentTick - lastRequestTick >= interval;
    }

    static boolean shouldApplyClientBoltingClear(boolean serverBolting,
                                                 boolean clientBolting,
                                                 boolean holdingTaczGun) {
        // Passes matching context, ammo present, no reload and zero cooldowns, so only gun held,
        // client bolting and server not bolting decide.
        return shouldApplyCompletedBoltRepair(
                serverBolting,
                clientBolting,
                holdingTaczGun,
                true,
                true,
                true,
                false,
                0L,
                0L,
                0L);
    }

    static boolean shouldApplyCompletedBoltRepair(boolean serverBolting,
                                                  boolean clientBolting,
                                                  boolean holdingTaczGun,
                                                  boolean serverHasAmmoInBarrel,
                                                  boolean slotMatches,
                                                  boolean heldItemMatches,
                                                  boolean serverReloading,
                                                  long serverShootCooldown,
                                                  long serverDrawCooldown,
                                                  long serverMeleeCooldown) {
        // Clears only when the server sees the bolt finished with nothing else in progress, ammo
        // in the barrel, and the same slot and item as the request.
        return holdingTaczGun
                && clientBolting
                && !serverBolting
                && !serverReloading
                && serverShootCooldown <= 0L
                && serverDrawCooldown <= 0L
                && serverMeleeCooldown <= 0L
                && serverHasAmmoInBarrel
                && slotMatches
                && heldItemMatches;
    }
}
