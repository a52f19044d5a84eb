/*
 * Defines the client-to-server request for a weapon snapshot. A request id, a weapon operation key
 * and a client stuck-tick count travel in that fixed order. On the server, the decoded message is
 * handed to the snapshot bridge on the main thread. A paired write and read helper handle the key,
 * and their field order must stay in step.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.compat.tacz.ServerTaczWeaponSnapshotBridge;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationKey;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationType;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class C2STaczWeaponSnapshotRequest {
    public final long requestId;
    public final TaczWeaponOperationKey operationKey;
    public final long clientStuckTicks;

    public C2STaczWeaponSnapshotRequest(long requestId, TaczWeaponOperationKey operationKey, long clientStuckTicks) {
        this.requestId = requestId;
        this.operationKey = operationKey;
        this.clientStuckTicks = clientStuckTicks;
    }

    public static void encode(C2STaczWeaponSnapshotRequest msg, FriendlyByteBuf buf) {
        // Decode reads the fields back in this exact order: request id first, stuck ticks last.
        buf.m_130103_(msg.requestId);
        writeOperationKey(buf, msg.operationKey);
        buf.m_130103_(msg.clientStuckTicks);
    }

    public static C2STaczWeaponSnapshotRequest decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads happen in the same order the
        // encoder wrote them.
        return new C2STaczWeaponSnapshotRequest(
            buf.m_130258_(),
            readOperationKey(buf),
            buf.m_130258_()
        );
    }

    public static void handle(C2STaczWeaponSnapshotRequest msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // A null sender means there is no player to act for, so nothing is queued, but the packet
        // is still marked handled.
        if (sender != null) {
            ctx.enqueueWork(() -> ServerTaczWeaponSnapshotBridge.handleRequest(sender, msg));
        }
        ctx.setPacketHandled(true);
    }

    static void writeOperationKey(FriendlyByteBuf buf, TaczWeaponOperationKey key) {
        // The six key fields go out in a fixed order: session, generation, operation type, slot,
        // item id capped at 128 and gun id capped at 256. readOperationKey must use the same order
        // and caps.
        buf.m_130077_(key.sessionId());
        buf.m_130103_(key.generation());
        buf.m_130068_(key.operationType());
        buf.m_130130_(key.selectedSlot());
        buf.m_130072_(key.itemId(), 128);
        buf.m_130072_(key.gunId(), 256);
    }

    static TaczWeaponOperationKey readOperationKey(FriendlyByteBuf buf) {
        UUID sessionId = buf.m_130259_();
        long generation = buf.m_130258_();
        TaczWeaponOperationType type = buf.m_130066_(TaczWeaponOperationType.class);
        int selectedSlot = buf.m_130242_();
        String itemId = buf.m_130136_(128);
        String gunId = buf.m_130136_(256);
        return new TaczWeaponOperationKey(sessionId, generation, type, selectedSlot, itemId, gunId);
    }
}
