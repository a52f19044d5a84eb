/*
 * Carries the client's own record of a blocked shot to the server: the selected slot, the held
 * item, how long the client has been stuck, and its reload, bolting, cooldown and sprint values.
 * encode and decode move the eleven fields in one fixed order. handle passes the whole message, on
 * the server thread, to ServerTaczBlockedShootResyncBridge.handleRequest, which decides what to do
 * with it.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ServerTaczBlockedShootResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server request for blocked TACZ shoot auto-resync.
 *
 * <p>This payload carries client-side local gate/cooldown snapshots for the server bridge.
 */
public class C2STaczBlockedShootResyncRequest {

    public final long requestId;
    public final long clientStuckTicks;
    public final int selectedSlot;
    public final String heldItemId;
    // Gate snapshot
    public final String clientReloadStateType;
    public final long clientReloadCountdown;
    public final boolean clientBolting;
    public final long clientShootCooldown;
    public final long clientDrawCooldown;
    public final long clientMeleeCooldown;
    public final float clientSprintTime;

    /**
     * Null strings are replaced by the empty string for the item and by "UNKNOWN" for the reload
     * state, so encode always has a string to write.
     */
    public C2STaczBlockedShootResyncRequest(
            long requestId,
            long clientStuckTicks,
            int selectedSlot,
            String heldItemId,
            String clientReloadStateType,
            long clientReloadCountdown,
            boolean clientBolting,
            long clientShootCooldown,
            long clientDrawCooldown,
            long clientMeleeCooldown,
            float clientSprintTime
    ) {
        this.requestId = requestId;
        this.clientStuckTicks = clientStuckTicks;
        this.selectedSlot = selectedSlot;
        this.heldItemId = heldItemId != null ? heldItemId : "";
        this.clientReloadStateType = clientReloadStateType != null ? clientReloadStateType : "UNKNOWN";
        this.clientReloadCountdown = clientReloadCountdown;
        this.clientBolting = clientBolting;
        this.clientShootCooldown = clientShootCooldown;
        this.clientDrawCooldown = clientDrawCooldown;
        this.clientMeleeCooldown = clientMeleeCooldown;
        this.clientSprintTime = clientSprintTime;
    }

    /**
     * The write order here must match the read order in decode field for field; reordering one
     * side silently shifts every later value.
     */
    public static void encode(C2STaczBlockedShootResyncRequest msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.requestId);
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.selectedSlot);
        // The 128 and 64 limits are repeated in decode and must stay equal there.
        buf.m_130072_(msg.heldItemId, 128);
        buf.m_130072_(msg.clientReloadStateType, 64);
        buf.m_130103_(msg.clientReloadCountdown);
        buf.writeBoolean(msg.clientBolting);
        buf.m_130103_(msg.clientShootCooldown);
        buf.m_130103_(msg.clientDrawCooldown);
        buf.m_130103_(msg.clientMeleeCooldown);
        buf.writeFloat(msg.clientSprintTime);
    }

    public static C2STaczBlockedShootResyncRequest decode(FriendlyByteBuf buf) {
        return new C2STaczBlockedShootResyncRequest(
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130242_(),
                buf.m_130136_(128),
                buf.m_130136_(64),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readFloat()
        );
    }

    public static void handle(C2STaczBlockedShootResyncRequest msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no sending player the message is marked handled and the bridge is never called.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        ctx.enqueueWork(() -> ServerTaczBlockedShootResyncBridge.handleRequest(sender, msg));
        ctx.setPacketHandled(true);
    }
}
