/*
 * Runs one lookout trip for a team's EDGE-role mob: it walks to the ordered position, circles it
 * twice while looking outward, then walks back to the team leader and reports what it saw. m_8036_
 * checks whether the mob may start and claims the team's lookout order. m_8056_ begins either the
 * outbound walk or a resumed return. m_8037_ moves the mob each tick between the approach, orbit
 * and return phases, and m_8041_ tears the run down. A persistent 'tm_lookout_returning' flag, set
 * by switchToReturning, lets an interrupted return carry over to the next start. A sighting from
 * detectThreats, or a hit from a non-allied attacker, fills the emergency fields; finalizeReport
 * or the return watchdog then writes battlefield memory, messages the leader and any cross-team
 * commander, and clears the order.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.EnemyContact;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Edge-guard goal. EDGE-role NPCs obey lookout orders, sweep the area, and
 * return to the leader once (no loop) to report. The leader gets a short notice,
 * and the player who issued the order, if on another team, gets a summary.
 */
public class TeamLookoutGoal extends Goal {
    private final Mob mob;
    /**
     * Refreshed from TeamManager on every m_8036_ check; a value of 0 or less stops the goal from
     * starting, and the hostile-hit and threat filters compare other entities' team ids against
     * it.
     */
    private int teamId;

    /**
     * The LookoutManager order claimed in m_8036_. It is replaced by the current order on a
     * retarget, and finalizeReport reads its commander before the order is cleared; m_8041_ sets
     * it to null.
     */
    private LookoutManager.LookoutOrder order;
    /**
     * Where the mob walks and orbits, copied from the order's pos. A null pos keeps the goal from
     * starting and makes m_8037_ return at once.
     */
    private Vec3 targetPos;
    private LivingEntity leader;
    /**
     * Game time at which the approach ended with a clear sight line; it is 0 while the mob is
     * still on its way and is set back to 0 on start and on a retarget.
     */
    private long arrivedTick;
    /**
     * False while approaching targetPos; true once the mob arrives with a clear sight line, which
     * sends m_8037_ into the orbit branch. switchToReturning and a retarget set it back to false.
     */
    private boolean scanning;
    /**
     * m_8045_ reports this after its own checks. Every ending path sets it false before calling
     * m_8041_, which lets m_8041_ tell a finished run from an interrupted return.
     */
    private boolean active;
    /**
     * Mirrors the persistent 'tm_lookout_returning' flag, so a later start of this goal can pick
     * up a return that was interrupted.
     */
    private boolean returning;

    /**
     * Grows by PI/8 per orbit step and is never wrapped, so 16 steps make one full circle and pass
     * n ends once the angle reaches n times 2*PI.
     */
    private double orbitAngle;
    private int lastOrbitTick;

    /**
     * Radius of the walking circle around targetPos. The look-at point sits further out, at 5.75
     * blocks along the same angle.
     */
    private static final double ORBIT_RADIUS = 2.75;

    /**
     * Minimum game-time gap between orbit steps. With 16 steps per circle, one pass takes at least
     * 96 ticks and the two required passes at least 192.
     */
    private static final int ORBIT_STEP_TICKS = 6;

    /**
     * Vertical bias added to the look-at point: upward on even passes and downward on odd ones, so
     * the two passes cover above and below the target height.
     */
    private static final double LOOK_UP_OFFSET = 0.6;
    private static final double LOOK_DOWN_OFFSET = 0.6;

    private static final int MIN_SCAN_PASSES = 2; // required passes
    /**
     * Completed orbit circles. m_8037_ sends the mob back once this reaches 2, and it resets on
     * start and when the order position moves.
     */
    private int passCount = 0;
    /**
     * Starts true so the first circle looks up; it flips each time a pass completes.
     */
    private boolean favorUp = true;

    // Emergency handling
    private boolean emergency = false;
    /**
     * Where the spotted or attacking enemy stood. finalizeReport sends a threat report only when
     * both this and emergency are set, and m_8041_ keeps them across an interrupted return.
     */
    private Vec3 emergencyPos = null;
    private String emergencyName = null;

    // Return watchdogs
    private long returningSinceTick = 0;
    /**
     * The lowest leader distance seen during this return; progress means beating it by more than
     * 0.25 blocks.
     */
    private double lastLeaderDist = Double.MAX_VALUE;
    /**
     * Consecutive watchdog calls without that progress; above 40, the return is abandoned.
     */
    private int noProgressTicks = 0;

    // Approach watchdogs
    private long approachStartTick = 0;
    /**
     * Best m_20238_ value toward targetPos so far in this approach. Starting at MAX_VALUE makes
     * the first measurement always count as progress.
     */
    private double  lastTargetDist = Double.MAX_VALUE;
    /**
     * Approach ticks without an improvement of more than 0.5 on lastTargetDist; the thresholds 10,
     * 40, 45 and 80 in m_8037_ all test this count.
     */
    private int stuckTicks = 0;
    /**
     * Counts blocked-sight ticks at the arrival spot. It resets only on a clear sight line or a
     * new start, so once it reaches 6, every further blocked tick searches for a vantage point.
     */
    private int losBlockedTicks = 0;
    /**
     * Running total of blocked-sight ticks; at 24 or more, the vantage search radius widens from
     * 2.5 to 4.0.
     */
    private int  losBlockedTotal = 0;

    // Spotting state
    private long spottingStartTick = 0;
    /**
     * Set to true, together with spottingStartTick, only when m_8037_ moves to a new order
     * position.
     */
    private boolean targetAcquired = false;
    /**
     * Lease generation captured at start; a value of 0 makes m_8045_ and m_8037_ skip every
     * strongpoint check for this run.
     */
    private long strongpointGeneration = 0L;

    /**
     * Claims movement, look and target control together, so no goal sharing any of these flags can
     * run alongside it.
     */
    public TeamLookoutGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    /**
     * Runs the cheap refusals first and the lookout claim last. Along the way it fills teamId,
     * order, leader, targetPos and returning, which m_8056_ reads straight after.
     */
    @Override
    public boolean m_8036_() {
        // A config value that cannot be read counts as enabled, because safeBool falls back to
        // true here.
        if (!safeBool(() -> TeamConfig.COMMON.ordersEnabled.get(), true)) return false;

        // OFFSCREEN SAFEGUARD: Disable directive goals when not in ticking set
        try {
            // An exception from the offscreen check is swallowed and does not block the start.
            if (com.weldalin.apexcore.ai.OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) return false;
        } catch (Throwable ignored) {}

        // Downed: force deactivation to prevent goal re-activation during knockdown
        try { if (com.weldalin.apexcore.downed.DownedManager.isEnabled()
                && com.weldalin.apexcore.downed.DownedManager.isDowned(this.mob)) return false; } catch (Throwable ignored) {}
        // Any mob carrying the 'tm_reviving_lock' tag is kept out of this goal, both here and in
        // m_8045_.
        try { if (this.mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}

        UUID id = this.mob.m_20148_();
        // Only EDGE-role members run lookouts; every other role fails here.
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;

        this.teamId = TeamManager.getTeamId(id);
        // An id of 0 or below means no team, and every lookup after this is keyed by team.
        if (this.teamId <= 0) return false;

        // Use assigned lookout order
        this.order = LookoutManager.get(this.teamId);
        if (this.order == null) return false;

        // Under an OBSERVE lease, only members that the lease manager lets execute OBSERVE may
        // start.
        var lease = StrongpointLeaseManager.current(this.teamId);
        if (lease != null && lease.option() == StrongpointOption.OBSERVE
                && !StrongpointLeaseManager.canExecute(this.teamId, id, StrongpointOption.OBSERVE)) {
            return false;
        }
        // A mob already fighting a non-allied target gives up its OBSERVE slot at the current game
        // time instead of starting the lookout.
        if (lease != null && lease.option() == StrongpointOption.OBSERVE && this.tm_hasDirectCombatTarget()) {
            StrongpointLeaseManager.preemptMember(this.teamId, id, lease.generation(),
                    this.mob.m_9236_().m_46467_());
            return false;
        }

        // Leader must exist for return
        this.leader = TeamManager.getLeaderEntity(this.teamId);
        // The return phase walks to this entity, so a missing or dead leader rules out the run
        // before any claim is made.
        if (this.leader == null || !this.leader.m_6084_()) return false;

        // The claim is the last gate before the position check, so the earlier rejections never
        // touch it.
        // Only a mob still holding this order resumes an interrupted return; a kept flag or
        // report from an earlier order is stale.
        boolean resumes = id.equals(this.order.assigned);
        if (!LookoutManager.attemptClaim(this.teamId, id)) return false;
        if (!resumes) {
            // A fresh claim starts outbound, so the old return flag and any earlier sighting are
            // dropped.
            this.mob.getPersistentData().m_128473_("tm_lookout_returning");
            this.emergency = false;
            this.emergencyPos = null;
            this.emergencyName = null;
        }

        // Target position
        this.targetPos = this.order.pos;
        // Read back after the clear above, so it is true only when this mob kept an interrupted
        // return for the same order.
        this.returning = this.mob.getPersistentData().m_128471_("tm_lookout_returning");

        return this.targetPos != null;
    }

    /**
     * Captures the lease generation and resets both watchdogs. It then either resumes the return
     * toward the leader, finishing at once if already in range, or issues the first outbound move
     * and drops any combat target.
     */
    @Override
    public void m_8056_() {
        this.strongpointGeneration = StrongpointLeaseManager.generationForMember(
                this.teamId, this.mob.m_20148_(), StrongpointOption.OBSERVE);
        this.scanning = false;
        this.active = true;

        // The persistent flag is the only way a return carries into a new run; without the flag,
        // returning is forced to false.
        if (!this.mob.getPersistentData().m_128471_("tm_lookout_returning")) {
            this.returning = false;
        }

        this.returningSinceTick = 0;
        this.lastLeaderDist = Double.MAX_VALUE;
        this.noProgressTicks = 0;

        this.approachStartTick = this.mob.m_9236_().m_46467_();
        this.lastTargetDist = Double.MAX_VALUE;
        this.stuckTicks = 0;
        this.losBlockedTicks = 0;
        this.losBlockedTotal = 0;
        // Mark as deserter for sound attraction while the lookout runs
        if (this.mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Switched back off in m_8041_, so the mark lasts for exactly one run.
            try { com.weldalin.apexcore.integration.SoundAttractIntegrator.setDeserter(sl, this.mob, true); } catch (Throwable ignored) {}
        }

        if (this.returning) {
            // The leader reference is fetched again only when the old one has been removed from
            // the world.
            if (this.leader == null || this.leader.m_213877_()) {
                this.leader = TeamManager.getLeaderEntity(this.teamId);
            }
            if (this.leader != null && this.leader.m_6084_()) {
                // The movement pattern used throughout: a border nudge wins if it fires. Otherwise
                // the macro planner drives, and a NodeRouter waypoint is used only when the
                // planner's result asks for a local fallback, with a climb request first if that
                // waypoint is more than 0.5 above the mob.
                if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.30)) {
                    var __dr = MacroPathPlanner.tryDriveTowardsDetailed(this.mob, this.leader.m_20182_(), 1.30);
                    if (MacroPathPlanner.shouldUseLocalFallback(__dr)) {
                        Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, this.leader.m_20182_());
                        if (wp.f_82480_ - this.mob.m_20186_() > 0.5 && com.weldalin.apexcore.ai.StrategicClimbManager.isClimbCapableTeamMob(this.mob)) {
                            com.weldalin.apexcore.ai.StrategicClimbManager.requestClimb(this.mob);
                        }
                        NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.30);
                    }
                }
                // Faces the leader during the return; ShadowExecutionObserver is told which step
                // wrote the look or the target.
                this.mob.m_21563_().m_148051_(this.leader);
                ShadowExecutionObserver.observeLookWriter(this.teamId, this.mob.m_20148_(), "lookout-return-leader");
                // A returning lookout does not fight, so any combat target is dropped.
                if (this.mob.m_5448_() != null) {
                    this.mob.m_6710_(null);
                    ShadowExecutionObserver.observeTargetWriter(this.teamId, this.mob.m_20148_(), "lookout-return-clear");
                }

                double d = this.mob.m_20270_(this.leader);
                // Within the configured arrival radius (4.0 when the config cannot be read), the
                // report is delivered straight from start.
                if (d <= safeDouble(() -> TeamConfig.COMMON.edgeReportArrivalRadius.get(), 4.0)) {
                    this.finalizeReport();
                } else {
                    long now = this.mob.m_9236_().m_46467_();
                    // Start reset returningSinceTick to 0, so a resumed return's 200-tick budget
                    // counts from this tick.
                    if (this.returningSinceTick == 0) this.returningSinceTick = now;
                    this.updateProgressWatchdog(d, now);
                }
            } else {
                // No leader -> release and stop
                this.active = false;
                this.m_8041_();
            }
            return;
        }

        // Outbound
        this.arrivedTick = 0;
        if (this.targetPos != null) {
            // Register a suspected zone at the lookout destination to drive awareness
            com.weldalin.apexcore.team.TeamBattlefieldMemory.recordSuspectedZone(
                    this.teamId,
                    this.mob.m_9236_().m_46472_().m_135782_().toString(),
                    this.targetPos,
                    8.0,
                    this.mob.m_9236_().m_46467_(),
                    0.7);
            // Stops the current navigation first so the new route replaces it rather than queuing
            // behind it.
            this.mob.m_21573_().m_26573_();
            if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.2)) {
                var __dr = MacroPathPlanner.tryDriveTowardsDetailed(this.mob, this.targetPos, 1.2);
                if (MacroPathPlanner.shouldUseLocalFallback(__dr)) {
                    Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, this.targetPos);
                    if (wp.f_82480_ - this.mob.m_20186_() > 0.5 && com.weldalin.apexcore.ai.StrategicClimbManager.isClimbCapableTeamMob(this.mob)) {
                        com.weldalin.apexcore.ai.StrategicClimbManager.requestClimb(this.mob);
                    }
                    NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
                }
            }
        }
        // Orbit state starts fresh. lastOrbitTick keeps only the int part of game time, the same
        // truncation the orbit branch compares against.
        this.orbitAngle = 0;
        this.lastOrbitTick = (int) this.mob.m_9236_().m_46467_();
        // The outbound run also starts with no combat target.
        this.mob.m_6710_(null);
        ShadowExecutionObserver.observeTargetWriter(this.teamId, this.mob.m_20148_(), "lookout-start-clear");

        this.passCount = 0;
        this.favorUp = true;
    }

    /**
     * Repeats the downed, revive-lock and offscreen refusals every tick. For lease members only,
     * it also drops out when the lease generation is no longer valid or the mob has a direct
     * combat target; otherwise active decides.
     */
    @Override
    public boolean m_8045_() {
        try { if (com.weldalin.apexcore.downed.DownedManager.isEnabled()
                && com.weldalin.apexcore.downed.DownedManager.isDowned(this.mob)) return false; } catch (Throwable ignored) {}
        try { if (this.mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        try { if (com.weldalin.apexcore.ai.OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) return false; } catch (Throwable ignored) {}
        if (this.strongpointGeneration > 0L && !StrongpointLeaseManager.validateGeneration(
                this.teamId, this.mob.m_20148_(), StrongpointOption.OBSERVE, this.strongpointGeneration)) {
            return false;
        }
        // Preemption gives up the lease slot at the current game time before the goal ends.
        if (this.strongpointGeneration > 0L && this.tm_hasDirectCombatTarget()) {
            StrongpointLeaseManager.preemptMember(this.teamId, this.mob.m_20148_(),
                    this.strongpointGeneration, this.mob.m_9236_().m_46467_());
            return false;
        }
        return this.active;
    }

    /**
     * When the goal is interrupted here, m_8041_ runs with active still true, so the persistent
     * flag and the sighting survive for the next start.
     */
    @Override
    public boolean m_6767_() {
        // Interruptible only while returning to the leader.
        return this.returning;
    }

    /**
     * Runs its checks in a fixed order: lease preemption, a pending gap jump, a RETREAT order and
     * a moved order. Then exactly one of the return, approach or orbit branches runs, and finally
     * the check for a hit from a non-allied attacker, reached only if the branch did not return
     * early.
     */
    @Override
    public void m_8037_() {
        if (this.strongpointGeneration > 0L && this.tm_hasDirectCombatTarget()) {
            StrongpointLeaseManager.preemptMember(this.teamId, this.mob.m_20148_(),
                    this.strongpointGeneration, this.mob.m_9236_().m_46467_());
            this.active = false;
            return;
        }

        // Skip if unstuck goal is requesting a gap jump for this mob.
        if (GapJumpManager.isJumpRequested(this.mob)) return;
        if (this.targetPos == null) return;

        // Check if order changed to RETREAT - if so, release lookout and stop immediately
        if (this.teamId > 0) {
            var curOrder = TeamOrders.getOrder(this.teamId);
            // A team RETREAT ends the lookout outright; because active is cleared first, m_8041_
            // also removes the return flag.
            if (curOrder == TeamOrders.Order.RETREAT) {
                this.active = false;
                this.m_8041_();
                return;
            }
        }

        // Check if lookout order position has changed (direction change)
        if (!this.returning) {
            var currentOrder = LookoutManager.get(this.teamId);
            if (currentOrder != null && currentOrder.pos != null) {
                // Shifts of 5 blocks or less are ignored. For example, an order moved 6 blocks
                // away restarts the approach, while one moved 3 blocks does not.
                double distToNewPos = this.targetPos.m_82554_(currentOrder.pos);

                // If target position changed significantly (>5 blocks), retarget immediately
                if (distToNewPos > 5.0) {
                    // The new order object replaces the claimed one, so finalizeReport reads the
                    // new commander.
                    this.targetPos = currentOrder.pos;
                    this.order = currentOrder;

                    // Update suspected zone memory
                    com.weldalin.apexcore.team.TeamBattlefieldMemory.recordSuspectedZone(
                            this.teamId,
                            this.mob.m_9236_().m_46472_().m_135782_().toString(),
                            this.targetPos,
                            8.0,
                            this.mob.m_9236_().m_46467_(),
                            0.7);

                    // Reset movement and require re-approach to new position
                    this.scanning = false;
                    this.arrivedTick = 0;
                    this.approachStartTick = this.mob.m_9236_().m_46467_();
                    this.lastTargetDist = Double.MAX_VALUE;
                    this.stuckTicks = 0;
                    this.passCount = 0;  // Reset scan passes for new position

                    this.mob.m_21573_().m_26573_();
                    if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.2)) {
                        var __dr = MacroPathPlanner.tryDriveTowardsDetailed(this.mob, this.targetPos, 1.2);
                        if (MacroPathPlanner.shouldUseLocalFallback(__dr)) {
                            Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, this.targetPos);
                            if (wp.f_82480_ - this.mob.m_20186_() > 0.5 && com.weldalin.apexcore.ai.StrategicClimbManager.isClimbCapableTeamMob(this.mob)) {
                                com.weldalin.apexcore.ai.StrategicClimbManager.requestClimb(this.mob);
                            }
                            NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.2);
                        }
                    }
                    // Marks a fresh spotting start at the moved position.
                    this.targetAcquired = true;
                    this.spottingStartTick = this.mob.m_9236_().m_46467_();
                }
            }
        }

        // Returning path
        if (this.returning) {
            // Return branch: the same per-tick drive as in start, but going straight to the macro
            // planner without a border nudge, followed by the same arrival and watchdog check.
            if (this.leader == null || this.leader.m_213877_()) {
                this.leader = TeamManager.getLeaderEntity(this.teamId);
            }
            if (this.leader != null && this.leader.m_6084_()) {
                { var __dr = MacroPathPlanner.tryDriveTowardsDetailed(this.mob, this.leader.m_20182_(), 1.30);
                  if (MacroPathPlanner.shouldUseLocalFallback(__dr)) { Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, this.leader.m_20182_());
                    if (wp.f_82480_ - this.mob.m_20186_() > 0.5 && com.weldalin.apexcore.ai.StrategicClimbManager.isClimbCapableTeamMob(this.mob)) {
                        com.weldalin.apexcore.ai.StrategicClimbManager.requestClimb(this.mob);
                    }
                    NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.30);
                } }
                this.mob.m_21563_().m_148051_(this.leader);
                ShadowExecutionObserver.observeLookWriter(this.teamId, this.mob.m_20148_(), "lookout-returning-leader");
                if (this.mob.m_5448_() != null) {
                    this.mob.m_6710_(null);
                    ShadowExecutionObserver.observeTargetWriter(this.teamId, this.mob.m_20148_(), "lookout-returning-clear");
                }

                // Arriving inside the configured radius (4.0 if the config fails) sends the
                // report; otherwise the watchdog may end the return.
                double d = this.mob.m_20270_(this.leader);
                if (d <= safeDouble(() -> TeamConfig.COMMON.edgeReportArrivalRadius.get(), 4.0)) {
                    this.finalizeReport();
                } else {
                    long now = this.mob.m_9236_().m_46467_();
                    if (this.returningSinceTick == 0) this.returningSinceTick = now;
                    this.updateProgressWatchdog(d, now);
                }
            } else {
                // Leader gone -> cleanup
                this.active = false;
                this.m_8041_();
            }
            return;
        }

        // Threat source: last attacker, or the owner of the projectile that hurt us
        LivingEntity attacker = this.mob.m_21188_();
        if (attacker == null) {
            var ds = this.mob.m_21225_();
            if (ds != null) {
                var srcEnt = ds.m_7639_();
                if (srcEnt instanceof net.minecraft.world.entity.projectile.Projectile pr) {
                    var owner = pr.m_19749_();
                    if (owner instanceof LivingEntity le) attacker = le;
                } else if (srcEnt instanceof LivingEntity le2) {
                    attacker = le2;
                }
            }
        }

        // Approach branch: drives toward targetPos, keeps no combat target, and measures the
        // horizontal and vertical gaps used by the arrival, climb and abort rules below.
        if (!this.scanning) {
            if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.2)) {
                var __dr = MacroPathPlanner.tryDriveTowardsDetailed(this.mob, this.targetPos, 1.2);
                if (MacroPathPlanner.shouldUseLocalFallback(__dr)) { Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, this.targetPos);
                    if (wp.f_82480_ - this.mob.m_20186_() > 0.5 && com.weldalin.apexcore.ai.StrategicClimbManager.isClimbCapableTeamMob(this.mob)) {
                        com.weldalin.apexcore.ai.StrategicClimbManager.requestClimb(this.mob);
                    }
                    NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.20);
                } }
            if (this.mob.m_5448_() != null) {
                this.mob.m_6710_(null);
                ShadowExecutionObserver.observeTargetWriter(this.teamId, this.mob.m_20148_(), "lookout-scan-clear");
            }

            // Approach phase - height-aware arrival detection
            double currentDist = this.mob.m_20238_(this.targetPos);
            double dx = this.mob.m_20185_() - this.targetPos.f_82479_;
            double dz = this.mob.m_20189_() - this.targetPos.f_82481_;
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            double verticalDist = Math.abs(this.mob.m_20186_() - this.targetPos.f_82480_);

            // If within horizontal distance but vertically trapped, ask for a climb.
            if (horizontalDist < 4.0 && verticalDist > 2.5 && this.stuckTicks > 10) {
                com.weldalin.apexcore.ai.StrategicClimbManager.requestClimb(this.mob);
            }

            // Arrival detection: must be within horizontal 2.0 AND vertical 1.5 blocks
            if (horizontalDist <= 2.0 && verticalDist <= 1.5) {
            // LOS pre-check to target: ensure we have a relatively clean line-of-sight before scanning
            boolean losOk = false;
            try {
                Vec3 eye = this.mob.m_146892_();
                // The ray runs from the mob's eye to 1.5 above the target point. It stops only at
                // block colliders and ignores fluids; a null or MISS result means clear, and an
                // exception leaves the sight line counted as blocked.
                Vec3 dst = new Vec3(this.targetPos.f_82479_, this.targetPos.f_82480_ + 1.5, this.targetPos.f_82481_);
                var res = this.mob.m_9236_().m_45547_(
                        new ClipContext(eye, dst, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.mob));
                losOk = (res == null) || (res.m_6662_() == HitResult.Type.MISS);
            } catch (Throwable ignored) {}
            if (losOk) {
                // Scanning starts here. Both blocked counters reset, so a later blocked spell
                // starts again at the small radius.
                this.scanning = true;
                this.arrivedTick = this.mob.m_9236_().m_46467_();
                this.losBlockedTicks = 0;
                this.losBlockedTotal = 0;
            } else {
                this.losBlockedTicks++;
                this.losBlockedTotal++;
                // Example: after 24 blocked ticks in this approach, the search ring grows from 2.5
                // to 4.0 blocks.
                double radius = (losBlockedTotal >= 24 ? 4.0 : 2.5);
                // The first 5 blocked ticks keep walking toward the target. From the 6th on, a
                // vantage point is sought, with the target itself as the fallback.
                if (losBlockedTicks >= 6) {
                    // try to pick a nearby vantage point
                    Vec3 vantage = pickVantageNear(this.targetPos, radius);
                    if (vantage != null) {
                        Vec3 wpV = NodeRouter.getWaypointOrFallback(this.mob, vantage);
                        if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.2)) {
                            NavLimiter.maybeMoveTo(this.mob, wpV.f_82479_, wpV.f_82480_, wpV.f_82481_, 1.20);
                        }
                    } else {
                        Vec3 wp2 = NodeRouter.getWaypointOrFallback(this.mob, this.targetPos);
                        if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.2)) {
                            NavLimiter.maybeMoveTo(this.mob, wp2.f_82479_, wp2.f_82480_, wp2.f_82481_, 1.20);
                        }
                    }
                } else {
                    Vec3 wp2 = NodeRouter.getWaypointOrFallback(this.mob, this.targetPos);
                    if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.2)) {
                        NavLimiter.maybeMoveTo(this.mob, wp2.f_82479_, wp2.f_82480_, wp2.f_82481_, 1.20);
                    }
                }
            }
            } else {
                long now = this.mob.m_9236_().m_46467_();
                // Progress needs a drop of more than 0.5. With a best of 100, a reading of 99.6
                // counts as stuck, while 99.4 becomes the new best.
                if (currentDist >= this.lastTargetDist - 0.5) {
                    this.stuckTicks++;
                } else {
                    this.stuckTicks = 0;
                    this.lastTargetDist = currentDist;
                }
                // Reads as (m_26571_ and still outside 2.5 horizontally or 1.5 vertically) or more
                // than 45 stuck ticks; either case issues a fresh move.
                if (this.mob.m_21573_().m_26571_() && (horizontalDist > 2.5 || verticalDist > 1.5) || this.stuckTicks > 45) {
                    try {
                        Vec3 wp2;
                        // Within 4 blocks, a vantage point is preferred, using the same 2.5 or 4.0
                        // radius rule as above.
                        if (horizontalDist <= 4.0) {
                            Vec3 vantage = pickVantageNear(this.targetPos, this.losBlockedTotal >= 24 ? 4.0 : 2.5);
                            wp2 = NodeRouter.getWaypointOrFallback(this.mob, vantage != null ? vantage : this.targetPos);
                        } else {
                            wp2 = NodeRouter.getWaypointOrFallback(this.mob, this.targetPos);
                        }
                        if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.2)) {
                            NavLimiter.maybeMoveTo(this.mob, wp2.f_82479_, wp2.f_82480_, wp2.f_82481_, 1.20);
                        }
                    } catch (Throwable ignored) {}
                }
            }

            // Emergency: if we are stuck close to target horizontally but unable to gain the required Y, abort and return.
            // BUT prioritize climbing if climb-capable
            if (horizontalDist < 3.0 && verticalDist > 4.0 && this.stuckTicks > 40) {
                boolean climbCapable = com.weldalin.apexcore.ai.StrategicClimbManager.isClimbCapableTeamMob(this.mob);

                if (climbCapable) {
                    // Climb-capable: Request climb and DON'T abort yet
                    com.weldalin.apexcore.ai.StrategicClimbManager.requestClimb(this.mob);
                }

                // Only abort if not climb-capable OR already tried to climb
                if (!climbCapable || this.stuckTicks > 80) {
                    if (this.leader instanceof net.minecraft.server.level.ServerPlayer sp) {
                        // The message reaches the leader only when the leader is a player.
                        sp.m_5661_(Component.m_237113_("§c[Lookout] Position unreachable (too high/low). Returning..."), true);
                    }
                    switchToReturning();
                    return;
                }

                // Climb-capable and still within the climb window: let the climb system work
                return;
            }

            // Also check for threats while approaching
            if (detectThreats()) return;

        } else {
            // Orbit
            int nowTick = (int) this.mob.m_9236_().m_46467_();
            if (nowTick - this.lastOrbitTick >= ORBIT_STEP_TICKS) {
                this.lastOrbitTick = nowTick;

                // Each step advances 22.5 degrees, so the walking targets go round the circle
                // through 16 points.
                this.orbitAngle += Math.PI / 8;
                double dx = Math.cos(this.orbitAngle) * ORBIT_RADIUS;
                double dz = Math.sin(this.orbitAngle) * ORBIT_RADIUS;
                // The walking point keeps the target's height, and NodeRouter turns it into a
                // reachable waypoint.
                Vec3 next = new Vec3(
                        this.targetPos.f_82479_ + dx,
                        this.targetPos.f_82480_,
                        this.targetPos.f_82481_ + dz
                );

                if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.10)) {
                    Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, next);
                    NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.10);
                }

                // The look point sits 5.75 blocks out on the same bearing as the walking point,
                // 0.6 above or below the target height depending on the pass.
                double biasY = this.favorUp ? LOOK_UP_OFFSET : -LOOK_DOWN_OFFSET;
                Vec3 lookAt = new Vec3(
                        this.targetPos.f_82479_ + Math.cos(this.orbitAngle) * 5.75,
                        this.targetPos.f_82480_ + biasY,
                        this.targetPos.f_82481_ + Math.sin(this.orbitAngle) * 5.75
                );
                this.mob.m_21563_().m_24964_(lookAt);
                ShadowExecutionObserver.observeLookWriter(this.teamId, this.mob.m_20148_(), "lookout-orbit-look");

                // Count passes to ensure we've scanned above&below, front back and left right
                if (this.orbitAngle >= Math.PI * 2 * (this.passCount + 1)) {
                    this.passCount++;
                    this.favorUp = !this.favorUp;
                }
            }
            // The orbit keeps no combat target either; threats are only looked at, never attacked.
            if (this.mob.m_5448_() != null) {
                this.mob.m_6710_(null);
                ShadowExecutionObserver.observeTargetWriter(this.teamId, this.mob.m_20148_(), "lookout-orbit-clear");
            }
            // Threat check while scanning
            if (detectThreats()) return;
            // Done after the required passes
            if (this.passCount >= 2) {
                switchToReturning();
                return;
            }
        }

        // Hostile hit → fast return (cross-team only)
        if (attacker != null && attacker.m_6084_()) {
            int at = TeamManager.getTeamId(attacker.m_20148_());
            boolean allied = this.teamId != 0 && at != 0
                    && AllianceManager.isAllied(this.teamId, at)
                    && !AllianceManager.isSecretHostile(this.teamId, at);
            if (at != this.teamId && !allied) {
                this.emergency = true;
                // Position and name are taken at the moment of the hit; the name stays null if
                // reading it throws.
                this.emergencyPos = attacker.m_20182_();
                try { this.emergencyName = attacker.m_5446_().getString(); } catch (Throwable ignored) {}
                switchToReturning();
            }
        }
    }

    /**
     * True for a living, non-self target outside this mob's team when either side is teamless or
     * the two teams are not allied. For example, own team 3 against team 0 gives true, and against
     * allied team 5 gives false. Unlike detectThreats, this check does not consult secret
     * hostility.
     */
    private boolean tm_hasDirectCombatTarget() {
        LivingEntity target = this.mob.m_5448_();
        if (target == null || !target.m_6084_() || target == this.mob) return false;
        int ownTeam = TeamManager.getTeamId(this.mob.m_20148_());
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (ownTeam > 0 && ownTeam == targetTeam) return false;
        return ownTeam <= 0 || targetTeam <= 0 || !AllianceManager.isAllied(ownTeam, targetTeam);
    }

    /**
     * Tears down the run state and the deserter mark. The return flag and sighting survive only
     * when the goal stops while still active and returning.
     */
    @Override
    public void m_8041_() {
        this.strongpointGeneration = 0L;
        // Still active while returning means the return was interrupted rather than finished.
        boolean keepReturn = this.active && this.returning;
        // Navigation is stopped in every case, finished or interrupted.
        this.mob.m_21573_().m_26573_();
        this.order = null;
        this.leader = null;
        this.targetPos = null;
        this.scanning = false;
        this.returning = false;
        this.active = false;
        if (!keepReturn) {
            this.emergency = false;
            this.emergencyPos = null;
            this.emergencyName = null;
        }

        // Removing the flag makes the next start an outbound run; this is the only place it is
        // cleared, and an interrupted return keeps it.
        if (!keepReturn) this.mob.getPersistentData().m_128473_("tm_lookout_returning");
        // Stop attracting once no longer actively returning/engaged
        if (this.mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            try { com.weldalin.apexcore.integration.SoundAttractIntegrator.setDeserter(sl, this.mob, false); } catch (Throwable ignored) {}
        }
    }

    /**
     * Turns the run into a return: sets the field and the persistent flag, restarts the return
     * watchdog from now, and issues one NodeRouter move toward the leader with 1.3. From the next
     * m_8037_ call on, the returning branch runs.
     */
    private void switchToReturning() {
        this.returning = true;
        this.scanning = false;
        this.mob.getPersistentData().m_128379_("tm_lookout_returning", true);

        this.returningSinceTick = this.mob.m_9236_().m_46467_();
        this.lastLeaderDist = Double.MAX_VALUE;
        this.noProgressTicks = 0;

        // Ensure leader reference is valid (could have changed or died)
        if (this.leader == null || this.leader.m_213877_()) {
            this.leader = TeamManager.getLeaderEntity(this.teamId);
        }

        // If no leader is found, only the flags change, and the next tick's returning branch ends
        // the run.
        if (this.leader != null) {
            if (!com.weldalin.apexcore.ai.WorldBorderHelper.maybeNudgeTowardWorldCenter(this.mob, 1.3)) {
                Vec3 wp = NodeRouter.getWaypointOrFallback(this.mob, this.leader.m_20182_());
                NavLimiter.maybeMoveTo(this.mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.3);
            }
            this.mob.m_21563_().m_148051_(this.leader);
        }
    }

    /**
     * Writes the outcome to battlefield memory, stamps 'tm_edge_last_report', messages a player
     * leader and a cross-team commander, then clears the team's order and stops with active false
     * so the return flag is removed.
     */
    private void finalizeReport() {
        final long now = this.mob.m_9236_().m_46467_();

        // Capture commander info before the order is cleared
        final java.util.UUID commanderUUID = (order != null) ? order.commanderUUID : null;
        final int commanderTeamId = (order != null) ? order.commanderTeamId : 0;

        if (this.emergency && this.emergencyPos != null) {
            // Report the threat to the commander's team and to our own team.
            if (commanderTeamId > 0) {
                // A commander team id of 0 or less skips the commander report; the lookout's own
                // team is always told.
                TeamOrders.reportThreat(commanderTeamId, this.emergencyPos, this.emergencyName, now, null);
            }
            TeamOrders.reportThreat(this.teamId, this.emergencyPos, this.emergencyName, now, null);
            this.mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        } else {
            // Mark this area as clear in team battlefield memory
            if (this.targetPos != null) {
                // With no sighting, an area-clear entry is recorded around the target, again
                // passing 8.0.
                com.weldalin.apexcore.team.TeamBattlefieldMemory.confirmAreaClear(
                    this.teamId,
                    this.mob.m_9236_().m_46472_().m_135782_().toString(),
                    this.targetPos,
                    8.0,
                    now);
            }
            this.mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        }

        // Short report to the leader, when the leader is a player
        if (this.leader instanceof ServerPlayer sp) {
            if (this.emergency && this.emergencyPos != null) {
                Vec3 from = (this.leader != null) ? this.leader.m_20182_() : this.mob.m_20182_();
                double dx = this.emergencyPos.f_82479_ - from.f_82479_;
                double dz = this.emergencyPos.f_82481_ - from.f_82481_;
                // Example: a threat 10 blocks east and 10 north of the leader (dx 10, dz -10)
                // gives "Threat NE (14m)" followed by the name. The distance is horizontal only
                // and truncated to whole metres.
                double dist = Math.sqrt(dx * dx + dz * dz);
                String dir = dirFrom(dx, dz);
                String lbl = (this.emergencyName != null && !this.emergencyName.isEmpty()) ? (": " + this.emergencyName) : "";
                sp.m_5661_(Component.m_237113_("Threat " + dir + " (" + (int) dist + "m)" + lbl), true);
            } else {
                sp.m_5661_(Component.m_237113_("No enemy found."), true);
            }
        }

        // Notify commanding player (leader might be different)
        notifyCommandingPlayer(commanderUUID, commanderTeamId);

        // Clear order after notifying player
        LookoutManager.clear(this.teamId);
        // active goes false before m_8041_, so the return is treated as finished.
        this.active = false;
        this.m_8041_();
    }

    /**
     * Notify the player who issued the lookout order with an action-bar message,
     * only when that player belongs to another team.
     *
     * @param commanderUUID UUID of player who gave the lookout command
     * @param commanderTeamId Commander's team ID (may differ from lookout team)
     */
    private void notifyCommandingPlayer(java.util.UUID commanderUUID, int commanderTeamId) {
        // Needs a server level, a known commander on a positive team other than this one, and that
        // commander online in the server's player list.
        if (!(this.mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        if (commanderUUID == null || commanderTeamId <= 0) return;

        // Cross-team only (same-team already notified by leader via finalizeReport)
        if (commanderTeamId == this.teamId) return;

        net.minecraft.server.level.ServerPlayer commander = sl.m_7654_().m_6846_().m_11259_(commanderUUID);
        if (commander == null) return; // Offline, skip

        // Same format as the leader's report: "No enemy found." / "Threat DIR (Nm): name"
        if (this.emergency && this.emergencyPos != null) {
            // Calculate direction vector
            Vec3 from = commander.m_20182_();
            // Direction and distance are measured from the commander, so they can differ from what
            // the leader was told about the same threat.
            double dx = this.emergencyPos.f_82479_ - from.f_82479_;
            double dz = this.emergencyPos.f_82481_ - from.f_82481_;
            double dist = Math.sqrt(dx * dx + dz * dz);

            String dir = dirFrom(dx, dz);
            String lbl = (this.emergencyName != null && !this.emergencyName.isEmpty()) ? (": " + this.emergencyName) : "";
            // The team id prefix lets a commander from another team tell which team's lookout
            // reported.
            commander.m_5661_(Component.m_237113_("§e[Team " + this.teamId + "] Threat " + dir + " (" + (int)dist + "m)" + lbl), true);
        } else {
            commander.m_5661_(Component.m_237113_("§e[Team " + this.teamId + "] No enemy found."), true);
        }
    }

    /**
     * Called once per return tick with the current leader distance. Example with a best of 20: a
     * reading of 19.8 counts as no progress, while 19.7 becomes the new best and resets the count.
     * The return ends after more than 40 stalled calls or more than 200 game ticks since
     * returningSinceTick.
     */
    private void updateProgressWatchdog(double d, long now) {
        if (d >= this.lastLeaderDist - 0.25) this.noProgressTicks++;
        else { this.noProgressTicks = 0; this.lastLeaderDist = d; }
        // ~2s no progress or ~10s total return → force exit and release reservation
        if (this.noProgressTicks > 40 || now - this.returningSinceTick > 200L) {
            // A threat already spotted is reported as on arrival, so a stalled return does not lose
            // it. With no sighting, the leader only sees "No enemy found." and no area-clear record
            // is written.
            if (this.emergency && this.emergencyPos != null) {
                this.finalizeReport();
                return;
            }
            // Without a sighting, the leader still gets the standard message, then the order is
            // cleared and the goal stops like a finished return.
            if (this.leader instanceof ServerPlayer sp) sp.m_5661_(Component.m_237113_("No enemy found."), true);
            LookoutManager.clear(this.teamId);
            this.active = false;
            this.m_8041_();
        }
    }

    /**
     * Targeting-only: do not auto-attack; just aim and return to leader.
     */
    private boolean detectThreats() {
        if (this.returning) return false;
        // Goals tick every other tick, on odd or even tick counts by the mob's id, so bit 1
        // picks every other of those ticks for either parity.
        if ((this.mob.f_19797_ & 2) != 0) return false; // throttle ~4 ticks

        try {
            if (!(this.mob.m_9236_() instanceof ServerLevel sl)) return false;
            // An exhausted team tick budget skips this scan, but an exception from the budget
            // check does not.
            try { if (!com.weldalin.apexcore.perf.TeamTickBudget.tryConsume(sl, this.teamId)) return false; } catch (Throwable ignored) {}

            // The box reaches 64 blocks in every direction, giving a 128-block cube centred on the
            // mob.
            double r = 64.0;
            AABB box = new AABB(
                    this.mob.m_20185_() - r, this.mob.m_20186_() - r, this.mob.m_20189_() - r,
                    this.mob.m_20185_() + r, this.mob.m_20186_() + r, this.mob.m_20189_() + r
            );
            // The enemy cache is used only when both perf switches read true; any read failure
            // counts as false.
            boolean useEnemyCache = false;
            try {
                useEnemyCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                        && safeBool(() -> TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(), false);
            } catch (Throwable ignored) { useEnemyCache = false; }
            if (useEnemyCache) {
                List<LivingEntity> cands = com.weldalin.apexcore.perf.TeamEnemyQueryCache
                        .getEnemies(sl, this.teamId, this.mob.m_20182_(), r, 16, 512);
                LivingEntity aim = null;
                double best = Double.MAX_VALUE;
                // This path applies no team, alliance, armor-stand or dummy filter of its own,
                // only the alive, self, box and sight checks.
                for (LivingEntity e : cands) {
                    if (e == null || !e.m_6084_() || e == this.mob) continue;
                    if (!e.m_20191_().m_82381_(box)) continue;
                    // Only report what this mob can actually see
                    if (!DetectionUtil.isSeenBy(this.mob, e)) continue;
                    double d = this.mob.m_20280_(e);
                    if (d < best) { best = d; aim = e; }
                }
                if (aim == null) return false;
                // Only a look is set; no attack target is assigned.
                this.mob.m_21563_().m_148051_(aim);
                ShadowExecutionObserver.observeLookWriter(this.teamId, this.mob.m_20148_(), "lookout-threat-look");
                
                // Record enemy position to battlefield memory for coordinated combat
                com.weldalin.apexcore.team.TeamBattlefieldMemory.recordEnemySeen(
                    this.teamId, aim.m_20148_(), 
                    TeamManager.getTeamId(aim.m_20148_()),
                    this.mob.m_9236_().m_46472_().m_135782_().toString(),
                    aim.m_20182_(), this.mob.m_20148_(), 
                    this.mob.m_9236_().m_46467_(), 
                    EnemyContact.Source.LOOKOUT);
                
                // Start emergency return immediately after detecting threat
                this.emergency = true;
                this.emergencyPos = aim.m_20182_();
                try { this.emergencyName = aim.m_5446_().getString(); } catch (Throwable ignored) {}
                this.switchToReturning();
                return true;
            }
            boolean useTickCache = false;
            try {
                useTickCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                        && safeBool(() -> TeamConfig.COMMON.perfTickEntityCacheEnabled.get(), false);
            } catch (Throwable ignored) { useTickCache = false; }
            // Without the enemy cache, candidates come either from the per-tick entity cache or
            // from a level query whose predicate already applies the filters.
            List<LivingEntity> cands = (useTickCache)
                    ? com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(sl, this.mob.m_20182_(), r, 16, 512)
                    : sl.m_6443_(LivingEntity.class, box, e -> {
                        if (e == null || !e.m_6084_() || e == this.mob) return false;
                        if (e instanceof ArmorStand) return false;
                        if (SuppressionDummyUtil.isSuppressionDummy(e)) return false;
                        int et = TeamManager.getTeamId(e.m_20148_());
                        if (et == this.teamId) return false;
                        // Allied non-secret units are not reported as threats
                        if (this.teamId != 0 && et != 0
                                && AllianceManager.isAllied(this.teamId, et)
                                && !AllianceManager.isSecretHostile(this.teamId, et)) return false;
                        // Only report what this mob can actually see
                        return DetectionUtil.isSeenBy(this.mob, e);
                    });
            LivingEntity aim = null;
            double best = Double.MAX_VALUE;
            // The loop repeats the predicate's filters, so candidates from the per-tick cache pass
            // the same rules as those from the level query. The box test is needed only for the
            // cache path.
            for (LivingEntity e : cands) {
                if (e == null || !e.m_6084_() || e == this.mob) continue;
                if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
                if (e instanceof ArmorStand) continue;
                if (SuppressionDummyUtil.isSuppressionDummy(e)) continue;
                int et = TeamManager.getTeamId(e.m_20148_());
                if (et == this.teamId) continue;
                if (this.teamId != 0 && et != 0
                        && AllianceManager.isAllied(this.teamId, et)
                        && !AllianceManager.isSecretHostile(this.teamId, et)) continue;
                if (!DetectionUtil.isSeenBy(this.mob, e)) continue;
                double d = this.mob.m_20280_(e);
                // Keeps the nearest candidate by m_20280_; on a tie, the first one found stays.
                if (d < best) { best = d; aim = e; }
            }
            if (aim == null) return false;
            this.mob.m_21563_().m_148051_(aim);
            ShadowExecutionObserver.observeLookWriter(this.teamId, this.mob.m_20148_(), "lookout-threat-look");

            // Record enemy position to battlefield memory for coordinated combat
            com.weldalin.apexcore.team.TeamBattlefieldMemory.recordEnemySeen(
                this.teamId, aim.m_20148_(),
                TeamManager.getTeamId(aim.m_20148_()),
                this.mob.m_9236_().m_46472_().m_135782_().toString(),
                aim.m_20182_(), this.mob.m_20148_(),
                this.mob.m_9236_().m_46467_(),
                EnemyContact.Source.LOOKOUT);

            // Start emergency return immediately after detecting threat
            this.emergency = true;
            this.emergencyPos = aim.m_20182_();
            try { this.emergencyName = aim.m_5446_().getString(); } catch (Throwable ignored) {}
            this.switchToReturning();
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Convert a world delta into a compass direction string (e.g., N, NE, E...).
     */
    private static String dirFrom(double dx, double dz) {
        // The angle is measured clockwise from -z (N) toward +x (E) and is brought into 0..360 below.
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        // Example: dx 5, dz 0 gives 90 degrees, and (90+22.5)/45 floors to 2, which is E. dx -1,
        // dz -1 gives -45, shifted to 315, and floor(337.5/45) is 7, which is NW.
        if (ang < 0) ang += 360.0;
        // The 22.5 shift centres each 45-degree sector on its name, and the mask folds 8 back to
        // 0: 350 degrees gives floor(372.5/45) = 8, masked to 0, which is N.
        int idx = (int) Math.floor((ang + 22.5) / 45.0) & 7;
        return switch (idx) {
            case 0 -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            default -> "NW";
        };
    }

    // Try to find a nearby vantage point around the target (surface spot with clear LOS)
    private Vec3 pickVantageNear(Vec3 target, double radius) {
        try {
            if (!(this.mob.m_9236_() instanceof ServerLevel sl)) return null;
            // The rings sit at max(1.5, radius) and one block further out; for radius 2.5 that is
            // 2.5 and 3.5, each probed at 12 bearings 30 degrees apart.
            double r1 = Math.max(1.5, radius);
            double r2 = r1 + 1.0;
            Vec3 from = this.mob.m_20182_();
            Vec3 best = null;
            double bestScore = Double.MAX_VALUE;
            for (int ring = 0; ring < 2; ring++) {
                double r = (ring == 0 ? r1 : r2);
                for (int i = 0; i < 12; i++) {
                    double ang = Math.PI * 2.0 * (i / 12.0);
                    double cx = target.f_82479_ + Math.cos(ang) * r;
                    double cz = target.f_82481_ + Math.sin(ang) * r;
                    int gx = (int) Math.floor(cx);
                    int gz = (int) Math.floor(cz);
                    // Each probe is snapped to its block column, placed on the
                    // MOTION_BLOCKING_NO_LEAVES surface and centred in the block.
                    int gy = sl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
                    Vec3 cand = new Vec3(gx + 0.5, gy, gz + 0.5);
                    // LOS to target
                    var toTarget = sl.m_45547_(new net.minecraft.world.level.ClipContext(new Vec3(cand.f_82479_, cand.f_82480_ + 1.5, cand.f_82481_),
                        new Vec3(target.f_82479_, target.f_82480_ + 1.5, target.f_82481_), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this.mob));
                    // The candidate must see the target, with both ends of the ray 1.5 above their
                    // points; fluids do not block.
                    if (toTarget != null && toTarget.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                    // Route to candidate
                    var toCand = sl.m_45547_(new net.minecraft.world.level.ClipContext(new Vec3(from.f_82479_, this.mob.m_20188_(), from.f_82481_),
                        new Vec3(cand.f_82479_, cand.f_82480_ + 1.2, cand.f_82481_), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this.mob));
                    // The mob must also have a clear ray from its eye height to 1.2 above the
                    // candidate.
                    if (toCand != null && toCand.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                    // Also ensure not unwalkable feet position
                    if (!NodeRouter.isWalkable(this.mob, cand)) continue;
                    // Lower scores are better. Distance from the mob weighs twice as much as
                    // distance to the target, both measured with m_82557_.
                    double score = from.m_82557_(cand) * 0.10 + cand.m_82557_(target) * 0.05;
                    if (score < bestScore) { bestScore = score; best = cand; }
                }
            }
            // Null when no probe passes every check; an exception also gives null.
            return best;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Any exception from the supplier, such as a config read, yields the fallback.
     */
    private static boolean safeBool(BooleanSupplier supplier, boolean fallback) {
        try {
            return supplier.getAsBoolean();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Works like safeBool for numeric settings such as the report arrival radius.
     */
    private static double safeDouble(DoubleSupplier supplier, double fallback) {
        try {
            return supplier.getAsDouble();
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
