/*
 * Detects the voice chat API and turns its microphone packet events into team triangulation
 * signals. The event is read entirely through reflection, so no event types are needed at compile
 * time.
 */
package com.weldalin.apexcore.compat;

import com.weldalin.apexcore.orders.TeamTriangulationManager;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

public final class VoiceChatCompatPlugin {
    private VoiceChatCompatPlugin() {}

    public static boolean isPresent() {
        try {
            Class.forName("de.maxhenkel.voicechat.api.VoicechatPlugin");
            Class.forName("de.maxhenkel.voicechat.api.events.MicrophonePacketEvent");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Follows the event to its sender connection, then to the voice chat player, then to the game
     * player. Any null along the way returns, only a ServerPlayer result is recorded with
     * TeamTriangulationManager, and all exceptions are swallowed.
     */
    public static void onMicrophonePacketEvent(Object event) {
        if (event == null) return;
        try {
            Method mGetSender = event.getClass().getMethod("getSenderConnection");
            Object conn = mGetSender.invoke(event);
            if (conn == null) return;

            Method mGetPlayer = conn.getClass().getMethod("getPlayer");
            Object vcPlayer = mGetPlayer.invoke(conn);
            if (vcPlayer == null) return;

            Object mcPlayer = null;
            // A failure here leaves mcPlayer null, so nothing is recorded.
            try {
                Method mGetActual = vcPlayer.getClass().getMethod("getPlayer");
                mcPlayer = mGetActual.invoke(vcPlayer);
            } catch (Throwable ignored) {
                mcPlayer = null;
            }

            if (mcPlayer instanceof ServerPlayer sp) {
                TeamTriangulationManager.recordVoiceChatSignal(sp);
            }
        } catch (Throwable ignored) {
        }
    }
}
