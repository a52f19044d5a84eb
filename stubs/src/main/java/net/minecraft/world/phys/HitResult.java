// Stand-in for net.minecraft.world.phys.HitResult (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;
    protected HitResult(Vec3 location) { this.location = location; }
 public abstract HitResult.Type m_6662_();
 public Vec3 m_82450_() { return location; }
    public enum Type {
        MISS, BLOCK;
    }
}
