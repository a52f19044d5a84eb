/*
 * Lets a team mob sit out while a sound-fear goal runs during an active squad phase, and stops
 * melee mobs from attacking suppression dummies meanwhile. The goal starts and continues only if
 * the mob has a positive team id, is a squad participant, its team's phase is FOCUS, SUPPRESSION,
 * PINCER or RETREAT, and another running goal's class name matches the fear pattern. While it runs
 * it holds the MOVE and LOOK flags. Each tick it drops a suppression-dummy target from any mob
 * that is not a RangedAttackMob.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;

/**
 * Runs while a fear goal is active during squad coordination phases, holding
 * movement and look control and stopping melee mobs from targeting suppression dummies.
 */
public class TeamFearSuppressionGoal extends Goal {

    private final Mob mob;

    /** Whether this goal is currently running. */
    private boolean wasActive = false;

    public TeamFearSuppressionGoal(Mob mob) {
        this.mob = mob;
        // Claiming MOVE and LOOK makes goals that need either flag conflict with this one while it
        // runs.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Zero or negative team ids mean no team, so the goal never starts for unteamed mobs.
        if (teamId <= 0) return false;
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        if (!isActiveCoordinationPhase(teamId)) return false;

        // Check whether a fear goal from fear_of_sound is running.
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            // Only goals that are currently running count; merely registered fear goals are
            // ignored.
            if (!wrapped.m_7620_()) continue;
            net.minecraft.world.entity.ai.goal.Goal g = wrapped.m_26015_();
            String name = g.getClass().getName();
            // Either the exact class name matches, or a name containing "fear_of_sound",
            // containing "fear" in any case and ending in "Goal", so a class named
            // "x.fear_of_sound.PanicGoal" also qualifies.
            if (name.equals("com.example.fear_of_sound.ai.FearGoal")
                || (name.contains("fear_of_sound") && name.toLowerCase().contains("fear") && name.endsWith("Goal")))
                return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // The start conditions are checked again here, so the goal ends when the phase changes or
        // the fear goal stops.
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0 || !isActiveCoordinationPhase(teamId)) return false;
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (!wrapped.m_7620_()) continue;
            net.minecraft.world.entity.ai.goal.Goal g = wrapped.m_26015_();
            String name = g.getClass().getName();
            if (name.equals("com.example.fear_of_sound.ai.FearGoal")
                || (name.contains("fear_of_sound") && name.toLowerCase().contains("fear") && name.endsWith("Goal")))
                return true;
        }
        return false;
    }

    @Override
    public void m_8056_() {
        wasActive = true;
    }

    @Override
    public void m_8037_() {
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return;
        preventMeleeSuppressionTargeting();
    }

    @Override
    public void m_8041_() {
        wasActive = false;
    }

    private boolean isTeamManagementGoal(net.minecraft.world.entity.ai.goal.Goal goal) {
        if (goal instanceof TeamFearSuppressionGoal) {
            return false;
        }

        String packageName = goal.getClass().getPackage().getName();
        return packageName.startsWith("com.weldalin.apexcore.ai");
    }

    private void preventMeleeSuppressionTargeting() {
        // Ranged mobs keep dummy targets; only melee mobs are redirected.
        if (this.mob instanceof RangedAttackMob) return;

        LivingEntity target = this.mob.m_5448_();
        if (target == null) return;
        if (!SuppressionDummyUtil.isSuppressionDummy(target)) return;

        // Clearing the target alone would leave the mob aggressive and still pathing, so both are
        // reset, each guarded so one failure does not skip the other.
        this.mob.m_6710_(null);
        try {
            this.mob.m_21561_(false);
        } catch (Throwable ignored) {}
        try {
            this.mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {}
    }

    private static boolean isActiveCoordinationPhase(int teamId) {
        // Any other phase, or whatever getPhase returns for a team without one, counts as
        // inactive.
        SquadCoordinator.Phase phase = SquadCoordinator.getPhase(teamId);
        return phase == SquadCoordinator.Phase.FOCUS
            || phase == SquadCoordinator.Phase.SUPPRESSION
            || phase == SquadCoordinator.Phase.PINCER
            || phase == SquadCoordinator.Phase.RETREAT;
    }
}
