// Stand-in for com.example.soundattract.ai.FollowerEdgeRelayGoal (Sound Attract mod, not the real one): an edge
// member stays on the rim of its group, within relay distance of the leader but not at its side.
package com.example.soundattract.ai;

import net.minecraft.world.entity.Mob;

public class FollowerEdgeRelayGoal extends GroupFollowGoal {
    public FollowerEdgeRelayGoal(Mob mob, double speed) { super(mob, speed, 16.0, 12.0); }
}
