// Stand-in for net.minecraft.world.level.ChunkPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;

public class ChunkPos {
 public ChunkPos(int x, int z) {}
 public ChunkPos(BlockPos pos) {}
 public ChunkPos(long packed) {}
    public int f_45578_;
    public int f_45579_;
 public long m_45588_() { return 0L; }
 public int m_45604_() { return 0; }
 public int m_45605_() { return 0; }
 public int m_151390_() { return 0; }
 public int m_151393_() { return 0; }
    protected ChunkPos() {}
}
