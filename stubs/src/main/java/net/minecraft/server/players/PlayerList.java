// Stand-in for net.minecraft.server.players.PlayerList (Minecraft/Forge/mod API, not the real one): called members only,
// plus join/leave/respawn as the launcher's players use them.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public boolean m_11303_(GameProfile p) { return ops.containsKey(p.getName()); }

    /** The op level of a player: 0 when not an op. */
    public int getOpLevel(GameProfile p) { return ops.getOrDefault(p.getName(), 0); }

    /** view-distance of a default server.properties */
    public int m_11312_() { return 10; }

    /** broadcastSystemMessage: to every player and the console. */
    public void m_240416_(Component msg, boolean overlay) {
        server.logConsole(msg.getString());
        for (ServerPlayer p : players) p.m_5661_(msg, overlay);
    }

    /** A player logs in: op level set, at the world spawn, into the list and the level (which posts EntityJoinLevelEvent). */
    public void placeNewPlayer(ServerPlayer player, int opLevel) {
        if (opLevel > 0) ops.put(player.m_36316_().getName(), opLevel);
        else ops.remove(player.m_36316_().getName());
        moveToSpawn(player);
        players.add(player);
        player.m_284548_().m_7967_(player);
        server.logConsole(player.m_36316_().getName() + " joined the game");
    }

    /**
     * A dead player comes back with full health at the world spawn; then PlayerRespawnEvent. The game makes a new
     * player object, which keeps only the "PlayerPersisted" part of the persistent data (Forge): so does this one.
     */
    public void respawn(ServerPlayer player) {
        player.getPersistentData().m_128431_().removeIf(k -> !k.equals("PlayerPersisted"));
        player.m_21153_(player.m_21233_());
        moveToSpawn(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** The world spawn: the top of the column at 0, 0. */
    private static void moveToSpawn(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        player.m_7678_(0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0.0F, 0.0F);
    }

    /** A player logs out: PlayerLoggedOutEvent, then out of its level and the list. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_146870_();
        players.remove(player);
        server.logConsole(player.m_36316_().getName() + " left the game");
    }
}
