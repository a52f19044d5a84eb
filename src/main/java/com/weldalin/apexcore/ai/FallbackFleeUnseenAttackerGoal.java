/*
 * A movement goal for a mob hurt by an attacker it cannot see: it picks a retreat point and walks
 * there until the attacker comes into view or the path ends. Destinations are tried in this order:
 * the nearest eligible teammate (when that priority is on), solo cover away from the attacker, the
 * living team leader, then a random spot away from the attacker. Starting faces the attacker and
 * reports it to team orders and battlefield memory. Each tick counts time spent far from the
 * leader and may turn the mob into a DESERTER.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.integration.SoundAttractIntegrator;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.EnemyContact;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class FallbackFleeUnseenAttackerGoal extends Goal {
    protected final Mob mob;
    private final double speedModifier;
    /**
     * The destination is written by the start check and read when the goal starts.
     */
    private double wantedX, wantedY, wantedZ;
    /**
     * The attacker is captured in the start check and cleared when the goal stops.
     */
    private LivingEntity attacker;
    /**
     * Counts consecutive ticks beyond the deserter distance from the leader.
     */
    private int tooFarTicks = 0; 
    
    public FallbackFleeUnseenAttackerGoal(Mob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        // Only MOVE is claimed, so goals with other flags can run alongside.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /**
     * Needs a PathfinderMob that is not downed, plus a live, non-downed last attacker that the mob
     * does not currently see. The reaction controller must also allow fleeing.
     */
    @Override
    public boolean m_8036_() {
        if (!(mob instanceof PathfinderMob)) return false;

        if (DownedManager.isDowned(mob)) return false;

        attacker = mob.m_21188_();
        if (attacker == null || !attacker.m_6084_()) return false;

        if (DownedManager.isDowned(attacker)) return false;

        if (DetectionUtil.isSeenBy(mob, attacker)) return false;

        if (!ReactionController.canReactToFlee(mob)) return false;
            
        boolean seekTeammates = TeamConfig.COMMON.fleeSeekTeammatePriority.get();

        if (seekTeammates) {
            int tid = TeamManager.getTeamId(mob.m_20148_());
            // With no team, or no teammate in range, the search falls through to cover.
            if (tid > 0) {
                double searchRadius = TeamConfig.COMMON.fleeSeekTeammateRadius.get();
                LivingEntity nearestTeammate = findNearestTeammate(tid, searchRadius);
                if (nearestTeammate != null) {
                    this.wantedX = nearestTeammate.m_20185_();
                    this.wantedY = nearestTeammate.m_20186_();
                    this.wantedZ = nearestTeammate.m_20189_();
                    return true;
                }
            }
        }

        double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
        int minBlock = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
        Vec3 cover = TacticalCoverPlanner.findSoloCover(mob, TacticalCoverPlanner.Mode.FLEE, mob.m_20182_(), attacker.m_20182_(), radius, minBlock, samples)
                .map(TacticalCoverPlanner.CoverPlan::position).orElse(null);
        
        if (cover != null) {
            wantedX = cover.f_82479_; wantedY = cover.f_82480_; wantedZ = cover.f_82481_;
            return true;
        }

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        var leader = TeamManager.getLeaderEntity(teamId);
        // The leader != mob check keeps a leader from fleeing to itself.
        if (leader != null && leader != mob && leader.m_6084_()) {
            wantedX = leader.m_20185_();
            wantedY = leader.m_20186_();
            wantedZ = leader.m_20189_();
            return true;
        }

        Vec3 fleePos = DefaultRandomPos.m_148407_((PathfinderMob)mob, 16, 7, attacker.m_20182_());
        // If no random spot is found the policy decides, and the wanted coordinates keep their
        // earlier values.
        if (fleePos == null) return FleeFallbackPolicy.shouldKeepFleeing(true, false);
        
        wantedX = fleePos.f_82479_;
        wantedY = fleePos.f_82480_;
        wantedZ = fleePos.f_82481_;
        return FleeFallbackPolicy.shouldKeepFleeing(true, true);
    }

    /**
     * Returns the teammate at the smallest squared distance, or null outside a ServerLevel or when
     * none qualifies.
     */
    private LivingEntity findNearestTeammate(int teamId, double radius) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;

        AABB box = mob.m_20191_().m_82400_(radius);
        boolean usePerfCache = false;
        try {
            usePerfCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {}

        List<LivingEntity> candidates;
        if (usePerfCache) {
            // The cached list gets the box, downed and team checks in the loop below, while the
            // direct query applies them in its predicate.
            candidates = TickEntityQueryCache.getLiving(sl, mob.m_20182_(), radius, 16, 512);
        } else {
            candidates = sl.m_6443_(LivingEntity.class, box, e ->
                    e != mob && e.m_6084_() && !DownedManager.isDowned(e) && TeamManager.getTeamId(e.m_20148_()) == teamId);
        }
        if (candidates.isEmpty()) return null;
        LivingEntity best = null; double bestD2 = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            if (e == null || !e.m_6084_() || e == mob) continue;
            if (usePerfCache && !e.m_20191_().m_82381_(box)) continue;
            // If the downed check throws, the candidate is kept; if the team lookup throws, it is
            // dropped.
            try { if (DownedManager.isDowned(e)) continue; } catch (Throwable ignored) {}
            try { if (TeamManager.getTeamId(e.m_20148_()) != teamId) continue; } catch (Throwable ignored) { continue; }
            double d2 = mob.m_20280_(e);
            if (d2 < bestD2) { bestD2 = d2; best = e; }
        }
        return best;
    }

    /**
     * The facing and reporting steps are guarded separately, so a failure in either still leaves
     * the move order in place.
     */
    @Override
    public void m_8056_() {
        if (attacker != null && attacker.m_6084_()) {
            try { mob.m_21563_().m_24960_(attacker, 30.0f, 30.0f); } catch (Throwable ignored) {}
            try {
                double dx = attacker.m_20185_() - mob.m_20185_();
                double dz = attacker.m_20189_() - mob.m_20189_();
                // For example, an attacker straight along +Z (dx 0, dz 1) gives atan2 of 90
                // degrees and a yaw of 0.
                float yaw = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
                mob.m_146922_(yaw);
                mob.m_5618_(yaw);
                mob.m_5616_(yaw);
            } catch (Throwable ignored) {}
            try {
                int tid = TeamManager.getTeamId(mob.m_20148_());
                if (tid > 0) {
                    long now = mob.m_9236_().m_46467_();
                    TeamOrders.reportThreat(tid, attacker, now);
                    // Recorded as a DAMAGE contact with the attacker's own team id and the mob's
                    // current dimension.
                    TeamBattlefieldMemory.recordEnemySeen(
                            tid,
                            attacker.m_20148_(),
                            TeamManager.getTeamId(attacker.m_20148_()),
                            mob.m_9236_().m_46472_().m_135782_().toString(),
                            attacker.m_20182_(),
                            mob.m_20148_(),
                            now,
                            EnemyContact.Source.DAMAGE,
                            0.65D);
                }
            } catch (Throwable ignored) {}
        }

        TacticalCoverPlanner.moveToCover(mob, new Vec3(wantedX, wantedY, wantedZ), speedModifier);
    }

    /**
     * When the attacker becomes visible, the mob targets it if it can attack it, stops navigating
     * and ends the goal. Otherwise the goal runs until the path finishes.
     */
    @Override
    public boolean m_8045_() {
        if (DownedManager.isDowned(mob)) return false;
        if (attacker == null || !attacker.m_6084_()) return false;
        if (DetectionUtil.isSeenBy(mob, attacker)) {
            if (mob.m_6779_(attacker)) mob.m_6710_(attacker);
            mob.m_21573_().m_26573_();
            return false;
        }
        return !mob.m_21573_().m_26571_();
    }

    /**
     * Resetting the counter keeps distance ticks from carrying over between flee runs.
     */
    @Override
    public void m_8041_() {
        attacker = null;
        tooFarTicks = 0;
    }

    /**
     * Without a ServerLevel, a team or a living leader, the tick returns early and leaves the
     * counter untouched.
     */
    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;

        var leader = TeamManager.getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) return;

        boolean autoPromote = false;
        try { autoPromote = TeamConfig.COMMON.deserterAutoPromoteByDistance.get(); } catch (Throwable ignored) {}
        // With auto-promotion off the counter resets, so re-enabling it starts from zero.
        if (!autoPromote) {
            tooFarTicks = 0;
            return;
        }
        double thresholdBlocks = TeamConfig.COMMON.deserterDistanceThreshold.get();
        int grace = TeamConfig.COMMON.deserterGraceTicks.get();
        // A non-positive threshold or grace skips promotion and leaves the counter as it is.
        if (thresholdBlocks <= 0 || grace <= 0) return;

        double d2 = mob.m_20280_(leader);
        // With a 32-block threshold, a squared distance above 1024 adds a tick; anything at or
        // inside it resets the count.
        if (d2 > thresholdBlocks * thresholdBlocks) tooFarTicks++;
        else tooFarTicks = 0;

        // With a grace of 100, promotion is considered after 100 consecutive far ticks. The policy
        // receives the real distance, and the counter restarts after a promotion.
        if (tooFarTicks >= grace && FleeFallbackPolicy.shouldPromoteDeserterByDistance(autoPromote, true, tooFarTicks, grace, thresholdBlocks, Math.sqrt(d2))) {
            TeamManager.changeRole(null, mob.m_20148_(), teamId, TeamRole.DESERTER);
            SoundAttractIntegrator.setDeserter(level, mob, true);
            tooFarTicks = 0;
        }
    }
}
