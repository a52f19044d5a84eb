/*
 * Sends one line of text that the client shows in the action bar rather than in chat.
 */
package com.weldalin.apexcore.network.msg;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CShowOrderHud {
    public final String text;
    public S2CShowOrderHud(String text) { this.text = text; }

    public static void encode(S2CShowOrderHud msg, FriendlyByteBuf buf) {
        // Written with the buffer's default string length limit, matched by the no-argument read
        // in decode.
        buf.m_130070_(msg.text);
    }

    public static S2CShowOrderHud decode(FriendlyByteBuf buf) {
        return new S2CShowOrderHud(buf.m_130277_());
    }

    public static void handle(S2CShowOrderHud msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CShowOrderHud msg) {
        // Dropped when there is no client or no local player.
        Minecraft mc = Minecraft.m_91087_(); if (mc == null || mc.f_91074_ == null) return;
        // The text is shown literally, not treated as a translation key.
        mc.f_91074_.m_5661_(Component.m_237113_(msg.text), true);
    }
}
