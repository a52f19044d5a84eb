/*
 * Runs a pincer manoeuvre for one non-leader squad member, gated by config switches, downed and
 * reviving checks, team membership and an order, phase, mission or ticket that names PINCER. On
 * start and on every tick it splits eligible members into LEFT, MIDDLE and RIGHT planks, picks one
 * flanker, and publishes a staged flank mission into the team's shared TeamOrders.PincerState.
 * Only the flanker's tick advances the mission phase (FORM, STAGE, CONCEALED_TRAVERSE, READY,
 * OFFGUARD, SURGE, REJOIN). Every member reserves a SquadCoordinator slot and moves through the
 * coordinator, a flow field or a waypoint fallback. Members that are ready in position can open
 * team-wide commit windows. All members' goals read and write the same PincerState, so changes to
 * it affect the whole team.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.ai.intent.RoleAwareCostModel;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.integration.SoundAttractIntegrator;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.BattlefieldAnchorResolver;
import com.weldalin.apexcore.team.PincerFlankMissionPlanner;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TacticalReadinessPolicy;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Holds little state of its own: the team id cached by the start gate and cleared on stop, plus
 * stuck tracking and the debug trace throttle. Everything shared lives in TeamOrders and
 * SquadCoordinator.
 */
public class TeamPincerGoal extends Goal {
    private final Mob mob;
    /**
     * Set by the start gate from TeamManager and reset to 0 when the goal stops. The continue gate
     * rejects while it is 0 or negative, so a stopped goal cannot resume until the start gate
     * reads the team id again.
     */
    private int teamId;
    /**
     * Last position seen to move by more than the 0.01 threshold in the tick; compared each tick
     * to count stationary ticks.
     */
    private Vec3 lastPos = Vec3.f_82478_;
    /**
     * Consecutive ticks in which the mob stayed within the 0.01 threshold of lastPos; reset to 0
     * on start and whenever it moves.
     */
    private int stuckTicks = 0;
    /**
     * Tick of the last [FlankPhase] debug trace. Starting at Long.MIN_VALUE lets the first
     * eligible tick log. After that, a tick already traced is never logged twice.
     */
    private long lastFlankTraceTick = Long.MIN_VALUE;

    /**
     * Takes MOVE and LOOK flags, so the goal selector will not run this at the same time as other
     * goals that hold either flag.
     */
    public TeamPincerGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Start gate. Cheap config and state checks come first, then the team id is cached into
     * teamId, and last come the pincer-specific checks. Each rejection goes through a logging
     * helper that returns false, so every branch both logs (in debug) and refuses.
     */
    @Override
    public boolean m_8036_() {
        // Orders and pincer switches are checked before any team lookups; the continue gate does
        // not recheck the orders switch.
        if (!TeamConfig.COMMON.ordersEnabled.get()) {
            return tm_logCanUseReject("orders-disabled");
        }
        if (!TeamConfig.COMMON.pincerEnabled.get()) {
            return tm_logCanUseReject("pincer-disabled");
        }
        // If the ping config read throws, the goal refuses to start. The downed and reviving
        // checks below do the opposite: a failure there lets the check pass.
        try {
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) {
                return tm_logCanUseReject("ping-disabled");
            }
        } catch (Throwable ignored) {
            return tm_logCanUseReject("ping-check-failed");
        }
        // Any exception from the downed check is swallowed, and the gate goes on as if the mob
        // were not downed.
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(this.mob)) {
                return tm_logCanUseReject("downed");
            }
        } catch (Throwable ignored) {
            // fallthrough → allow
        }
        // A mob carrying the tm_reviving_lock marker is held by a revive and must not be pulled
        // away to flank.
        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) {
                return tm_logCanUseReject("reviving-lock");
            }
        } catch (Throwable ignored) {
            // fallthrough → allow
        }
        // teamId is written here and read by every other method, so the tick and stop logic depend
        // on this gate having run first.
        UUID id = this.mob.m_20148_();
        this.teamId = TeamManager.getTeamId(id);
        if (this.teamId <= 0) {
            return tm_logCanUseReject("no-team");
        }
        // Only members the participation policy lets take squad tasks qualify. Leaders are
        // excluded right after, so the leader never takes part.
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) {
            return tm_logCanUseReject("cannot-receive-task");
        }
        if (TeamManager.getRole(id) == TeamRole.LEADER) {
            return tm_logCanUseReject("leader");
        }
        TeamOrders.Order order = TeamOrders.getOrder(this.teamId);
        TeamOrders.PincerState s = TeamOrders.getPincerState(this.teamId);
        SquadCoordinator.Phase phase = SquadCoordinator.getPhase(this.teamId);
        // Offscreen disabling only applies when real players are on the server. With none,
        // directive goals keep running regardless of the offscreen policy.
        boolean hasRealPlayers = tm_hasRealPlayers();
        boolean offscreenDisabled = hasRealPlayers && tm_shouldDisableDirectiveGoals();
        // resolvePincerAnchor is not read-only. When the state has no anchor, it may copy one from
        // the ticket or the resolver into the shared PincerState, so evaluating this gate can
        // persist an anchor for the whole team.
        boolean anchorOk = s != null && (s.pincerAnchorPos != null
                || resolvePincerAnchor(s, SquadCoordinator.getTaskTicket(this.mob.m_20148_())) != null);
        boolean baseOk = s != null && s.pincerBaseDir != null;
        // True when this mob is the recorded flanker and the mission phase is neither NONE nor
        // ABORT. Expiry is not checked here, unlike in tm_syncFlankMission.
        boolean missionActive = s != null && this.mob.m_20148_().equals(s.flankerUuid)
                && s.flankPhase != TeamOrders.PincerMissionPhase.NONE
                && s.flankPhase != TeamOrders.PincerMissionPhase.ABORT;
        // A PINCER ticket with a slot position lets a member keep going even after the team order
        // or phase has moved on.
        SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(this.mob.m_20148_());
        boolean ticketActive = ticket != null
                && ticket.taskType == SquadCoordinator.TaskType.PINCER
                && ticket.slotPos != null
                && this.teamId > 0;
        boolean activeMission = missionActive || ticketActive;
        // Any of four sources admits the mob: team order PINCER, coordinator phase PINCER, an
        // active flank mission for this mob, or a live PINCER ticket. State, anchor and base
        // direction are then still required.
        boolean orderOk = order == TeamOrders.Order.PINCER || phase == SquadCoordinator.Phase.PINCER || activeMission;
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info(
                "[FlankGate] canUse mob={} team={} order={} phase={} statePresent={} statePhase={} gen={} expiry={} flanker={} anchorOk={} baseOk={} realPlayers={} offscreenDisabled={} ticketActive={} missionActive={}",
                this.mob.m_20148_(), this.teamId, order, phase,
                s != null, s == null ? null : s.flankPhase,
                s == null ? 0L : s.flankGeneration,
                s == null ? 0L : s.flankExpiryTick,
                s == null ? null : s.flankerUuid,
                anchorOk, baseOk, hasRealPlayers, offscreenDisabled, ticketActive, missionActive);
        }
        // Both this and the next check fail when orderOk is false. The separate branch only
        // records offscreen-disabled as the reason when the offscreen policy also applied.
        if (offscreenDisabled && !orderOk) {
            return tm_logDirectiveReject("offscreen-disabled", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        if (!orderOk) {
            return tm_logDirectiveReject("order-or-phase", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        // Checked after orderOk so the logged reason names the order first. anchorOk and baseOk
        // are already false whenever s is null.
        if (s == null) {
            return tm_logDirectiveReject("no-pincer-state", order, phase, null, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        if (!anchorOk) {
            return tm_logDirectiveReject("no-anchor", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        if (!baseOk) {
            return tm_logDirectiveReject("no-base-dir", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        return true;
    }

    /**
     * Continue gate. It mirrors the start gate but trusts the cached teamId, skips the orders
     * switch and leader checks, and does not emit the canUse summary log. A reviving lock, downed
     * state, or loss of order, state, anchor or base direction ends the goal.
     */
    @Override
    public boolean m_8045_() {
        // Unlike the start gate, this gate stops silently here with no debug reason logged.
        if (!TeamConfig.COMMON.pincerEnabled.get()) return false;
        boolean hasRealPlayers = tm_hasRealPlayers();
        boolean offscreenDisabled = hasRealPlayers && tm_shouldDisableDirectiveGoals();
        try {
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(this.mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        if (this.teamId <= 0) return false;
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return false;
        TeamOrders.Order order = TeamOrders.getOrder(this.teamId);
        TeamOrders.PincerState s = TeamOrders.getPincerState(this.teamId);
        SquadCoordinator.Phase phase = SquadCoordinator.getPhase(this.teamId);
        boolean anchorOk = s != null && (s.pincerAnchorPos != null
                || resolvePincerAnchor(s, SquadCoordinator.getTaskTicket(this.mob.m_20148_())) != null);
        boolean baseOk = s != null && s.pincerBaseDir != null;
        boolean missionActive = s != null && this.mob.m_20148_().equals(s.flankerUuid)
                && s.flankPhase != TeamOrders.PincerMissionPhase.NONE
                && s.flankPhase != TeamOrders.PincerMissionPhase.ABORT;
        SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(this.mob.m_20148_());
        boolean ticketActive = ticket != null
                && ticket.taskType == SquadCoordinator.TaskType.PINCER
                && ticket.slotPos != null
                && this.teamId > 0;
        // Same four-way admission as in the start gate, written inline.
        boolean orderOk = order == TeamOrders.Order.PINCER || phase == SquadCoordinator.Phase.PINCER || missionActive || ticketActive;
        if (offscreenDisabled && !orderOk) {
            return tm_logDirectiveReject("offscreen-disabled", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        if (!orderOk) {
            return tm_logDirectiveReject("order-or-phase", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        if (s == null) {
            return tm_logDirectiveReject("no-pincer-state", order, phase, null, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        if (!anchorOk) {
            return tm_logDirectiveReject("no-anchor", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        if (!baseOk) {
            return tm_logDirectiveReject("no-base-dir", order, phase, s, missionActive, ticketActive, offscreenDisabled, hasRealPlayers, anchorOk, baseOk);
        }
        return true;
    }

    /**
     * Returns false off a ServerLevel or if the server lookup throws. That leaves offscreen
     * disabling off in those cases.
     */
    private boolean tm_hasRealPlayers() {
        if (this.mob.m_9236_() instanceof ServerLevel sl) {
            try {
                MinecraftServer server = sl.m_7654_();
                return OffscreenAiUtil.hasRealPlayers(server);
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * A throwing policy check counts as "do not disable", so the goal stays eligible.
     */
    private boolean tm_shouldDisableDirectiveGoals() {
        try {
            return OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Always returns false so callers can write return tm_logDirectiveReject(...). When debug is
     * on it logs the gate name and every input that led to the decision, with zero or null for
     * absent state.
     */
    private boolean tm_logDirectiveReject(String gate, TeamOrders.Order order, SquadCoordinator.Phase phase,
                                          TeamOrders.PincerState s, boolean missionActive,
                                          boolean ticketActive, boolean offscreenDisabled,
                                          boolean hasRealPlayers, boolean anchorOk, boolean baseOk) {
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info(
                "[FlankGate] reject gate={} mob={} team={} order={} phase={} statePresent={} statePhase={} gen={} expiry={} flanker={} missionActive={} ticketActive={} realPlayers={} offscreenDisabled={} anchorOk={} baseOk={}",
                gate, this.mob.m_20148_(), this.teamId, order, phase,
                s != null,
                s == null ? null : s.flankPhase,
                s == null ? 0L : s.flankGeneration,
                s == null ? 0L : s.flankExpiryTick,
                s == null ? null : s.flankerUuid,
                missionActive, ticketActive, hasRealPlayers, offscreenDisabled, anchorOk, baseOk);
        }
        return false;
    }

    /**
     * Short form of the rejection logger, used before the pincer state has been read; always
     * returns false.
     */
    private boolean tm_logCanUseReject(String reason) {
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info("[FlankGate] canUse reject mob={} team={} reason={}", this.mob.m_20148_(), this.teamId, reason);
        }
        return false;
    }

    /**
     * On start, assignments are rebuilt and the flank mission synced before the first tick. This
     * ensures planks and a flanker exist when the tick first reads them. Stuck tracking restarts
     * from the current position.
     */
    @Override
    public void m_8056_() {
        this.ensureAssignments();
        this.tm_syncFlankMission();
        this.lastPos = this.mob.m_20182_();
        this.stuckTicks = 0;
    }

    /**
     * Per-tick driver: refresh assignments and the mission, derive the target point from the plank
     * and the mission phase, reserve a slot, then move. Movement goes through the coordinator
     * ticket if it accepts, else one flow-field step, else a waypoint. The last step looks at the
     * anchor and checks readiness.
     */
    @Override
    public void m_8037_() {
        // The tick rechecks participation and yields to a requested gap jump, so it does not
        // overwrite the jump's movement.
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return;
        if (GapJumpManager.isJumpRequested(this.mob)) return;
        TeamOrders.PincerState s = TeamOrders.getPincerState(this.teamId);
        if (s == null) return;
        SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(this.mob.m_20148_());
        // Anchor is resolved before assignments, and the tick does nothing without both an anchor
        // and a base direction. This matches the gates' requirements.
        Vec3 anchor = this.resolvePincerAnchor(s, ticket);
        if (anchor == null || s.pincerBaseDir == null) return;
        // Assignments and the mission are refreshed every tick, not only on start. Team changes
        // and expiry are picked up while the goal runs; both return early when nothing needs
        // changing.
        this.ensureAssignments();
        this.tm_syncFlankMission();

        Vec3 base = s.pincerBaseDir;
        if (base == null) return;

        // Scent tracking only applies when the mob has a target passing m_6084_, the level is a
        // ServerLevel, and the persistent flag tm_tracking_scent is set.
        LivingEntity enemyTarget = this.mob.m_5448_();
        if (enemyTarget != null && enemyTarget.m_6084_() && this.mob.m_9236_() instanceof ServerLevel sl) {
            boolean trackingScent = this.mob.getPersistentData().m_128471_("tm_tracking_scent");
            if (trackingScent) {
                double minStrength = TeamConfig.COMMON.trackingScentMinStrength.get();
                // A negative configured minimum strength falls back to 10.0.
                if (minStrength < 0.0) minStrength = 10.0;
                // A non-null scent anchor replaces the shared anchor for this tick only. It is
                // used locally and never written into PincerState.
                Vec3 dynamicAnchor = SoundAttractIntegrator.getDynamicScentAnchor(sl, enemyTarget, new ChunkPos(this.mob.m_20183_()), minStrength, 100, 2.0);
                if (dynamicAnchor != null) {
                    anchor = dynamicAnchor;
                    Vec3 toPred = dynamicAnchor.m_82546_(this.mob.m_20182_());
                    // Base direction is only redirected toward the scent anchor when the m_82556_
                    // value of the offset is above 1.0. Tiny offsets would give an unstable
                    // direction.
                    if (toPred.m_82556_() > 1.0) {
                        base = toPred.m_82541_();
                    }
                }
            }
        }

        // The plank comes from the assignments built in ensureAssignments; MIDDLE changes the
        // standoff below and maps to a RESERVE slot.
        TeamOrders.PincerPlank plank = TeamOrders.getPincerPlank(this.teamId, this.mob.m_20148_());
        double ringRadius = TeamConfig.COMMON.pincerRingRadiusBlocks.get();
        // While a PINCER commit window is open, the ring tightens to 45% with a floor of 4. For
        // example a ring of 20 becomes 9, and a ring of 6 gives 2.7, which is clamped to 4.
        if (SquadCoordinator.isCommitWindowActive(this.teamId, SquadCoordinator.TaskType.PINCER, this.currentGameTime())) {
            ringRadius = Math.max(4.0, ringRadius * 0.45);
        }
        double thetaRad = Math.toRadians(TeamConfig.COMMON.pincerFlankAngleDegrees.get());
        // Flank and standoff split the ring by the configured angle. With 60 degrees and ring 20,
        // flank is about 17.3 and standoff is 10. MIDDLE uses the full ring, 20, as standoff; the
        // other planks have a floor of 4.
        double flankDistance = Math.abs(Math.sin(thetaRad)) * ringRadius;
        double standoffDistance = plank == TeamOrders.PincerPlank.MIDDLE
                ? ringRadius
                : Math.max(4.0, Math.abs(Math.cos(thetaRad)) * ringRadius);
        // Only the horizontal part of the base direction is kept. If it is nearly zero, for
        // example a purely vertical base, (0, 0, 1) is used so the later normalisation has a
        // usable vector.
        Vec3 baseXZ = new Vec3(base.f_82479_, 0.0, base.f_82481_);
        if (baseXZ.m_82556_() < 1.0E-6) {
            baseXZ = new Vec3(0.0, 0.0, 1.0);
        }
        // plannerAnchor is offset from the anchor along the flattened base direction by the ring
        // radius and is passed to the planner together with the anchor.
        Vec3 plannerAnchor = anchor.m_82546_(baseXZ.m_82541_().m_82490_(ringRadius));
        TacticalAttackPlanner.AttackPlan attackPlan = TacticalAttackPlanner.pincerPlan(
            TacticalAttackPlanner.pincerModeForPlank(plank), this.mob.m_20182_(), plannerAnchor, anchor,
            flankDistance, standoffDistance);
        // The planner's destination is used when present, otherwise the anchor itself.
        Vec3 baseTarget = attackPlan != null && attackPlan.destination() != null ? attackPlan.destination() : anchor;
        // tm_updateFlankMission always returns the fallback it is given. Its effect is the side
        // effects on PincerState: phase advance, waypoint creation and publishing.
        baseTarget = this.tm_updateFlankMission(s, anchor, base, baseTarget);
        // Picks this tick's movement target from the shared mission phase: the route point in
        // FORM, the staging point in STAGE, the final point from CONCEALED_TRAVERSE through
        // REJOIN. Each falls back to baseTarget when the waypoint is missing. Every member reads
        // the same phase, not only the flanker.
        Vec3 missionTarget = switch (s.flankPhase) {
            case FORM -> s.flankRoutePos != null ? s.flankRoutePos : baseTarget;
            case STAGE -> s.flankStagingPos != null ? s.flankStagingPos : baseTarget;
            case CONCEALED_TRAVERSE, READY, OFFGUARD, SURGE, REJOIN -> s.flankFinalPos != null ? s.flankFinalPos : baseTarget;
            default -> baseTarget;
        };
        // Counts ticks in which the position changed by less than the 0.01 threshold against the
        // last moved-to position.
        Vec3 currentPos = this.mob.m_20182_();
        if (currentPos.m_82557_(this.lastPos) < 0.01) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
            this.lastPos = currentPos;
        }

        // The slot is reserved at the border-clamped plan target, not at the mission waypoint; the
        // ticket below carries the mission waypoint instead.
        Vec3 clamped = this.clampToWorldBorder(baseTarget);
        // The ticket is only ensured when a slot was granted, with a lifetime of 200 passed
        // alongside the current game time.
        SquadCoordinator.TacticalSlot slot = this.reservePincerSlot(s, plank, clamped);
        if (slot != null) {
            SquadCoordinator.ensureTaskTicket(this.teamId, this.mob.m_20148_(), SquadCoordinator.TaskType.PINCER,
                slotTypeFor(plank), missionTarget, s.pincerTargetUuid, 1.0, this.currentGameTime(), 200);
        }
        // The same configured speed is passed to every movement path below.
        double speed = TeamConfig.COMMON.pincerSpeed.get();
        // DEBUG [FlankMove] start
        if (TeamConfig.COMMON.debug.get()) {
            try {
                PathNavigation nav = this.mob.m_21573_();
                Path path = nav == null ? null : nav.m_26570_();
                ApexCoreMod.LOGGER.info(
                    "[FlankMove] phase={} pos={} target={} navDone={} path={} navState={} moveState={}",
                    s.flankPhase, currentPos, missionTarget, nav == null || nav.m_26571_(), path,
                    nav == null ? "null" : String.valueOf(nav.m_26571_()), NavLimiter.describeState(this.mob));
            } catch (Throwable ignored) {}
        }
        // DEBUG [FlankMove] end
        if (slot != null && SquadCoordinator.moveTaskOwnerToTicket(this.mob, speed, SquadCoordinator.TaskType.PINCER,
            slotTypeFor(plank), missionTarget, true)) {
            // DEBUG [FlankMove] start
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[FlankMove] controller=SquadCoordinator regional accepted target={}", missionTarget);
            }
            // DEBUG [FlankMove] end
            try {
                this.mob.m_21563_().m_24950_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 25.0f, 25.0f);
                ShadowExecutionObserver.observeLookWriter(this.teamId, this.mob.m_20148_(), "pincer-anchor-look");
            } catch (Throwable ignored) {}
            // When the coordinator accepted the move, the goal still looks at the anchor and
            // checks readiness, then returns so the fallback movers do not also steer.
            this.markPincerReadiness(slot);
            return;
        }
        // Fallback when no slot was granted or the coordinator refused: one flow-field step toward
        // the mission target.
        Vec3 flow = FlowFieldManager.getNextStep(this.mob, this.teamId, missionTarget);
        if (flow != null) {
            // The flow vector is scaled by 4.0 and added to the current position to form a
            // short-range move target for the move control.
            Vec3 next = this.mob.m_20182_().m_82549_(flow.m_82490_(4.0));
            this.mob.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, speed);
            // DEBUG [FlankMove] start
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[FlankMove] controller=MoveControl flow={} next={}", flow, next);
            }
            // DEBUG [FlankMove] end
            ShadowExecutionObserver.observeMoveWriter(this.teamId, this.mob.m_20148_(), "pincer-flow-move");
            // A mob that has collided horizontally while grounded (f_19862_ and m_20096_) is made
            // to jump. Otherwise the gap-jump check runs.
            if (this.mob.f_19862_ && this.mob.m_20096_()) {
                this.mob.m_21569_().m_24901_();
                ShadowExecutionObserver.observeMoveWriter(this.teamId, this.mob.m_20148_(), "pincer-flow-jump");
            } else {
                IntentPathFollower.checkAndTriggerGapJump(this.mob);
            }
        } else {
            // With no flow step, a routed waypoint is used. If NavLimiter refuses to path there,
            // the move control is steered at it directly with the same jump handling.
            Vec3 waypoint = NodeRouter.getWaypointOrFallback(this.mob, missionTarget);
            if (!NavLimiter.maybeMoveTo(this.mob, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed)) {
                // DEBUG [FlankMove] start
                if (TeamConfig.COMMON.debug.get()) {
                    ApexCoreMod.LOGGER.info("[FlankMove] controller=MoveControl+GapJump waypoint={} reason=navlimiter-reject", waypoint);
                }
                // DEBUG [FlankMove] end
                this.mob.m_21566_().m_6849_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed);
                if (this.mob.f_19862_ && this.mob.m_20096_()) {
                    this.mob.m_21569_().m_24901_();
                    // DEBUG [FlankMove] start
                    if (TeamConfig.COMMON.debug.get()) {
                        ApexCoreMod.LOGGER.info("[FlankMove] controller=JumpControl reason=horizontalCollision");
                    }
                    // DEBUG [FlankMove] end
                } else {
                    IntentPathFollower.checkAndTriggerGapJump(this.mob);
                }
            }
        }
        // Look control is aimed at the anchor on every fallback path. Exceptions are swallowed so
        // a failed look does not skip the readiness check.
        try {
            this.mob.m_21563_().m_24950_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 25.0f, 25.0f);
            ShadowExecutionObserver.observeLookWriter(this.teamId, this.mob.m_20148_(), "pincer-anchor-look");
        } catch (Throwable ignored) {}
        this.markPincerReadiness(slot);
    }

    /**
     * Stops navigation and clears the cached team id, so the continue gate fails until the start
     * gate caches the id again.
     */
    @Override
    public void m_8041_() {
        this.mob.m_21573_().m_26573_();
        this.teamId = 0;
    }

    /**
     * Rebuilds the team's plank assignments and chooses a flanker when none is usable. It returns
     * early, with nothing changed, when membership is unchanged and an active, unexpired flank
     * mission already has a flanker.
     */
    private void ensureAssignments() {
        TeamOrders.PincerState s = TeamOrders.getPincerState(this.teamId);
        if (s == null) return;

        // A member qualifies under the same rules as the gates. It must be a live Mob, not LEADER,
        // allowed to take squad tasks, not downed and not reviving-locked.
        List<UUID> members = new ArrayList<>();
        TeamManager.forEachMemberEntity(this.teamId, e -> {
            if (!(e instanceof Mob m)) return;
            if (!m.m_6084_()) return;
            UUID id = m.m_20148_();
            if (TeamManager.getRole(id) == TeamRole.LEADER) return;
            if (!TeamParticipationPolicy.canReceiveSquadTask(m)) return;
            try {
                if (DownedManager.isEnabled() && DownedManager.isDowned(m)) return;
            } catch (Throwable ignored) {}
            try {
                if (m.m_19880_().contains("tm_reviving_lock")) return;
            } catch (Throwable ignored) {}
            members.add(id);
        });

        // Assignments for members who no longer qualify are dropped first. The removal result
        // tells whether membership shrank.
        boolean changed = s.plankAssignments.keySet().removeIf(uuid -> !members.contains(uuid));
        // Sorting by UUID string makes the split order deterministic, so every member's goal
        // computes the same split.
        members.sort(Comparator.comparing(UUID::toString));

        // Fast path: no removals, the same count and every member assigned means the map already
        // matches membership.
        if (!changed && s.plankAssignments.size() == members.size()) {
            boolean allAssigned = true;
            for (UUID member : members) {
                if (!s.plankAssignments.containsKey(member)) {
                    allAssigned = false;
                    break;
                }
            }
            // Even when assignments match, a rebuild still runs unless a flanker is set and the
            // mission is neither NONE nor ABORT and TeamOrders reports it active for its
            // generation.
            if (allAssigned && s.flankerUuid != null
                    && s.flankPhase != TeamOrders.PincerMissionPhase.NONE
                    && s.flankPhase != TeamOrders.PincerMissionPhase.ABORT
                    && TeamOrders.isFlankMissionActive(this.teamId, this.currentGameTime(), s.flankGeneration)) {
                return;
            }
        }

        // With no qualifying members the assignment map is emptied and no flanker is chosen.
        int n = members.size();
        if (n <= 0) {
            if (!s.plankAssignments.isEmpty()) s.plankAssignments.clear();
            return;
        }

        // even squads split into left/right; odd squads also get a middle plank
        int leftCount, middleCount, rightCount;
        // Examples: 8 members give 4/0/4; 3 give 1/1/1; 5 give base 1 remainder 2, so 2/1/2; 7
        // give base 2 remainder 1, so 2/3/2; a single member gives 0/1/0 and lands in MIDDLE.
        if ((n & 1) == 0) {
            leftCount = n / 2; middleCount = 0; rightCount = n / 2;
        } else {
            int base = n / 3, rem = n % 3;
            if (rem == 0) { leftCount = base; middleCount = base; rightCount = base; }
            else if (rem == 1) { leftCount = base; middleCount = base + 1; rightCount = base; }
            else { leftCount = base + 1; middleCount = base; rightCount = base + 1; }
        }

        // The leader UUID is kept only if it resolves on this ServerLevel to a Mob; lookup
        // failures leave it null.
        UUID leaderUuid = null;
        try {
            UUID lu = TeamManager.getLeaderUUID(this.teamId);
            if (lu != null && this.mob.m_9236_() instanceof ServerLevel sl2) {
                Entity leader = sl2.m_8791_(lu);
                if (leader instanceof Mob) leaderUuid = lu;
            }
        } catch (Throwable ignored) {}

        // An active mission freezes the plank layout. The removal above may already have shrunk
        // the map, but no rebuild happens while the mission runs.
        if (s.flankerUuid != null
                && s.flankPhase != TeamOrders.PincerMissionPhase.NONE
                && s.flankPhase != TeamOrders.PincerMissionPhase.ABORT
                && TeamOrders.isFlankMissionActive(this.teamId, this.currentGameTime(), s.flankGeneration)) {
            return;
        }

        // midStart and midEnd are the index range that will receive MIDDLE. midEnd is -1 when
        // there is no middle plank.
        int midStart = leftCount;
        int midEnd = (middleCount > 0) ? (leftCount + middleCount - 1) : -1;
        // If the leader is among the sorted members and outside the middle range, it swaps places
        // with the first middle member. For 2/3/2, a leader at index 6 trades with index 2.
        if (leaderUuid != null && middleCount > 0) {
            int idx = members.indexOf(leaderUuid);
            if (idx >= 0 && (idx < midStart || idx > midEnd)) {
                UUID tmp = members.get(midStart);
                members.set(midStart, leaderUuid);
                members.set(idx, tmp);
            }
        }

        // The map is cleared and refilled in sorted order: the first leftCount members get LEFT,
        // the next middleCount get MIDDLE, the rest RIGHT.
        s.plankAssignments.clear();
        for (int i = 0; i < n; i++) {
            TeamOrders.PincerPlank plank = (i < leftCount)
                    ? TeamOrders.PincerPlank.LEFT
                    : (i < leftCount + middleCount)
                    ? TeamOrders.PincerPlank.MIDDLE
                    : TeamOrders.PincerPlank.RIGHT;
            s.plankAssignments.put(members.get(i), plank);
        }
        // A flanker is only picked when none is recorded or the recorded one no longer qualifies.
        // Choices are tried in order: this mob, then the mission planner, then the first RANGED
        // member, then the first sorted member.
        if (s.flankerUuid == null || !members.contains(s.flankerUuid)) {
            // The current mob takes the flanker role at once if it qualifies, is not LEADER, is in
            // the member list and RoleAwareCostModel detects it as RANGED.
            if (TeamParticipationPolicy.canReceiveSquadTask(mob)
                    && TeamManager.getRole(this.mob.m_20148_()) != TeamRole.LEADER
                    && RoleAwareCostModel.detect(this.mob) == RoleAwareCostModel.Role.RANGED
                    && members.contains(this.mob.m_20148_())) {
                s.flankerUuid = this.mob.m_20148_();
                if (TeamConfig.COMMON.debug.get()) {
                    ApexCoreMod.LOGGER.info("[FlankGate] ensureAssignments selectedCurrent mob={} team={} members={} plankCount={} activeMission={}",
                        this.mob.m_20148_(), this.teamId, members.size(), s.plankAssignments.size(),
                        TeamOrders.isFlankMissionActive(this.teamId, this.currentGameTime(), s.flankGeneration));
                }
                return;
            }
            // The planner is only consulted with a ServerLevel, an anchor and a base direction.
            // Its pick is accepted only if that UUID is a current member.
            if (this.mob.m_9236_() instanceof ServerLevel sl && s.pincerAnchorPos != null && s.pincerBaseDir != null) {
                LivingEntity target = this.resolveTarget(s.pincerTargetUuid);
                var planned = PincerFlankMissionPlanner.plan(sl, this.teamId, target, s.pincerAnchorPos,
                    s.pincerBaseDir, this.currentGameTime());
                if (planned != null && members.contains(planned.flankerUuid())) {
                    s.flankerUuid = planned.flankerUuid();
                    if (TeamConfig.COMMON.debug.get()) {
                        ApexCoreMod.LOGGER.info("[FlankGate] ensureAssignments selectedPlanned mob={} team={} planned={} members={} plankCount={}",
                            s.flankerUuid, this.teamId, planned, members.size(), s.plankAssignments.size());
                    }
                    return;
                }
            }
            // Members are scanned in sorted order, so the first RANGED one by UUID string wins.
            for (UUID member : members) {
                LivingEntity living = this.resolveMember(member);
                if (living instanceof Mob candidate
                        && RoleAwareCostModel.detect(candidate) == RoleAwareCostModel.Role.RANGED) {
                    s.flankerUuid = member;
                    if (TeamConfig.COMMON.debug.get()) {
                        ApexCoreMod.LOGGER.info("[FlankGate] ensureAssignments selectedRanged mob={} team={} members={} plankCount={}",
                            s.flankerUuid, this.teamId, members.size(), s.plankAssignments.size());
                    }
                    return;
                }
            }
            // Last resort: the first member in sorted order. The list is non-empty here because n
            // was checked above.
            s.flankerUuid = members.get(0);
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[FlankGate] ensureAssignments selectedFallback mob={} team={} members={} plankCount={}",
                    s.flankerUuid, this.teamId, members.size(), s.plankAssignments.size());
            }
        }
    }

    /**
     * Looks a UUID up on the ServerLevel and returns it only if it is a LivingEntity. It returns
     * null off-server, for a null id or if the lookup throws.
     */
    private LivingEntity resolveMember(UUID member) {
        if (!(this.mob.m_9236_() instanceof ServerLevel sl) || member == null) return null;
        try {
            Entity entity = sl.m_8791_(member);
            return entity instanceof LivingEntity living ? living : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Makes sure the team has a flank mission when this mob is, or becomes, the flanker. It leaves
     * an active mission alone and otherwise prefers the planner's mission. It writes a geometric
     * FORM mission only when the phase is NONE or ABORT.
     */
    private void tm_syncFlankMission() {
        TeamOrders.PincerState s = TeamOrders.getPincerState(this.teamId);
        // Target, anchor and base direction are all required; without any of them nothing is
        // published.
        if (s == null || s.pincerTargetUuid == null || s.pincerAnchorPos == null || s.pincerBaseDir == null) {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[FlankGate] syncAbort mob={} team={} statePresent={} target={} anchor={} base={}",
                    this.mob.m_20148_(), this.teamId, s != null,
                    s == null ? null : s.pincerTargetUuid,
                    s == null ? null : s.pincerAnchorPos,
                    s == null ? null : s.pincerBaseDir);
            }
            return;
        }
        long now = this.currentGameTime();
        // Keeps the existing generation. Otherwise the current tick is used, or 1 when game time
        // reads 0. For example a missing generation at tick 0 becomes 1.
        long generation = s.flankGeneration > 0L ? s.flankGeneration : (now > 0L ? now : 1L);
        // Expiry is kept if set, otherwise at least 40 ticks ahead. A configured TTL of 20 at tick
        // 1000 gives 1040.
        long expiry = s.flankExpiryTick > 0L
                ? s.flankExpiryTick
                : now + Math.max(40L, TeamConfig.COMMON.pincerTtlTicks.get());
        // An active, unexpired mission owned by this mob is preserved untouched, so repeated syncs
        // do not restart it.
        boolean activeMission = s.flankerUuid != null
                && this.mob.m_20148_().equals(s.flankerUuid)
                && s.flankPhase != TeamOrders.PincerMissionPhase.NONE
                && s.flankPhase != TeamOrders.PincerMissionPhase.ABORT
                && TeamOrders.isFlankMissionActive(this.teamId, now, s.flankGeneration);
        if (activeMission) {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[FlankGate] syncPreserve active mission mob={} team={} phase={} generation={} expiry={} flanker={}",
                    this.mob.m_20148_(), this.teamId, s.flankPhase, s.flankGeneration, s.flankExpiryTick, s.flankerUuid);
            }
            return;
        }
        // With no flanker recorded, the syncing mob claims the role. Whichever member syncs first
        // claims it.
        if (s.flankerUuid == null) {
            s.flankerUuid = this.mob.m_20148_();
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[FlankGate] syncSelectedSelf mob={} team={} generation={} expiry={}",
                    this.mob.m_20148_(), this.teamId, generation, expiry);
            }
        }
        // Non-flankers stop here; only the flanker publishes missions.
        if (!this.mob.m_20148_().equals(s.flankerUuid)) {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[FlankGate] syncAbort mob={} team={} reason=not-selected flanker={} generation={} phase={}",
                    this.mob.m_20148_(), this.teamId, s.flankerUuid, generation, s.flankPhase);
            }
            return;
        }
        // The planner's mission is applied only when it picks this same mob;
        // tm_applyPlannedFlankMission decides whether to keep or replace waypoints.
        if (this.mob.m_9236_() instanceof ServerLevel sl) {
            LivingEntity target = this.resolveTarget(s.pincerTargetUuid);
            var planned = PincerFlankMissionPlanner.plan(sl, this.teamId, target, s.pincerAnchorPos,
                s.pincerBaseDir, now);
            if (planned != null && this.mob.m_20148_().equals(planned.flankerUuid())
                    && tm_applyPlannedFlankMission(this.teamId, this.mob.m_20148_(), s, planned, now)) {
                if (TeamConfig.COMMON.debug.get()) {
                    ApexCoreMod.LOGGER.info("[FlankGate] syncPublished planned mob={} team={} phase={} generation={} expiry={} flanker={}",
                        this.mob.m_20148_(), this.teamId, s.flankPhase, s.flankGeneration, s.flankExpiryTick, s.flankerUuid);
                }
                return;
            }
        }
        // Geometric fallback when the planner gave nothing usable. Outside NONE and ABORT the
        // current mission is kept as is.
        if (s.flankPhase == TeamOrders.PincerMissionPhase.NONE || s.flankPhase == TeamOrders.PincerMissionPhase.ABORT) {
            NavLimiter.invalidate(this.mob.m_20148_());
            Vec3 base = s.pincerBaseDir;
            // (-z, 0, x) is perpendicular to the base direction in the horizontal plane. A
            // vertical base gives a zero vector, which falls back to (1, 0, 0).
            Vec3 lateral = new Vec3(-base.f_82481_, 0.0, base.f_82479_);
            if (lateral.m_82556_() < 1.0E-6) lateral = new Vec3(1.0, 0.0, 0.0);
            lateral = lateral.m_82541_();
            // The ring has a floor of 8. Staging, route and final points combine the lateral and
            // base axes with ring factors 0.55/-0.65, 1.0/-0.35 and 1.05/-0.15. With ring 20 these
            // are 11/-13, 20/-7 and 21/-3.
            double ring = Math.max(8.0, TeamConfig.COMMON.pincerRingRadiusBlocks.get());
            Vec3 staging = s.pincerAnchorPos.m_82549_(lateral.m_82490_(ring * 0.55)).m_82549_(base.m_82490_(-ring * 0.65));
            Vec3 route = s.pincerAnchorPos.m_82549_(lateral.m_82490_(ring)).m_82549_(base.m_82490_(-ring * 0.35));
            Vec3 finalPos = s.pincerAnchorPos.m_82549_(lateral.m_82490_(ring * 1.05)).m_82549_(base.m_82490_(-ring * 0.15));
            TeamOrders.setFlankMission(this.teamId, s.flankerUuid, staging, route, finalPos,
                TeamOrders.PincerMissionPhase.FORM, generation,
                now + Math.max(40L, TeamConfig.COMMON.pincerTtlTicks.get()), now, null);
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info(
                    "[FlankGate] syncPublished fallback mob={} team={} phase={} generation={} expiry={} flanker={} staging={} route={} final={}",
                    this.mob.m_20148_(), this.teamId, s.flankPhase, s.flankGeneration, s.flankExpiryTick,
                    s.flankerUuid, s.flankStagingPos, s.flankRoutePos, s.flankFinalPos);
            }
        }
    }

    /**
     * Publishes a planner mission into TeamOrders and returns whether it did. A still-running
     * mission for the same flanker keeps its phase, generation, expiry and abort reason. Only its
     * waypoints may be refreshed. A new mission is accepted only if the planner starts it in FORM.
     */
    public static boolean tm_applyPlannedFlankMission(int teamId, UUID flankerUuid,
                                                      TeamOrders.PincerState state,
                                                      PincerFlankMissionPlanner.Mission planned,
                                                      long now) {
        if (state == null || planned == null) return false;
        // The flanker must match both the recorded state and the planner's pick; a null flanker
        // never matches.
        boolean sameFlanker = flankerUuid != null
                && flankerUuid.equals(state.flankerUuid)
                && flankerUuid.equals(planned.flankerUuid());
        boolean activePhase = state.flankPhase != TeamOrders.PincerMissionPhase.NONE
                && state.flankPhase != TeamOrders.PincerMissionPhase.ABORT;
        // A missing expiry (0 or less) or an unknown clock (now 0 or less) counts as unexpired.
        boolean unexpired = state.flankExpiryTick <= 0L || now <= 0L || now <= state.flankExpiryTick;
        // Stored waypoints count as the same as the planned ones when each pair's m_82557_ value
        // is at most 0.25. Then the stored points are republished, so small replans do not move
        // the target.
        boolean sameWaypoints = state.flankStagingPos != null && state.flankRoutePos != null && state.flankFinalPos != null
                && state.flankStagingPos.m_82557_(planned.stagingPos()) <= 0.25
                && state.flankRoutePos.m_82557_(planned.routePos()) <= 0.25
                && state.flankFinalPos.m_82557_(planned.finalPos()) <= 0.25;
        // Continuing mission: only the positions may change, and the phase machine's progress is
        // kept.
        if (sameFlanker && activePhase && unexpired) {
            Vec3 staging = sameWaypoints && state.flankStagingPos != null ? state.flankStagingPos : planned.stagingPos();
            Vec3 route = sameWaypoints && state.flankRoutePos != null ? state.flankRoutePos : planned.routePos();
            Vec3 finalPos = sameWaypoints && state.flankFinalPos != null ? state.flankFinalPos : planned.finalPos();
            TeamOrders.setFlankMission(teamId, planned.flankerUuid(), staging, route, finalPos,
                    state.flankPhase, state.flankGeneration, state.flankExpiryTick, now, state.flankAbortReason);
            return true;
        }
        // Starting fresh resets the flanker's NavLimiter state so stale paths toward old waypoints
        // are dropped.
        if (planned.phase() == TeamOrders.PincerMissionPhase.FORM) {
            NavLimiter.invalidate(planned.flankerUuid());
            TeamOrders.setFlankMission(teamId, planned.flankerUuid(), planned.stagingPos(), planned.routePos(),
                    planned.finalPos(), planned.phase(), planned.generation(), planned.expiryTick(), now,
                    planned.abortReason());
            return true;
        }
        // Planned missions in any phase other than FORM are not applied when no matching active
        // mission exists.
        return false;
    }

    /**
     * Flanker-only phase machine. It fills in missing waypoints, aborts expired missions and
     * advances the phase by distance or elapsed ticks, then republishes everything. It always
     * returns the fallback it was given, so the caller's target choice comes from reading the
     * phase.
     */
    private Vec3 tm_updateFlankMission(TeamOrders.PincerState s, Vec3 anchor, Vec3 base, Vec3 fallback) {
        if (s == null || !this.mob.m_20148_().equals(s.flankerUuid) || anchor == null || base == null) {
            return fallback;
        }
        long now = this.currentGameTime();
        // Generation and expiry use the same defaults as in tm_syncFlankMission. offguard and
        // surge durations have a floor of 1 tick.
        long generation = s.flankGeneration > 0L ? s.flankGeneration : (now > 0L ? now : 1L);
        long expiry = s.flankExpiryTick > 0L
                ? s.flankExpiryTick
                : now + Math.max(40L, TeamConfig.COMMON.pincerTtlTicks.get());
        int offguard = Math.max(1, TeamConfig.COMMON.pincerOffguardTicks.get());
        int surge = Math.max(1, TeamConfig.COMMON.pincerSurgeTicks.get());
        // Missing waypoints are generated with the geometry from tm_syncFlankMission and the
        // mission restarts at FORM. The points are built from the anchor passed in, which may be a
        // scent anchor.
        if (s.flankStagingPos == null || s.flankRoutePos == null || s.flankFinalPos == null) {
            Vec3 lateral = new Vec3(-base.f_82481_, 0.0, base.f_82479_);
            if (lateral.m_82556_() < 1.0E-6) lateral = new Vec3(1.0, 0.0, 0.0);
            lateral = lateral.m_82541_();
            double ring = Math.max(8.0, TeamConfig.COMMON.pincerRingRadiusBlocks.get());
            Vec3 staging = anchor.m_82549_(lateral.m_82490_(ring * 0.55)).m_82549_(base.m_82490_(-ring * 0.65));
            Vec3 route = anchor.m_82549_(lateral.m_82490_(ring)).m_82549_(base.m_82490_(-ring * 0.35));
            Vec3 finalPos = anchor.m_82549_(lateral.m_82490_(ring * 1.05)).m_82549_(base.m_82490_(-ring * 0.15));
            TeamOrders.setFlankMission(this.teamId, s.flankerUuid, staging, route, finalPos, TeamOrders.PincerMissionPhase.FORM,
                generation, expiry, now, null);
        }
        // Past the stored expiry the mission is republished as ABORT with reason "expired", and
        // nothing else runs this tick.
        if (s.flankExpiryTick > 0L && now > s.flankExpiryTick) {
            TeamOrders.setFlankMission(this.teamId, s.flankerUuid, s.flankStagingPos, s.flankRoutePos, s.flankFinalPos,
                    TeamOrders.PincerMissionPhase.ABORT, generation, expiry, now, "expired");
            return fallback;
        }
        Vec3 staging = s.flankStagingPos;
        Vec3 route = s.flankRoutePos;
        Vec3 finalPos = s.flankFinalPos;
        // Re-reads the waypoints after publishing and rebuilds any still missing, keeping the
        // current phase rather than resetting to FORM.
        if (staging == null || route == null || finalPos == null) {
            Vec3 lateral = new Vec3(-base.f_82481_, 0.0, base.f_82479_);
            if (lateral.m_82556_() < 1.0E-6) lateral = new Vec3(1.0, 0.0, 0.0);
            lateral = lateral.m_82541_();
            double ring = Math.max(8.0, TeamConfig.COMMON.pincerRingRadiusBlocks.get());
            staging = s.flankStagingPos != null ? s.flankStagingPos
                    : anchor.m_82549_(lateral.m_82490_(ring * 0.55)).m_82549_(base.m_82490_(-ring * 0.65));
            route = s.flankRoutePos != null ? s.flankRoutePos
                    : anchor.m_82549_(lateral.m_82490_(ring)).m_82549_(base.m_82490_(-ring * 0.35));
            finalPos = s.flankFinalPos != null ? s.flankFinalPos
                    : anchor.m_82549_(lateral.m_82490_(ring * 1.05)).m_82549_(base.m_82490_(-ring * 0.15));
            TeamOrders.setFlankMission(this.teamId, s.flankerUuid, staging, route, finalPos, s.flankPhase,
                generation, expiry, now, s.flankAbortReason);
        }
        // Target liveness here only feeds the debug line-of-sight trace.
        LivingEntity target = this.mob.m_5448_();
        boolean targetAlive = target != null && target.m_6084_();
        TeamOrders.PincerMissionPhase phaseBefore = s.flankPhase;
        // Mirrors the tick's waypoint switch so the trace shows what the mob is heading for.
        Vec3 activeWaypoint = switch (s.flankPhase) {
            case FORM -> route;
            case STAGE -> staging;
            case CONCEALED_TRAVERSE, READY, OFFGUARD, SURGE, REJOIN -> finalPos;
            default -> fallback;
        };
        String branch = "HOLD";
        // FORM, STAGE and CONCEALED_TRAVERSE advance when the mob is close enough to their
        // waypoint, by m_82557_ at most 16, 16 and 25. READY moves to OFFGUARD at once and records
        // the tick. OFFGUARD and SURGE advance after their configured durations. REJOIN ends in
        // NONE near the anchor. ABORT and NONE hold.
        switch (s.flankPhase) {
            case FORM -> {
                // FORM waits at the route point and STAGE at the staging point, so the route point
                // is visited before the staging point.
                if (this.mob.m_20182_().m_82557_(route) <= 16.0) {
                    s.flankPhase = TeamOrders.PincerMissionPhase.STAGE;
                    branch = "FORM->STAGE";
                } else {
                    branch = "FORM_WAIT_ROUTE";
                }
            }
            case STAGE -> {
                if (this.mob.m_20182_().m_82557_(staging) <= 16.0) {
                    s.flankPhase = TeamOrders.PincerMissionPhase.CONCEALED_TRAVERSE;
                    branch = "STAGE->CONCEALED_TRAVERSE";
                } else {
                    branch = "STAGE_WAIT_STAGING";
                }
            }
            case CONCEALED_TRAVERSE -> {
                if (this.mob.m_20182_().m_82557_(finalPos) <= 25.0) {
                    s.flankPhase = TeamOrders.PincerMissionPhase.READY;
                    branch = "CONCEALED_TRAVERSE->READY";
                } else {
                    branch = "CONCEALED_TRAVERSE_WAIT_FINAL";
                }
            }
            // READY lasts at most one update, since the next update always moves it to OFFGUARD.
            case READY -> {
                s.flankPhase = TeamOrders.PincerMissionPhase.OFFGUARD;
                s.flankOffguardTick = now;
                branch = "READY->OFFGUARD";
            }
            case OFFGUARD -> {
                // With offguard 20 and entry at tick 500, SURGE begins at tick 520. A clock
                // reading 0 or less never advances.
                if (now > 0L && now - s.flankOffguardTick >= offguard) {
                    s.flankPhase = TeamOrders.PincerMissionPhase.SURGE;
                    s.flankSurgeTick = now;
                    branch = "OFFGUARD->SURGE";
                } else {
                    branch = "OFFGUARD_WAIT";
                }
            }
            case SURGE -> {
                if (now > 0L && now - s.flankSurgeTick >= surge) {
                    s.flankPhase = TeamOrders.PincerMissionPhase.REJOIN;
                    s.flankRejoinTick = now;
                    branch = "SURGE->REJOIN";
                } else {
                    branch = "SURGE_WAIT";
                }
            }
            case REJOIN -> {
                // REJOIN finishes within a m_82557_ value of 64 of the anchor, setting NONE. That
                // frees the next sync to plan a new mission.
                if (this.mob.m_20182_().m_82557_(anchor) <= 64.0) {
                    s.flankPhase = TeamOrders.PincerMissionPhase.NONE;
                    branch = "REJOIN->NONE";
                } else {
                    branch = "REJOIN_WAIT";
                }
            }
            case ABORT, NONE -> {
                branch = s.flankPhase == TeamOrders.PincerMissionPhase.ABORT ? "ABORT_HOLD" : "NONE_HOLD";
            }
        }
        // Entering any working phase clears NavLimiter state so the mob paths to the new waypoint.
        // Reaching NONE or ABORT does not.
        if (s.flankPhase != phaseBefore
                && s.flankPhase != TeamOrders.PincerMissionPhase.NONE
                && s.flankPhase != TeamOrders.PincerMissionPhase.ABORT) {
            NavLimiter.invalidate(this.mob.m_20148_());
        }
        // When debug is on, traces at most once per game tick and only on ticks divisible by 10.
        if (TeamConfig.COMMON.debug.get()
                && now > 0L
                && now % 10L == 0L
                && now != this.lastFlankTraceTick) {
            this.lastFlankTraceTick = now;
            try {
                PathNavigation nav = this.mob.m_21573_();
                Path path = nav == null ? null : nav.m_26570_();
                boolean stagingLos = targetAlive && staging != null
                        && this.mob.m_9236_() instanceof ServerLevel sl
                        && PincerFlankMissionPlanner.hasLineOfSight(sl, this.mob, target, staging);
                ApexCoreMod.LOGGER.info(
                    "[FlankPhase] tick={} phase={} branch={} pos={} active={} distSqr={} navDone={} path={} targetAlive={} stagingLos={} route={} staging={} final={} expiry={}",
                    now, s.flankPhase, branch, this.mob.m_20182_(), activeWaypoint,
                    activeWaypoint == null ? Double.NaN : this.mob.m_20182_().m_82557_(activeWaypoint),
                    nav == null || nav.m_26571_(), path, targetAlive, stagingLos,
                    route, staging, finalPos, expiry);
            } catch (Throwable ignored) {}
        }
        // The phase was changed directly on the shared state above; this call republishes it with
        // waypoints, generation and expiry through TeamOrders.
        TeamOrders.setFlankMission(this.teamId, s.flankerUuid, staging, route, finalPos, s.flankPhase,
                generation, expiry, now, s.flankAbortReason);
        return fallback;
    }

    /**
     * Keeps targets inside the world border via WorldBorderHelper with a margin of 1.0; off a
     * ServerLevel the position is returned unchanged.
     */
    private Vec3 clampToWorldBorder(Vec3 pos) {
        if (this.mob.m_9236_() instanceof ServerLevel sl) {
            WorldBorder border = sl.m_6857_();
            return WorldBorderHelper.clampToInside(border, pos, 1.0, true);
        }
        return pos;
    }

    /**
     * Reserves a PINCER slot of the plank's type at the given position, with the anchor's
     * confidence and a lifetime of 200.
     */
    private SquadCoordinator.TacticalSlot reservePincerSlot(TeamOrders.PincerState state, TeamOrders.PincerPlank plank, Vec3 pos) {
        if (state == null || pos == null) return null;
        BattlefieldAnchorResolver.Resolution anchor = this.resolvePincerAnchorResolution(state);
        // With no resolvable anchor, the slot position becomes the team anchor at confidence 0.35
        // and is written into the shared state. Later anchor checks then succeed.
        if (anchor.position() == null) {
            anchor = new BattlefieldAnchorResolver.Resolution(pos, 0.35, false);
            state.pincerAnchorPos = pos;
            state.pincerAnchorConfidence = anchor.confidence();
        }
        // Falls back to the candidate focus when no pincer target is set; both may be null.
        UUID target = state.pincerTargetUuid != null ? state.pincerTargetUuid : state.candidateFocusUuid;
        long now = 0L;
        try {
            now = this.mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {}
        // Reads game time inline and falls back to 0 if that throws, like currentGameTime.
        SquadCoordinator.TacticalSlot slot = SquadCoordinator.reserveSlot(this.teamId, this.mob, SquadCoordinator.TaskType.PINCER,
            slotTypeFor(plank), pos, target, anchor.confidence(), now, 200);
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info(
                "[FlankMove] reservePincerSlot owner={} team={} plank={} pos={} target={} anchorConf={} result={} taskTicket={}",
                this.mob.m_20148_(), this.teamId, plank, pos, target, anchor.confidence(), slot,
                SquadCoordinator.getTaskTicket(this.mob.m_20148_()));
        }
        return slot;
    }

    /**
     * Marks this member ready once its ticket matches the slot and the readiness checks pass. If
     * enough of the force is ready, it opens PINCER and MELEE_FINISH commit windows for the team;
     * the open PINCER window tightens every member's ring in the tick.
     */
    private void markPincerReadiness(SquadCoordinator.TacticalSlot slot) {
        if (slot == null) return;
        SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(this.mob.m_20148_());
        // A ticket that does not match the slot's type and position means the mob is not yet on
        // this assignment, so readiness is not evaluated.
        if (!SquadCoordinator.ticketMatches(ticket, SquadCoordinator.TaskType.PINCER, slot.type, slot.position)) return;
        TeamOrders.PincerState state = TeamOrders.getPincerState(this.teamId);
        Vec3 anchor = this.resolvePincerAnchor(state, ticket);
        LivingEntity target = this.resolveTarget(ticket.targetUuid);
        boolean targetVisible = target != null && DetectionUtil.hasSmartLineOfSight(this.mob, target);
        // Without a live target, sight is assumed for a grace period after the ticket started, if
        // anchor confidence is at least 0.35. At 0.7 confidence this is 20 ticks, see
        // pincerGraceTicks.
        boolean anchorGrace = target == null
                && ticket.anchorConfidence >= 0.35
                && this.currentGameTime() <= ticket.startTick + this.pincerGraceTicks(ticket.anchorConfidence);
        boolean hasLineOfSight = targetVisible || anchorGrace;
        // The lane is checked from this mob's eye-level point (m_20299_) to the target's. Without
        // a target it goes to the anchor or, lacking that, the slot position. Other members'
        // mid-body points are the obstacles, with clearance 1.25.
        Vec3 laneEnd = target != null ? target.m_20299_(1.0f) : (anchor != null ? anchor : ticket.slotPos);
        boolean laneSafe = TacticalReadinessPolicy.isLaneSafe(
            this.mob.m_20299_(1.0f), laneEnd, this.friendlyLanePositions(), 1.25);
        // isTaskReady takes the mob's position, radius 9.0, the sight result and the lane result;
        // not ready means nothing is marked.
        if (!SquadCoordinator.isTaskReady(ticket, this.mob.m_20182_(), 9.0, hasLineOfSight, laneSafe)) return;
        SquadCoordinator.markTaskReady(this.mob.m_20148_());
        long now = this.currentGameTime();
        SquadCoordinator.expireStaleTickets(this.teamId, now);
        // Stale tickets are expired first so they do not count toward the force-readiness check.
        if (SquadCoordinator.isTaskForceReady(this.teamId, SquadCoordinator.TaskType.PINCER, 2, 0.5)) {
            SquadCoordinator.beginCommitWindow(this.teamId, SquadCoordinator.TaskType.PINCER, now,
                this.pincerCommitWindowTicks(ticket, targetVisible));
            SquadCoordinator.beginCommitWindow(this.teamId, SquadCoordinator.TaskType.MELEE_FINISH, now, 60);
        }
    }

    /**
     * Game time, or 0 if reading it throws. Callers treat 0 or less as an unknown clock.
     */
    private long currentGameTime() {
        try {
            return this.mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Returns the entity for a UUID only if it is a LivingEntity passing m_6084_; otherwise null,
     * including off a ServerLevel or on lookup failure.
     */
    private LivingEntity resolveTarget(UUID targetUuid) {
        if (targetUuid == null || !(this.mob.m_9236_() instanceof ServerLevel sl)) return null;
        try {
            Entity entity = sl.m_8791_(targetUuid);
            return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects other qualifying teammates as lane obstacles, filtered the same way as plank
     * members but without the LEADER or Mob checks.
     */
    private List<Vec3> friendlyLanePositions() {
        List<Vec3> positions = new ArrayList<>();
        TeamManager.forEachMemberEntity(this.teamId, e -> {
            LivingEntity living = e;
            if (living == this.mob || !living.m_6084_()) return;
            if (!TeamParticipationPolicy.canReceiveSquadTask(living)) return;
            try {
                if (DownedManager.isEnabled() && DownedManager.isDowned(living)) return;
            } catch (Throwable ignored) {}
            try {
                if (living.m_19880_().contains("tm_reviving_lock")) return;
            } catch (Throwable ignored) {}
            // Each point is raised by half of the m_20206_ value, approximating mid-body for the
            // lane test.
            positions.add(living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.5, 0.0));
        });
        return positions;
    }

    /**
     * LEFT and RIGHT map to flank slots; MIDDLE and null map to RESERVE.
     */
    private static SquadCoordinator.SlotType slotTypeFor(TeamOrders.PincerPlank plank) {
        if (plank == TeamOrders.PincerPlank.LEFT) return SquadCoordinator.SlotType.FLANK_LEFT;
        if (plank == TeamOrders.PincerPlank.RIGHT) return SquadCoordinator.SlotType.FLANK_RIGHT;
        return SquadCoordinator.SlotType.RESERVE;
    }

    /**
     * Ticks of assumed sight for target-less readiness, in confidence bands: 0.9 gives 30, 0.7
     * gives 20, 0.4 gives 12, below 0.35 gives 0.
     */
    private int pincerGraceTicks(double anchorConfidence) {
        if (anchorConfidence >= 0.85) return 30;
        if (anchorConfidence >= 0.60) return 20;
        if (anchorConfidence >= 0.35) return 12;
        return 0;
    }

    /**
     * Commit window length: a base of 80 ticks with the target visible, else 60, plus 20, 10 or 5
     * by confidence band. A visible target at 0.9 gives 100; a hidden one at 0.5 gives 65; a null
     * ticket gives the base.
     */
    private int pincerCommitWindowTicks(SquadCoordinator.TaskTicket ticket, boolean targetVisible) {
        double confidence = ticket == null ? 0.0 : ticket.anchorConfidence;
        int base = targetVisible ? 80 : 60;
        if (confidence >= 0.85) return base + 20;
        if (confidence >= 0.60) return base + 10;
        if (confidence >= 0.35) return base + 5;
        return base;
    }

    /**
     * Anchor lookup in priority order: the stored state anchor, then the ticket's slot position at
     * confidence 0.25 or more, then BattlefieldAnchorResolver. Each found anchor is written back
     * into the shared state, so the first member to resolve one fixes it for the team.
     */
    private Vec3 resolvePincerAnchor(TeamOrders.PincerState state, SquadCoordinator.TaskTicket ticket) {
        if (state == null) return null;
        // A stored anchor with confidence 0 or less is raised to 0.35 in place.
        if (state.pincerAnchorPos != null) {
            if (state.pincerAnchorConfidence <= 0.0) state.pincerAnchorConfidence = 0.35;
            return state.pincerAnchorPos;
        }
        // A ticket slot below confidence 0.25 is ignored, and the resolver is asked instead.
        if (ticket != null && ticket.slotPos != null && ticket.anchorConfidence >= 0.25) {
            state.pincerAnchorPos = ticket.slotPos;
            state.pincerAnchorConfidence = ticket.anchorConfidence;
            return ticket.slotPos;
        }
        // The resolver gets the team's last threat and the mob's current target; a null position
        // leaves the state untouched and is returned as null.
        BattlefieldAnchorResolver.Resolution resolution = BattlefieldAnchorResolver.resolveAnchorDetailed(
            this.teamId, this.mob.m_9236_(), this.currentGameTime(), TeamOrders.getLastThreat(this.teamId), this.mob.m_5448_());
        if (resolution.position() != null) {
            state.pincerAnchorPos = resolution.position();
            state.pincerAnchorConfidence = resolution.confidence();
        }
        return resolution.position();
    }

    /**
     * Same lookup as resolvePincerAnchor but without the ticket step, and returning the full
     * resolution for its confidence. A null state gives a null position with confidence 0.0.
     */
    private BattlefieldAnchorResolver.Resolution resolvePincerAnchorResolution(TeamOrders.PincerState state) {
        if (state == null) return new BattlefieldAnchorResolver.Resolution(null, 0.0, false);
        if (state.pincerAnchorPos != null) {
            // Stored confidence is clamped to 0 through 1. A value of 0 or less becomes 0.35 and
            // is saved, so a slot never gets a zero confidence from a stored anchor.
            double confidence = Math.max(0.0, Math.min(1.0, state.pincerAnchorConfidence));
            if (confidence <= 0.0) {
                confidence = 0.35;
                state.pincerAnchorConfidence = confidence;
            }
            return new BattlefieldAnchorResolver.Resolution(state.pincerAnchorPos, confidence, false);
        }
        BattlefieldAnchorResolver.Resolution resolution = BattlefieldAnchorResolver.resolveAnchorDetailed(
            this.teamId, this.mob.m_9236_(), this.currentGameTime(), TeamOrders.getLastThreat(this.teamId), this.mob.m_5448_());
        if (resolution.position() != null) {
            state.pincerAnchorPos = resolution.position();
            state.pincerAnchorConfidence = resolution.confidence();
        }
        return resolution;
    }
}
