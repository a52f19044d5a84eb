package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.cortex.strongpoint.RangedCapabilityResolverV1;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.team.MeleeEntryPolicy;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Melee members close in to finish the team's target: a downed or badly hurt enemy, or any target
 * while the team's entry commit (pincer/melee-finish or suppression window) is open. The strike
 * itself is the mob's own melee attack; this goal takes the MELEE_FINISH task (which exempts it
 * from the ranged hold-fire) and runs it in.
 */
public class TeamMeleeFinishGoal extends Goal {
    static final double MAX_RANGE = 24.0;
    /** A target at or under this share of its health counts as finishable. */
    static final float WEAK_HEALTH_FRACTION = 0.3f;
    static final double SPEED = 1.2;
    private static final int MAX_TICKS = 200;
    private static final int REPATH_TICKS = 10;

    private final Mob mob;
    private LivingEntity target;
    private int ticks;

    public TeamMeleeFinishGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!eligible()) return false;
        LivingEntity t = resolveTarget();
        if (t == null || !finishable(t)) return false;
        target = t;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return target != null && target.m_6084_() && ticks < MAX_TICKS && eligible()
                && mob.m_20280_(target) <= MAX_RANGE * MAX_RANGE && finishable(target);
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        SquadCoordinator.assignTask(mob, SquadCoordinator.TaskType.MELEE_FINISH);
        if (mob.m_6779_(target)) mob.m_6710_(target);
        mob.m_21561_(true);
        mob.m_21573_().m_5624_(target, SPEED);
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
        if (++ticks % REPATH_TICKS == 0 || mob.m_21573_().m_26571_()) {
            mob.m_21573_().m_5624_(target, SPEED);
        }
    }

    @Override
    public void m_8041_() {
        if (SquadCoordinator.getTask(mob.m_20148_()) == SquadCoordinator.TaskType.MELEE_FINISH) {
            SquadCoordinator.assignTask(mob, SquadCoordinator.TaskType.NONE);
        }
        mob.m_21573_().m_26573_();
        target = null;
    }

    /** Non-leader, melee-only members of a working team that are not themselves down. */
    private boolean eligible() {
        if (!mob.m_6084_() || DownedManager.isDowned(mob)) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        boolean hasRanged = RangedCapabilityResolverV1.resolve(mob).hasRangedWeapon();
        return MeleeEntryPolicy.canUseMeleeFinish(TeamManager.getRole(mob.m_20148_()), TeamManager.isDumbTeam(teamId), hasRanged);
    }

    /** The mob's own target, else the team's primary target. */
    private LivingEntity resolveTarget() {
        LivingEntity t = mob.m_5448_();
        if (valid(t)) return t;
        UUID primary = SquadCoordinator.getPrimaryTargetUuid(TeamManager.getTeamId(mob.m_20148_()));
        if (primary != null && mob.m_9236_() instanceof ServerLevel sl) {
            Entity e = sl.m_8791_(primary);
            if (e instanceof LivingEntity le && valid(le)) return le;
        }
        return null;
    }

    private boolean valid(LivingEntity t) {
        if (t == null || !t.m_6084_() || t == mob || t.m_9236_() != mob.m_9236_()) return false;
        if (SuppressionDummyUtil.isSuppressionDummy(t)) return false;
        if (TeamManager.getTeamId(t.m_20148_()) == TeamManager.getTeamId(mob.m_20148_())) return false;
        return mob.m_20280_(t) <= MAX_RANGE * MAX_RANGE;
    }

    private boolean finishable(LivingEntity t) {
        if (DownedManager.isDowned(t)) return true;
        if (t.m_21233_() > 0.0f && t.m_21223_() <= t.m_21233_() * WEAK_HEALTH_FRACTION) return true;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        long now = mob.m_9236_().m_46467_();
        boolean pincerCommit = SquadCoordinator.isCommitWindowActive(teamId, SquadCoordinator.TaskType.MELEE_FINISH, now)
                || SquadCoordinator.isCommitWindowActive(teamId, SquadCoordinator.TaskType.PINCER, now);
        boolean suppressionCommit = SquadCoordinator.isCommitWindowActive(teamId, SquadCoordinator.TaskType.SUPPRESS, now);
        // The lane is clear when nothing solid stands between the mob and the target.
        boolean laneSafe = DetectionUtil.hasSmartLineOfSight(mob, t);
        return MeleeEntryPolicy.isEntryGateOpen(pincerCommit, suppressionCommit, laneSafe, true);
    }
}
