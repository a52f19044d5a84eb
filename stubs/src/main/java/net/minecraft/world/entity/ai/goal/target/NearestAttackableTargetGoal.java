// Stand-in for net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (Minecraft/Forge/mod API, not the real one): called members only.
// Every `randomInterval` ticks on average, targets the nearest attackable entity of the class within follow range
// that passes the predicate (and, if mustSee, is in sight).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends net.minecraft.world.entity.LivingEntity> extends TargetGoal {
 protected LivingEntity f_26050_;
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final Predicate<LivingEntity> predicate;

 public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> targetPredicate) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = Math.max(1, randomInterval / 2);
        this.predicate = targetPredicate;
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }
    @Override public boolean m_8036_() {
        if (randomInterval > 0 && f_26135_.m_217043_().m_188503_(randomInterval) != 0) return false;
        f_26050_ = null;
        double best = Double.MAX_VALUE, range = followDistance();
        for (T e : f_26135_.m_9236_().m_45976_(targetType, f_26135_.m_20191_().m_82400_(range))) {
            if (e == f_26135_ || !f_26135_.m_6779_(e) || predicate != null && !predicate.test(e)) continue;
            double d = e.m_20280_(f_26135_);
            if (d > range * range || d >= best || mustSee && !f_26135_.m_21574_().m_148306_(e)) continue;
            best = d;
            f_26050_ = e;
        }
        return f_26050_ != null;
    }
    @Override public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }
}
