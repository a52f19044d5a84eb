/*
 * Server-to-client reply describing server-side gun state, together with request id, stuck-tick
 * count and selected slot fields. The gun state covers reload state type and countdown, bolting,
 * shoot, draw and melee cooldowns, sprint time, barrel and ammo status, and held item id. encode
 * writes the fields in declaration order, and decode reads them back in the same order straight
 * into the constructor. handle defers ClientTaczBlockedShootResyncBridge.handleServerResync
 * through enqueueWork and marks the packet handled.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ClientTaczBlockedShootResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CTaczBlockedShootResync {
    public final long clientRequestId;
    public final boolean holdingTaczGun;
    public final String serverReloadStateType;
    public final long serverReloadCountdown;
    public final boolean serverBolting;
    public final long serverShootCooldown;
    public final long serverDrawCooldown;
    public final long serverMeleeCooldown;
    public final float serverSprintTime;
    public final boolean serverHasBulletInBarrel;
    public final int serverAmmoCount;
    public final String serverHeldItemId;
    public final long clientStuckTicks;
    public final int clientSelectedSlot;

    /**
     * The two string fields get defaults when null: "UNKNOWN" for the reload state type and an
     * empty string for the held item id. This way encode always has a non-null string to write,
     * while every other field is stored as given.
     */
    public S2CTaczBlockedShootResync(long clientRequestId, boolean holdingTaczGun,
                                     String serverReloadStateType, long serverReloadCountdown, boolean serverBolting,
                                     long serverShootCooldown, long serverDrawCooldown, long serverMeleeCooldown,
                                     float serverSprintTime, boolean serverHasBulletInBarrel, int serverAmmoCount,
                                     String serverHeldItemId, long clientStuckTicks, int clientSelectedSlot) {
        this.clientRequestId = clientRequestId;
        this.holdingTaczGun = holdingTaczGun;
        this.serverReloadStateType = serverReloadStateType == null ? "UNKNOWN" : serverReloadStateType;
        this.serverReloadCountdown = serverReloadCountdown;
        this.serverBolting = serverBolting;
        this.serverShootCooldown = serverShootCooldown;
        this.serverDrawCooldown = serverDrawCooldown;
        this.serverMeleeCooldown = serverMeleeCooldown;
        this.serverSprintTime = serverSprintTime;
        this.serverHasBulletInBarrel = serverHasBulletInBarrel;
        this.serverAmmoCount = serverAmmoCount;
        this.serverHeldItemId = serverHeldItemId == null ? "" : serverHeldItemId;
        this.clientStuckTicks = clientStuckTicks;
        this.clientSelectedSlot = clientSelectedSlot;
    }

    /**
     * The 64 and 128 passed with the two strings here must equal the values passed to m_130136_ at
     * the same positions in decode.
     */
    public static void encode(S2CTaczBlockedShootResync msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.clientRequestId);
        buf.writeBoolean(msg.holdingTaczGun);
        buf.m_130072_(msg.serverReloadStateType, 64);
        buf.m_130103_(msg.serverReloadCountdown);
        buf.writeBoolean(msg.serverBolting);
        buf.m_130103_(msg.serverShootCooldown);
        buf.m_130103_(msg.serverDrawCooldown);
        buf.m_130103_(msg.serverMeleeCooldown);
        buf.writeFloat(msg.serverSprintTime);
        buf.writeBoolean(msg.serverHasBulletInBarrel);
        buf.m_130130_(msg.serverAmmoCount);
        buf.m_130072_(msg.serverHeldItemId, 128);
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.clientSelectedSlot);
    }

    /**
     * Java evaluates constructor arguments left to right, so this argument list is the read order
     * and must match encode field for field. For example, swapping serverShootCooldown and
     * serverDrawCooldown in only one of the two methods would silently exchange their values on
     * the client.
     */
    public static S2CTaczBlockedShootResync decode(FriendlyByteBuf buf) {
        return new S2CTaczBlockedShootResync(
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130136_(64),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130136_(128),
                buf.m_130258_(),
                buf.m_130242_());
    }

    /**
     * The bridge call is deferred through enqueueWork, while the packet is marked handled
     * immediately.
     */
    public static void handle(S2CTaczBlockedShootResync msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Client-only entry point, so the bridge class is referenced only from this method.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CTaczBlockedShootResync msg) {
        ClientTaczBlockedShootResyncBridge.handleServerResync(msg);
    }
}
