// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft/Forge/mod API, not the real one): called members only.
// A 16x16 column of the level; its blocks live in the level's block map.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkAccess {
    protected final Level level;
    protected final ChunkPos chunkPos;

    public ChunkAccess(Level level, ChunkPos pos) { this.level = level; this.chunkPos = pos; }
    public ChunkPos m_7697_() { return chunkPos; } // getPos()
    public Level getWorldForge() { return level; } // Forge's accessor, read by ChunkEvent
}
