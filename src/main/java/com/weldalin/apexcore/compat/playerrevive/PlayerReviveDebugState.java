/*
 * Turns each manual revive into two log lines: first the attempt with its bleeding flag, then the
 * outcome. Both are prefixed [server] and name the player through name(player).
 */
package com.weldalin.apexcore.compat.playerrevive;

import net.minecraft.world.entity.player.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Debug trail of manual PlayerRevive revives (PlayerReviveCompat.tryRevivePlayer), written to the
 * same TMPlayerReviveDebug log as the other revive diagnostics.
 */
public final class PlayerReviveDebugState {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    private PlayerReviveDebugState() {}

    public static void noteManualReviveAttempt(Player player, boolean bleeding) {
        LOGGER.debug("[server] {} manual revive attempt bleeding={}", name(player), bleeding);
    }

    public static void noteManualReviveResult(Player player, boolean success, Throwable error) {
        if (success) {
            LOGGER.debug("[server] {} manual revive succeeded", name(player));
        } else {
            // Failures go out at warn, above the debug level of the other two lines.
            // String.valueOf writes a null error as the text null instead of throwing.
            LOGGER.warn("[server] {} manual revive failed: {}", name(player), String.valueOf(error));
        }
    }

    private static String name(Player player) {
        return player == null ? "null" : player.m_6302_();
    }
}
