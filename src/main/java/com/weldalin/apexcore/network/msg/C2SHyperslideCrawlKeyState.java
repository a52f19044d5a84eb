/*
 * Carries one boolean, whether the crawl key is down, from client to server; encode and decode
 * write and read that single boolean and must stay in step.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.hyperslide.HyperslideCrawlCompat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server state of ApexCore's separate crawl key, sent by HyperslideCrawlCompat when it
 * changes.
 */
public class C2SHyperslideCrawlKeyState {
    public final boolean down;

    public C2SHyperslideCrawlKeyState(boolean down) {
        this.down = down;
    }

    public static void encode(C2SHyperslideCrawlKeyState msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.down);
    }

    public static C2SHyperslideCrawlKeyState decode(FriendlyByteBuf buf) {
        return new C2SHyperslideCrawlKeyState(buf.readBoolean());
    }

    public static void handle(C2SHyperslideCrawlKeyState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no sending player the message is only marked handled and nothing changes.
        if (sender == null) { ctx.setPacketHandled(true); return; }
        // The update is queued to the server's main thread instead of running on the network
        // thread.
        ctx.enqueueWork(() -> HyperslideCrawlCompat.setServerCrawlKey(sender, msg.down));
        ctx.setPacketHandled(true);
    }
}
