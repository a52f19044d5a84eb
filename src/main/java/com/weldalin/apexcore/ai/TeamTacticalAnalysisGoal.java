/*
 * Lets MEMBER and EDGE squad mobs feed team-level awareness on two independent timers: one runs
 * EnemyRecoveryAwareness.observe, the other, a jittered 40-tick interval, records intel about an
 * enemy-team target and may report a threat with a suggested order. m_8036_ passes only when at
 * least one timer is due, m_8056_ reschedules whichever were due and runs the matching work, and
 * m_8045_ returning false limits each activation to a single pass.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.SquadIntel;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Analyzes tactical situations and broadcasts advice or passive intel.
 *
 * <p>Recovery awareness and the legacy 40-tick heuristic run on separate, throttled intervals.
 */
public class TeamTacticalAnalysisGoal extends Goal {
    private final Mob mob;
    /**
     * World-time deadlines for the two checks; 0 makes both due on the first poll.
     */
    private long nextRecoveryCheckTick = 0L;
    private long nextLegacyCheckTick = 0L;

    public TeamTacticalAnalysisGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_()) return false;
        long now = mob.m_9236_().m_46467_();
        // Returns early only when neither deadline has passed; either one being due is enough.
        if (now < nextRecoveryCheckTick && now < nextLegacyCheckTick) return false;
        try {
            if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        } catch (Throwable t) {
            return false;
        }
        try {
            TeamRole role = TeamManager.getRole(mob.m_20148_());
            // Only MEMBER and EDGE proceed; any other role, and any Throwable from the role
            // lookup, blocks the goal.
            if (role == TeamRole.LEADER || role == TeamRole.DESERTER) {
                return false;
            }
            if (role == TeamRole.MEMBER || role == TeamRole.EDGE) return true;
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void m_8056_() {
        long now = mob.m_9236_().m_46467_();
        boolean recoveryDue = now >= nextRecoveryCheckTick;
        boolean legacyDue = now >= nextLegacyCheckTick;
        if (recoveryDue) {
            // Deadlines advance before the work runs, so an exception in observe or
            // performAnalysis still waits a full interval.
            nextRecoveryCheckTick = now + SoundAttractHelper.getStealthCheckIntervalTicks();
        }
        if (legacyDue) {
            // Example: now 1000 with a random 7 schedules the next analysis at 1047, spreading
            // mobs' analyses across ticks.
            nextLegacyCheckTick = now + 40L + mob.m_217043_().m_188503_(20);
        }

        try {
            int tid = TeamManager.getTeamId(mob.m_20148_());
            // Recovery observation needs a positive team id; performAnalysis checks its own.
            if (recoveryDue && tid > 0) {
                EnemyRecoveryAwareness.observe(mob, tid, now);
            }
            if (legacyDue) {
                performAnalysis(now);
            }
        } catch (Throwable ignored) {
        }
    }

    private void performAnalysis(long now) {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return;

        int tid = TeamManager.getTeamId(mob.m_20148_());
        if (tid <= 0) return;

        // 1. Context Gathering - Basic tactical awareness
        int targetTid = TeamManager.getTeamId(target.m_20148_());
        // Intel is recorded only for targets on another positive team; teamless and same-team
        // targets are skipped, though the suggestion step still runs.
        if (targetTid > 0 && targetTid != tid) {
            // Feed tactical intel to TeamBattlefieldMemory
            int weakTarget = target.m_21223_() <= target.m_21233_() * 0.35f ? 1 : 0;

            TeamBattlefieldMemory.recordSquadIntel(new SquadIntel(
                tid,
                targetTid,
                Set.of(target.m_20148_()),
                1,
                0,
                weakTarget,
                target.m_20182_(),
                now,
                now,
                0.75
            ));
        }

        // 2. Tactical Suggestion
        TeamOrders.Order suggestion = TeamOrders.Order.NONE;
        // The first matching test wins: onslaught, then pincer, then ambush; with none, no threat
        // is reported.
        if (TeamOrders.shouldSuggestOnslaught(mob, target)) {
            suggestion = TeamOrders.Order.ONSLAUGHT;
        } else if (TeamOrders.shouldSuggestPincer(mob, target)) {
            suggestion = TeamOrders.Order.PINCER;
        } else if (TeamOrders.shouldSuggestAmbush(mob, target)) {
            suggestion = TeamOrders.Order.AMBUSH;
        }

        // 3. Feedback (Report threats and suggestions)
        if (suggestion != TeamOrders.Order.NONE) {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.debug(
                    "[Tactical] {} suggesting {} against {}", mob.m_7755_().getString(),
                    suggestion, target.m_7755_().getString());
            }

            // Report the threat together with the suggested order
            TeamOrders.reportThreat(tid, target.m_20182_(), target.m_7755_().getString(), now,
                    target.m_20148_(), suggestion);
        }
    }

    @Override
    public boolean m_8045_() {
        return false; // One-shot goal per poll
    }
}
