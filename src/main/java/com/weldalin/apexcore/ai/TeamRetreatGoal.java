/*
 * Drives a non-leader squad mob to fall back toward its leader, or toward a player-set retreat
 * target, while the team's order and coordinator phase are both RETREAT. m_8036_ runs the entry
 * gates and resolves the leader field, m_8056_ resets per-run state, drops dummy or
 * same-team-zombie targets and issues the first move, m_8045_ re-checks order, phase, strongpoint
 * lease and leader identity, and m_8037_ advances the retreat until it sets reachedDestination or
 * failed, which m_8045_ then answers with false. Targets come from a UUID-seeded spaced point
 * around the leader or a border relocation anchor, refined by TacticalRetreatPlanner into an
 * immediate-cover stage and a strategic stage. m_8041_ returns the fields to their defaults.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.gap.GapJumpContext;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.ai.intent.GapDetector;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

public class TeamRetreatGoal extends Goal {
    private final Mob mob;

    /**
     * Resolved in m_8036_ and reused by m_8056_ and m_8037_; when a retreat target UUID is set it
     * is that entity, and m_8045_ requires it to keep matching the order.
     */
    private LivingEntity leader;
    /**
     * Value of mob.f_19797_ when the run began; m_8037_ gives up once more than TIMEOUT_TICKS have
     * passed since it.
     */
    private int approachStartTick = 0;
    /**
     * Leader distance from the previous m_8037_ call; starting at Double.MAX_VALUE keeps the first
     * comparison from counting as no progress.
     */
    private double lastTargetDist = Double.MAX_VALUE;
    /**
     * Shared by the navigation stall check and the leader-distance stall check in m_8037_, so
     * increments from either feed the same count.
     */
    private int stuckTicks = 0;

    // Hard safety limits
    private static final int TIMEOUT_TICKS = 200; // Give up after ~10 seconds
    private static final int STUCK_THRESHOLD = 60; // ~3 seconds defined as no progress (FAILSAFE)
    private boolean reachedDestination = false;
    private boolean failed = false;
    /**
     * Strongpoint lease generation captured at start; m_8045_ only validates it when it is
     * positive.
     */
    private long strongpointGeneration = 0;

    /**
     * World time before which m_8036_ refuses to start; set only by the navigation stall path in
     * m_8037_ and not cleared by m_8041_.
     */
    private long retreatCooldownUntil = 0;
    /**
     * Position at the previous navigation stall sample; compared with the current one to measure
     * movement per call.
     */
    private Vec3 lastCheckedPosition = Vec3.f_82478_;

    /**
     * Stall count at which navigation stalling fails the run and arms the cooldown; gap jumps are
     * tried once the count passes 10.
     */
    private static final int NAV_STUCK_THRESHOLD = 40; // 2 seconds
    private static final int RETREAT_COOLDOWN = 200; // 10 seconds

    // Positioning constants
    private static final double MIN_SPACING = 6.0;
    /**
     * Bounds both the random offset distance around the anchor and the leader-distance success
     * band in m_8037_.
     */
    private static final double MAX_SPACING = 8.0;

    // Position tracking
    private Vec3 retreatPosition = null;
    /**
     * Null until the first position calculation; while null, m_8037_ treats the run as already in
     * the strategic stage.
     */
    private TacticalRetreatPlanner.SafetyPlan retreatPlan = null;
    /**
     * Latches true once the strategic stage is active, after which
     * calculateTacticalRetreatPosition stops asking for cover and returns the spaced point
     * directly.
     */
    private boolean immediateCoverReached = false;
    /**
     * Last tick and target passed to RetreatNavigationRefreshPolicy.shouldRefresh; Long.MIN_VALUE
     * and null mark that no move order was issued in this run.
     */
    private long lastNavigationRefreshTick = Long.MIN_VALUE;
    private Vec3 lastNavigationTarget = null;

    public TeamRetreatGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Checks run cheapest first; with orders disabled in config the goal never starts.
        if (!TeamConfig.COMMON.ordersEnabled.get())
            return false;
        try {
            // Any Throwable from the downed check is swallowed and treated as not downed, so the
            // remaining checks still run.
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob))
                return false;
        } catch (Throwable ignored) {
        }

        long now = mob.m_9236_().m_46467_();
        // Example: a navigation stall at world time 5000 blocks re-entry until 5200.
        if (now < retreatCooldownUntil)
            return false;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // A team id of zero or below means the mob has no squad.
        if (teamId <= 0)
            return false;

        if (!TeamParticipationPolicy.isSquadParticipant(mob))
            return false;

        // The leader is the retreat anchor, so it never runs this goal.
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER)
            return false;

        // 1. Respect Player Orders (Source of Truth)
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.RETREAT)
            return false;
        // Retreat orders raised by a strongpoint also need a DISENGAGE lease for this member;
        // orders from other sources skip this check.
        if (TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.STRONGPOINT
                && !StrongpointLeaseManager.canExecute(teamId, mob.m_20148_(), StrongpointOption.DISENGAGE)) {
            return false;
        }

        // 2. Respect Squad Coordinator Phase (The Trigger)
        if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.RETREAT)
            return false;

        // 3. Gating & Conditions
        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.RETREAT))
            return false;

        // Sensory check: a living last attacker must be visible to trigger the retreat
        LivingEntity lastAttacker = mob.m_21188_();
        // Only a living attacker is tested; with no attacker or a dead one this gate is passed.
        if (lastAttacker != null && lastAttacker.m_6084_()) {
            if (!DetectionUtil.isSeenBy(mob, lastAttacker)) {
                return false;
            }
        }

        // 4. Resolve leader
        UUID retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        // An explicit retreat target takes priority over the team leader and is searched for
        // across every server level.
        if (retreatTargetUuid != null) {
            leader = findEntityByUuid(retreatTargetUuid);
        } else {
            leader = TeamManager.getLeaderEntity(teamId);
        }

        // m_8056_ moves toward the leader resolved here.
        return leader != null && leader.m_6084_();
    }

    @Override
    public void m_8056_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Captured once per run so m_8045_ can end the retreat when validateGeneration rejects
        // this value.
        strongpointGeneration = StrongpointLeaseManager.generationForMember(
                teamId,
                mob.m_20148_(),
                StrongpointOption.DISENGAGE);

        // Timeout and stall counters measure from this run's start.
        approachStartTick = mob.f_19797_;
        lastTargetDist = Double.MAX_VALUE;
        stuckTicks = 0;
        reachedDestination = false;
        failed = false;
        retreatPosition = null;
        retreatPlan = null;
        immediateCoverReached = false;
        lastNavigationRefreshTick = Long.MIN_VALUE;
        lastNavigationTarget = null;

        // If retreating, we should stop fighting
        try {
            LivingEntity cur = mob.m_5448_();
            if (cur != null) {
                boolean isStand = cur instanceof ArmorStand ||
                        SuppressionDummyUtil.isSuppressionDummy(cur);
                // CRITICAL: Don't blindly clear all targets - a zombie from the same team would
                // have a team ID that is -(mobTeamId + 1). We only want to clear our OWN dummy
                // targets, not allies who should retaliate against enemies
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(mob.m_20148_());
                // Example: for mob team 3 this matches a target on team -4; with mt of 0 or below
                // nothing matches.
                boolean isZombieTeam = (mt > 0 && et == -(mt + 1));
                // Only these two kinds of target are dropped; a real enemy target is kept.
                if (isStand || isZombieTeam) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {
        }

        // IMMEDIATE MOVEMENT: Start pathing to leader or tactical position
        if (leader != null) {
            mob.m_21573_().m_26573_();

            // Calculate where to actually go
            retreatPosition = calculateTacticalRetreatPosition();

            if (retreatPosition != null) {
                double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
                moveToRetreatTarget(retreatPosition, speed);

            } else {
                // Fallback if somehow null
                double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
                try {
                    moveToRetreatTarget(leader.m_20182_(), speed);
                } catch (Throwable ignored2) {
                }
            }
        }
    }

    @Override
    public boolean m_8045_() {
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob))
                return false;
        } catch (Throwable ignored) {
        }

        // Terminal flags set by m_8037_ end the run at the next check.
        if (reachedDestination || failed)
            return false;

        // Revalidate
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Skipped when no generation was captured, i.e. the value is 0.
        if (strongpointGeneration > 0L
                && !StrongpointLeaseManager.validateGeneration(
                        teamId,
                        mob.m_20148_(),
                        StrongpointOption.DISENGAGE,
                        strongpointGeneration)) {
            return false;
        }
        if (!TeamParticipationPolicy.isSquadParticipant(mob))
            return false;
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.RETREAT)
            return false;
        if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.RETREAT)
            return false;
        if (leader == null || !leader.m_6084_())
            return false;

        UUID retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        if (retreatTargetUuid != null) {
            // If the order's retreat target changes mid-run, the stored leader no longer matches
            // and the run ends; m_8036_ resolves the new one on the next start.
            if (!leader.m_20148_().equals(retreatTargetUuid))
                return false;
            if (leader instanceof ServerPlayer serverPlayer) {
                // A player target must still be allowed to command this team.
                if (!TeamOrders.canCommandTeam(serverPlayer, teamId))
                    return false;
            }
        } else {
            // Fallback safety: the leader must still belong to this team
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            if (leaderTeamId != teamId)
                return false;
        }

        return true;
    }

    @Override
    public void m_8037_() {
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) {
            failed = true;
            return;
        }
        // While a gap jump request is pending nothing here runs, so stall counters and
        // recalculation pause, but the timeout keeps counting from approachStartTick.
        if (GapJumpManager.isJumpRequested(mob)) {
            return;
        }
        if (leader == null) {
            failed = true;
            return;
        }

        // === Green Zone: Navigation check (Failsafe) ===
        if (mob.m_21573_().m_26572_()) {
            Vec3 currentPos = mob.m_20182_();
            double moved = currentPos.m_82554_(lastCheckedPosition);
            // Moving under 0.15 between calls counts as one stall step.
            if (moved < 0.15) {
                stuckTicks++;
                // After more than 10 stalled calls, gap-capable mobs scan for a jump; a found gap
                // hands control to GapJumpManager and ends this call.
                if (stuckTicks > 10 && GapJumpManager.isGapCapableTeamMob(mob)) {
                    GapJumpContext context = GapDetector.scanForComplexGap(mob, mob.m_20183_(), mob.m_20184_(), 5);
                    if (context != null) {
                        GapJumpManager.requestGapJump(mob, context);
                        return;
                    }
                }
                // Unlike the timeout and distance-stall failures, this one also blocks re-entry
                // for RETREAT_COOLDOWN world ticks.
                if (stuckTicks >= NAV_STUCK_THRESHOLD) {
                    mob.m_21573_().m_26573_();
                    retreatCooldownUntil = mob.m_9236_().m_46467_() + RETREAT_COOLDOWN;
                    failed = true;
                    stuckTicks = 0;
                    return;
                }
            } else {
                stuckTicks = 0;
            }
            // Updated on each call where the stall check ran, so movement is measured per call
            // rather than from the start.
            lastCheckedPosition = currentPos;
        }

        // Dynamic Minimum Perimeter from Config
        double perimeter = TeamConfig.COMMON.retreatMinimumPerimeter.get();
        double distToLeader = mob.m_20270_(leader);

        // Recalculate retreat position occasionally in case situation changed
        if (retreatPosition == null || mob.f_19797_ % 20 == 0) {
            retreatPosition = calculateTacticalRetreatPosition();
        }

        // Example: a run started at 300 fails on the first call after 500.
        int elapsedTicks = mob.f_19797_ - approachStartTick;
        if (elapsedTicks > TIMEOUT_TICKS) {
            notifyLeaderUnreachable();
            mob.m_21573_().m_26573_();
            failed = true;
            return;
        }

        // Distance to actual retreat position
        double distToRetreatPos = (retreatPosition != null) ? mob.m_20182_().m_82554_(retreatPosition)
                : Double.MAX_VALUE;
        // With a plan, the planner decides from the mob position and the immediate arrival radius
        // whether the cover stage is finished.
        boolean strategicStage = retreatPlan == null
                || TacticalRetreatPlanner.activeStage(
                        retreatPlan,
                        mob.m_20182_(),
                        TacticalRetreatPlanner.immediateArrivalRadiusSqr()) == TacticalRetreatPlanner.Stage.STRATEGIC_RETREAT;
        if (strategicStage) {
            // Latching here makes the next recalculation build a strategic-only plan.
            immediateCoverReached = true;
        }

        // Success: reached tactical position while within 6-8 blocks of leader, or of the border
        // relocation anchor when one is set
        boolean borderAnchored = SquadCoordinator.getBorderRelocationTarget(
                TeamManager.getTeamId(mob.m_20148_()), mob.m_9236_().m_46467_()) != null;
        // Success needs the strategic stage and being within 3 of the retreat point, plus either a
        // border anchor or leader distance in [6, 8]; e.g. leader at 7.2 and point 2.5 away
        // succeeds, leader at 9 does not.
        if (strategicStage && (borderAnchored || (distToLeader >= MIN_SPACING && distToLeader <= MAX_SPACING))
                && distToRetreatPos < 3.0) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_148051_(leader);
            reachedDestination = true;
            return;
        }

        // Also check if we've basically reached the old perimeter target
        if (strategicStage && distToLeader < perimeter) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_148051_(leader);
            reachedDestination = true;
            return;
        }

        // Stuck check
        if (Math.abs(distToLeader - lastTargetDist) < 0.1) {
            stuckTicks++;
            if (stuckTicks >= STUCK_THRESHOLD) {
                notifyLeaderUnreachable();
                mob.m_21573_().m_26573_();
                failed = true;
                return;
            }
        } else {
            stuckTicks = 0;
        }
        lastTargetDist = distToLeader;

        // Look at leader while moving
        mob.m_21563_().m_148051_(leader);

        // Keep moving toward tactical retreat position
        if (retreatPosition != null) {
            double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
            moveToRetreatTarget(retreatPosition, speed);
        } else {
            double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
            try {
                moveToRetreatTarget(leader.m_20182_(), speed);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void m_8041_() {
        strongpointGeneration = 0L;
        mob.m_21573_().m_26573_();
        leader = null;
        approachStartTick = 0;
        lastTargetDist = Double.MAX_VALUE;
        stuckTicks = 0;
        reachedDestination = false;
        failed = false;
        retreatPosition = null;
        retreatPlan = null;
        immediateCoverReached = false;
        lastCheckedPosition = Vec3.f_82478_;
        lastNavigationRefreshTick = Long.MIN_VALUE;
        lastNavigationTarget = null;
    }

    private void notifyLeaderUnreachable() {
    }

    private LivingEntity findEntityByUuid(UUID uuid) {
        // Without a ServerLevel, a null server or on any exception, null is returned.
        if (mob.m_9236_() instanceof ServerLevel sl) {
            try {
                MinecraftServer server = sl.m_7654_();
                if (server == null)
                    return null;
                // The first living match in any level is returned; a non-living match is skipped
                // and the search continues.
                for (ServerLevel level : server.m_129785_()) {
                    Entity e = level.m_8791_(uuid);
                    if (e instanceof LivingEntity)
                        return (LivingEntity) e;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Calculate a retreat target using the two-stage retreat planner,
     * falling back to the spaced strategic position.
     */
    private Vec3 calculateTacticalRetreatPosition() {
        // Computed first because it is both the strategic-stage target and the fallback.
        Vec3 strategic = calculateSpacedRetreatPosition();
        if (immediateCoverReached) {
            // Once cover is reached the planner is not asked again; the strategic-only plan keeps
            // retreatPlan non-null so m_8037_ still reads stages from it.
            retreatPlan = TacticalRetreatPlanner.strategicOnlyPlan(strategic, "immediate cover already reached");
            return strategic;
        }

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        Vec3 threatPos = currentThreatPosition(teamId);
        int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
        retreatPlan = TacticalRetreatPlanner.planTwoStageRetreat(
                mob,
                teamId,
                strategic,
                threatPos,
                TacticalRetreatPlanner.defaultImmediateRadius(),
                TacticalRetreatPlanner.defaultStrategicRadius(),
                minH,
                samples);
        // If the active stage yields no target, the spaced strategic point is used.
        Vec3 active = TacticalRetreatPlanner.activeTarget(
                retreatPlan,
                mob.m_20182_(),
                TacticalRetreatPlanner.immediateArrivalRadiusSqr());
        return active != null ? active : strategic;
    }

    private Vec3 currentThreatPosition(int teamId) {
        // Threat sources in priority order: living last attacker, living current target, the
        // team's last reported threat, then a point derived from the mob itself.
        LivingEntity lastAttacker = mob.m_21188_();
        if (lastAttacker != null && lastAttacker.m_6084_()) {
            return lastAttacker.m_20182_();
        }
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) {
            return target.m_20182_();
        }
        TeamOrders.ThreatInfo lastThreat = TeamOrders.getLastThreat(teamId);
        if (lastThreat != null && lastThreat.pos != null) {
            return lastThreat.pos;
        }
        Vec3 look = mob.m_20154_();
        // A null or near-zero vector (m_82556_ below 1e-6) cannot be normalized, so (0, 0, 1) is
        // used instead.
        if (look == null || look.m_82556_() < 1.0e-6) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        // Yields a point 4 units from the mob along the normalized vector via m_82546_.
        return mob.m_20182_().m_82546_(look.m_82541_().m_82490_(4.0));
    }

    private boolean moveToRetreatTarget(Vec3 target, double speed) {
        if (target == null) {
            return false;
        }
        // World time when a level exists, otherwise the mob's own counter, in the same units
        // stored in lastNavigationRefreshTick.
        long now = mob.m_9236_() == null ? mob.f_19797_ : mob.m_9236_().m_46467_();
        if (!RetreatNavigationRefreshPolicy.shouldRefresh(
                now,
                lastNavigationRefreshTick,
                target,
                lastNavigationTarget)) {
            // A skipped refresh reports success and leaves the earlier navigation order in place.
            return true;
        }
        // Recorded before any attempt, so a failed attempt still throttles the next one.
        lastNavigationRefreshTick = now;
        lastNavigationTarget = target;
        // A world-border nudge takes precedence over every other movement for this refresh.
        if (WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) {
            return true;
        }
        if (SquadCoordinator.shouldUseRegionalMovement(mob.m_20182_(), target)) {
            MacroPathPlanner.DriveResult regional = MacroPathPlanner.tryDriveTowardsDetailed(mob, target, speed);
            // A MOVING result ends the request; other results either fail outright or fall through
            // to the local move when shouldUseRetreatLocalFallback allows it.
            if (regional == MacroPathPlanner.DriveResult.MOVING) {
                return true;
            }
            if (!TacticalRetreatPlanner.shouldUseRetreatLocalFallback(regional)) {
                return false;
            }
        }
        return NavLimiter.maybeMoveTo(mob, target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }

    /**
     * Calculate a retreat target anchored to border relocation or leader location.
     * Keeps 6-8 block spacing.
     */
    private Vec3 calculateSpacedRetreatPosition() {
        // With no leader there is no anchor, and callers receive null.
        if (leader == null)
            return null;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        long now = mob.m_9236_() == null ? 0L : mob.m_9236_().m_46467_();
        Vec3 borderRelocation = SquadCoordinator.getBorderRelocationTarget(teamId, now);
        // A border relocation point replaces the leader as anchor, matching m_8037_ dropping the
        // leader-spacing requirement when one is set.
        if (borderRelocation != null) {
            return calculateSpacedPositionAround(borderRelocation);
        }
        Vec3 leaderPos = leader.m_20182_();
        return calculateSpacedPositionAround(leaderPos);
    }

    /**
     * Calculate a spaced retreat position around a given anchor position.
     * Keeps 6-8 block spacing.
     */
    private Vec3 calculateSpacedPositionAround(Vec3 anchorPos) {
        if (anchorPos == null)
            return null;

        // Get direction from anchor to us (we want to maintain this side)
        Vec3 mobPos = mob.m_20182_();
        double dx = mobPos.f_82479_ - anchorPos.f_82479_;
        double dz = mobPos.f_82481_ - anchorPos.f_82481_;
        // The bearing from anchor to mob keeps the mob on its current side.
        double angle = Math.atan2(dz, dx);

        // Add slight randomization based on mob UUID to spread formation
        // Uses approx 45 degrees (PI/4) variance total
        long seed = mob.m_20148_().getMostSignificantBits();
        // Seeding from the UUID's high bits gives this mob the same offset and distance on every
        // call, so the 20-tick recalculation stays stable while different mobs spread out.
        Random random = new Random(seed);
        // Offset lies in [-PI/8, PI/8); e.g. a draw of 0.75 adds PI/16, about 11 degrees.
        double angleOffset = (random.nextDouble() - 0.5) * (Math.PI / 4.0);
        angle += angleOffset;

        // Calculate position at random 6-8 block distance from anchor
        // Only on X/Z axes to maintain horizontal spacing
        double distance = MIN_SPACING + random.nextDouble() * (MAX_SPACING - MIN_SPACING);
        double targetX = anchorPos.f_82479_ + Math.cos(angle) * distance;
        double targetZ = anchorPos.f_82481_ + Math.sin(angle) * distance;

        // Find ground level at target position
        BlockPos targetBlockPos = new BlockPos((int) Math.floor(targetX), (int) Math.floor(anchorPos.f_82480_),
                (int) Math.floor(targetZ));
        BlockPos groundPos = findGround(targetBlockPos);
        if (groundPos != null) {
            return Vec3.m_82539_(groundPos);
        }

        // Fall back to raw coordinates at the anchor's Y level
        return new Vec3(targetX, anchorPos.f_82480_, targetZ);
    }

    /**
     * Find solid ground at or near the given position.
     * Searches downward first, then upward if no ground found.
     */
    private BlockPos findGround(BlockPos start) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
        int yMin = mob.m_9236_().m_141937_();

        // Search downward first (prefer lower positions)
        for (int dy = 0; dy < 8; dy++) {
            int y = start.m_123342_() - dy;
            if (y <= yMin)
                break;
            pos.m_142448_(y);
            if (!mob.m_9236_().m_8055_(pos).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_7494_()).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_6630_(2)).m_60795_()) {
                return pos.m_7949_();
            }
        }

        // Search upward
        for (int dy = 1; dy < 8; dy++) {
            int y = start.m_123342_() + dy;
            pos.m_142448_(y);
            if (!mob.m_9236_().m_8055_(pos).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_7494_()).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_6630_(2)).m_60795_()) {
                return pos.m_7949_();
            }
        }

        // Null makes the caller use raw coordinates at the anchor's height.
        return null;
    }
}
