/*
 * Keeps an eligible team mob guarding a downed teammate while another mob revives it, taking the
 * target and reviver from ReviveRescueCoordinator. m_8036_ always asks the coordinator for a fresh
 * assignment; m_8045_ asks again only when no target is held or REFRESH_TICKS have passed, and
 * otherwise just confirms the assignment still holds. On the same cadence, and only when the team
 * tick budget allows, m_8037_ looks for a visible enemy near the downed target and engages it.
 * With no enemy found, it walks to a point SUPPORT_DISTANCE blocks beyond the target. Any attack
 * target or aggression it sets is recorded, so restoreOwnedState can hand back the mob's earlier
 * target when the assignment changes or m_8041_ runs.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.downed.ReviveManager;
import com.weldalin.apexcore.downed.ReviveRescueCoordinator;
import com.weldalin.apexcore.perf.TeamEnemyQueryCache;
import com.weldalin.apexcore.perf.TeamTickBudget;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.training.TrainingIsolation;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DownedReviveSupportGoal extends Goal {
    /**
     * Serves as the enemy query radius, and isVisibleThreat drops anything farther than this from
     * the downed target (squared distance over 576).
     */
    private static final double THREAT_RADIUS = 24.0D;
    /**
     * The mob stops walking once within this distance of the downed target (squared 36), and
     * defensivePosition places it this far out.
     */
    private static final double SUPPORT_DISTANCE = 6.0D;
    /**
     * Shared interval for re-querying the assignment and for threat scans, so each happens at most
     * once per four ticks per goal instance.
     */
    private static final long REFRESH_TICKS = 4L;

    private final Mob mob;
    private LivingEntity reviveTarget;
    private UUID reviverId;
    /**
     * The threat this goal set as the mob's attack target; restoreOwnedState only undoes the
     * change while the mob still targets exactly this entity.
     */
    private LivingEntity ownedTarget;
    /**
     * Snapshot of the mob's target and aggression, taken once before the first takeover so that
     * later retargets never overwrite it with the goal's own threat.
     */
    private LivingEntity previousTarget;
    private boolean targetOwned;
    private boolean aggressionOwned;
    private boolean previousAggressive;
    private long nextRefreshTick;
    /**
     * cachedThreat is reused between scans; threatScanComplete stays false until a scan has run,
     * and m_8037_ does nothing while it is false.
     */
    private long nextThreatScanTick;
    private LivingEntity cachedThreat;
    private boolean threatScanComplete;

    public DownedReviveSupportGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return refreshAssignment(true);
    }

    @Override
    public boolean m_8045_() {
        if (!isEligibleSupport()) return false;
        final long now = this.mob.m_9236_().m_46467_();
        // A missing target or an elapsed refresh interval triggers a full re-query; otherwise the
        // cheaper isAssigned check decides.
        if (this.reviveTarget == null || now >= this.nextRefreshTick) {
            return refreshAssignment(false);
        }
        if (this.mob.m_9236_() instanceof ServerLevel sl) {
            return ReviveRescueCoordinator.isAssigned(sl, this.mob, this.reviveTarget.m_20148_(), this.reviverId, now);
        }
        return false;
    }

    @Override
    public void m_8056_() {
        // Zeroing the scan tick makes the first m_8037_ scan at once; clearOwnership drops any
        // stale snapshot without touching the mob's current target.
        this.nextThreatScanTick = 0L;
        this.cachedThreat = null;
        this.threatScanComplete = false;
        clearOwnership();
    }

    @Override
    public void m_8037_() {
        if (!(this.mob.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (this.reviveTarget == null || this.reviverId == null) return;
        long now = this.mob.m_9236_().m_46467_();
        // The coordinator is rechecked every tick, so a reassigned or finished rescue stops
        // support work before the next refresh.
        if (!ReviveRescueCoordinator.isAssigned(serverLevel, this.mob, this.reviveTarget.m_20148_(), this.reviverId, now)) return;

        if (now >= this.nextThreatScanTick) {
            this.nextThreatScanTick = now + REFRESH_TICKS;
            // The scan tick has already moved forward, so a denied budget waits the full interval
            // (for example, a denial at tick 100 retries at 104), and the mob stays idle
            // meanwhile.
            if (!TeamTickBudget.tryConsume(serverLevel, teamId())) {
                this.threatScanComplete = false;
                return;
            }
            this.cachedThreat = findThreat(serverLevel, this.reviveTarget);
            this.threatScanComplete = true;
        }
        if (!this.threatScanComplete) return;

        if (this.cachedThreat != null) {
            engageThreat(this.cachedThreat);
            return;
        }

        LivingEntity current = this.mob.m_5448_();
        // A live target, whether from this goal or another, is left alone; repositioning only
        // happens when the mob has nothing to fight.
        if (current != null && current.m_6084_()) return;

        if (this.mob.m_20280_(this.reviveTarget) <= SUPPORT_DISTANCE * SUPPORT_DISTANCE) return;
        try {
            // A new path is issued only when m_21573_().m_26571_() returns true; an exception from
            // that check skips movement for this tick.
            if (!this.mob.m_21573_().m_26571_()) return;
        } catch (Throwable ignored) {
            return;
        }
        Vec3 position = defensivePosition(this.reviveTarget);
        com.weldalin.apexcore.ai.NavLimiter.maybeMoveTo(this.mob, position.f_82479_, position.f_82480_, position.f_82481_, 1.0D);
    }

    @Override
    public void m_8041_() {
        // Release the shared support assignment.
        if (this.reviveTarget != null) {
            // The support slot is released before the target reference is cleared, because the
            // release call needs the target's UUID.
            ReviveRescueCoordinator.releaseSupport(this.reviveTarget.m_20148_(), this.mob.m_20148_());
        }
        // This must run before the fields are reset, since restoreOwnedState reads ownedTarget and
        // the snapshot.
        restoreOwnedState();
        this.reviveTarget = null;
        this.reviverId = null;
        this.cachedThreat = null;
        this.threatScanComplete = false;
        this.nextRefreshTick = 0L;
    }

    private boolean refreshAssignment(boolean start) {
        if (!isEligibleSupport()) return false;
        if (!(this.mob.m_9236_() instanceof ServerLevel serverLevel)) return false;
        long now = this.mob.m_9236_().m_46467_();
        // Inside the refresh window, a held target is only revalidated; start=true always falls
        // through to a fresh coordinator query.
        if (!start && now < this.nextRefreshTick && this.reviveTarget != null) {
            return ReviveRescueCoordinator.isAssigned(serverLevel, this.mob, this.reviveTarget.m_20148_(), this.reviverId, now);
        }

        UUID old = this.reviveTarget == null ? null : this.reviveTarget.m_20148_();
        ReviveRescueCoordinator.Assignment assignment = ReviveRescueCoordinator.findAssignment(serverLevel, this.mob, now);
        this.nextRefreshTick = now + REFRESH_TICKS;
        if (assignment == null) {
            // The mob's earlier target is restored only if an assignment was actually held; with
            // no assignment the goal reports false.
            if (old != null) restoreOwnedState();
            this.reviveTarget = null;
            this.reviverId = null;
            return false;
        }
        // When the downed target changes, the old threat and snapshot belong to the previous
        // rescue, so they are undone and the next tick rescans.
        if (old != null && !old.equals(assignment.targetId)) {
            restoreOwnedState();
            this.cachedThreat = null;
            this.threatScanComplete = false;
            this.nextThreatScanTick = 0L;
        }
        // If the UUID no longer resolves to a LivingEntity in this level, the goal reports false
        // even though a reviver id was returned.
        this.reviveTarget = serverLevel.m_8791_(assignment.targetId) instanceof LivingEntity living ? living : null;
        this.reviverId = assignment.reviverId;
        return this.reviveTarget != null && this.reviverId != null;
    }

    /**
     * Rejects dead, m_21525_, or client-side mobs, downed mobs, and mobs the participation policy
     * bars; exceptions from the offscreen and tag checks are ignored.
     */
    private boolean isEligibleSupport() {
        if (this.mob == null || !this.mob.m_6084_() || this.mob.m_21525_() || this.mob.m_9236_().m_5776_()) return false;
        if (!DownedManager.isEnabled() || DownedManager.isDowned(this.mob)) return false;
        if (!TeamParticipationPolicy.canRevive(this.mob) || !TeamParticipationPolicy.canReceiveSquadTask(this.mob)) {
            return false;
        }
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) return false;
        } catch (Throwable ignored) {}
        long now = this.mob.m_9236_().m_46467_();
        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        // A mob that holds a revive claim is acting as a reviver, so it cannot also be a
        // supporter.
        return ReviveManager.getClaimedTargetByReviver(this.mob.m_20148_(), now) == null;
    }

    private void engageThreat(LivingEntity threat) {
        LivingEntity current = this.mob.m_5448_();
        // The mob is retargeted only when it has no live target, so a fight in progress is never
        // interrupted.
        if (current == null || !current.m_6084_()) {
            if (!this.targetOwned) {
                this.previousTarget = current;
                this.previousAggressive = this.mob.m_5912_();
            }
            this.mob.m_6710_(threat);
            this.ownedTarget = threat;
            this.targetOwned = true;
            // Aggression is forced on and marked owned only if the mob was not already aggressive,
            // so restore returns it to false rather than overriding a prior true.
            if (!this.previousAggressive) {
                this.mob.m_21561_(true);
                this.aggressionOwned = true;
            }
        }
        try {
            this.mob.m_21563_().m_24960_(threat, 30.0F, 30.0F);
        } catch (Throwable ignored) {}
    }

    /**
     * Priority order: the mob's current target, then the downed target's last attacker, then the
     * nearby visible enemy closest to the downed target by squared distance.
     */
    private LivingEntity findThreat(ServerLevel serverLevel, LivingEntity target) {
        int teamId = teamId();
        LivingEntity existing = this.mob.m_5448_();
        if (isVisibleThreat(existing, target, teamId)) return existing;
        LivingEntity attacker = target.m_21188_();
        if (isVisibleThreat(attacker, target, teamId)) return attacker;
        List<LivingEntity> nearby = nearbyEnemies(serverLevel, target.m_20182_(), teamId);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : nearby) {
            if (!isVisibleThreat(candidate, target, teamId)) continue;
            double distance = target.m_20280_(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Tries the team enemy cache, then the per-tick living-entity cache, then a direct world
     * query; a config read failure counts as that cache being disabled.
     */
    private List<LivingEntity> nearbyEnemies(ServerLevel serverLevel, Vec3 center, int teamId) {
        boolean cacheEnabled = false;
        try {
            cacheEnabled = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
        } catch (Throwable ignored) {}
        if (cacheEnabled) {
            return TeamEnemyQueryCache.getEnemies(serverLevel, teamId, center, THREAT_RADIUS, 16, 512);
        }
        boolean livingCacheEnabled = false;
        try {
            livingCacheEnabled = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {}
        if (livingCacheEnabled) {
            return TickEntityQueryCache.getLiving(serverLevel, center, THREAT_RADIUS, 16, 512);
        }
        double radius = THREAT_RADIUS;
        // A cube 48 blocks wide around the centre; its corners reach past THREAT_RADIUS, but
        // isVisibleThreat filters by true distance.
        AABB area = new AABB(
                center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        return serverLevel.m_6443_(LivingEntity.class, area, entity -> entity != null && entity.m_6084_());
    }

    private boolean isVisibleThreat(LivingEntity candidate, LivingEntity target, int teamId) {
        if (candidate == null || !candidate.m_6084_() || candidate == target) return false;
        if (!TeamManager.isValidEnemyForTeam(teamId, candidate)) return false;
        if (TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, candidate)) return false;
        // Distance is measured from the downed target, not from this mob.
        if (target.m_20280_(candidate) > THREAT_RADIUS * THREAT_RADIUS) return false;
        try {
            // Either detection check is enough; an exception counts as not visible.
            return DetectionUtil.isSeenBy(this.mob, candidate) || DetectionUtil.hasSmartLineOfSight(this.mob, candidate);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Places the point on the far side of the target from its live attacker, or from this mob if
     * there is none, flattened to the horizontal. For example, target (0,64,0) and attacker
     * (10,64,0) give away=(-10,0,0) and a point of (-6,64,0).
     */
    private Vec3 defensivePosition(LivingEntity target) {
        Vec3 center = target.m_20182_();
        Vec3 away = center.m_82546_(this.mob.m_20182_());
        LivingEntity attacker = target.m_21188_();
        if (attacker != null && attacker.m_6084_()) away = center.m_82546_(attacker.m_20182_());
        // Guards a zero vector when the mob or attacker stands on the target's position by falling
        // back to the +X direction.
        if (away.m_82556_() < 1.0E-6D) away = new Vec3(1.0D, 0.0D, 0.0D);
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_).m_82541_();
        return center.m_82549_(away.m_82490_(SUPPORT_DISTANCE));
    }

    /**
     * Forgets ownership without touching the mob, for cases where nothing needs to be handed back.
     */
    private void clearOwnership() {
        this.ownedTarget = null;
        this.previousTarget = null;
        this.targetOwned = false;
        this.aggressionOwned = false;
        this.previousAggressive = false;
    }

    private void restoreOwnedState() {
        // If another goal has retargeted the mob since, its choice stands and only the bookkeeping
        // is dropped.
        if (!this.targetOwned || this.mob.m_5448_() != this.ownedTarget) {
            clearOwnership();
            return;
        }
        // A dead or missing earlier target is replaced with null rather than being restored.
        LivingEntity restoreTarget = this.previousTarget != null && this.previousTarget.m_6084_() ? this.previousTarget : null;
        this.mob.m_6710_(restoreTarget);
        if (this.aggressionOwned) this.mob.m_21561_(this.previousAggressive);
        clearOwnership();
    }

    private int teamId() {
        return TeamManager.getTeamId(this.mob.m_20148_());
    }
}
