// Stand-in part of Sound Attract (not the real mod): the shared walk-to-leader behaviour of FollowLeaderGoal and
// FollowerEdgeRelayGoal. A member farther than startDistance from its leader walks to it and stops within stopDistance.
package com.example.soundattract.ai;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

abstract class GroupFollowGoal extends Goal {
    protected final Mob mob;
    private final double speed, startDistance, stopDistance;
    private Mob leader;
    private int repath;

    GroupFollowGoal(Mob mob, double speed, double startDistance, double stopDistance) {
        this.mob = mob;
        this.speed = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_5448_() != null) return false;
        leader = MobGroupManager.getLeader(mob);
        return leader != null && mob.m_20270_(leader) > startDistance;
    }

    @Override
    public boolean m_8045_() {
        return mob.m_5448_() == null && leader != null && leader == MobGroupManager.getLeader(mob) && mob.m_20270_(leader) > stopDistance;
    }

    @Override
    public void m_8056_() { repath = 0; }

    @Override
    public void m_8037_() {
        // The leader moves, so the path is renewed every 10 ticks.
        if (--repath <= 0) {
            repath = 10;
            mob.m_21573_().m_5624_(leader, speed);
        }
    }

    @Override
    public void m_8041_() {
        leader = null;
        mob.m_21573_().m_26573_();
    }
}
