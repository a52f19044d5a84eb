// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft/Forge/mod API, not the real one): called members only.
// The launcher's overworld: a Level with the server, SavedData under <world>/data and the chunk cache.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkCache = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, Path worldDir) {
        super(Level.f_46428_, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data").toFile());
        // Bootstrap: the vanilla blocks, items and entity types register themselves into their registries.
        Objects.requireNonNull(Blocks.f_50016_); Objects.requireNonNull(Items.f_42411_); Objects.requireNonNull(EntityType.f_20513_);
    }
 public MinecraftServer m_7654_() { return server; }
 public Iterable<Entity> m_8583_() { return entitiesStandIn(); }
 public Entity m_8791_(UUID id) { return entityByUuidStandIn(id); }
 public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entitiesStandIn()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
 public boolean m_7967_(Entity e) { return super.m_7967_(e); }
 public DimensionDataStorage m_8895_() { return dataStorage; }
 public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }
 public ServerChunkCache m_7726_() { return chunkCache; }
 public Entity getEntity(UUID id) { return m_8791_(id); }
    /** setChunkForced: a forced chunk is loaded (chunks never unload here); true when the forced set changed. */
    public boolean m_8602_(int cx, int cz, boolean add) {
        long key = (long) cx << 32 | (cz & 0xFFFFFFFFL);
        if (add) loadChunkStandIn(cx, cz);
        synchronized (forcedChunks) { return add ? forcedChunks.add(key) : forcedChunks.remove(key); }
    }
    /** Writes the dirty SavedData (the server posts LevelEvent.Save before). */
    public void saveStandIn() { dataStorage.m_78151_(); }
}
