// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public ServerGamePacketListenerImpl f_8906_;
    public MinecraftServer f_8924_;
 public ServerLevel m_284548_() { return null; }
}
