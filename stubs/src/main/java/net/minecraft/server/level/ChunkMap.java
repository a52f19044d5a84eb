// Stand-in for net.minecraft.server.level.ChunkMap (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }
    /** read(ChunkPos): the stored chunk NBT. Chunks never unload here, so a chunk was generated iff it is loaded. */
 public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        LevelChunk chunk = level.loadedChunkStandIn(pos.f_45578_, pos.f_45579_);
        return CompletableFuture.completedFuture(chunk == null ? Optional.empty() : Optional.of(ChunkSerializer.m_63454_(level, chunk)));
    }
}
