/*
 * Stateless decision functions for a client that spots a held TaCZ gun stuck behind its firing
 * gate and asks the server for a snapshot. isBlockedGateShape and isCompletedBoltProbeShape test
 * the current state. nextStuckStartTick and the recent-intent helpers return updated start and
 * last-intent ticks. shouldRequestResync and shouldRequestRecentIntentResync apply a threshold and
 * a request spacing. The shouldApply methods judge a server snapshot before a client-side repair.
 * Ticks use -1 for unset, and a current tick below a stored tick is treated as time having passed.
 */
package com.weldalin.apexcore.compat.tacz;

final class TaczBlockedShootResyncPolicy {
    /**
     * Tick constants paired by name: the DEFAULT pair (30 and 20) and the COMPLETED_BOLT_PROBE
     * pair (1 and 2) each give a threshold and a request interval.
     */
    static final long DEFAULT_STUCK_TICKS = 30L;
    static final long DEFAULT_REQUEST_INTERVAL_TICKS = 20L;
    static final long COMPLETED_BOLT_PROBE_TICKS = 1L;
    static final long COMPLETED_BOLT_PROBE_INTERVAL_TICKS = 2L;

    private TaczBlockedShootResyncPolicy() {
    }

    static boolean isBlockedGateShape(boolean holdingTaczGun,
                                      boolean screenOpen,
                                      boolean attackDown,
                                      boolean usingItem,
                                      boolean reloading,
                                      boolean bolting,
                                      long synShootCooldown,
                                      long synDrawCooldown,
                                      long synMeleeCooldown,
                                      float synSprintTime,
                                      long clientShootCooldown) {
        // Requires the gun held with attack down, no screen open and no item in use, plus at least
        // one thing holding the shot back: reload, bolt, any positive synced cooldown or sprint
        // time, or a positive client shoot cooldown.
        if (!holdingTaczGun || screenOpen || !attackDown || usingItem) {
            return false;
        }
        return reloading
                || bolting
                || synShootCooldown > 0L
                || synDrawCooldown > 0L
                || synMeleeCooldown > 0L
                || synSprintTime > 0f
                || clientShootCooldown > 0L;
    }

    static boolean isCompletedBoltProbeShape(boolean holdingTaczGun,
                                             boolean screenOpen,
                                             boolean usingItem,
                                             boolean reloading,
                                             boolean bolting,
                                             long synShootCooldown,
                                             long synDrawCooldown,
                                             long synMeleeCooldown,
                                             float synSprintTime) {
        // Unlike the gate shape it does not need attack down; it matches a gun still bolting while
        // no reload runs and every synced cooldown and sprint value is zero or below.
        return holdingTaczGun
                && !screenOpen
                && !usingItem
                && bolting
                && !reloading
                && synShootCooldown <= 0L
                && synDrawCooldown <= 0L
                && synMeleeCooldown <= 0L
                && synSprintTime <= 0f;
    }

    static long nextStuckStartTick(boolean stuckShape, long currentStartTick, long currentTick) {
        // Example: with the shape true, a start of -1 and tick 100 it returns 100; at tick 140 it
        // still returns 100; if the tick drops to 50 it restarts at 50; a false shape resets to
        // -1.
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
        // Example with threshold 30, interval 20 and start 100: tick 129 is too early, and tick
        // 130 passes if the last request was at tick 110 or earlier; a non-positive threshold or
        // interval is raised to 1.
        long threshold = Math.max(1L, thresholdTicks);
        // A tick earlier than the start skips this wait, so a backwards clock goes straight to the
        // interval check.
        if (currentTick >= stuckStartTick && currentTick - stuckStartTick < threshold) {
            return false;
        }
        long interval = Math.max(1L, requestIntervalTicks);
        // A current tick below lastRequestTick counts as the interval having passed.
        return currentTick < lastRequestTick || currentTick - lastRequestTick >= interval;
    }

    static long nextRecentIntentStartTick(boolean gateBlocked, boolean intentActive, long currentStartTick, long currentTick) {
        // Opens the window at the first tick with active intent while the gate is blocked, keeps
        // it through ticks without intent, and resets it to -1 once the gate opens.
        if (!gateBlocked) {
            return -1L;
        }
        if (!intentActive) {
            return currentStartTick;
        }
        if (currentStartTick < 0L || currentTick < currentStartTick) {
            return currentTick;
        }
        return currentStartTick;
    }

    static long nextRecentIntentTick(boolean intentActive, long currentLastIntentTick, long currentTick) {
        // With active intent the result is the current tick; otherwise the previous value is kept.
        if (!intentActive) {
            return currentLastIntentTick;
        }
        if (currentLastIntentTick < 0L || currentTick < currentLastIntentTick) {
            return currentTick;
        }
        return currentTick;
    }

    static boolean hasRecentBlockedIntent(boolean gateBlocked,
                                          long stuckStartTick,
                                          long lastIntentTick,
                                          long currentTick,
                                          long intentGraceTicks) {
        // Intent stays recent for grace ticks inclusive: with grace 5 and last intent at 100,
        // ticks up to 105 qualify and 106 does not; a tick before the last intent also qualifies.
        if (!gateBlocked || stuckStartTick < 0L || lastIntentTick < 0L) {
            return false;
        }
        long grace = Math.max(1L, intentGraceTicks);
        return currentTick < lastIntentTick || currentTick - lastIntentTick <= grace;
    }

    static boolean shouldRequestRecentIntentResync(boolean gateBlocked,
                                                   long stuckStartTick,
                                                   long lastIntentTick,
                                                   long lastRequestTick,
                                                   long currentTick,
                                                   long thresholdTicks,
                                                   long intentGraceTicks,
                                                   long requestIntervalTicks) {
        // Uses the same threshold and spacing as shouldRequestResync, but the stuck-shape
        // precondition becomes a blocked gate with recent intent.
        if (!hasRecentBlockedIntent(gateBlocked, stuckStartTick, lastIntentTick, currentTick, intentGraceTicks)) {
            return false;
        }
        long threshold = Math.max(1L, thresholdTicks);
        if (currentTick >= stuckStartTick && currentTick - stuckStartTick < threshold) {
            return false;
        }
        long interval = Math.max(1L, requestIntervalTicks);
        return currentTick < lastRequestTick || currentTick - lastRequestTick >= interval;
    }

    static boolean shouldApplyReloadClear(boolean holdingTaczGun,
                                          boolean clientReloading,
                                          boolean serverReloading,
                                          boolean serverBolting,
                                          long serverShootCooldown,
                                          long serverDrawCooldown,
                                          long serverMeleeCooldown) {
        // A client reload may be cleared only while the client shows the held gun reloading and
        // the server snapshot shows no reload, no bolt and no positive shoot, draw or melee
        // cooldown.
        return holdingTaczGun
                && clientReloading
                && !serverReloading
                && !serverBolting
                && serverShootCooldown <= 0L
                && serverDrawCooldown <= 0L
                && serverMeleeCooldown <= 0L;
    }

    static boolean shouldApplyBoltingClear(boolean serverBolting,
                                           boolean clientBolting,
                                           boolean holdingTaczGun) {
        // Passes matching slot and item, ammo present, no server reload and zero cooldowns, so the
        // test reduces to: gun held, client bolting, server not bolting.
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
        // Every condition must hold; beyond the bolt mismatch the server must report ammo in the
        // barrel, and the slot and held item must match the request.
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

    static boolean shouldLogShootCooldownOnly(long clientShootCooldown, long synShootCooldown) {
        // Flags the case where only the client still counts a shoot cooldown that the synced value
        // shows as finished.
        return clientShootCooldown > 0L && synShootCooldown <= 0L;
    }
}
