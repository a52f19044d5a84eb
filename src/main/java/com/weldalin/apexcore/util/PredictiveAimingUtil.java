package com.weldalin.apexcore.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Lead aiming for ranged mobs: where to look so a projectile of the given speed meets a target
 * moving at constant velocity.
 */
public final class PredictiveAimingUtil {
    /** Blocks per tick: a fully drawn arrow, a crossbow bolt, and a gun bullet. */
    private static final double BOW_SPEED = 3.0;
    private static final double CROSSBOW_SPEED = 3.15;
    private static final double BULLET_SPEED = 10.0;
    /** Longer flights than this (2 s) are not led any further. */
    private static final double MAX_LEAD_TICKS = 40.0;

    private PredictiveAimingUtil() {}

    public static double getProjectileSpeed(Mob shooter) {
        ItemStack held = shooter == null ? null : shooter.m_21205_();
        if (held == null || held.m_41619_()) return BULLET_SPEED;
        if (held.m_41720_() instanceof CrossbowItem) return CROSSBOW_SPEED;
        if (held.m_41720_() instanceof BowItem) return BOW_SPEED;
        // Anything else these goals shoot with is a gun.
        return BULLET_SPEED;
    }

    /**
     * Solves |d + v*t| = speed*t for the earliest t > 0 (d = target - shooter) and returns the
     * target's position at that time; the target centre itself when there is no solution.
     */
    public static Vec3 getInterceptPoint(Vec3 shooterEyePos, Vec3 targetCenter, Vec3 targetVelocity, double projectileSpeed) {
        if (shooterEyePos == null || targetCenter == null || targetVelocity == null || !(projectileSpeed > 0.0)) return targetCenter;
        Vec3 d = targetCenter.m_82546_(shooterEyePos);
        double a = targetVelocity.m_82556_() - projectileSpeed * projectileSpeed;
        double b = 2.0 * d.m_82526_(targetVelocity);
        double c = d.m_82556_();
        double t;
        if (Math.abs(a) < 1.0e-9) {
            t = (Math.abs(b) < 1.0e-9) ? -1.0 : -c / b;
        } else {
            double disc = b * b - 4.0 * a * c;
            if (disc < 0.0) return targetCenter;
            double sq = Math.sqrt(disc);
            double t1 = (-b - sq) / (2.0 * a);
            double t2 = (-b + sq) / (2.0 * a);
            t = Math.min(t1, t2) > 0.0 ? Math.min(t1, t2) : Math.max(t1, t2);
        }
        if (!(t > 0.0)) return targetCenter;
        return targetCenter.m_82549_(targetVelocity.m_82490_(Math.min(t, MAX_LEAD_TICKS)));
    }

    /** Moves the aim point by up to inaccuracy blocks on each axis. */
    public static Vec3 applyInaccuracy(Vec3 aim, double inaccuracy, RandomSource random) {
        if (aim == null || random == null || !(inaccuracy > 0.0)) return aim;
        return aim.m_82520_((random.m_188500_() * 2.0 - 1.0) * inaccuracy,
                (random.m_188500_() * 2.0 - 1.0) * inaccuracy,
                (random.m_188500_() * 2.0 - 1.0) * inaccuracy);
    }
}
