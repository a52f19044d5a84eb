/*
 * Drives a team mob toward the team's latest reported threat, or toward a battlefield anchor,
 * while the team's order is ONSLAUGHT, and backs off once the mob holds a live target of its own.
 * The start check resolves the threat record, its entity and the anchor into fields that the start
 * step, the per-tick step and the continue check then reuse and refresh. Each movement step first
 * tries a world-border nudge, then a flow-field step, then a node-router waypoint, toward a point
 * the tactical planner derives from the threat position. Attackers and nearby visible enemies
 * found on the way become the mob's target and are reported to the team threat record. Stopping
 * clears every cached field.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.TeamEnemyQueryCache;
import com.weldalin.apexcore.perf.TeamTickBudget;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.BattlefieldAnchorResolver;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the MOVE and LOOK flags set in the constructor, and yields to other goals by returning
 * false from its checks whenever the mob holds a live target.
 */
public class TeamOnslaughtGoal extends Goal {
    private final Mob mob;
    /**
     * Threat record this goal last acted on; the tick step compares its time with the fresh record
     * to decide whether to replan, and it stays null until the start check reads it.
     */
    private TeamOrders.ThreatInfo last;
    /**
     * Entity resolved from the threat UUID, or a nearby enemy picked by the periodic scan; when it
     * is alive and in the mob's level it overrides every other destination.
     */
    private LivingEntity targetEntity;
    // Unified fallback anchor used when no immediate seen enemy exists.
    private Vec3 tacticalAnchor;
    /**
     * Counts ticks since the start step; every 20th counted tick runs the enemy scan or
     * revalidates the threat entity.
     */
    private int staleCheckTicks = 0; // Throttle stale threat checks
    
    public TeamOnslaughtGoal(Mob mob) { this.mob = mob; this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    /**
     * Level time of the last failed UUID resolve; starting at -20 lets the first check pass, since
     * at time 0 the gap is 0 - (-20) = 20, which is not under the 20-tick cooldown.
     */
    private long lastLookupFailTick = -20L;

    /**
     * Start check: rejects downed or reviving mobs, disabled orders, mobs already holding a live
     * target, mobs with team id 0 or below, leaders, teams with a lookout order, teams not on
     * ONSLAUGHT, and mobs the reaction gate holds back; errors thrown by the guarded checks are
     * swallowed and the check goes on.
     */
    @Override
    public boolean m_8036_() {
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        // Don't start Onslaught while reviving
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;

        // If we already have a target, do not start the movement goal.
        // The vanilla goals (Melee/Ranged) should handle it.
        try {
            LivingEntity t = this.mob.m_5448_();
            if (t != null && t.m_6084_()) return false;
        } catch (Throwable ignored) {}
        
        int teamId = TeamManager.getTeamId(this.mob.m_20148_());
        if (teamId <= 0) return false;

        // Leaders don't take part in the Onslaught assault.
        if (TeamManager.getRole(this.mob.m_20148_()) == TeamRole.LEADER) return false;

        // An active lookout order takes priority
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) return false;
        } catch (Throwable ignored) {}
        
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;
        
        // Directive reaction gate.
        if (!ReactionController.canReactToDirective(this.mob, TeamOrders.Order.ONSLAUGHT)) return false;
        
        // Stored in the field so the start step and the first tick reuse it without another
        // lookup.
        last = TeamOrders.getLastThreat(teamId);
        long now = this.mob.m_9236_().m_46467_();
        if (now - lastLookupFailTick < 20L) return false; // Cooldown if rejected

        // Without a threat, run only if a fallback anchor exists.
        if (last == null) {
            // With no threat record the anchor alone decides: the goal starts only if the resolver
            // returns a point, and targetEntity is not touched on this path.
            tacticalAnchor = BattlefieldAnchorResolver.resolveAnchor(teamId, this.mob.m_9236_(), now, null, this.mob.m_5448_());
            return tacticalAnchor != null;
        }

        // Resolve target if UUID present
        if (last != null && last.entityUuid != null) {
            targetEntity = findEntityByUuid(last.entityUuid);
            
            // Check if valid (but ignore stand/dummy)
            boolean sup = false;
            // An error in the type or dummy test leaves sup false, so it never rejects the entity
            // by itself.
            try { sup = (targetEntity instanceof ArmorStand) || SuppressionDummyUtil.isSuppressionDummy(targetEntity); } catch (Throwable ignored) {}
            // A missing, dead, armor-stand or dummy entity is dropped and the failure time
            // recorded, which blocks this check for the next 20 ticks; this call still goes on and
            // can start on the threat position and anchor alone.
            if (targetEntity == null || !targetEntity.m_6084_() || sup) {
                targetEntity = null;
                
                // Back off lookups for a short while after a failed resolve.
                lastLookupFailTick = now;
            }

            // Guard against stale/cross-dimension target data.
            try {
                // An entity found in another level by the cross-dimension search is dropped here,
                // leaving the anchor or threat position as the destination.
                if (targetEntity != null && targetEntity.m_9236_() != this.mob.m_9236_()) targetEntity = null;
            } catch (Throwable ignored) {}
        }

        // Unified fallback anchor
        tacticalAnchor = BattlefieldAnchorResolver.resolveAnchor(teamId, this.mob.m_9236_(), now, last, targetEntity);

        // Keep running only if we still have a usable movement destination.
        if (last == null && tacticalAnchor == null) return false;
        
        // A threat record exists at this point, so the goal starts even when the resolver finds no
        // anchor.
        return true;
    }
    
    /**
     * Start step: runs once as the goal begins, dropping an unwanted inherited target and issuing
     * the first move from the fields the start check filled.
     */
    @Override
    public void m_8056_() {
        // Resetting here puts the periodic scan in the tick step on ticks 20, 40, 60 and so on of
        // this run.
        staleCheckTicks = 0;
        // Drop armor stands, suppression dummies and our own zombie team as targets.
        try {
            var cur = this.mob.m_5448_();
            if (cur != null) {
                boolean isStand = (cur instanceof ArmorStand) || com.weldalin.apexcore.util.SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = com.weldalin.apexcore.team.TeamManager.getTeamId(cur.m_20148_());
                int mt = com.weldalin.apexcore.team.TeamManager.getTeamId(this.mob.m_20148_());
                // Zombie teams are keyed as the negated team id minus one, so a team 3 mob drops a
                // target on team -4; an unteamed mob (mt 0) never matches here.
                boolean isZombieTeam = (mt > 0) && (et == -(mt + 1));
                if (isStand || isZombieTeam) {
                    // Clearing the target matters because the continue check ends this goal
                    // whenever a live target is held.
                    this.mob.m_6710_(null);
                    this.mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {}

        if (last != null || tacticalAnchor != null) {
            double moveSpeed = TeamConfig.COMMON.onslaughtMoveSpeed.get();
            
            // The threat point is resolved first and the planner then offsets it, so the heatmap
            // below marks the threat point while the mob walks toward the planned point.
            Vec3 dest = resolveThreatDestination(last, tacticalAnchor);
            Vec3 routeDest = plannedOnslaughtDestination(dest);
            
            // When the border helper returns true, route movement is skipped for this call.
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, moveSpeed)) {
                // Flow Field first
                Vec3 flow = FlowFieldManager.getNextStep(this.mob, TeamManager.getTeamId(this.mob.m_20148_()), routeDest);
                if (flow != null) {
                    // The flow vector is scaled by 4.0 and added to the mob's position, so the
                    // move target lies a short way ahead rather than at the final destination.
                    Vec3 next = this.mob.m_20182_().m_82549_(flow.m_82490_(4.0));
                    this.mob.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, moveSpeed);
                    if (this.mob.f_19862_ && this.mob.m_20096_()) this.mob.m_21569_().m_24901_();
                } else {
                    // Used only when the flow field returns null for this destination.
                    Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, routeDest);
                    NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, moveSpeed);
                }
            }
    
            // Malice heatmap uses the threat point (what we’re punishing), not the path destination.
            try {
                double w = TeamConfig.COMMON.maliceEnemyWeight.get();
                double r = TeamConfig.COMMON.maliceEnemyRadius.get();
                // Passes the configured weight and radius and a tick value 60 past the current
                // level time, all centred on the threat point rather than the planned route point.
                com.weldalin.apexcore.ai.MaliceHeatmap.add(this.mob.m_9236_(), dest.f_82479_, dest.f_82480_, dest.f_82481_, w, r, this.mob.m_9236_().m_46467_() + 60L);
            } catch (Throwable ignored) {}
        }
    }
    
    /**
     * Continue check: ends the goal when downed, reviving, off ONSLAUGHT, holding a live target,
     * or hit by an unseen non-friendly attacker; otherwise it refreshes the anchor and keeps
     * running while any destination source remains.
     */
    @Override
    public boolean m_8045_() {
        // Stop while downed or reviving
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;
        
        // Stop if we have a vanilla target (fight it)
        try {
            LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_()) return false;
        } catch (Throwable ignored) {}
        
        // DETECTION GATE: Cancel if we see the enemy
        try {
            LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_()) {
                boolean see = DetectionUtil.isSeenBy(mob, t);
                if (see) return false;
            }
        } catch (Throwable ignored) {}
        
        // COUNTER-ATTACK: If attacked by an unseen enemy, report it and leave this goal
        LivingEntity lastAttacker = mob.m_21188_();
        if (lastAttacker != null && lastAttacker.m_6084_()) {
            // Only react if we don't see them
            if (!DetectionUtil.isSeenBy(mob, lastAttacker)) {
                int myTeam = TeamManager.getTeamId(mob.m_20148_());
                int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
                // Same-team attackers count as friendly, as do allies unless marked secretly
                // hostile; an attacker with team 0 is friendly only when the mob's own team id is
                // also 0.
                boolean friendly = (attackerTeam == myTeam)
                        || (attackerTeam != 0 && AllianceManager.isAllied(myTeam, attackerTeam) && !AllianceManager.isSecretHostile(myTeam, attackerTeam));
                if (!friendly) {
                    // When the reaction gate blocks, the goal still ends instead of walking on
                    // while under attack.
                    if (!ReactionController.canReactToEnemy(mob, lastAttacker)) return false;

                    // Reporting the attacker's position, name and UUID replaces the team threat
                    // record, so every member's next threat lookup points at this attacker.
                    TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
                    ReactionController.resetEnemy(mob);
                    
                    return false;
                }
            }
        }
        
        // Refresh threat data using unified BattlefieldAnchorResolver policy.
        TeamOrders.ThreatInfo currentThreat = TeamOrders.getLastThreat(teamId);
        // Passing the tracked entity lets a live entity from the start check or the periodic scan
        // keep the goal alive even when the team threat record is null.
        tacticalAnchor = BattlefieldAnchorResolver.resolveAnchor(teamId, mob.m_9236_(), mob.m_9236_().m_46467_(), currentThreat, targetEntity);

        // The goal ends only when threat, anchor and tracked entity are all missing; any one keeps
        // it running.
        if (currentThreat == null && tacticalAnchor == null && targetEntity == null) return false;
        
        // Continue if target alive
        if (targetEntity != null && !targetEntity.m_6084_()) return false;
        
        return true;
    }
    
    /**
     * Per-tick step: skips while a gap jump is pending or a seen target exists, refreshes the
     * anchor, picks up attackers and nearby enemies as targets, and replans movement only when the
     * threat changed or is far; otherwise it only keeps looking at the threat point.
     */
    @Override
    public void m_8037_() {
        if (GapJumpManager.isJumpRequested(this.mob)) return;

        // COMBAT PRIORITY: If we see an enemy, let vanilla ranged/melee goals take over.
        try {
            LivingEntity t = this.mob.m_5448_();
            if (t != null && t.m_6084_()) {
                if (DetectionUtil.isSeenBy(this.mob, t)) return; // Yield control
            }
        } catch (Throwable ignored) {}

        // Counted only on ticks that get past the two early returns above, so pauses for jumps or
        // visible targets push the next scan later.
        staleCheckTicks++;
        
        // Check for new team threats
        int teamId = TeamManager.getTeamId(this.mob.m_20148_());
        TeamOrders.ThreatInfo now = TeamOrders.getLastThreat(teamId);
        tacticalAnchor = BattlefieldAnchorResolver.resolveAnchor(teamId, mob.m_9236_(), mob.m_9236_().m_46467_(), now, targetEntity);

        // Nothing to walk to: the tick ends without touching targets or the current path.
        if (now == null && tacticalAnchor == null) return;

        // REACTIVE AGGRESSION: If we were attacked, target the attacker (even if not LOS visible)
        try {
            LivingEntity lastAttacker = this.mob.m_21188_();
            if (lastAttacker != null && lastAttacker.m_6084_()) {
                int myTeam = TeamManager.getTeamId(this.mob.m_20148_());
                int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());

                // FRIENDLY-FIRE GUARD: Do NOT acquire allies as targets,
                // unless they are SECRET HOSTILE vs us.
                boolean friendly = (attackerTeam == myTeam)
                        || (attackerTeam != 0 && AllianceManager.isAllied(myTeam, attackerTeam) && !AllianceManager.isSecretHostile(myTeam, attackerTeam));
                // No visibility test is made here, so an attacker out of sight can still become
                // the target.
                if (!friendly && ReactionController.canReactToEnemy(this.mob, lastAttacker)) {
                    this.mob.m_6710_(lastAttacker);
                    this.mob.m_21561_(true);
                    // The "onslaught-last-attacker" tag lets the observer tell this target write
                    // from the nearby-enemy write below.
                    ShadowExecutionObserver.observeTargetWriter(teamId, this.mob.m_20148_(), "onslaught-last-attacker");
                    ShadowExecutionObserver.observeLookWriter(teamId, this.mob.m_20148_(), "onslaught-last-attacker");

                    // Update the team threat so other members can react to it
                    TeamOrders.reportThreat(myTeam, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), this.mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
                }
            }
        } catch (Throwable ignored) {}

        // Runs on ticks 20, 40, 60 of the run; the scan draws on a team tick budget, so it can
        // return null even with enemies close by.
        if (staleCheckTicks % 20 == 0) {
            LivingEntity nearbyEnemy = scanForNearbyEnemies();
            if (nearbyEnemy != null) {
                // SWITCH TARGET: If we see an enemy nearby, prioritize it over the old threat
                if (ReactionController.canReactToEnemy(this.mob, nearbyEnemy)) {
                    this.mob.m_6710_(nearbyEnemy);
                    this.mob.m_21561_(true);
                    ShadowExecutionObserver.observeTargetWriter(teamId, this.mob.m_20148_(), "onslaught-nearby-enemy");
                    ShadowExecutionObserver.observeLookWriter(teamId, this.mob.m_20148_(), "onslaught-nearby-enemy");
                    this.targetEntity = nearbyEnemy; // Update internal target tracker
                }
            } else if (now != null && now.entityUuid != null) {
                LivingEntity currentTarget = findEntityByUuid(now.entityUuid);
                // Threat entity gone or dead: navigation is stopped and the tick ends before the
                // movement block, leaving targetEntity unchanged.
                if (currentTarget == null || !currentTarget.m_6084_()) {
                    this.mob.m_21573_().m_26573_();
                    return;
                }
                // Only track the threat target when we may react to it.
                if (ReactionController.canReactToEnemy(this.mob, currentTarget)) this.targetEntity = currentTarget;
            }
        }
        
        // Replans when there is no prior threat, the threat record is null, the report time
        // changed, or the reported point is more than 3.0 from the mob; a stationary report 10
        // blocks off therefore replans every tick, while one within 3.0 only updates the look.
        if (last == null || now == null || now.time != last.time || now.pos.m_82554_(this.mob.m_20182_()) > 3.0) {
            last = now;
            double moveSpeed = TeamConfig.COMMON.onslaughtMoveSpeed.get();
            
            // Uses the fresh threat and anchor, though a live tracked entity still overrides both.
            Vec3 dest = resolveThreatDestination(now, tacticalAnchor);
            Vec3 routeDest = plannedOnslaughtDestination(dest);
    
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, moveSpeed)) {
                // Flow Field first
                Vec3 flow = FlowFieldManager.getNextStep(this.mob, TeamManager.getTeamId(this.mob.m_20148_()), routeDest);
                if (flow != null) {
                    // Flow field gives us the direction; step 4 blocks along it.
                    Vec3 next = this.mob.m_20182_().m_82549_(flow.m_82490_(4.0));
                    this.mob.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, moveSpeed);
                    
                    if (this.mob.f_19862_ && this.mob.m_20096_()) {
                        this.mob.m_21569_().m_24901_();
                    }
                } else {
                    // Fallback to Node Router
                    Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, routeDest);
                    NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, moveSpeed);
                }
            }
    
            // Keep looking at the threat point
            this.mob.m_21563_().m_24946_(dest.f_82479_, (dest.f_82480_ + 1.5), dest.f_82481_);
    
            // Participate in Malice Heatmap
            try {
                double w = TeamConfig.COMMON.maliceEnemyWeight.get();
                double r = TeamConfig.COMMON.maliceEnemyRadius.get();
                com.weldalin.apexcore.ai.MaliceHeatmap.add(this.mob.m_9236_(), dest.f_82479_, dest.f_82480_, dest.f_82481_, w, r, this.mob.m_9236_().m_46467_() + 60L);
            } catch (Throwable ignored) {}
        } else {
            // Threat unchanged and close: keep the current path and only look at the threat point.
            Vec3 dest = resolveThreatDestination(now, tacticalAnchor);
            this.mob.m_21563_().m_24946_(dest.f_82479_, (dest.f_82480_ + 1.5), dest.f_82481_);
        }
    }
    
    /**
     * Stop step: halts navigation unless the mob holds a live target, then clears every cached
     * field so the next start check rebuilds them from scratch.
     */
    @Override
    public void m_8041_() { 
        // Keep the current path if a live target still needs it.
        boolean needsStop = true;
        try {
            LivingEntity t = this.mob.m_5448_();
            if (t != null && t.m_6084_()) needsStop = false;
        } catch (Throwable ignored) {}
        if (needsStop) this.mob.m_21573_().m_26573_();
        last = null; 
        targetEntity = null; 
        tacticalAnchor = null;
        staleCheckTicks = 0;
        // Logged at info level on every stop.
        ApexCoreMod.LOGGER.info("[Onslaught] {} - STOPPED", this.mob.m_7755_().getString());
    }

    /**
     * Returns the closest visible non-allied living entity inside a 32-block box around the mob,
     * or null; it returns null without scanning when the team tick budget refuses.
     */
    private LivingEntity scanForNearbyEnemies() {
        if (!(this.mob.m_9236_() instanceof ServerLevel sl)) return null;
        int teamId = TeamManager.getTeamId(this.mob.m_20148_());
        double scanRadius = 32.0;
        
        try {
            // An error from the budget check is ignored and the scan goes ahead.
            if (!TeamTickBudget.tryConsume(sl, teamId)) return null;
        } catch (Throwable ignored) {}

        boolean useEnemyCache = false;
        try {
            useEnemyCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
        } catch (Throwable ignored) { useEnemyCache = false; }

        // The box grows the mob's bounding box by 32 on every side, so the search region is a box
        // and entities in its corners lie farther than 32 in straight-line distance.
        AABB box = this.mob.m_20191_().m_82400_(scanRadius);

        if (useEnemyCache) {
            // Entries from this cache are not team-checked again in the loop below, only checked
            // for life, self, arena isolation, box overlap and visibility; 16 and 512 are passed
            // to the cache unchanged.
            List<LivingEntity> cands = TeamEnemyQueryCache.getEnemies(
                    sl,
                    teamId,
                    this.mob.m_20182_(),
                    scanRadius,
                    16,
                    512
            );
            if (cands.isEmpty()) return null;

            LivingEntity closest = null;
            double closestDist = Double.MAX_VALUE;
            for (LivingEntity entity : cands) {
                if (entity == null || !entity.m_6084_() || entity == this.mob) continue;
                if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, entity)) continue;
                if (!entity.m_20191_().m_82381_(box)) continue;
                if (!com.weldalin.apexcore.ai.DetectionUtil.isSeenBy(this.mob, entity)) continue;
                double dist = this.mob.m_20280_(entity);
                if (dist < closestDist) {
                    closest = entity;
                    closestDist = dist;
                }
            }
            return closest;
        }

        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) { useTickCache = false; }

        // The tick cache returns living entities without the team and visibility filters, while
        // the direct level query applies them in its predicate; the loop below repeats the team
        // check for both paths and the box and visibility checks only for the cache.
        List<LivingEntity> nearbyEntities = useTickCache
                ? TickEntityQueryCache.getLiving(sl, this.mob.m_20182_(), scanRadius, 16, 512)
                : this.mob.m_9236_().m_6443_(LivingEntity.class, box, e -> {
                    if (e == this.mob || !e.m_6084_()) return false;
                    if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, e)) return false;
                    int targetTeam = TeamManager.getTeamId(e.m_20148_());
                    if (targetTeam == teamId) return false;
                    if (targetTeam != 0 && teamId != 0 && AllianceManager.isAllied(teamId, targetTeam)
                            && !AllianceManager.isSecretHostile(teamId, targetTeam)) return false;
                    
                    return com.weldalin.apexcore.ai.DetectionUtil.isSeenBy(this.mob, e);
                });
        
        if (nearbyEntities.isEmpty()) return null;
        
        // Find closest visible enemy
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (LivingEntity entity : nearbyEntities) {
            if (entity == null || !entity.m_6084_() || entity == this.mob) continue;
            if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, entity)) continue;
            if (useTickCache && !entity.m_20191_().m_82381_(box)) continue;
            int targetTeam = TeamManager.getTeamId(entity.m_20148_());
            boolean allied = (targetTeam == teamId)
                    || (targetTeam != 0 && teamId != 0 && AllianceManager.isAllied(teamId, targetTeam)
                    && !AllianceManager.isSecretHostile(teamId, targetTeam));
            if (allied) continue;
            // Tick cache entries are not pre-filtered, so check line of sight here.
            if (useTickCache && !com.weldalin.apexcore.ai.DetectionUtil.isSeenBy(this.mob, entity)) continue;
            
            // Keeps the entity with the smallest distance value; the strict comparison means ties
            // keep the earlier entry.
            double dist = this.mob.m_20280_(entity);
            if (dist < closestDist) {
                closestDist = dist;
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * Searches the mob's own level first, then each other server level; returns null off a server
     * level, with no server, on any exception, or when training isolation denies the first live
     * match, in which case no further levels are tried.
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        if (this.mob.m_9236_() instanceof ServerLevel level) {
            try {
                MinecraftServer server = level.m_7654_();
                if (server == null) return null;
                // First check same-dimension fast path.
                try {
                    Entity local = level.m_8791_(uuid);
                    if (local instanceof LivingEntity living && living.m_6084_()) {
                        if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, living)) return null;
                        return living;
                    }
                } catch (Throwable ignored) {}
                // Cross-dimension fallback.
                for (ServerLevel sl : server.m_129785_()) {
                    if (sl == level) continue;
                    Entity e = sl.m_8791_(uuid);
                    if (e instanceof LivingEntity living && living.m_6084_()) {
                        if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, living)) return null;
                        return living;
                    }
                }
                return null;
            } catch (Exception e) { return null; }
        }
        return null;
    }

    /**
     * Precedence: a live tracked entity in the mob's level, then the anchor, then the threat
     * position, then the mob's own position.
     */
    private Vec3 resolveThreatDestination(TeamOrders.ThreatInfo threat, Vec3 fallbackAnchor) {
        Vec3 dest = fallbackAnchor != null ? fallbackAnchor : (threat != null ? threat.pos : this.mob.m_20182_());
        try {
            if (targetEntity != null && targetEntity.m_6084_() && targetEntity.m_9236_() == this.mob.m_9236_()) {
                dest = targetEntity.m_20182_();
            }
        } catch (Throwable ignored) {}
        return dest != null ? dest : this.mob.m_20182_();
    }

    private Vec3 plannedOnslaughtDestination(Vec3 threatDest) {
        TacticalAttackPlanner.Mode mode = chooseOnslaughtMode(threatDest);
        double engageDistance = TeamConfig.COMMON.onslaughtEngageDistance.get();
        // Approach distance is a quarter of the engage distance clamped to 4..12: engage 32 gives
        // 8, engage 10 gives 2.5 and so 4, engage 80 gives 20 and so 12.
        double approachDistance = Math.max(4.0, Math.min(12.0, engageDistance * 0.25));
        return TacticalAttackPlanner.onslaughtPlan(mode, this.mob.m_20182_(), threatDest, approachDistance).destination();
    }

    private TacticalAttackPlanner.Mode chooseOnslaughtMode(Vec3 threatDest) {
        // Destinations within the 100.0 threshold always get the fast mode, whatever the UUID.
        if (threatDest != null && this.mob.m_20182_().m_82557_(threatDest) <= 100.0) {
            return TacticalAttackPlanner.Mode.ONSLAUGHT_FAST;
        }
        // Far away: split the squad between surprise and fast approaches by UUID parity
        long bits = this.mob.m_20148_().getLeastSignificantBits();
        if ((bits & 1L) == 0L) return TacticalAttackPlanner.Mode.ONSLAUGHT_SURPRISE;
        return TacticalAttackPlanner.Mode.ONSLAUGHT_FAST;
    }
}
