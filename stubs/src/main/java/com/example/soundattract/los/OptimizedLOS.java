// Stand-in for com.example.soundattract.los.OptimizedLOS (Sound Attract mod, not the real one): called members only.
package com.example.soundattract.los;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class OptimizedLOS {
    // Sight holds when a ray against block colliders (fluids ignored) hits nothing; equal points need no ray.
    public static boolean hasLineOfSight(Level level, Vec3 from, Vec3 to, Mob viewer) {
        if (from.equals(to)) return true;
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer))
                .m_6662_() == HitResult.Type.MISS;
    }
}
