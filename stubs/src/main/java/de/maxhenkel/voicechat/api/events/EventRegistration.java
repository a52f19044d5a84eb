// Stand-in for de.maxhenkel.voicechat.api.events.EventRegistration (Minecraft/Forge/mod API, not the real one): called members only.
package de.maxhenkel.voicechat.api.events;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface EventRegistration {
 default <T> void registerEvent(Class<T> eventClass, Consumer<T> handler) {}
}
