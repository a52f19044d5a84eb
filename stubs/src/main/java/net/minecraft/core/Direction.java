// Stand-in for net.minecraft.core.Direction (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int sx, sy, sz;
    Direction(int sx, int sy, int sz) { this.sx = sx; this.sy = sy; this.sz = sz; }

 public Direction m_122424_() { return values()[ordinal() ^ 1]; }
 public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
 public Direction m_122428_() { return m_122427_().m_122424_(); }
 public int m_122429_() { return sx; }
    public int getStepY() { return sy; }
 public int m_122431_() { return sz; }
    public Axis getAxis() { return sx != 0 ? Axis.X : sy != 0 ? Axis.Y : Axis.Z; }
    /** getNearest: the direction whose step has the largest dot product with (x,y,z); NORTH when none is positive. */
 public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double max = Float.MIN_VALUE;
        for (Direction d : values()) {
            double f = x * d.sx + y * d.sy + z * d.sz;
            if (f > max) { max = f; best = d; }
        }
        return best;
    }
    public enum Axis {
        X, Y, Z;
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }
}
