/*
 * Moves a team member behind whoever commands its team's MARCH order: the march commander found by
 * UUID, or the team leader when no commander is set. The entry check resolves teamId and leader
 * and gives up on disabled config, a downed mob, the leader's own role, a lookout order or a
 * leader in another dimension. The continuation check also ends the march for a visible target, an
 * unseen hostile attacker (reported as a threat) or a change of commander. Each tick re-derives
 * the march direction from the leader's displacement and picks a per-mob side-offset slot by
 * distance band. It handles stuck members with gap jumps or a direct follow window and
 * periodically scans for the nearest valid target; all moves pass through maybeIssueMove, which
 * throttles repeats.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.gap.GapJumpContext;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.ai.intent.GapDetector;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.TeamEnemyQueryCache;
import com.weldalin.apexcore.perf.TeamTickBudget;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.BorderRelocationPlanner;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Goal: while the team has an active MARCH order, follow the march commander (or team leader)
 * in the direction it is moving.
 */
public class TeamMarchGoal extends Goal {
    private final Mob mob;
    /**
     * Set by the entry check and reused by every later check; a value of zero or less means the
     * mob has no team.
     */
    private int teamId;
    /**
     * Chosen by the entry check and re-resolved by the continuation check when missing or dead;
     * cleared by the stop method.
     */
    private LivingEntity leader;
    /**
     * Leader position recorded at the last direction update; the next update subtracts it to get
     * the leader's displacement.
     */
    private Vec3 lastLeaderPos;
    private Vec3 marchDirection;
    /**
     * Counts ticks toward marchUpdateInterval and is reset to zero there, so the "% 10" and "% 20"
     * gates in the tick key off it. With an interval of 20 it runs 0..19, so "% 10 == 0" holds at
     * 0 and 10. With an interval below 10 only the reset value 0 passes.
     */
    private int updateTicks = 0;
    private Vec3 targetPosition;
    private static final Vec3 DEFAULT_DIRECTION = new Vec3(0, 0, 1); // Default: Z+
    /**
     * Baseline distance for stuck detection; MAX_VALUE makes the first measured distance count as
     * progress.
     */
    private double lastDistToLeader = Double.MAX_VALUE;
    private int noProgressTicks = 0;
    /**
     * Game time until which each tick walks straight at the leader and skips slotting, border
     * plans and the target scan.
     */
    private long entityFollowUntilTick = 0L;
    /**
     * The last target that NavLimiter accepted and its game time; Long.MIN_VALUE means nothing has
     * been issued yet. The start and stop methods do not reset these, so throttling carries across
     * runs.
     */
    private Vec3 lastIssuedMoveTarget;
    private long lastIssuedMoveTick = Long.MIN_VALUE;

    public TeamMarchGoal(Mob mob) {
        this.mob = mob;
        // Registers MOVE and LOOK through m_7021_, so goals holding those flags cannot run at the
        // same time as this one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Returns true only when orders and march are enabled (a failing config read counts as
     * enabled), the mob is not downed and is in a positive team, is not LEADER, and no lookout
     * order exists. The order must be MARCH, ReactionController must allow it, and a live leader
     * must be found in the mob's dimension. As a side effect it sets teamId and leader.
     */
    @Override
    public boolean m_8036_() {
        if (!safeBool(() -> TeamConfig.COMMON.ordersEnabled.get(), true)) return false;
        if (!safeBool(() -> TeamConfig.COMMON.marchEnabled.get(), true)) return false;
        // Exceptions from these optional checks are swallowed, so a failure there never blocks the
        // goal.
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob, TeamOrders.Order.MARCH)) return false; } catch (Throwable ignored) {}
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}

        UUID id = this.mob.m_20148_();
        this.teamId = TeamManager.getTeamId(id);
        if (this.teamId <= 0) return false;

        // Leader doesn't follow itself
        if (TeamManager.getRole(id) == TeamRole.LEADER) return false;

        // An active lookout order takes precedence over MARCH
        try {
            LookoutManager.LookoutOrder lookoutOrder = LookoutManager.get(this.teamId);
            if (lookoutOrder != null) {
                return false;
            }
        } catch (Throwable ignored) {}

        // Check if team MARCH order is active
        TeamOrders.Order order = TeamOrders.getOrder(this.teamId);
        if (order != TeamOrders.Order.MARCH) return false;
        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.MARCH)) return false;
        
        // Get march commander (the one who issued the March order)
        UUID marchCommanderUuid = TeamOrders.getMarchCommander(this.teamId);
        // When a commander UUID is set but that entity is not found alive, leader stays null and
        // the goal does not start; it does not fall back to the team leader in that case.
        if (marchCommanderUuid != null) {
            // March commander is set, use that entity as the leader to follow
            this.leader = findEntityByUuid(marchCommanderUuid);
        } else {
            // No march commander set, fall back to team leader
            this.leader = TeamManager.getLeaderEntity(this.teamId);
        }
        if (this.leader == null || !this.leader.m_6084_()) return false;

        // Same dimension check
        if (!this.mob.m_9236_().m_46472_().equals(this.leader.m_9236_().m_46472_())) return false;

        return true;
    }

    /**
     * Unlike the entry check, this does not re-check ordersEnabled, the mob's role or the
     * directive reaction gate.
     */
    @Override
    public boolean m_8045_() {
        if (!safeBool(() -> TeamConfig.COMMON.marchEnabled.get(), true)) return false;
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob, TeamOrders.Order.MARCH)) return false; } catch (Throwable ignored) {}
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        if (this.teamId <= 0) return false;

        // Re-check if team MARCH order still active
        TeamOrders.Order order = TeamOrders.getOrder(this.teamId);
        if (order != TeamOrders.Order.MARCH) return false;

        // Stop marching if the current target is visible; report an unseen hostile attacker as a threat.
        try {
            // A visible current target ends the march so that other goals can handle the fight.
            LivingEntity t = this.mob.m_5448_();
            if (t != null && t.m_6084_()) {
                boolean see = DetectionUtil.isSeenBy(this.mob, t);
                if (see) return false;
            }
        } catch (Throwable ignored) {}
        LivingEntity lastAttacker = this.mob.m_21188_();
        // The attacker counts as friendly when it is in this team, or in an allied team that is
        // not secretly hostile; the alliance part also requires ordersEnabled. An attacker with
        // team id 0 is never friendly here, because teamId is positive at this point.
        if (lastAttacker != null && lastAttacker.m_6084_() && !DetectionUtil.isSeenBy(this.mob, lastAttacker)) {
            int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
            boolean friendly = attackerTeam == this.teamId
                || (attackerTeam != 0
                    && safeBool(() -> TeamConfig.COMMON.ordersEnabled.get(), true)
                    && AllianceManager.isAllied(this.teamId, attackerTeam)
                    && !AllianceManager.isSecretHostile(this.teamId, attackerTeam));
            if (!friendly) {
                // If the mob may not react to this enemy the march still ends, but no threat is
                // reported. Otherwise the threat is reported with the attacker's position, name,
                // game time and UUID before the reaction state is reset.
                if (!ReactionController.canReactToEnemy(this.mob, lastAttacker)) return false;
                TeamOrders.reportThreat(this.teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), this.mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
                ReactionController.resetEnemy(this.mob);
                return false;
            }
        }
        
        // An active lookout order takes precedence over MARCH
        try {
            LookoutManager.LookoutOrder lookoutOrder = LookoutManager.get(this.teamId);
            if (lookoutOrder != null) {
                // LOOKOUT has higher priority, stop MARCH
                return false;
            }
        } catch (Throwable ignored) {}

        // Re-resolve the leader if it is missing or dead
        if (this.leader == null || !this.leader.m_6084_()) {
            UUID marchCommanderUuid = TeamOrders.getMarchCommander(this.teamId);
            if (marchCommanderUuid != null) {
                this.leader = findEntityByUuid(marchCommanderUuid);
            } else {
                this.leader = TeamManager.getLeaderEntity(this.teamId);
            }
            if (this.leader == null || !this.leader.m_6084_()) return false;
        }

        // Same dimension check
        if (!this.mob.m_9236_().m_46472_().equals(this.leader.m_9236_().m_46472_())) return false;
        
        // Check if march commander is still the same
        UUID marchCommanderUuid = TeamOrders.getMarchCommander(this.teamId);
        // A new commander UUID makes the stored leader mismatch, so the goal stops and the next
        // entry check picks up the new commander.
        if (marchCommanderUuid != null) {
            // Dedicated march commander: leader should match commander
            if (!this.leader.m_20148_().equals(marchCommanderUuid)) return false;
            // For player commanders, enforce command permission
            if (this.leader instanceof ServerPlayer player) {
                // A player commander who loses permission to command this team ends the march.
                if (!TeamOrders.canCommandTeam(player, this.teamId)) return false;
            }
        } else {
            // No march commander, use team leader - this is fine
            int leaderTeamId = TeamManager.getTeamId(this.leader.m_20148_());
            // When following the team leader, that leader must still belong to this team.
            if (leaderTeamId != this.teamId) return false;
        }

        // Stop if engaging a nearby target
        if (this.mob.m_5448_() != null) {
            LivingEntity target = this.mob.m_5448_();
            // A live target within marchEngageRadius (32 by default, inclusive here) ends the
            // march.
            if (target.m_6084_() && this.mob.m_20270_(target) <= safeDouble(() 
                -> TeamConfig.COMMON.marchEngageRadius.get(), 32.0)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears unwanted targets, then seeds lastLeaderPos and marchDirection from the leader and
     * resets the tick and stuck counters.
     */
    @Override
    public void m_8056_() {
        if (this.leader == null) return;

        try {
            // Drop targets that are armor stands, suppression dummies or the team's zombie team.
            LivingEntity cur = this.mob.m_5448_();
            if (cur != null) {
                boolean isStand = cur instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(this.mob.m_20148_());
                // The team's paired negative id is -(id + 1): for team 3 it is -4, so a target in
                // team -4 is dropped.
                boolean isZombieTeam = mt > 0 && et == -(mt + 1);
                if (isStand || isZombieTeam) {
                    this.mob.m_6710_(null);
                    this.mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {}

        this.lastLeaderPos = this.leader.m_20182_();

        // Initialize march direction from leader's look direction
        try {
            Vec3 lookAngle = this.leader.m_20154_();
            // A squared length above 0.01 means a length above 0.1; shorter or failing look
            // vectors fall back to +Z.
            if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                this.marchDirection = lookAngle.m_82541_();
            } else {
                this.marchDirection = DEFAULT_DIRECTION;
            }
        } catch (Exception e) {
            this.marchDirection = DEFAULT_DIRECTION;
        }

        this.updateTicks = 0;
        this.targetPosition = null;
        this.lastDistToLeader = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        this.entityFollowUntilTick = 0L;
    }

    /**
     * Pauses entirely while a gap jump is pending. With no live leader it does nothing and leaves
     * stopping to the continuation check.
     */
    @Override
    public void m_8037_() {
        if (GapJumpManager.isJumpRequested(this.mob)) {
            return;
        }

        if (this.leader != null && this.leader.m_6084_()) {
            // Stop if engaging target
            if (this.mob.m_5448_() != null) {
                LivingEntity target = this.mob.m_5448_();
                // A live target strictly inside the engage radius freezes march movement for this
                // tick.
                if (target.m_6084_() && this.mob.m_20270_(target) < safeDouble(() 
                    -> TeamConfig.COMMON.marchEngageRadius.get(), 32.0)) {
                    return;
                }
            }

            // Periodically update march direction based on leader's movement (follows leader's lead)
            this.updateTicks++;
            int updateInterval = TeamConfig.COMMON.marchUpdateInterval.get();
            if (this.updateTicks >= updateInterval) {
                this.updateTicks = 0;

                Vec3 currentLeaderPos = this.leader.m_20182_();
                // Displacement of the leader over the last update interval; a squared length above
                // 0.01 (more than 0.1 blocks) counts as moving.
                Vec3 leaderMovement = currentLeaderPos.m_82546_(this.lastLeaderPos);

                // Update march direction to follow leader's movement
                if (leaderMovement.m_82556_() > 0.01) {
                    this.marchDirection = leaderMovement.m_82541_();
                } else {
                    // If leader isn't moving, use their look direction
                    try {
                        Vec3 lookAngle = this.leader.m_20154_();
                        if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                            this.marchDirection = lookAngle.m_82541_();
                        }
                    } catch (Exception e) {
                        // Keep current direction
                    }
                }

                this.lastLeaderPos = currentLeaderPos;
            }

            if (this.marchDirection == null) {
                this.marchDirection = DEFAULT_DIRECTION;
            }

            // Face the march direction when there is no target
            try {
                if (this.mob.m_5448_() == null) {
                    // Looks at a point 12 blocks ahead along the march direction, with turn limits
                    // of 25 on each axis.
                    Vec3 lookPos = this.mob.m_20182_().m_82549_(this.marchDirection.m_82490_(12.0));
                    this.mob.m_21563_().m_24950_(
                        lookPos.f_82479_,
                        lookPos.f_82480_,
                        lookPos.f_82481_,
                        25.0F,
                        25.0F
                    );
                }
            } catch (Throwable ignored) {}

            // Apply follow-style positioning: stay behind leader, not directly on top
            double followRadius = TeamConfig.COMMON.marchFollowRadius.get();
            double distToLeader = this.mob.m_20270_(this.leader);
            long now = this.mob.m_9236_().m_46467_();
            double catchupSpeed = TeamConfig.COMMON.marchCatchupSpeed.get();
            double forwardSpeed = TeamConfig.COMMON.marchForwardSpeed.get();
            double bandSpeed = TeamConfig.COMMON.marchBandSpeed.get();
            double followLeaderSpeed = TeamConfig.COMMON.marchFollowLeaderSpeed.get();

            // Stuck detection based on minimal progress (distance) over time
            if (distToLeader > this.lastDistToLeader + 0.25) {
                this.noProgressTicks = 0;
                this.lastDistToLeader = distToLeader;
            } else if (distToLeader >= this.lastDistToLeader - 0.10) {
                this.noProgressTicks++;
            } else {
                this.noProgressTicks = 0;
                this.lastDistToLeader = distToLeader;
            }

            if (now < this.entityFollowUntilTick) {
                try {
                    Vec3 p = this.leader.m_20182_();
                    maybeIssueMove(p, followLeaderSpeed, now);
                } catch (Throwable ignored) {}
                return;
            }

            // An active border relocation plan overrides slotting: the target is this mob's ring
            // slot around the plan's target, at catch-up speed for RETREAT and band speed
            // otherwise. Regional movement returns when MOVING, and also returns without a move
            // for results that do not allow a local fallback. The local path uses a NodeRouter
            // waypoint, or the raw target if routing throws.
            BorderRelocationPlanner.Plan borderPlan = SquadCoordinator.getBorderRelocationPlan(this.teamId, now);
            if (borderPlan != null) {
                this.targetPosition = borderRelocationSlot(borderPlan.target());
                double speed = borderPlan.urgency() == BorderRelocationPlanner.Urgency.RETREAT ? catchupSpeed : bandSpeed;
                if (this.targetPosition != null) {
                    if (SquadCoordinator.shouldUseRegionalMovement(this.mob.m_20182_(), this.targetPosition)) {
                        MacroPathPlanner.DriveResult regional = MacroPathPlanner.tryDriveTowardsDetailed(this.mob, this.targetPosition, speed);
                        if (regional == MacroPathPlanner.DriveResult.MOVING) {
                            return;
                        }
                        if (!MacroPathPlanner.shouldUseLocalFallback(regional)) {
                            return;
                        }
                    }
                    try {
                        Vec3 waypoint = NodeRouter.getWaypointOrFallback(this.mob, this.targetPosition);
                        maybeIssueMove(waypoint, speed, now);
                    } catch (Throwable ignored) {
                        maybeIssueMove(this.targetPosition, speed, now);
                    }
                    return;
                }
            }

            // March "slot" to prevent stacking in chokepoints.
            // We apply a side-offset (left/right), NOT a behind-offset.
            Vec3 dir = this.marchDirection;
            if (dir == null) dir = DEFAULT_DIRECTION;
            // Perpendicular to dir in the XZ plane: dir (1,0,0) gives side (0,0,1).
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_); // left/right (perp in XZ)
            // The UUID hash fixes the side and the distance, so each mob keeps one slot. Bit 0
            // picks the side and (|hash>>1| % 4) picks 1.5, 2.2, 2.9 or 3.6. For hash 6 that gives
            // sign -1 and 3 % 4 = 3, so the offset is -3.6 along side.
            double sideSign = ((this.mob.m_20148_().hashCode() & 1) == 0) ? -1.0 : 1.0;
            double sideMag = 1.5 + (Math.abs(this.mob.m_20148_().hashCode() >> 1) % 4) * 0.7; // 1.5..3.6
            Vec3 slotOffset = side.m_82490_(sideSign * sideMag);

            // Determine whether we're generally ahead of or behind the leader along march direction.
            Vec3 rel = this.mob.m_20182_().m_82546_(this.leader.m_20182_());
            // Projection of the leader-to-mob vector onto the march direction; positive means the
            // mob is ahead of the leader.
            double along = 0.0;
            try { along = rel.m_82526_(dir); } catch (Throwable ignored) { along = 0.0; }

            // Three bands with followRadius 8: a distance of 9 catches up, 3 counts as too close
            // (under 4), and 6 is the band. New targets are computed only on ticks where
            // updateTicks % 10 == 0; other ticks re-issue the stored target, and maybeIssueMove
            // filters those repeats.
            if (distToLeader > followRadius) {
                // Too far - catch up to a point just behind the leader
                if (this.updateTicks % 10 == 0) {
                    // When the world-border nudge returns true it has taken over movement for this
                    // tick, so no march target is set.
                    if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, catchupSpeed)) {
                        // Target behind the leader, then apply slot to spread out.
                        this.targetPosition = this.leader.m_20182_()
                            .m_82549_(dir.m_82490_(-2.0))
                            .m_82549_(slotOffset);
                        maybeIssueMove(this.targetPosition, catchupSpeed, now);
                    }
                } else if (this.targetPosition != null) {
                    maybeIssueMove(this.targetPosition, catchupSpeed, now);
                }
            } else if (distToLeader < followRadius * 0.5) {
                // Too close - slow down and maintain safe distance behind leader
                if (this.updateTicks % 10 == 0) {
                    if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, forwardSpeed)) {
                        // Pull further back if ahead of the leader, otherwise keep a short distance behind.
                        // Also apply slot offset to keep march spacing.
                        if (along > 0.5) {
                            // Only pull behind if we are actually ahead.
                            this.targetPosition = this.leader.m_20182_()
                                .m_82549_(dir.m_82490_(-2.5))
                                .m_82549_(slotOffset);
                        } else {
                            // Already behind leader: stay close behind with slot offset.
                            this.targetPosition = this.leader.m_20182_()
                                .m_82549_(dir.m_82490_(-1.5))
                                .m_82549_(slotOffset);
                        }
                        maybeIssueMove(this.targetPosition, forwardSpeed, now);
                    }
                } else if (this.targetPosition != null) {
                    maybeIssueMove(this.targetPosition, forwardSpeed, now);
                }
            } else {
                // In "band" range - only pick a new target every 10 ticks
                if (this.updateTicks % 10 == 0) {
                    if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, bandSpeed)) {
                        // Calculate a position that maintains the band, with some random offset to prevent sticking
                        double offsetX = (this.mob.m_217043_().m_188500_() - 0.5) * 4.0;
                        double offsetZ = (this.mob.m_217043_().m_188500_() - 0.5) * 4.0;
                        Vec3 offset = new Vec3(offsetX, 0, offsetZ);
                        // Target a position behind leader in march direction, slightly offset for variety
                        this.targetPosition = this.leader.m_20182_()
                            .m_82549_(dir.m_82490_(-1.5))
                            .m_82549_(slotOffset)
                            .m_82549_(offset);
                        maybeIssueMove(this.targetPosition, bandSpeed, now);
                    }
                } else if (this.targetPosition != null) {
                    maybeIssueMove(this.targetPosition, bandSpeed, now);
                }
            }

            // Stuck fallback: if we can't get closer for too long, it's likely blocked.
            // 1) Prefer a complex-gap jump attempt when it looks like the route is broken.
            // 2) Then move directly to the leader for a short window.
            if (this.noProgressTicks > 20) {
                if (GapJumpManager.isGapCapableTeamMob(this.mob)) {
                    Vec3 moveDir = this.leader.m_20182_().m_82546_(this.mob.m_20182_()).m_82541_();
                    GapJumpContext ctx = GapDetector.scanForComplexGap(this.mob, this.mob.m_20183_(), moveDir, 5);
                    if (ctx != null) {
                        GapJumpManager.requestGapJump(this.mob, ctx);
                        return;
                    }
                }
                if (this.noProgressTicks > 45) {
                    // After more than 45 ticks, switches to a 60-game-tick window of walking
                    // straight at the leader and resets the stuck baseline so this does not
                    // retrigger at once.
                    this.entityFollowUntilTick = now + 60; // ~3 seconds
                    try {
                        Vec3 p = this.leader.m_20182_();
                        maybeIssueMove(p, followLeaderSpeed, now);
                    } catch (Throwable ignored) {}
                    // Reset stuck counters to avoid repeated triggers.
                    this.noProgressTicks = 0;
                    this.lastDistToLeader = distToLeader;
                }
            }

            // Engage nearby targets (will interrupt march)
            if (this.mob.m_5448_() == null && this.updateTicks % 20 == 0) {
                if (this.mob.m_9236_() instanceof ServerLevel sl) {
                    double engageRadius = safeDouble(() 
                        -> TeamConfig.COMMON.marchEngageRadius.get(), 32.0);
                    try { if (!TeamTickBudget.tryConsume(sl, this.teamId)) return; } catch (Throwable ignored) {}
                    boolean useEnemyCache = false;
                    try { useEnemyCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(); } catch (Throwable ignored) { useEnemyCache = false; }
                    boolean useTickCache = false;
                    try { useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) { useTickCache = false; }
                    AABB box = this.mob.m_20191_().m_82400_(engageRadius);
                    // Three sources: the team enemy cache, the per-tick living-entity cache, or a
                    // direct filtered query. Cache results are filtered again in the loop, and
                    // tick-cache hits must also intersect the box and be seen, to match the direct
                    // query.
                    List<LivingEntity> nearbyEntities = useEnemyCache
                        ? TeamEnemyQueryCache.getEnemies(sl, this.teamId, this.mob.m_20182_(), engageRadius, 16, 512)
                        : (useTickCache
                            ? TickEntityQueryCache.getLiving(sl, this.mob.m_20182_(), engageRadius, 16, 512)
                            : sl.m_6443_(LivingEntity.class, box,
                                candidate -> {
                                    if (candidate == this.mob || !candidate.m_6084_()) return false;
                                    if (!isValidTarget(candidate)) return false;
                                    return DetectionUtil.isSeenBy(this.mob, candidate);
                                }));
                    
                    if (!nearbyEntities.isEmpty()) {
                        LivingEntity closest = null;
                        double closestDist = Double.MAX_VALUE;
                        
                        for (LivingEntity entity : nearbyEntities) {
                            if (entity == null || !entity.m_6084_() || entity == this.mob) continue;
                            if (useTickCache && !entity.m_20191_().m_82381_(box)) continue;
                            if (isValidTarget(entity) && (!useTickCache || DetectionUtil.isSeenBy(this.mob, entity))) {
                                double dist = this.mob.m_20280_(entity);
                                if (dist < closestDist) {
                                    closestDist = dist;
                                    closest = entity;
                                }
                            }
                        }
                        
                        if (closest != null) {
                            // closestDist is treated as squared, so its root is what is compared
                            // with engageRadius.
                            final double finalDist = Math.sqrt(closestDist);
                            if (finalDist <= engageRadius) {
                                this.mob.m_6710_(closest);
                                this.mob.m_21561_(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets all march state and clears the navigation path so the next start begins fresh; the
     * move-throttle fields are kept.
     */
    @Override
    public void m_8041_() {
        // Stop movement when disabled
        this.marchDirection = null;
        this.targetPosition = null;
        this.lastLeaderPos = null;
        this.leader = null;
        this.mob.m_21573_().m_26573_(); // Clear path
        this.lastDistToLeader = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        this.entityFollowUntilTick = 0L;
    }

    /**
     * Skips a repeat move when, within the cooldown (at least 1 tick), the target is less than
     * minDelta (at least 0.25) from the last one and m_26571_ of the navigation is false; it
     * returns true so callers treat it as issued. Example with minDelta 0.5 and cooldown 10: a
     * move to (0,64,0) at tick 100 makes (0.3,64,0) at tick 105 a skip (0.09 < 0.25), while the
     * same target at tick 110 is sent again. State is recorded only when NavLimiter accepts.
     */
    private boolean maybeIssueMove(Vec3 target, double speed, long now) {
        if (target == null) return false;
        double minDelta = Math.max(0.25, TeamConfig.COMMON.moveToMinDelta.get());
        if (this.lastIssuedMoveTarget != null && this.lastIssuedMoveTick != Long.MIN_VALUE) {
            int cooldown = Math.max(1, TeamConfig.COMMON.moveToCooldownTicks.get());
            if (now - this.lastIssuedMoveTick < cooldown) {
                if (this.lastIssuedMoveTarget.m_82557_(target) < minDelta * minDelta && !this.mob.m_21573_().m_26571_()) {
                    return true;
                }
            }
        }
        boolean moved = NavLimiter.maybeMoveTo(this.mob, target.f_82479_, target.f_82480_, target.f_82481_, speed);
        if (moved) {
            this.lastIssuedMoveTarget = target;
            this.lastIssuedMoveTick = now;
        }
        return moved;
    }

    /**
     * Searches every server level and returns the first live living entity with this UUID,
     * possibly in another dimension; callers then reject that with the dimension check. Returns
     * null on a non-server level, a missing server or any exception.
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        if (this.mob.m_9236_() instanceof ServerLevel serverLevel) {
            try {
                MinecraftServer server = serverLevel.m_7654_();
                if (server == null) return null;
                for (ServerLevel level : server.m_129785_()) {
                    Entity entity = level.m_8791_(uuid);
                    if (entity instanceof LivingEntity living && living.m_6084_()) {
                        return living;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Spreads members on a ring around the anchor at the anchor's height: the low 16 hash bits set
     * the angle and (|hash>>16| % 5) adds 0..4 to a radius of 4. For hash 0x00034000 the angle is
     * about 0.25 of a turn (π/2) and the radius is 7, giving roughly (x, y, z + 7).
     */
    private Vec3 borderRelocationSlot(Vec3 anchor) {
        if (anchor == null) return null;
        int hash = this.mob.m_20148_().hashCode();
        double angle = (hash & 0xffff) / 65535.0 * Math.PI * 2.0;
        double radius = 4.0 + (Math.abs(hash >> 16) % 5);
        return new Vec3(
            anchor.f_82479_ + Math.cos(angle) * radius,
            anchor.f_82480_,
            anchor.f_82481_ + Math.sin(angle) * radius
        );
    }

    /**
     * Validate if an entity is a valid target based on team and config settings
     */
    private boolean isValidTarget(LivingEntity entity) {
        // Excludes the leader; players that are teammates, or allies that are not secretly
        // hostile, are rejected; when both team ids are nonzero any other player is accepted.
        // preventPassiveTargeting applies only when either team id is 0, and then accepts only the
        // last attacker. Non-players must be outside this team and its non-hostile allies, and
        // must be a Monster or an Enemy.
        if (entity == this.mob) return false;
        if (entity == this.leader) return false; // Don't target the leader
        
        // Don't target players in creative/spectator
        if (entity instanceof Player) {
            Player player = (Player) entity;
            if (player.m_5833_() || player.m_7500_()) return false;

            // Don't target friendly players (same team or allied team)
            int playerTeam = TeamManager.getTeamId(player.m_20148_());
            if (playerTeam == this.teamId) return false;
            // Check alliance
            if (this.teamId != 0 && playerTeam != 0) {
                if (AllianceManager.isAllied(this.teamId, playerTeam)
                    && !AllianceManager.isSecretHostile(this.teamId, playerTeam)) return false; // Don't target allies
                return true;
            }
            
            // Check if passive targeting is prevented
            boolean preventPassive = false;
            try {
                preventPassive = TeamConfig.COMMON.preventPassiveTargeting.get();
            } catch (Throwable ignored) {}
            
            if (preventPassive) {
                // Only target players that are attacking us
                return this.mob.m_21188_() == player;
            }
            
            return true; // Target all other players
        }
        
        // Skip entities on our own team
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        if (entityTeam == this.teamId) return false;
        
        // Don't target allied team entities
        if (this.teamId != 0 && entityTeam != 0) {
            if (AllianceManager.isAllied(this.teamId, entityTeam)
                && !AllianceManager.isSecretHostile(this.teamId, entityTeam)) return false; // Don't target allies
        }

        // Check if hostile
        if (entity instanceof Monster) return true;
        // Every path inside this branch returns true, so any Enemy that passes the team checks is
        // valid.
        if (entity instanceof Enemy) {
            // Check if entity is attacking us
            try {
                if (this.mob.m_21188_() == entity) return true;
                // Or if entity has no target
                if (entity instanceof Mob) {
                    Mob mobEntity = (Mob) entity;
                    if (mobEntity.m_5448_() == null) return true;
                }
            } catch (Exception e) {
                // Ignore errors
            }
            return true;
        }
        
        return false;
    }

    /**
     * A null value or any thrown error yields the fallback, so a missing config entry keeps the
     * default behaviour.
     */
    private static boolean safeBool(Supplier<Boolean> supplier, boolean fallback) {
        try {
            Boolean value = supplier.get();
            return value != null ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same as safeBool for doubles; the engage-radius reads use 32.0 as the fallback.
     */
    private static double safeDouble(Supplier<Double> supplier, double fallback) {
        try {
            Double value = supplier.get();
            return value != null ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
    
}
