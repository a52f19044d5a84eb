/*
 * Decides when the client records a diagnostic for a shot that appears blocked while a TaCZ gun is
 * held, and spaces those diagnostics DIAGNOSTIC_INTERVAL_TICKS apart.
 */
package com.weldalin.apexcore.compat.tacz;

final class TaczShootDiagnosticPolicy {
    static final long DIAGNOSTIC_INTERVAL_TICKS = 20L;

    private TaczShootDiagnosticPolicy() {
    }

    static boolean shouldCaptureBlockedAttempt(boolean holdingTaczGun,
                                               boolean shootInputActive,
                                               boolean aimOrUseDown,
                                               boolean screenOpen,
                                               boolean clientShootBlocked,
                                               boolean shootRecorded,
                                               boolean clientBolting,
                                               long serverShootCooldown,
                                               long serverDrawCooldown,
                                               long serverMeleeCooldown,
                                               boolean clientReloading,
                                               float serverSprintTime,
                                               long clientShootCooldown) {
        // Requires the gun held with no screen open and either shoot input or aim/use held; an
        // unrecorded shot counts as blocking because !shootRecorded is passed as
        // shootRecordPending.
        if (!holdingTaczGun || screenOpen) {
            return false;
        }
        if (!shootInputActive && !aimOrUseDown) {
            return false;
        }
        return hasBlockingState(
                clientShootBlocked,
                !shootRecorded,
                clientBolting,
                serverShootCooldown,
                serverDrawCooldown,
                serverMeleeCooldown,
                clientReloading,
                serverSprintTime,
                clientShootCooldown);
    }

    static boolean hasBlockingState(boolean clientShootBlocked,
                                    boolean shootRecordPending,
                                    boolean clientBolting,
                                    long serverShootCooldown,
                                    long serverDrawCooldown,
                                    long serverMeleeCooldown,
                                    boolean clientReloading,
                                    float serverSprintTime,
                                    long clientShootCooldown) {
        // Thresholds differ per field: shoot cooldown and sprint count only when positive, draw
        // and melee cooldowns when non-zero in either direction, and the client shoot cooldown
        // from 50 upward, so 49 alone does not count.
        return clientShootBlocked
                || shootRecordPending
                || clientBolting
                || serverShootCooldown > 0L
                || serverDrawCooldown != 0L
                || serverMeleeCooldown != 0L
                || clientReloading
                || serverSprintTime > 0f
                || clientShootCooldown >= 50L;
    }

    static boolean shouldSendDiagnostic(long lastDiagnosticTick, long currentTick) {
        // Example: with the last diagnostic at 100, ticks 100 to 119 are refused and 120 passes; a
        // tick below the last value also passes.
        return currentTick < lastDiagnosticTick
                || currentTick - lastDiagnosticTick >= DIAGNOSTIC_INTERVAL_TICKS;
    }
}
