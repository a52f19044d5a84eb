/*
 * Server-to-client reply carrying the server's bolting, reloading, cooldown, barrel, ammo and held
 * item state, plus request id, stuck-tick and selected slot fields. The field list, constructor,
 * encode and decode all share one field order. handle forwards the decoded message to
 * ClientTaczBoltingResyncBridge.handleServerResync through enqueueWork.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ClientTaczBoltingResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CTaczBoltingResync {
    public final long clientRequestId;
    public final boolean holdingTaczGun;
    public final boolean serverBolting;
    public final long serverShootCooldown;
    public final long serverDrawCooldown;
    public final long serverMeleeCooldown;
    public final boolean serverReloading;
    public final boolean serverHasBulletInBarrel;
    public final int serverAmmoCount;
    public final String serverHeldItemId;
    public final long clientStuckTicks;
    public final int clientSelectedSlot;

    /**
     * Only serverHeldItemId is defaulted, becoming an empty string when null; all other fields are
     * stored as given.
     */
    public S2CTaczBoltingResync(long clientRequestId, boolean holdingTaczGun,
                              boolean serverBolting, long serverShootCooldown, long serverDrawCooldown,
                              long serverMeleeCooldown, boolean serverReloading, boolean serverHasBulletInBarrel,
                              int serverAmmoCount, String serverHeldItemId, long clientStuckTicks, int clientSelectedSlot) {
        this.clientRequestId = clientRequestId;
        this.holdingTaczGun = holdingTaczGun;
        this.serverBolting = serverBolting;
        this.serverShootCooldown = serverShootCooldown;
        this.serverDrawCooldown = serverDrawCooldown;
        this.serverMeleeCooldown = serverMeleeCooldown;
        this.serverReloading = serverReloading;
        this.serverHasBulletInBarrel = serverHasBulletInBarrel;
        this.serverAmmoCount = serverAmmoCount;
        this.serverHeldItemId = serverHeldItemId == null ? "" : serverHeldItemId;
        this.clientStuckTicks = clientStuckTicks;
        this.clientSelectedSlot = clientSelectedSlot;
    }

    /**
     * Unlike the blocked-shoot message, reloading travels as a single boolean rather than a state
     * type plus countdown, and there is no sprint time. decode must read this exact sequence.
     */
    public static void encode(S2CTaczBoltingResync msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.clientRequestId);
        buf.writeBoolean(msg.holdingTaczGun);
        buf.writeBoolean(msg.serverBolting);
        buf.m_130103_(msg.serverShootCooldown);
        buf.m_130103_(msg.serverDrawCooldown);
        buf.m_130103_(msg.serverMeleeCooldown);
        buf.writeBoolean(msg.serverReloading);
        buf.writeBoolean(msg.serverHasBulletInBarrel);
        buf.m_130130_(msg.serverAmmoCount);
        buf.m_130072_(msg.serverHeldItemId, 128);
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.clientSelectedSlot);
    }

    /**
     * Arguments are evaluated left to right, so the read order is a long, two booleans, three
     * longs and two booleans. Then come ammo, item id with 128, stuck ticks and slot.
     */
    public static S2CTaczBoltingResync decode(FriendlyByteBuf buf) {
        return new S2CTaczBoltingResync(
                buf.m_130258_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130136_(128),
                buf.m_130258_(),
                buf.m_130242_());
    }

    /**
     * The packet is marked handled at once, while the bridge call waits for enqueueWork to run it.
     */
    public static void handle(S2CTaczBoltingResync msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Client-only, so the bridge class is reached from here and not from the common handle method.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CTaczBoltingResync msg) {
        ClientTaczBoltingResyncBridge.handleServerResync(msg);
    }
}
