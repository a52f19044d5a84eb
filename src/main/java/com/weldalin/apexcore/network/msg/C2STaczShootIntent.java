package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ServerTaczShootSprintBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server "this player is firing" signal. Carries no payload; the server bridge decides
 * whether the TaCZ sprint state must be cleared.
 */
public class C2STaczShootIntent {

    public static void encode(C2STaczShootIntent msg, FriendlyByteBuf buf) {}
    public static C2STaczShootIntent decode(FriendlyByteBuf buf) { return new C2STaczShootIntent(); }

    public static void handle(C2STaczShootIntent msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) { ctx.setPacketHandled(true); return; }
        ctx.enqueueWork(() -> ServerTaczShootSprintBridge.handleShootIntent(sender));
        ctx.setPacketHandled(true);
    }
}
