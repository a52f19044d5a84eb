// Stand-in for de.maxhenkel.voicechat.api.events.EventRegistration (Simple Voice Chat API, not the real one): called members only.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    // The real API bounds T by Event; the mod passes a Class<?> from Class.forName, so the bound is dropped here.
    <T> void registerEvent(Class<T> eventClass, Consumer<T> handler);
}
