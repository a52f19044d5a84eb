/*
 * Payload-free packet that opens the team management screen on the client and then sends
 * C2SRequestTeamState to the server. Encode writes nothing, and decode builds a fresh instance.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.gui.TeamManagementScreen;
import com.weldalin.apexcore.network.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2COpenTeamScreen {
    public S2COpenTeamScreen() {}

    public static void encode(S2COpenTeamScreen msg, FriendlyByteBuf buf) {}

    public static S2COpenTeamScreen decode(FriendlyByteBuf buf) { return new S2COpenTeamScreen(); }

    public static void handle(S2COpenTeamScreen msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Queued to the client's main thread, where the screen is set first and the request is
        // sent after it.
        ctx.enqueueWork(S2COpenTeamScreen::handleClient);
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client instance neither the screen nor the request goes out.
        if (mc == null) return;
        mc.m_91152_(new TeamManagementScreen());
        // Request fresh team state from the server
        NetworkHandler.sendToServer(new C2SRequestTeamState());
    }
}
