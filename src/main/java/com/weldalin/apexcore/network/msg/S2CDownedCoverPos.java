/*
 * Syncs an optional cover position for a downed entity to the client. The entity id and a presence
 * flag are always sent, and the three coordinates only when the flag is set. On the client, the
 * message is paired with the current world game time and stored in the client state.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.ClientState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C：倒地实体的掩体坐标同步包。
 */
public class S2CDownedCoverPos {

    /** 倒地实体 id。 */
    public final int entityId;
    /** 是否存在可用的掩体坐标。 */
    public final boolean hasPos;
    /** 仅在 hasPos==true 时有意义。 */
    public final double x;
    public final double y;
    public final double z;

    public S2CDownedCoverPos(int entityId, boolean hasPos, double x, double y, double z) {
        this.entityId = entityId;
        this.hasPos = hasPos;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static void encode(S2CDownedCoverPos msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.hasPos);
        // Coordinates are left out when absent, so decode must branch on the same flag to stay
        // aligned with the stream.
        if (msg.hasPos) {
            buf.writeDouble(msg.x);
            buf.writeDouble(msg.y);
            buf.writeDouble(msg.z);
        }
    }

    public static S2CDownedCoverPos decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        boolean has = buf.readBoolean();
        if (!has) {
            // These zero coordinates are placeholders and carry no position.
            return new S2CDownedCoverPos(id, false, 0.0, 0.0, 0.0);
        }
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        return new S2CDownedCoverPos(id, true, x, y, z);
    }

    public static void handle(S2CDownedCoverPos msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CDownedCoverPos msg) {
        Minecraft mc = Minecraft.m_91087_();
        // The time stays 0 when no world is loaded or reading it throws, and the update still goes
        // through with that value.
        long now = 0L;
        try {
            if (mc != null && mc.f_91073_ != null) {
                now = mc.f_91073_.m_46467_();
            }
        } catch (Throwable ignored) {}
        ClientState.updateDownedCoverPos(msg, now);
    }
}
