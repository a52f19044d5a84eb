/*
 * Carries revive progress for one entity: its entity id plus progress and required counts, each as
 * a variable-length int. The client handler stamps the message with the local level's game time
 * and stores it through ClientState.updateReviveProgress.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.ClientState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CReviveProgress {
    public final int targetEntityId;
    /**
     * progress and required are carried as given; neither the constructor nor decode checks their
     * ranges or how they relate.
     */
    public final int progress;
    public final int required;

    public S2CReviveProgress(int targetEntityId, int progress, int required) {
        this.targetEntityId = targetEntityId;
        this.progress = progress;
        this.required = required;
    }

    public static void encode(S2CReviveProgress msg, FriendlyByteBuf buf) {
        // Write order of id, progress, then required must match the reads in decode.
        buf.m_130130_(msg.targetEntityId);
        buf.m_130130_(msg.progress);
        buf.m_130130_(msg.required);
    }

    public static S2CReviveProgress decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        int p = buf.m_130242_();
        int r = buf.m_130242_();
        return new S2CReviveProgress(id, p, r);
    }

    public static void handle(S2CReviveProgress msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CReviveProgress msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Time stays 0 when there is no client or level, or when reading it throws; the update
        // still runs with that value.
        long now = 0L;
        try {
            if (mc != null && mc.f_91073_ != null) now = mc.f_91073_.m_46467_();
        } catch (Throwable ignored) {}
        ClientState.updateReviveProgress(msg, now);
    }
}
