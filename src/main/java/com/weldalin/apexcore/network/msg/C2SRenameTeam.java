/*
 * Carries a client's team rename request: the id and name go through the buffer in one order, and
 * handle, on the server thread, trims the name and passes it with the sender to
 * TeamManager.renameTeam.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SRenameTeam {
  public final int teamId;
  public final String newName;

  public C2SRenameTeam(int teamId, String newName) {
    this.teamId = teamId;
    this.newName = newName;
  }

  public static void encode(C2SRenameTeam msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.teamId);
    buf.m_130070_(msg.newName);
  }
  /**
   * Reads the fields in the same order encode writes them.
   */
  public static C2SRenameTeam decode(FriendlyByteBuf buf) {
    int id = buf.m_130242_();
    String name = buf.m_130277_();
    return new C2SRenameTeam(id, name);
  }

  public static void handle(C2SRenameTeam msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ServerPlayer sender = ctx.getSender();
    // With no sending player the packet is only marked handled, so nothing is renamed.
    if (sender == null) { ctx.setPacketHandled(true); return; }

    ctx.enqueueWork(() -> {
      // A null or blank name such as "   " trims to empty and the request is dropped.
      String name = msg.newName == null ? "" : msg.newName.trim();
      if (name.isEmpty()) return;

      TeamManager.renameTeam(sender, msg.teamId, name);
    });
    ctx.setPacketHandled(true);
  }
}
