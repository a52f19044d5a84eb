/*
 * Payload-free packet that opens the navigation map screen on the client; encode writes nothing
 * and decode builds a fresh instance.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.gui.NavMapScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2COpenNavMapScreen {
    public S2COpenNavMapScreen() {}

    public static void encode(S2COpenNavMapScreen msg, FriendlyByteBuf buf) {}

    public static S2COpenNavMapScreen decode(FriendlyByteBuf buf) { return new S2COpenNavMapScreen(); }

    public static void handle(S2COpenNavMapScreen msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The screen change runs later on the client's main thread instead of the network thread.
        ctx.enqueueWork(S2COpenNavMapScreen::handleClient);
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client instance nothing is opened.
        if (mc == null) return;
        mc.m_91152_(new NavMapScreen());
    }
}
