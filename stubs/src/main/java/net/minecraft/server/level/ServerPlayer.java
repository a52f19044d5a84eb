// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft/Forge/mod API, not the real one): called members only.
// Messages sent to the player are kept (newest last) and printed; the in-process client shows them.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
 public ServerGamePacketListenerImpl f_8906_;
 public final MinecraftServer f_8924_;
    public final List<Component> messagesStandIn = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }
 public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    /** teleportTo: the stand-in has one level, so only position and rotation change. */
 public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    /** hasPermissions: the player's op level (PlayerList) reaches `level`. */
 public boolean m_20310_(int level) { return f_8924_.m_6846_().getOpLevel(m_36316_()) >= level; }
 public void m_213846_(Component msg) { m_5661_(msg, false); }
 public void m_5661_(Component msg, boolean actionBar) {
        messagesStandIn.add(msg);
        System.out.println("[to " + m_36316_().getName() + (actionBar ? ", action bar" : "") + "] " + msg.getString());
    }
}
