// Stand-in for net.minecraft.world.level.Level (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Level implements LevelAccessor, BlockGetter {
 public long m_46467_() { return 0L; }
 public ResourceKey<Level> m_46472_() { return null; }
 public boolean m_5776_() { return false; }
    public boolean f_46443_;
    public RandomSource f_46441_;
 public RandomSource m_213780_() { return null; }
    public static ResourceKey<Level> f_46428_;
 public BlockState m_8055_(BlockPos pos) { return null; }
 public FluidState m_6425_(BlockPos pos) { return null; }
 public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return false; }
 public boolean m_7471_(BlockPos pos, boolean isMoving) { return false; }
 public BlockHitResult m_45547_(ClipContext ctx) { return null; }
 public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return null; }
 public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) { return null; }
 public Entity m_6815_(int id) { return null; }
 public Player m_46003_(UUID id) { return null; }
 public boolean m_45756_(Entity e, AABB box) { return false; }
 public boolean m_46805_(BlockPos pos) { return false; }
 public boolean m_7232_(int cx, int cz) { return false; }
 public boolean m_46859_(BlockPos pos) { return false; }
 public int m_6924_(Heightmap.Types type, int x, int z) { return 0; }
 public int m_141937_() { return 0; }
 public int m_151558_() { return 0; }
 public WorldBorder m_6857_() { return null; }
 public ChunkSource m_7726_() { return null; }
 public LevelChunk m_6325_(int cx, int cz) { return null; }
 public Scoreboard m_6188_() { return null; }
 public MinecraftServer m_7654_() { return null; }
 public <T> LazyOptional<T> getCapability(Capability<T> cap) { return null; }
 public long getGameTime() { return 0L; }
 public Scoreboard getScoreboard() { return null; }
 public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) { return null; }
 public boolean isClientSide() { return false; }
}
