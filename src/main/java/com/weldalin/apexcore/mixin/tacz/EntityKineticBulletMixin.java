/*
 * Hooks the start of each TaCZ bullet tick to find training mobs that the bullet passes close to
 * without striking, and credits each such mob with an evasion reward. The tick's path runs from
 * the bullet's position to that position plus its velocity. Mobs found in a padded box around that
 * path are filtered, measured against the path by distanceToSegment, scored by
 * calculateEvasionReward, and the positive scores are passed to
 * TacticalCortex.accumulateEvasionReward.
 */
package com.weldalin.apexcore.mixin.tacz;

import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.training.TrainingIsolation;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Detect near-miss incidents between TaCZ bullets and training participants
 * and reward the mobs that evade them.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class EntityKineticBulletMixin {

    /**
     * Mobs whose position lies strictly closer than this to the tick's path count as near misses.
     */
    private static final double NEAR_MISS_THRESHOLD = 1.5;

    private static final double NEAR_MISS_REWARD_BASE = 0.5;

    private static final double MIN_MOVEMENT_THRESHOLD = 0.01;

    /**
     * Upper bound on the reward that one bullet tick can give one mob.
     */
    private static final double MAX_EVASION_REWARD_PER_TICK = 2.0;

    @Inject(method = "onBulletTick", at = @At("HEAD"), remap = false)
    private void tm_detectNearMissTacz(CallbackInfo ci) {
        // The mixin is applied into the bullet class, so at runtime this object is the bullet and
        // the double cast reaches it.
        Projectile bullet = (Projectile) (Object) this;
        Level level = bullet.m_9236_();
        if (level.m_5776_()) {
            return;
        }

        // The loop below skips the mob equal to this value, so a bullet without it is ignored
        // entirely.
        if (bullet.m_19749_() == null) {
            return;
        }

        // Search for mobs near the bullet's trajectory segment
        Vec3 start = bullet.m_20182_();
        Vec3 end = start.m_82549_(bullet.m_20184_());
        // Padding of 2.0 on every side exceeds the 1.5 threshold, so the box covers mobs near
        // either end of the segment.
        AABB searchBox = new AABB(start, end).m_82400_(2.0);

        java.util.List<Mob> nearbyEntities = level.m_45976_(Mob.class, searchBox);

        for (Mob mob : nearbyEntities) {
            if (mob == bullet.m_19749_()) continue;
            if (mob.m_21224_()) continue;
            if (!TrainingIsolation.isTrainingParticipant(mob)) continue;

            // A mob whose body lies on this tick's path is struck, not missed
            AABB body = mob.m_20191_();
            if (body.m_82390_(start) || body.m_82371_(start, end).isPresent()) continue;

            // Check distance from bullet's trajectory
            double dist = distanceToSegment(
                mob.m_20182_(),
                start,
                end
            );

            if (dist < NEAR_MISS_THRESHOLD) {
                double reward = calculateEvasionReward(
                    bullet,
                    mob,
                    dist
                );
                if (reward > 0) {
                    TacticalCortex.accumulateEvasionReward(
                        mob.m_20148_(),
                        reward
                    );
                }
            }
        }
    }

    /**
     * Projects p onto the line through a and b, then clamps t to 0..1 so points beyond either end
     * measure to the nearest endpoint; for a=(0,0,0), b=(2,0,0), p=(3,1,0), t=1.5 is clamped to 1
     * and the distance is 1.0.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        Vec3 ap = p.m_82546_(a);
        double t = ap.m_82526_(ab) / ab.m_82526_(ab);
        t = Mth.m_14008_(t, 0.0, 1.0);
        Vec3 closest = a.m_82549_(ab.m_82490_(t));
        return p.m_82554_(closest);
    }

    private static double calculateEvasionReward(
        Entity bullet,
        Mob mob,
        double distance
    ) {
        Vec3 mobVel = mob.m_20184_();
        // Mobs below the 0.01 movement threshold earn nothing, so standing still near a bullet is
        // not rewarded.
        if (mobVel.m_82556_() < MIN_MOVEMENT_THRESHOLD) {
            return 0.0;
        }

        Vec3 bulletDir = bullet.m_20184_().m_82541_();
        double dot = mobVel.m_82526_(bulletDir);

        // Closer misses pay more: distance 0.5 gives (1.5 - 0.5) * 0.5 = 0.5, and the bonus below
        // raises it to 0.75.
        double baseReward =
            (NEAR_MISS_THRESHOLD - distance) * NEAR_MISS_REWARD_BASE;
        // Moving against the bullet's direction earns a bonus
        if (dot < 0) {
            baseReward *= 1.5;
        }

        return Math.min(baseReward, MAX_EVASION_REWARD_PER_TICK);
    }
}
