// Stand-in for net.minecraft.core.SectionPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }
 public static int m_123171_(int block) { return block >> 4; }
 public static int m_235865_(double block) { return (int) Math.floor(block) >> 4; }
 public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
}
