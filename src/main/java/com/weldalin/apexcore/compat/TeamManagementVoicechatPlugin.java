/*
 * Registers with the voice chat API as the plugin with id apexcore and forwards microphone packet
 * events to VoiceChatCompatPlugin.
 */
package com.weldalin.apexcore.compat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

@ForgeVoicechatPlugin
public class TeamManagementVoicechatPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "apexcore";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // No-op.
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // The event class is looked up by name; if that fails, no handler is registered and
        // startup continues.
        try {
            Class<?> eventClass = Class.forName("de.maxhenkel.voicechat.api.events.MicrophonePacketEvent");
            registration.registerEvent(eventClass, VoiceChatCompatPlugin::onMicrophonePacketEvent);
        } catch (Throwable ignored) {
        }
    }
}
