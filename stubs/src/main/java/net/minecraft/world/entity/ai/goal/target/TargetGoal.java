// Stand-in for net.minecraft.world.entity.ai.goal.target.TargetGoal (Minecraft/Forge/mod API, not the real one): called members only.
// Keeps the mob's target while it is alive, attackable, within follow range and (if mustSee) not unseen for 60 ticks.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
 protected final Mob f_26135_;
    protected final boolean mustSee;
    protected LivingEntity targetMob;
    private int unseenTicks;

    protected TargetGoal(Mob mob, boolean mustSee) { this.f_26135_ = mob; this.mustSee = mustSee; }
    @Override public boolean m_8045_() {
        LivingEntity t = f_26135_.m_5448_() != null ? f_26135_.m_5448_() : targetMob;
        if (t == null || !f_26135_.m_6779_(t) || f_26135_.m_20280_(t) > followDistance() * followDistance()) return false;
        if (mustSee) unseenTicks = f_26135_.m_21574_().m_148306_(t) ? 0 : unseenTicks + 1;
        if (unseenTicks > 60) return false;
        f_26135_.m_6710_(t);
        return true;
    }
    protected double followDistance() { return f_26135_.m_21051_(Attributes.f_22277_).m_22135_(); }
    @Override public void m_8056_() { unseenTicks = 0; }
    @Override public void m_8041_() { f_26135_.m_6710_(null); targetMob = null; }
}
