/*
 * Lets a client ask the server for team state; the message is empty, so encode writes nothing and
 * decode reads nothing. On the server thread, handle replies with S2CSyncTeamState built from
 * every team for an admin or from the sender's own team otherwise.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SRequestTeamState {

    public static void encode(C2SRequestTeamState msg, FriendlyByteBuf buf) {}
    public static C2SRequestTeamState decode(FriendlyByteBuf buf) { return new C2SRequestTeamState(); }

    public static void handle(C2SRequestTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no sending player the message is marked handled and nothing is queued.
        if (sender == null) { ctx.setPacketHandled(true); return; }
        ctx.enqueueWork(() -> {
            // A null server counts as not admin; otherwise the server's player list is asked about
            // the sender's profile.
            boolean isAdmin = sender.m_20194_() != null
                    && sender.m_20194_().m_6846_().m_11303_(sender.m_36316_());
            if (isAdmin) {
                // Admins can see all teams
                NetworkHandler.sendTo(sender, new S2CSyncTeamState(TeamManager.buildTeamState()));
            } else {
                // Regular players only see their own team
                int teamId = TeamManager.getTeamId(sender.m_20148_());
                NetworkHandler.sendTo(sender, new S2CSyncTeamState(TeamManager.buildTeamStateForTeam(teamId)));
            }
        });
        ctx.setPacketHandled(true);
    }
}
