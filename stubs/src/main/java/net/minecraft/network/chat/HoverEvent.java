// Stand-in for net.minecraft.network.chat.HoverEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class HoverEvent {
 public <T> HoverEvent(HoverEvent.Action<T> action, T value) {}
    protected HoverEvent() {}
    public static class Action<T> {
        public static HoverEvent.Action<Component> f_130831_;
    }
}
