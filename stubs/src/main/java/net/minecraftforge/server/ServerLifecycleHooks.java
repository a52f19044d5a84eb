// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.server;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
 public static MinecraftServer getCurrentServer() { return null; }
}
