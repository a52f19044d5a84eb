// Stand-in for net.minecraft.world.level.ChunkPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

 public ChunkPos(int x, int z) { f_45578_ = x; f_45579_ = z; }
 public ChunkPos(BlockPos pos) { this(SectionPos.m_123171_(pos.m_123341_()), SectionPos.m_123171_(pos.m_123343_())); }
 public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }
 public long m_45588_() { return (long) f_45578_ & 0xFFFFFFFFL | ((long) f_45579_ & 0xFFFFFFFFL) << 32; }
 public int m_45604_() { return f_45578_ << 4; }
 public int m_45605_() { return f_45579_ << 4; }
 public int m_151390_() { return (f_45578_ << 4) + 7; }
 public int m_151393_() { return (f_45579_ << 4) + 7; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }
    /**
     * Simpler than vanilla's hash, so hash values and map order differ from vanilla.
     */
    @Override public int hashCode() { return 31 * f_45578_ + f_45579_; }
    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
