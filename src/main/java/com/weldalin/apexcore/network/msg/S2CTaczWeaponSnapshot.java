/*
 * Server-to-client weapon snapshot answering a request identified by requestId and a
 * TaczWeaponOperationKey. It carries a validity flag and rejection reason, server revision,
 * selected slot, item and gun ids, an ItemStack, bolting and reload state, cooldowns, sprint time
 * and stuck ticks. The operation key is written and read through static helpers on
 * C2STaczWeaponSnapshotRequest, so its wire layout is shared with that request message. Decoded
 * messages reach ClientTaczSnapshotFaultInjector.dispatch through enqueueWork.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ClientTaczSnapshotFaultInjector;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationKey;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class S2CTaczWeaponSnapshot {
    public final long requestId;
    public final TaczWeaponOperationKey operationKey;
    public final long serverRevision;
    public final boolean snapshotValid;
    public final String rejectionReason;
    public final int serverSelectedSlot;
    public final String serverItemId;
    public final String serverGunId;
    public final ItemStack authoritativeStack;
    public final boolean serverBolting;
    public final boolean serverReloading;
    public final String serverReloadStateType;
    public final long serverReloadCountdown;
    public final long serverShootCooldown;
    public final long serverDrawCooldown;
    public final long serverMeleeCooldown;
    public final float serverSprintTime;
    public final long clientStuckTicks;

    /**
     * Null strings become "UNKNOWN" for the rejection reason and reload state type, and an empty
     * string for the item and gun ids, so encode never sees a null string. A null stack is
     * replaced by ItemStack.f_41583_. Otherwise the field holds the result of m_41777_ on the
     * given stack, not the argument itself.
     */
    public S2CTaczWeaponSnapshot(long requestId, TaczWeaponOperationKey operationKey,
                                 long serverRevision, boolean snapshotValid, String rejectionReason, int serverSelectedSlot,
                                 String serverItemId, String serverGunId, ItemStack authoritativeStack, boolean serverBolting,
                                 boolean serverReloading, String serverReloadStateType, long serverReloadCountdown,
                                 long serverShootCooldown, long serverDrawCooldown, long serverMeleeCooldown,
                                 float serverSprintTime, long clientStuckTicks) {
        this.requestId = requestId;
        this.operationKey = operationKey;
        this.serverRevision = serverRevision;
        this.snapshotValid = snapshotValid;
        this.rejectionReason = rejectionReason == null ? "UNKNOWN" : rejectionReason;
        this.serverSelectedSlot = serverSelectedSlot;
        this.serverItemId = serverItemId == null ? "" : serverItemId;
        this.serverGunId = serverGunId == null ? "" : serverGunId;
        this.authoritativeStack = authoritativeStack == null ? ItemStack.f_41583_ : authoritativeStack.m_41777_();
        this.serverBolting = serverBolting;
        this.serverReloading = serverReloading;
        this.serverReloadStateType = serverReloadStateType == null ? "UNKNOWN" : serverReloadStateType;
        this.serverReloadCountdown = serverReloadCountdown;
        this.serverShootCooldown = serverShootCooldown;
        this.serverDrawCooldown = serverDrawCooldown;
        this.serverMeleeCooldown = serverMeleeCooldown;
        this.serverSprintTime = serverSprintTime;
        this.clientStuckTicks = clientStuckTicks;
    }

    /**
     * The values 128, 128, 256 and 64 passed with the four strings must equal those passed to
     * m_130136_ at the same positions in decode. Any change to writeOperationKey changes this
     * message and the request message together.
     */
    public static void encode(S2CTaczWeaponSnapshot msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.requestId);
        C2STaczWeaponSnapshotRequest.writeOperationKey(buf, msg.operationKey);
        buf.m_130103_(msg.serverRevision);
        buf.writeBoolean(msg.snapshotValid);
        buf.m_130072_(msg.rejectionReason, 128);
        buf.m_130130_(msg.serverSelectedSlot);
        buf.m_130072_(msg.serverItemId, 128);
        buf.m_130072_(msg.serverGunId, 256);
        // The stack sits between the gun id and serverBolting and is read back by m_130267_ at the
        // same point in decode.
        buf.m_130055_(msg.authoritativeStack);
        buf.writeBoolean(msg.serverBolting);
        buf.writeBoolean(msg.serverReloading);
        buf.m_130072_(msg.serverReloadStateType, 64);
        buf.m_130103_(msg.serverReloadCountdown);
        buf.m_130103_(msg.serverShootCooldown);
        buf.m_130103_(msg.serverDrawCooldown);
        buf.m_130103_(msg.serverMeleeCooldown);
        buf.writeFloat(msg.serverSprintTime);
        buf.m_130103_(msg.clientStuckTicks);
    }

    /**
     * Arguments are read left to right in encode order. Because the operation key comes second,
     * any change in how readOperationKey consumes bytes shifts every field after it.
     */
    public static S2CTaczWeaponSnapshot decode(FriendlyByteBuf buf) {
        return new S2CTaczWeaponSnapshot(
                buf.m_130258_(),
                C2STaczWeaponSnapshotRequest.readOperationKey(buf),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130136_(128),
                buf.m_130242_(),
                buf.m_130136_(128),
                buf.m_130136_(256),
                buf.m_130267_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130136_(64),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readFloat(),
                buf.m_130258_());
    }

    /**
     * The packet is marked handled immediately, while dispatch runs later through enqueueWork.
     */
    public static void handle(S2CTaczWeaponSnapshot msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Client-only, keeping the injector class out of the common handle method.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CTaczWeaponSnapshot msg) {
        ClientTaczSnapshotFaultInjector.dispatch(msg);
    }
}
