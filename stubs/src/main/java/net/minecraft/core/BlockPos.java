// Stand-in for net.minecraft.core.BlockPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class BlockPos extends Vec3i {
 public BlockPos(int x, int y, int z) {}
 public BlockPos m_7494_() { return null; }
 public BlockPos m_7495_() { return null; }
 public BlockPos m_6630_(int n) { return null; }
 public BlockPos m_6625_(int n) { return null; }
 public BlockPos m_7918_(int dx, int dy, int dz) { return null; }
 public BlockPos m_121945_(Direction d) { return null; }
 public BlockPos m_7949_() { return null; }
 public long m_121878_() { return 0L; }
 public static BlockPos m_122022_(long packed) { return null; }
 public static BlockPos m_274446_(Position p) { return null; }
 public static BlockPos m_274561_(double x, double y, double z) { return null; }
    protected BlockPos() {}
    public static class MutableBlockPos extends BlockPos {
  public MutableBlockPos() {}
 public BlockPos.MutableBlockPos m_122178_(int x, int y, int z) { return null; }
 public BlockPos.MutableBlockPos m_142448_(int y) { return null; }
  public MutableBlockPos(int x, int y, int z) {}
    }
}
