/*
 * Goal that keeps a mob at its assigned anchor while its team holds a CONTAIN strongpoint lease.
 * m_8036_ records the lease generation it started under. m_8045_ keeps the goal running only while
 * that same generation still validates for this mob and the lease still assigns it, so a replaced
 * lease ends the goal. Each m_8037_ call re-reads the assignment and paths to the anchor when
 * movement is allowed.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointAssignment;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointPlanLease;
import com.weldalin.apexcore.team.TeamManager;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class TeamContainGoal extends Goal {
    private final Mob mob;
    private long generation;

    public TeamContainGoal(Mob mob) {
        this.mob = mob;
        // No flags are claimed, so this goal does not block other goals through the goal
        // selector's flag locking.
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
        if (lease == null || lease.option() != StrongpointOption.CONTAIN) return false;
        // Stored before validation so that m_8045_ checks against the generation this run started
        // with.
        generation = lease.generation();
        return StrongpointLeaseManager.validateGeneration(teamId, mob.m_20148_(), StrongpointOption.CONTAIN, generation)
                && lease.assignment(mob.m_20148_()) != null;
    }

    @Override
    public boolean m_8045_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
        return StrongpointLeaseManager.validateGeneration(teamId, mob.m_20148_(), StrongpointOption.CONTAIN, generation)
                && lease != null
                && lease.assignment(mob.m_20148_()) != null;
    }

    @Override
    public void m_8037_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
        if (lease == null) return;
        StrongpointAssignment assignment = lease.assignment(mob.m_20148_());
        if (assignment == null) return;
        BlockPos anchor = assignment.anchor();

        // Don't move to the anchor while engaging a live target.
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return;
        if (!StrongpointLeaseManager.canDriveAssignedNavigation(mob, Vec3.m_82512_(anchor))) return;
        // 2.25 is 1.5 squared; within that squared distance of the anchor the mob counts as
        // already in place and no new path is made.
        if (mob.m_20183_().m_123331_(anchor) <= 2.25D) return;

        // A null path means the anchor is unreachable this call. Navigation is left as it is and
        // the attempt repeats on the next call.
        Path path = mob.m_21573_().m_7864_(anchor, 0);
        if (path == null) return;
        mob.m_21573_().m_26536_(path, 1.0D);
    }
}
