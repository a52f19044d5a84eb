// Stand-in for net.minecraftforge.fml.event.config.ModConfigEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.event.config;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.fml.config.ModConfig;

public class ModConfigEvent extends net.minecraftforge.eventbus.api.Event {
 public ModConfig getConfig() { return null; }
    public static class Loading extends ModConfigEvent {
    }
    public static class Reloading extends ModConfigEvent {
    }
}
