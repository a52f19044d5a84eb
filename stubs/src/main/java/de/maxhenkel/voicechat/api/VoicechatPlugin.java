// Stand-in for de.maxhenkel.voicechat.api.VoicechatPlugin (Simple Voice Chat API, not the real one): called members only.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();
    default void initialize(VoicechatApi api) {}
    default void registerEvents(EventRegistration registration) {}
}
