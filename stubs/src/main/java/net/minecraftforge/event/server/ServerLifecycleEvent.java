// Stand-in for net.minecraftforge.event.server.ServerLifecycleEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.server;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.MinecraftServer;

public class ServerLifecycleEvent extends net.minecraftforge.eventbus.api.Event {
 public MinecraftServer getServer() { return null; }
}
