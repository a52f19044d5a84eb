// Stand-in for net.minecraft.core.BlockPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

public class BlockPos extends Vec3i {
 public BlockPos(int x, int y, int z) { super(x, y, z); }
 public BlockPos m_7494_() { return m_6630_(1); }
 public BlockPos m_7495_() { return m_6625_(1); }
 public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
 public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
 /**
  * A zero offset still gives a new, equal position here, whereas the game's BlockPos returns the
  * same instance for it.
  */
 public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
 public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.getStepY(), d.m_122431_()); }
 public BlockPos m_7949_() { return this; }
 public long m_121878_() { return asLong(x, y, z); }
 public static BlockPos m_122022_(long p) { return new BlockPos((int) (p >> 38), (int) (p << 52 >> 52), (int) (p << 26 >> 38)); }
 public static BlockPos m_274446_(Position p) { return m_274561_(p.x(), p.y(), p.z()); }
 public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    // Vanilla packing: 26 bits x (top), 26 bits z, 12 bits y (bottom).
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) | ((long) z & 0x3FFFFFFL) << 12;
    }
    protected BlockPos() { super(0, 0, 0); }
    public static class MutableBlockPos extends BlockPos {
  public MutableBlockPos() {}
  public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
 public BlockPos.MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
 public BlockPos.MutableBlockPos m_142448_(int y) { this.y = y; return this; }
 @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
