package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.team.FireDisciplinePolicy;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TacticalReadinessPolicy;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Head-of-tick gate for the ranged/gun attack goals: gathers the live team state (friendlies in the
 * lane, the melee-finish entry commit, the shooter's squad task) and asks FireDisciplinePolicy.
 */
public final class FireDisciplineController {
    /** A teammate this close to the line of fire makes the lane unsafe. */
    static final double LANE_CLEARANCE = 1.0;

    private FireDisciplineController() {}

    /** True when the mob must hold fire this tick (the caller cancels the attack tick). */
    public static boolean applyHoldFire(Mob mob) {
        if (mob == null || !mob.m_6084_() || mob.m_9236_() == null) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;

        long now = mob.m_9236_().m_46467_();
        boolean targetIsDummy = SuppressionDummyUtil.isSuppressionDummy(target);
        // The melee-finish window is the entry commit: melee members are closing in on the target.
        boolean commitActive = SquadCoordinator.isCommitWindowActive(teamId, SquadCoordinator.TaskType.MELEE_FINISH, now);
        Vec3 from = mob.m_20299_(1.0f);
        Vec3 to = target.m_20299_(1.0f);
        boolean laneSafe = TacticalReadinessPolicy.isLaneSafe(from, to, friendlyPositions(mob, target, teamId), LANE_CLEARANCE);
        return FireDisciplinePolicy.shouldHoldFire(commitActive, laneSafe, targetIsDummy,
                SquadCoordinator.getTask(mob.m_20148_()), commitActive ? SquadCoordinator.TaskType.MELEE_FINISH : null);
    }

    /** Mid-body positions of live teammates other than the shooter and the target. */
    private static List<Vec3> friendlyPositions(Mob shooter, LivingEntity target, int teamId) {
        List<Vec3> out = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, e -> {
            if (e == null || e == shooter || e == target || !e.m_6084_() || e.m_9236_() != shooter.m_9236_()) return;
            out.add(e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0));
        });
        return out;
    }
}
