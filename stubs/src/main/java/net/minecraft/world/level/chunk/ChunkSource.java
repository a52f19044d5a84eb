// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft/Forge/mod API, not the real one): called members only.
// Chunks are loaded when something touches them (an entity, a block change, a getChunk that loads) and never unload.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public abstract class ChunkSource {
    protected final Level level;

    protected ChunkSource(Level level) { this.level = level; }
 public boolean m_5563_(int cx, int cz) { return level.loadedChunkStandIn(cx, cz) != null; }
 public LevelChunk m_7131_(int cx, int cz) { return level.loadedChunkStandIn(cx, cz); }
 public LevelChunk m_62227_(int cx, int cz, boolean load) { return load ? level.loadChunkStandIn(cx, cz) : m_7131_(cx, cz); }
}
