/*
 * A client request to change a team member's role. It carries the member's UUID, the team id and
 * the role as text, and TeamManager applies it on the server thread.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SChangeRole {
    public final UUID uuid;
    public final int teamId;
    public final String role;

    public C2SChangeRole(UUID uuid, int teamId, String role) {
        this.uuid = uuid;
        this.teamId = teamId;
        this.role = role;
    }
    public static void encode(C2SChangeRole msg, FriendlyByteBuf buf) {
        // The field order here is the wire layout, and decode reads the same three values in the
        // same order.
        buf.m_130077_(msg.uuid);
        buf.m_130130_(msg.teamId);
        buf.m_130070_(msg.role);
    }

    public static C2SChangeRole decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        int teamId = buf.m_130242_();
        String role = buf.m_130277_();
        return new C2SChangeRole(id, teamId, role);
    }

    public static void handle(C2SChangeRole msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // A missing sender means the packet did not come from a server player, so it is
        // acknowledged and dropped.
        if (sender == null) { ctx.setPacketHandled(true); return; }

        // 在服务端主线程上执行
        ctx.enqueueWork(() -> TeamManager.changeRole(sender, msg.uuid, msg.teamId, TeamRole.fromString(msg.role)));
        // The packet is marked handled right away, while the queued change runs later on the main
        // thread.
        ctx.setPacketHandled(true);
    }
}
