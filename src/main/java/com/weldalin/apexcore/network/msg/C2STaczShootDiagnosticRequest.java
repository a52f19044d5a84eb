/*
 * Sends the client's view of a shoot attempt to the server for a diagnostic check. It carries the
 * client tick, the selected slot, input flags, lock and recorded-shot flags, bolting and reload
 * state, three synced cooldowns, a local shoot cooldown, sprint time, three ages in milliseconds
 * and the held item id. encode and decode move these nineteen fields in one fixed order. handle
 * passes the whole message, on the server thread, to
 * ServerTaczShootDiagnosticBridge.handleRequest.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ServerTaczShootDiagnosticBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: request server-side TACZ diagnostic evaluation for the
 * current shoot intent.
 */
public class C2STaczShootDiagnosticRequest {

    public final long clientGameTick;
    public final int selectedSlot;
    public final boolean shootIntentDown;
    public final boolean aimOrUseDown;
    public final boolean clientStateLock;
    public final boolean shootRecorded;
    public final boolean clientBolting;
    /**
     * These three values are listed apart from the plain clientShootCooldown below and travel as
     * separate fields.
     */
    public final long clientSynShootCooldown;
    public final long clientSynDrawCooldown;
    public final long clientSynMeleeCooldown;
    public final boolean clientReloading;
    public final String clientReloadStateType;
    public final long clientReloadCountdown;
    public final float clientSprintTime;
    public final long clientShootCooldown;
    /**
     * These three ages are in milliseconds, while clientGameTick is a tick count.
     */
    public final long clientLockAgeMs;
    public final long clientShootAgeMs;
    public final long clientDrawAgeMs;
    public final String heldItemId;

    /**
     * Null strings become "UNKNOWN" for the reload state and the empty string for the held item,
     * so encode never has to write null.
     */
    public C2STaczShootDiagnosticRequest(
            long clientGameTick,
            int selectedSlot,
            boolean shootIntentDown,
            boolean aimOrUseDown,
            boolean clientStateLock,
            boolean shootRecorded,
            boolean clientBolting,
            long clientSynShootCooldown,
            long clientSynDrawCooldown,
            long clientSynMeleeCooldown,
            boolean clientReloading,
            String clientReloadStateType,
            long clientReloadCountdown,
            float clientSprintTime,
            long clientShootCooldown,
            long clientLockAgeMs,
            long clientShootAgeMs,
            long clientDrawAgeMs,
            String heldItemId
    ) {
        this.clientGameTick = clientGameTick;
        this.selectedSlot = selectedSlot;
        this.shootIntentDown = shootIntentDown;
        this.aimOrUseDown = aimOrUseDown;
        this.clientStateLock = clientStateLock;
        this.shootRecorded = shootRecorded;
        this.clientBolting = clientBolting;
        this.clientSynShootCooldown = clientSynShootCooldown;
        this.clientSynDrawCooldown = clientSynDrawCooldown;
        this.clientSynMeleeCooldown = clientSynMeleeCooldown;
        this.clientReloading = clientReloading;
        this.clientReloadStateType = clientReloadStateType != null ? clientReloadStateType : "UNKNOWN";
        this.clientReloadCountdown = clientReloadCountdown;
        this.clientSprintTime = clientSprintTime;
        this.clientShootCooldown = clientShootCooldown;
        this.clientLockAgeMs = clientLockAgeMs;
        this.clientShootAgeMs = clientShootAgeMs;
        this.clientDrawAgeMs = clientDrawAgeMs;
        this.heldItemId = heldItemId != null ? heldItemId : "";
    }

    /**
     * The order of writes, booleans included, must match decode exactly; the five booleans after
     * the slot sit between long values, so a missed one shifts every later read.
     */
    public static void encode(C2STaczShootDiagnosticRequest msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.clientGameTick);
        buf.m_130130_(msg.selectedSlot);
        buf.writeBoolean(msg.shootIntentDown);
        buf.writeBoolean(msg.aimOrUseDown);
        buf.writeBoolean(msg.clientStateLock);
        buf.writeBoolean(msg.shootRecorded);
        buf.writeBoolean(msg.clientBolting);
        buf.m_130103_(msg.clientSynShootCooldown);
        buf.m_130103_(msg.clientSynDrawCooldown);
        buf.m_130103_(msg.clientSynMeleeCooldown);
        buf.writeBoolean(msg.clientReloading);
        // The 64 limit for the reload state and the 128 limit for the item id are repeated in
        // decode and must stay equal there.
        buf.m_130072_(msg.clientReloadStateType, 64);
        buf.m_130103_(msg.clientReloadCountdown);
        buf.writeFloat(msg.clientSprintTime);
        buf.m_130103_(msg.clientShootCooldown);
        buf.m_130103_(msg.clientLockAgeMs);
        buf.m_130103_(msg.clientShootAgeMs);
        buf.m_130103_(msg.clientDrawAgeMs);
        buf.m_130072_(msg.heldItemId, 128);
    }

    public static C2STaczShootDiagnosticRequest decode(FriendlyByteBuf buf) {
        return new C2STaczShootDiagnosticRequest(
                buf.m_130258_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130136_(64),
                buf.m_130258_(),
                buf.readFloat(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130136_(128)
        );
    }

    public static void handle(C2STaczShootDiagnosticRequest msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no sending player the message is marked handled and the bridge is never called.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        // The bridge runs later on the server thread; the packet is marked handled right away.
        ctx.enqueueWork(() -> ServerTaczShootDiagnosticBridge.handleRequest(sender, msg));
        ctx.setPacketHandled(true);
    }
}
