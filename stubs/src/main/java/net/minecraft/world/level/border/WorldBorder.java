// Stand-in for net.minecraft.world.level.border.WorldBorder (Minecraft/Forge/mod API, not the real one): called members only.
// A square border around a center; its size can move linearly to a target over some ticks (lerp), as /worldborder does.
package net.minecraft.world.level.border;

public class WorldBorder {
    private static final double MAX = 2.9999984E7;
    private double centerX, centerZ, size = 5.9999968E7, targetSize = size, step;
    private long ticksLeft;

 public BorderStatus m_61954_() {
        return ticksLeft <= 0 || targetSize == size ? BorderStatus.STATIONARY : targetSize < size ? BorderStatus.SHRINKING : BorderStatus.GROWING;
    }
 public double m_61955_() { return Math.max(centerX - size / 2, -MAX); }
 public double m_61956_() { return Math.max(centerZ - size / 2, -MAX); }
 public double m_61957_() { return Math.min(centerX + size / 2, MAX); }
 public double m_61958_() { return Math.min(centerZ + size / 2, MAX); }
 public double m_61959_() { return size; }
 public boolean m_156093_(double x, double z) { return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_(); }
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; } // setCenter
    public void m_61917_(double size) { this.size = targetSize = size; ticksLeft = 0; } // setSize
    /** lerpSizeBetween(from, to, millis): moves the size from `from` to `to` over the given time (20 ticks a second). */
    public void m_61919_(double from, double to, long millis) {
        size = from;
        targetSize = to;
        ticksLeft = Math.max(1, millis / 50);
        step = (to - from) / ticksLeft;
    }
    public void tickStandIn() {
        if (ticksLeft <= 0) return;
        size = --ticksLeft == 0 ? targetSize : size + step;
    }
}
