// Stand-in for net.minecraft.world.level.ClipContext (Minecraft/Forge/mod API, not the real one): called members only.
// A ray segment for Level.clip; blocks are hit on their collision shapes, fluids are not hit (there are none).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;

 public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }
    public Vec3 m_45702_() { return from; } // getFrom()
    public Vec3 m_45693_() { return to; } // getTo()
    public enum Block {
        COLLIDER;
    }
    public enum Fluid {
        NONE;
    }
}
