// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /** getPosAway: a standable spot up to `radius` away, within 90 degrees of the direction away from `avoid`; null after 10 misses. */
 public static Vec3 m_148407_(PathfinderMob mob, int radius, int yRange, Vec3 avoid) {
        RandomSource r = mob.m_217043_();
        double ax = mob.m_20185_() - avoid.f_82479_, az = mob.m_20189_() - avoid.f_82481_;
        double base = ax * ax + az * az < 1e-6 ? r.m_188500_() * Math.PI * 2 : Math.atan2(az, ax);
        for (int i = 0; i < 10; i++) {
            double angle = base + (r.m_188500_() - 0.5) * Math.PI, dist = 1 + r.m_188500_() * (radius - 1);
            int x = (int) Math.floor(mob.m_20185_() + Math.cos(angle) * dist), z = (int) Math.floor(mob.m_20189_() + Math.sin(angle) * dist);
            int feet = mob.m_20183_().m_123342_();
            for (int dy = 0; dy <= yRange; dy++) {
                for (int y : new int[]{feet + dy, feet - dy}) {
                    if (PathNavigation.standableStandIn(mob.m_9236_(), x, y, z)) return new Vec3(x + 0.5, y, z + 0.5);
                }
            }
        }
        return null;
    }
}
