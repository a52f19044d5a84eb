// Stand-in for com.example.soundattract.ai.FollowLeaderGoal (Sound Attract mod, not the real one): a group member
// keeps within a few blocks of its leader.
package com.example.soundattract.ai;

import net.minecraft.world.entity.Mob;

public class FollowLeaderGoal extends GroupFollowGoal {
    public FollowLeaderGoal(Mob mob, double speed) { super(mob, speed, 6.0, 3.0); }
}
