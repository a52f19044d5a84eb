package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.orders.TeamOrders;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to set a lookout at a client-chosen position for a team. Coordinates
 * are used as received.
 */
public class C2SLookoutOrder {
  public final double x, y, z;
  public final int targetTeamId; // 0 = own team, >0 = command another team

  public C2SLookoutOrder(double x, double y, double z) { 
    this.x = x; 
    this.y = y; 
    this.z = z; 
    this.targetTeamId = 0;
  }
  
  public C2SLookoutOrder(double x, double y, double z, int targetTeamId) { 
    this.x = x; 
    this.y = y; 
    this.z = z; 
    this.targetTeamId = targetTeamId;
  }

  public static void encode(C2SLookoutOrder msg, FriendlyByteBuf buf) {
    buf.writeDouble(msg.x);
    buf.writeDouble(msg.y);
    buf.writeDouble(msg.z);
    // Coordinates first, then the target team id. decode must read them in this order.
    buf.m_130130_(msg.targetTeamId);
  }
  public static C2SLookoutOrder decode(FriendlyByteBuf buf) {
    return new C2SLookoutOrder(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
  }

  public static void handle(C2SLookoutOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ServerPlayer sender = ctx.getSender();
    if (sender == null) { ctx.setPacketHandled(true); return; }

    ctx.enqueueWork(() -> {
      // Check if Lookout directive is enabled
      if (!com.weldalin.apexcore.config.TeamConfig.COMMON.isLookoutDirectiveEnabled()) {
        // A disabled directive returns before the triangulation signal is recorded.
        return;
      }
      // Record directive order triangulation signal
      try {
        com.weldalin.apexcore.orders.TeamTriangulationManager.recordDirectiveSignal(sender);
      } catch (Throwable ignored) {}
      
      // Determine target team: if cross-team command, use target team, otherwise use sender's team
      int teamId;
      // The leader check below applies only to own-team commands. The cross-team path depends on
      // canCommandTeam alone.
      if (msg.targetTeamId > 0) {
        // Cross-team command: verify sender may command the target team via canCommandTeam
        if (!TeamOrders.canCommandTeam(sender, msg.targetTeamId)) {
          // Invalid cross-team command - reject silently
          return;
        }
        teamId = msg.targetTeamId;
      } else {
        // Own team command (default)
        int senderTeam = com.weldalin.apexcore.team.TeamManager.getTeamId(sender.m_20148_());
        
        // Check if sender is a leader (only leaders can issue lookout)
        java.util.UUID leaderUuid = com.weldalin.apexcore.team.TeamManager.getLeaderUUID(senderTeam);
        // A team with no leader UUID rejects the command, and so does any sender who is not that
        // leader.
        if (leaderUuid == null || !leaderUuid.equals(sender.m_20148_())) {
          // Only leaders can issue lookout
          return;
        }
        
        teamId = senderTeam;
      }

      long now = sender.f_8924_.m_129783_().m_46467_();
      
      // The team issuing the command (sender's team)
      int commanderTeamId = com.weldalin.apexcore.team.TeamManager.getTeamId(sender.m_20148_());
      
      // Revoke strongpoint leases and clear any previous order before setting the lookout
      com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager.revokeForPlayerOrder(teamId, now);
      // Leases are revoked and the previous order cleared before the lookout is set, so the
      // lookout does not overlap an earlier order.
      com.weldalin.apexcore.orders.TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
      
      // Set lookout, recording the commander's team
      com.weldalin.apexcore.orders.LookoutManager.set(teamId, new net.minecraft.world.phys.Vec3(msg.x, msg.y, msg.z), now, sender.m_20148_(), commanderTeamId);

      // The notice goes only to online members of the commanded team.
      String s = "Lookout set";
      for (net.minecraft.server.level.ServerPlayer sp : sender.f_8924_.m_6846_().m_11314_()) {
        if (com.weldalin.apexcore.team.TeamManager.getTeamId(sp.m_20148_()) == teamId) {
          com.weldalin.apexcore.network.NetworkHandler.sendTo(sp, new S2CShowOrderHud(s));
        }
      }
    });
    ctx.setPacketHandled(true);
  }
}
