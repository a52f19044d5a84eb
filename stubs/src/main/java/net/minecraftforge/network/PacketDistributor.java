// Stand-in for net.minecraftforge.network.PacketDistributor (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.network;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static PacketDistributor<ServerPlayer> PLAYER;
    public static PacketDistributor<Void> ALL;
 public PacketDistributor.PacketTarget with(Supplier<T> arg) { return null; }
 public PacketDistributor.PacketTarget noArg() { return null; }
    public static class PacketTarget {
    }
}
