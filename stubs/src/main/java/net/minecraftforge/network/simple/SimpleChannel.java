// Stand-in for net.minecraftforge.network.simple.SimpleChannel (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.network.simple;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
 public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { return null; }
 public <M> void send(PacketDistributor.PacketTarget target, M msg) {}
 public <M> void sendToServer(M msg) {}
}
