/*
 * Decides when shooting with a held TaCZ gun cancels client sprint, how often the client sends a
 * shoot-intent packet, when the server accepts one, and when server sprint time is cleared.
 */
package com.weldalin.apexcore.compat.tacz;

final class TaczShootSprintBridgePolicy {
    static final long PACKET_INTERVAL_TICKS = 3L;

    private TaczShootSprintBridgePolicy() {
    }

    static boolean shouldClientCancelSprint(boolean shootInputActive,
                                            boolean aimOrUseDown,
                                            boolean holdingTaczGun,
                                            boolean screenOpen) {
        // Sprint is cancelled only for shoot input while a gun is held and no screen is open.
        return holdingTaczGun && !screenOpen && shootInputActive;
    }

    static boolean shouldSendShootIntentPacket(long lastPacketTick, long currentTick) {
        // At most one packet per 3 ticks: after a packet at 10, tick 13 is the first allowed; a
        // backwards tick passes at once.
        return currentTick < lastPacketTick || currentTick - lastPacketTick >= PACKET_INTERVAL_TICKS;
    }

    static boolean shouldAcceptServerShootIntent(long lastIntentTick, long currentTick) {
        // The server applies the same 3-tick spacing to incoming intents.
        return shouldSendShootIntentPacket(lastIntentTick, currentTick);
    }

    static boolean shouldClearServerSprint(boolean holdingTaczGun,
                                           boolean hasRecentShootIntent,
                                           float sprintTime) {
        // Needs a recent shoot intent and a positive sprint time while the gun is held.
        return holdingTaczGun && hasRecentShootIntent && sprintTime > 0f;
    }
}
