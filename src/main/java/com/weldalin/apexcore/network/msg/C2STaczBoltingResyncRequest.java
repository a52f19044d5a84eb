/*
 * Asks the server to resync a stuck bolt action. The message holds a request id, how many ticks
 * the client has been stuck, and the selected slot. handle unpacks these three values and passes
 * them on the server thread to ServerTaczBoltingResyncBridge.handleRequest.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ServerTaczBoltingResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server request for bolt-action auto-resync.
 */
public class C2STaczBoltingResyncRequest {

    public final long requestId;
    public final long clientStuckTicks;
    public final int selectedSlot;

    public C2STaczBoltingResyncRequest(long requestId, long clientStuckTicks, int selectedSlot) {
        this.requestId = requestId;
        this.clientStuckTicks = clientStuckTicks;
        this.selectedSlot = selectedSlot;
    }

    /**
     * Three fields written in the order decode reads them back; any new field must be added at the
     * same position on both sides.
     */
    public static void encode(C2STaczBoltingResyncRequest msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.requestId);
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.selectedSlot);
    }

    public static C2STaczBoltingResyncRequest decode(FriendlyByteBuf buf) {
        return new C2STaczBoltingResyncRequest(
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130242_()
        );
    }

    public static void handle(C2STaczBoltingResyncRequest msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no sending player the message is marked handled and no work is queued.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> ServerTaczBoltingResyncBridge.handleRequest(
                sender, msg.requestId, msg.clientStuckTicks, msg.selectedSlot));
        ctx.setPacketHandled(true);
    }
}
