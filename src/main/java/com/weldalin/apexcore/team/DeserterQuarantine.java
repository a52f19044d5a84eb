/*
 * Takes a mob out of team play and later puts its state back. apply runs a chain of calls on the
 * mob, each in its own try so one failure does not stop the rest. It clears the two revive tags,
 * cancels revives involving the mob and clears its downed state, then strips the managed team
 * goals. restore reads two persistent flags, calls m_21557_(false) only when
 * shouldClearNoAiOnRestore allows, and then handles both flag keys.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.ai.DownedCrawlToCoverGoal;
import com.weldalin.apexcore.ai.DownedReviveAllyGoal;
import com.weldalin.apexcore.ai.EdgeClearReportGoal;
import com.weldalin.apexcore.ai.EdgeReportThreatGoal;
import com.weldalin.apexcore.ai.FallbackFleeUnseenAttackerGoal;
import com.weldalin.apexcore.ai.LookAtLastAttackerGoal;
import com.weldalin.apexcore.ai.LookAtSoundGoal;
import com.weldalin.apexcore.ai.MobLeaderDirectiveGoal;
import com.weldalin.apexcore.ai.MovementAbilityGoal;
import com.weldalin.apexcore.ai.TeamAmbushGoal;
import com.weldalin.apexcore.ai.TeamEnemyTargetGoal;
import com.weldalin.apexcore.ai.TeamFearSuppressionGoal;
import com.weldalin.apexcore.ai.TeamFocusTargetGoal;
import com.weldalin.apexcore.ai.TeamLookoutGoal;
import com.weldalin.apexcore.ai.TeamMarchGoal;
import com.weldalin.apexcore.ai.TeamMeleeFinishGoal;
import com.weldalin.apexcore.ai.TeamOnslaughtGoal;
import com.weldalin.apexcore.ai.TeamPincerGoal;
import com.weldalin.apexcore.ai.TeamRegroupGoal;
import com.weldalin.apexcore.ai.TeamRetreatGoal;
import com.weldalin.apexcore.ai.TeamSuppressionGoal;
import com.weldalin.apexcore.ai.TeamTacticalAnalysisGoal;
import com.weldalin.apexcore.ai.TeamTriangulationGoal;
import com.weldalin.apexcore.ai.WorldBorderNudgeGoal;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.downed.ReviveManager;
import com.weldalin.apexcore.util.NbtKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

public final class DeserterQuarantine {
    private DeserterQuarantine() {}

    /**
     * True only for applied true with previous false, so a mob that already had NoAI before
     * quarantine keeps it.
     */
    public static boolean shouldClearNoAiOnRestore(boolean quarantineAppliedNoAi, boolean previousNoAi) {
        return quarantineAppliedNoAi && !previousNoAi;
    }

    /** Quarantine only suppresses AI goals and movement; it never sets NoAI on the mob. */
    public static boolean shouldApplyNoAiOnQuarantine() {
        return false;
    }

    public static void apply(Mob mob) {
        if (mob == null) return;
        try { mob.m_6710_(null); } catch (Throwable ignored) {}
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        try { mob.m_21566_().m_24988_(0.0F, 0.0F); } catch (Throwable ignored) {}
        try { mob.m_7910_(0.0F); } catch (Throwable ignored) {}
        try {
            Vec3 velocity = mob.m_20184_();
            // The middle velocity component is kept while the other two are zeroed.
            if (velocity != null) mob.m_20334_(0.0D, velocity.f_82480_, 0.0D);
        } catch (Throwable ignored) {}
        try { mob.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
        try { mob.m_20137_("tm_reviving_lock"); } catch (Throwable ignored) {}
        // Revives are cancelled by this mob's m_20148_() value before its downed state is cleared.
        try { ReviveManager.cancelRevivesInvolving(mob.m_20148_()); } catch (Throwable ignored) {}
        try { DownedManager.clearDowned(mob); } catch (Throwable ignored) {}
        removeManagedGoals(mob);
    }

    public static void restore(Mob mob) {
        if (mob == null) return;
        CompoundTag tag = NbtKeys.persistent(mob);
        boolean applied = tag.m_128471_("tm_deserter_quarantine_no_ai_applied");
        boolean previousNoAi = tag.m_128471_("tm_deserter_quarantine_previous_no_ai");
        if (shouldClearNoAiOnRestore(applied, previousNoAi)) {
            try { mob.m_21557_(false); } catch (Throwable ignored) {}
        }
        tag.m_128473_("tm_deserter_quarantine_no_ai_applied");
        tag.m_128473_("tm_deserter_quarantine_previous_no_ai");
    }

    /**
     * Both goal collections, f_21345_ and f_21346_, are handled the same way, each in its own try,
     * so a failure with the first still lets the second be cleaned.
     */
    public static void removeManagedGoals(Mob mob) {
        if (mob == null) return;
        try {
            // Matches are gathered first and removed in a second loop, so the collection being
            // walked is not changed mid-iteration.
            List<Goal> toRemove = new ArrayList<>();
            for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
                Goal goal = wrapped.m_26015_();
                if (isManagedGoal(goal)) toRemove.add(goal);
            }
            for (Goal goal : toRemove) mob.f_21345_.m_25363_(goal);
        } catch (Throwable ignored) {}
        try {
            List<Goal> toRemove = new ArrayList<>();
            for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
                Goal goal = wrapped.m_26015_();
                if (isManagedGoal(goal)) toRemove.add(goal);
            }
            for (Goal goal : toRemove) mob.f_21346_.m_25363_(goal);
        } catch (Throwable ignored) {}
    }

    /**
     * Null is never managed. The listed classes match by instanceof, so their subclasses count
     * too. Any other goal counts only if its class name starts with the package prefix below,
     * which also covers nested packages.
     */
    private static boolean isManagedGoal(Goal goal) {
        if (goal == null) return false;
        if (goal instanceof DownedCrawlToCoverGoal
                || goal instanceof DownedReviveAllyGoal
                || goal instanceof EdgeClearReportGoal
                || goal instanceof EdgeReportThreatGoal
                || goal instanceof FallbackFleeUnseenAttackerGoal
                || goal instanceof LookAtLastAttackerGoal
                || goal instanceof LookAtSoundGoal
                || goal instanceof MobLeaderDirectiveGoal
                || goal instanceof MovementAbilityGoal
                || goal instanceof TeamAmbushGoal
                || goal instanceof TeamEnemyTargetGoal
                || goal instanceof TeamFearSuppressionGoal
                || goal instanceof TeamFocusTargetGoal
                || goal instanceof TeamLookoutGoal
                || goal instanceof TeamMarchGoal
                || goal instanceof TeamMeleeFinishGoal
                || goal instanceof TeamOnslaughtGoal
                || goal instanceof TeamPincerGoal
                || goal instanceof TeamRegroupGoal
                || goal instanceof TeamRetreatGoal
                || goal instanceof TeamSuppressionGoal
                || goal instanceof TeamTacticalAnalysisGoal
                || goal instanceof TeamTriangulationGoal
                || goal instanceof WorldBorderNudgeGoal) return true;
        String name = goal.getClass().getName();
        return name.startsWith("com.example.soundattract.ai.");
    }
}
