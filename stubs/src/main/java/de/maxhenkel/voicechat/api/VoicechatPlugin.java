// Stand-in for de.maxhenkel.voicechat.api.VoicechatPlugin (Minecraft/Forge/mod API, not the real one): called members only.
package de.maxhenkel.voicechat.api;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
  String getPluginId() ;
 default void initialize(VoicechatApi api) {}
 default void registerEvents(EventRegistration registration) {}
}
