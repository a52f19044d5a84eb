// Stand-in for net.minecraftforge.network.NetworkEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.network;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Context {
 public CompletableFuture<Void> enqueueWork(Runnable r) { return null; }
 public ServerPlayer getSender() { return null; }
 public void setPacketHandled(boolean handled) {}
    }
}
