// Stand-in for com.example.soundattract.event.FovEvents (Sound Attract mod, not the real one): called members only.
package com.example.soundattract.event;

import com.example.soundattract.los.OptimizedLOS;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class FovEvents {
    // Horizontal field of view of a mob, in degrees.
    static final double FOV_DEGREES = 120.0;

    // True when the target is within the mob's horizontal field of view; with checkObstructions also in sight.
    public static boolean isTargetInFov(Mob mob, LivingEntity target, boolean checkObstructions) {
        Vec3 to = target.m_146892_().m_82546_(mob.m_146892_());
        double yawTo = Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        double diff = Math.abs(((yawTo - mob.m_146908_()) % 360 + 540) % 360 - 180);
        if (diff > FOV_DEGREES / 2) return false;
        return !checkObstructions || hasSmartLineOfSight(mob, target);
    }

    // Sight from the mob's eyes to the target's eyes or, failing that, to its middle.
    public static boolean hasSmartLineOfSight(Mob mob, Entity target) {
        Vec3 eye = mob.m_146892_();
        if (OptimizedLOS.hasLineOfSight(mob.m_9236_(), eye, target.m_146892_(), mob)) return true;
        Vec3 mid = target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0);
        return OptimizedLOS.hasLineOfSight(mob.m_9236_(), eye, mid, mob);
    }
}
