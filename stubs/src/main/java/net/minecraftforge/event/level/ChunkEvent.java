// Stand-in for net.minecraftforge.event.level.ChunkEvent (Minecraft/Forge/mod API, not the real one): called members only.
// Load is posted when the server level first creates a chunk (chunks never unload here, so Unload is not posted).
package net.minecraftforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    public ChunkEvent(ChunkAccess chunk) { super(chunk.getWorldForge()); this.chunk = chunk; }
    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk) { super(chunk); }
    }
    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk) { super(chunk); }
    }
}
