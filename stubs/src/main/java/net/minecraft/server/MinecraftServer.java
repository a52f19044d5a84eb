// Stand-in for net.minecraft.server.MinecraftServer (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
 public ServerLevel m_129783_() { return null; }
 public Iterable<ServerLevel> m_129785_() { return null; }
 public ServerLevel m_129880_(ResourceKey<Level> dim) { return null; }
 public float m_129903_() { return 0f; }
 public int m_129921_() { return 0; }
 public PlayerList m_6846_() { return null; }
 public java.nio.file.Path m_129843_(LevelResource r) { return null; }
 public StructureTemplateManager m_236738_() { return null; }
 public Iterable<ServerLevel> getAllLevels() { return null; }
 public void execute(Runnable r) {}
 public ServerLevel overworld() { return null; }
}
