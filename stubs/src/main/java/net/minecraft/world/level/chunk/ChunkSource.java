// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.chunk;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public abstract class ChunkSource {
 public boolean m_5563_(int cx, int cz) { return false; }
 public LevelChunk m_7131_(int cx, int cz) { return null; }
 public LevelChunk m_62227_(int cx, int cz, boolean load) { return null; }
}
