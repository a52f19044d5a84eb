// Stand-in for net.minecraft.server.players.PlayerList (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.players;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public abstract class PlayerList {
 public List<ServerPlayer> m_11314_() { return null; }
 public ServerPlayer m_11259_(UUID id) { return null; }
 public boolean m_11303_(GameProfile p) { return false; }
 public int m_11312_() { return 0; }
 public void m_240416_(Component msg, boolean overlay) {}
}
