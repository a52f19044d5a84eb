// Stand-in for net.minecraftforge.eventbus.api.IEventBus (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);
    <T extends Event> void addListener(Consumer<T> listener);
    void unregister(Object target);
    /** Runs the listeners; returns true when the event ended up cancelled. */
    boolean post(Event event);
}
