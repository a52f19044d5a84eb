// Stand-in for net.minecraft.core.Vec3i (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

public class Vec3i {
    protected int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
 public int m_123341_() { return x; }
 public int m_123342_() { return y; }
 public int m_123343_() { return z; }
 public double m_123331_(Vec3i o) { return m_203198_(o.x + 0.5, o.y + 0.5, o.z + 0.5); }
 public double m_203193_(Position p) { return m_203198_(p.x(), p.y(), p.z()); }
 public double m_203198_(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }
 public String m_123344_() { return x + ", " + y + ", " + z; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
