package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.training.TrainingIsolation;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Detect near-miss projectiles aimed at mobs and trigger evasion RL rewards.
 *
 * <p>This mixin detects when a projectile passes close to a mob without hitting
 * it, which should reward the mob's RL controller for evasive behavior.</p>
 */
@Mixin(Projectile.class)
public abstract class ProjectileEvasionMixin {

    private static final double NEAR_MISS_THRESHOLD = 1.5; // blocks
    private static final double NEAR_MISS_REWARD_BASE = 0.5;
    /**
     * Below this value the mob counts as standing still and earns nothing.
     */
    private static final double MIN_MOVEMENT_THRESHOLD = 0.01;
    /**
     * Caps one projectile's reward for one mob; several projectiles in one tick each add their
     * own.
     */
    private static final double MAX_EVASION_REWARD_PER_TICK = 2.0;

    /**
     * Reward training mobs that this tick's projectile path narrowly misses.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void tm_detectNearMiss(CallbackInfo ci) {
        Projectile bullet = (Projectile) (Object) this;
        Level level = bullet.m_9236_();
        if (level.m_5776_()) return;

        // Get bullet owner
        if (bullet.m_19749_() == null) return;

        // Path covered by the projectile this tick
        Vec3 start = bullet.m_20182_();
        Vec3 end = start.m_82549_(bullet.m_20184_());

        // Find nearby mobs
        AABB searchBox = new AABB(start, end).m_82400_(2.0);
        for (Mob mob : level.m_45976_(Mob.class, searchBox)) {
            // A shooting mob is never rewarded for its own projectile.
            if (mob == bullet.m_19749_()) continue;
            if (mob.m_21224_()) continue;

            // Training isolation
            if (!TrainingIsolation.isTrainingParticipant(mob)) continue;

            // A path that passes through the mob's box is a hit, not a miss
            AABB mobBox = mob.m_20191_();
            if (mobBox.m_82390_(start) || mobBox.m_82371_(start, end).isPresent()) continue;

            // Check if bullet is near miss
            double dist = distanceToSegment(mob.m_20182_(), start, end);
            if (dist < NEAR_MISS_THRESHOLD) {
                // Reward the mob for near-miss evasion
                double reward = calculateEvasionReward(bullet, mob, dist);
                if (reward > 0) {
                    TacticalCortex.accumulateEvasionReward(mob.m_20148_(), reward);
                }
            }
        }
    }

    /**
     * Calculate distance from point to line segment.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        Vec3 ap = p.m_82546_(a);
        // t is p's position along the segment as a fraction. Clamping to 0..1 snaps to the nearer
        // endpoint, e.g. a=(0,0,0), b=(2,0,0), p=(3,1,0) gives t=1.5, which clamps to 1, with
        // closest point (2,0,0) and distance 1.
        double t = ap.m_82526_(ab) / ab.m_82526_(ab);
        t = Mth.m_14008_(t, 0.0, 1.0);
        Vec3 closest = a.m_82549_(ab.m_82490_(t));
        return p.m_82554_(closest);
    }

    /**
     * Calculate evasion reward based on near-miss quality.
     */
    private static double calculateEvasionReward(Projectile bullet, Mob mob, double distance) {
        // Standing still earns no reward
        Vec3 mobVel = mob.m_20184_();
        if (mobVel.m_82556_() < MIN_MOVEMENT_THRESHOLD) {
            return 0.0;
        }

        Vec3 bulletDir = bullet.m_20184_().m_82541_();
        double dot = mobVel.m_82526_(bulletDir);

        // Base reward grows as the miss gets closer
        double reward = (NEAR_MISS_THRESHOLD - distance) * NEAR_MISS_REWARD_BASE;
        if (dot < 0) {
            // Moving against the bullet's direction of travel
            reward *= 1.5;
        }

        // With these constants the reward peaks at 1.5 * 0.5 * 1.5 = 1.125, so the 2.0 cap only
        // binds if they change.
        return Math.min(reward, MAX_EVASION_REWARD_PER_TICK);
    }
}
