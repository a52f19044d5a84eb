// Stand-in for com.example.soundattract.ai.FleeFromUnseenAttackerGoal (Sound Attract mod, not the real one): a mob hurt
// in the last 5 seconds by an attacker it cannot see runs up to 16 blocks away from it.
package com.example.soundattract.ai;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class FleeFromUnseenAttackerGoal extends Goal {
    private final Mob mob;
    private final double speed;
    private Vec3 fleeTo;

    public FleeFromUnseenAttackerGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = mob.m_21188_();
        if (attacker == null || !(mob instanceof PathfinderMob pm) || mob.f_19797_ - mob.m_21213_() > 100 || mob.m_142582_(attacker)) return false;
        fleeTo = DefaultRandomPos.m_148407_(pm, 16, 7, attacker.m_20182_());
        return fleeTo != null;
    }

    @Override
    public boolean m_8045_() { return !mob.m_21573_().m_26571_(); }

    @Override
    public void m_8056_() { mob.m_21573_().m_26519_(fleeTo.f_82479_, fleeTo.f_82480_, fleeTo.f_82481_, speed); }

    @Override
    public void m_8041_() { mob.m_21573_().m_26573_(); }
}
