// Stand-in for com.example.soundattract.ai.LeaderAttractionGoal (Sound Attract mod, not the real one): the attraction
// goal for group leaders; the followers come along through FollowLeaderGoal.
package com.example.soundattract.ai;

import net.minecraft.world.entity.Mob;

public class LeaderAttractionGoal extends AttractionGoal {
    public LeaderAttractionGoal(Mob mob, double speed) { super(mob, speed); }

    @Override
    public boolean m_8036_() { return MobGroupManager.isLeader(mob) && super.m_8036_(); }
}
