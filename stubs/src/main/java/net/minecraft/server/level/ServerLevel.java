// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.ServerLevelAccessor {
 public MinecraftServer m_7654_() { return null; }
 public Iterable<Entity> m_8583_() { return null; }
 public Entity m_8791_(UUID id) { return null; }
 public List<ServerPlayer> m_6907_() { return null; }
 public boolean m_7967_(Entity e) { return false; }
 public DimensionDataStorage m_8895_() { return null; }
 public DifficultyInstance m_6436_(BlockPos pos) { return null; }
 public ServerChunkCache m_7726_() { return null; }
 public Entity getEntity(UUID id) { return null; }
}
