// Stand-in for net.minecraftforge.eventbus.api.IEventBus (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.eventbus.api;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface IEventBus {
 default void register(Object target) {}
 default <T extends Event> void addListener(Consumer<T> listener) {}
 default void unregister(Object target) {}
}
