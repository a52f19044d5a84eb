// Stand-in for net.minecraft.network.chat.ClickEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ClickEvent {
 public ClickEvent(ClickEvent.Action action, String value) {}
    protected ClickEvent() {}
    public enum Action {
        OPEN_URL;
    }
}
