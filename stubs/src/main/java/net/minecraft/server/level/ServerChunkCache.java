// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        f_8325_ = new ChunkMap(level);
    }
}
