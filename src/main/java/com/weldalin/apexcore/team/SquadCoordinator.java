/*
 * Keeps a per-team tactical blackboard in a static map keyed by team id. Each board holds the
 * team's phase, primary target, border relocation plan, per-member task types and tickets,
 * reserved tactical slots and per-task commit windows. Mutators such as notePrimaryTarget,
 * noteOrder and noteBorderRelocation create a team's board on demand and then recompute the phase
 * through refreshPhase, while queries read without creating a board and fall back to IDLE, null or
 * zero. Slot reservation reuses a nearby matching slot, issues a fresh ASSIGNED ticket that
 * replaces the owner's previous one, and prunes slots no active ticket still points at.
 * moveTaskOwnerToTicket reads the owner's ticket and drives the mob toward its slot with regional
 * or local pathing.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.MacroPathPlanner;
import com.weldalin.apexcore.ai.NavLimiter;
import com.weldalin.apexcore.ai.NodeRouter;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Team-local tactical blackboard and task ownership layer.
 *
 * <p>Gives AI a shared view of team phase, objective target,
 * and task assignments.</p>
 */
public final class SquadCoordinator {
    /**
     * Team-wide mode stored on each board; it is recomputed by refreshPhase after every mutation
     * rather than set directly, with RETREAT, SUPPRESSION and PINCER coming from orders or a
     * border plan, FOCUS from a primary target, and COVERAGE or IDLE otherwise.
     */
    public enum Phase {
        IDLE,
        COVERAGE,
        FOCUS,
        SUPPRESSION,
        PINCER,
        RETREAT
    }

    public enum TaskType {
        NONE,
        COVER,
        FOCUS,
        SUPPRESS,
        PINCER,
        MELEE_FINISH,
        RETREAT,
        REVIVE
    }

    public enum SlotType {
        NONE,
        FIRING_LANE,
        COVER_NODE,
        FLANK_LEFT,
        FLANK_RIGHT,
        MELEE_STAGING,
        REGROUP_POINT,
        RETREAT_POINT,
        RESERVE
    }

    /**
     * ASSIGNED and READY are the active states: only they are counted by countAssignedTasks,
     * expired by expireStaleTickets and able to hold a slot; FAILED and COMPLETE are left
     * untouched by failCurrentTicket.
     */
    public enum TaskStatus {
        ASSIGNED,
        READY,
        FAILED,
        COMPLETE
    }

    /**
     * Immutable copy of a board's phase, target and last update tick, built by snapshot so callers
     * cannot change the live board.
     */
    public static final class Blackboard {
        public final int teamId;
        public final Phase phase;
        @Nullable public final UUID primaryTargetUuid;
        @Nullable public final Vec3 primaryTargetPos;
        public final long lastUpdateTick;

        private Blackboard(
            int teamId,
            Phase phase,
            @Nullable UUID primaryTargetUuid,
            @Nullable Vec3 primaryTargetPos,
            long lastUpdateTick
        ) {
            this.teamId = teamId;
            this.phase = phase;
            this.primaryTargetUuid = primaryTargetUuid;
            this.primaryTargetPos = primaryTargetPos;
            this.lastUpdateTick = lastUpdateTick;
        }
    }

    /**
     * Immutable record of a reserved position; a changed reservation is stored as a new instance
     * under the same slotId rather than mutated.
     */
    public static final class TacticalSlot {
        public final UUID slotId;
        public final int teamId;
        public final SlotType type;
        public final Vec3 position;
        @Nullable public final UUID targetUuid;
        /**
         * Owner of the reservation, but it only counts while holdsSlot finds that owner's active
         * ticket pointing at this slot's type and position.
         */
        @Nullable public final UUID reservedBy;
        public final long lastValidatedTick;
        /**
         * These three flags are written as true by reserveSlotInternal for every slot it creates.
         */
        public final boolean reachable;
        public final boolean lineOfSight;
        public final boolean laneSafe;

        private TacticalSlot(
            UUID slotId,
            int teamId,
            SlotType type,
            Vec3 position,
            @Nullable UUID targetUuid,
            @Nullable UUID reservedBy,
            long lastValidatedTick,
            boolean reachable,
            boolean lineOfSight,
            boolean laneSafe
        ) {
            this.slotId = slotId;
            this.teamId = teamId;
            this.type = type;
            this.position = position;
            this.targetUuid = targetUuid;
            this.reservedBy = reservedBy;
            this.lastValidatedTick = lastValidatedTick;
            this.reachable = reachable;
            this.lineOfSight = lineOfSight;
            this.laneSafe = laneSafe;
        }
    }

    /**
     * Immutable per-owner assignment; status changes go through copyWithStatus, which keeps
     * startTick so marking a ticket READY does not restart its timeout.
     */
    public static final class TaskTicket {
        public final UUID ownerUuid;
        public final TaskType taskType;
        public final SlotType slotType;
        @Nullable public final Vec3 slotPos;
        @Nullable public final UUID targetUuid;
        public final double anchorConfidence;
        public final long startTick;
        public final int timeoutTicks;
        public final TaskStatus status;

        private TaskTicket(
            UUID ownerUuid,
            TaskType taskType,
            SlotType slotType,
            @Nullable Vec3 slotPos,
            @Nullable UUID targetUuid,
            double anchorConfidence,
            long startTick,
            int timeoutTicks,
            TaskStatus status
        ) {
            this.ownerUuid = ownerUuid;
            this.taskType = taskType;
            this.slotType = slotType;
            this.slotPos = slotPos;
            this.targetUuid = targetUuid;
            // Confidence is clamped into 0 to 1, so 1.4 is stored as 1.0 and -0.2 as 0.0.
            this.anchorConfidence = Math.max(0.0, Math.min(1.0, anchorConfidence));
            this.startTick = startTick;
            this.timeoutTicks = timeoutTicks;
            this.status = status;
        }
    }

    /**
     * Live, mutable state for one team, reachable only through TEAMS; public callers see it
     * through Blackboard snapshots and the query methods.
     */
    private static final class MutableBlackboard {
        private Phase phase = Phase.IDLE;
        private UUID primaryTargetUuid;
        private Vec3 primaryTargetPos;
        private long lastUpdateTick;
        /**
         * Task type per member; it can exist without a ticket when set through assignTask, and
         * getTask reads only this map.
         */
        private final Map<UUID, TaskType> tasks = new ConcurrentHashMap<>();
        /**
         * One ticket per owner; putting a new ticket replaces the old one, which is how a member
         * is moved to a new task.
         */
        private final Map<UUID, TaskTicket> taskTickets = new ConcurrentHashMap<>();
        /**
         * Slots keyed by slotId; entries are pruned in reserveSlotInternal once no active ticket
         * holds them.
         */
        private final Map<UUID, TacticalSlot> slots = new ConcurrentHashMap<>();
        /**
         * Inclusive end tick of the commit window for each task type; NONE is never stored because
         * beginCommitWindow rejects it.
         */
        private final Map<TaskType, Long> commitUntilTicks = new EnumMap<>(TaskType.class);
        /**
         * Current border relocation plan; refreshPhase lets it override the order-based phase
         * while it is active.
         */
        private BorderRelocationPlanner.Plan borderRelocationPlan;
    }

    /**
     * All boards keyed by team id; mutators use positive ids only, while queries accept any id and
     * treat a missing board as empty.
     */
    private static final Map<Integer, MutableBlackboard> TEAMS = new ConcurrentHashMap<>();

    private SquadCoordinator() {}

    // ── Lifecycle hooks ──

    public static void clear() {
        TEAMS.clear();
    }

    public static void clear(int teamId) {
        // Non-positive ids are ignored here, matching the mutators, which never create boards for
        // them.
        if (teamId <= 0) return;
        TEAMS.remove(teamId);
    }

    // ── Participation & reservation guards ──

    public static boolean shouldIncludeParticipant(TeamRole role, boolean dumbTeam) {
        // Same rule canReserveSlot applies first, exposed so callers can filter members before
        // planning tasks.
        return TeamParticipationPolicy.canReceiveSquadTask(role, dumbTeam);
    }

    public static boolean canReserveSlot(TeamRole role, boolean dumbTeam, @Nullable UUID reservedBy, UUID requester) {
        if (!TeamParticipationPolicy.canReceiveSquadTask(role, dumbTeam)) return false;
        // A null requester can never hold a slot; otherwise the slot is free when unreserved or
        // already reserved by the same requester.
        if (requester == null) return false;
        return reservedBy == null || reservedBy.equals(requester);
    }

    public static TaskTicket createTaskTicket(
        UUID ownerUuid,
        TaskType taskType,
        SlotType slotType,
        @Nullable Vec3 slotPos,
        @Nullable UUID targetUuid,
        long now,
        int timeoutTicks
    ) {
        // Defaults anchor confidence to full 1.0.
        return createTaskTicket(ownerUuid, taskType, slotType, slotPos, targetUuid, 1.0, now, timeoutTicks);
    }

    public static TaskTicket createTaskTicket(
        UUID ownerUuid,
        TaskType taskType,
        SlotType slotType,
        @Nullable Vec3 slotPos,
        @Nullable UUID targetUuid,
        double anchorConfidence,
        long now,
        int timeoutTicks
    ) {
        // Null task or slot types become NONE and the timeout is raised to at least 1 tick, so a
        // timeout of 0 still lets a ticket live for one tick before expireStaleTickets fails it;
        // every new ticket starts ASSIGNED.
        return new TaskTicket(ownerUuid, taskType == null ? TaskType.NONE : taskType,
            slotType == null ? SlotType.NONE : slotType, slotPos, targetUuid, anchorConfidence, now,
            Math.max(1, timeoutTicks), TaskStatus.ASSIGNED);
    }

    public static boolean isTaskReady(
        @Nullable TaskTicket ticket,
        @Nullable Vec3 ownerPos,
        double readyRadiusSqr,
        boolean hasLineOfSight,
        boolean laneSafe
    ) {
        // A ticket without a slot position can never become ready, as can a missing owner
        // position.
        if (ticket == null || ticket.slotPos == null || ownerPos == null) return false;
        return TacticalReadinessPolicy.isReady(ownerPos, ticket.slotPos, readyRadiusSqr, hasLineOfSight, laneSafe);
    }

    public static boolean shouldUseRegionalMovement(@Nullable Vec3 ownerPos, @Nullable Vec3 slotPos, double thresholdBlocks) {
        if (ownerPos == null || slotPos == null) return false;
        // The threshold is floored at 4 blocks, so a configured 2.0 still compares against 16.
        double threshold = Math.max(4.0, thresholdBlocks);
        // The m_82557_ value is compared against the squared threshold; with the default 32 that
        // is 1024, and a missing position above always selects local movement.
        return ownerPos.m_82557_(slotPos) >= threshold * threshold;
    }

    public static boolean shouldUseRegionalMovement(@Nullable Vec3 ownerPos, @Nullable Vec3 slotPos) {
        return shouldUseRegionalMovement(ownerPos, slotPos, longDistanceThreshold());
    }

    public static boolean moveTaskOwnerToTicket(Mob mob, double speed) {
        // Accepts any task or slot type and allows local fallback.
        return moveTaskOwnerToTicket(mob, speed, null, null, true);
    }

    public static boolean moveTaskOwnerToTicket(Mob mob, double speed, @Nullable TaskType expectedTaskType,
            @Nullable SlotType expectedSlotType, boolean allowLocalFallback) {
        return moveTaskOwnerToTicket(mob, speed, expectedTaskType, expectedSlotType, null, allowLocalFallback);
    }

    public static boolean moveTaskOwnerToTicket(Mob mob, double speed, @Nullable TaskType expectedTaskType,
            @Nullable SlotType expectedSlotType, @Nullable Vec3 expectedSlotPos, boolean allowLocalFallback) {
        // Returns true only when some movement was actually started this call, either regionally
        // or toward a local waypoint.
        if (mob == null) return false;
        TaskTicket ticket = getTaskTicket(mob.m_20148_());
        // Without a ticket or a slot position there is nowhere to go, so no movement is attempted.
        if (ticket == null || ticket.slotPos == null) return false;
        // Expected values let a caller refuse to move a mob whose ticket was replaced by another
        // task since the caller chose to act.
        if (!ticketMatches(ticket, expectedTaskType, expectedSlotType, expectedSlotPos)) return false;
        Vec3 slotPos = ticket.slotPos;
        // Long trips use the regional planner first; short trips skip straight to the local path
        // below.
        if (shouldUseRegionalMovement(mob.m_20182_(), slotPos)) {
            MacroPathPlanner.DriveResult regionalResult = MacroPathPlanner.tryDriveTowardsDetailed(mob, slotPos, speed);
            ApexCoreMod.LOGGER.info("[SquadCoordinator] moveTaskOwnerToTicket owner={} task={} slot={} pos={} target={} regional={} speed={}",
                mob.m_20148_(), ticket.taskType, ticket.slotType, mob.m_20182_(), slotPos, regionalResult, speed);
            // The regional planner took over the movement, so no local waypoint is issued.
            if (regionalResult == MacroPathPlanner.DriveResult.MOVING) return true;
            // Some regional outcomes forbid falling back to local steering; for those the call
            // reports failure instead of letting local pathing fight the planner.
            if (!MacroPathPlanner.shouldUseLocalFallback(regionalResult)) {
                ApexCoreMod.LOGGER.info("[SquadCoordinator] moveTaskOwnerToTicket owner={} rejected regional handoff without fallback: {}",
                    mob.m_20148_(), regionalResult);
                return false;
            }
        }
        // This flag also applies to short trips that never tried regional movement, so with it
        // false a nearby slot is never moved to.
        if (!allowLocalFallback) {
            ApexCoreMod.LOGGER.info("[SquadCoordinator] moveTaskOwnerToTicket owner={} local fallback disabled for slot {}",
                mob.m_20148_(), slotPos);
            return false;
        }
        // Any exception from the router or navigation limiter is swallowed and reported as no
        // movement.
        try {
            Vec3 waypoint = NodeRouter.getWaypoint(mob, slotPos);
            boolean ok = NavLimiter.maybeMoveTo(mob, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed);
            ApexCoreMod.LOGGER.info("[SquadCoordinator] moveTaskOwnerToTicket owner={} local waypoint={} ok={}",
                mob.m_20148_(), waypoint, ok);
            return ok;
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean ticketMatches(@Nullable TaskTicket ticket, @Nullable TaskType expectedTaskType,
            @Nullable SlotType expectedSlotType) {
        return ticketMatches(ticket, expectedTaskType, expectedSlotType, null);
    }

    public static boolean ticketMatches(@Nullable TaskTicket ticket, @Nullable TaskType expectedTaskType,
            @Nullable SlotType expectedSlotType, @Nullable Vec3 expectedSlotPos) {
        // A null expected value matches anything, so the three-argument overload with all nulls
        // accepts any non-null ticket.
        if (ticket == null) return false;
        if (expectedTaskType != null && ticket.taskType != expectedTaskType) return false;
        if (expectedSlotType != null && ticket.slotType != expectedSlotType) return false;
        if (expectedSlotPos != null) {
            if (ticket.slotPos == null) return false;
            // The m_82557_ value between the two positions may be at most 0.25; holdsSlot and
            // findReusableSlot use the same tolerance.
            if (ticket.slotPos.m_82557_(expectedSlotPos) > 0.25) return false;
        }
        return true;
    }

    public static Phase resolvePhase(TeamOrders.Order order, boolean hasPrimaryTarget, boolean hasParticipants) {
        // Explicit orders win over everything, in the order RETREAT, SUPPRESSION, PINCER; any
        // other order value falls through to target and participant checks.
        if (order == TeamOrders.Order.RETREAT) return Phase.RETREAT;
        if (order == TeamOrders.Order.SUPPRESSION) return Phase.SUPPRESSION;
        if (order == TeamOrders.Order.PINCER) return Phase.PINCER;
        if (hasPrimaryTarget) return Phase.FOCUS;
        // Example: no order, no target, but three active members gives COVERAGE; with a team of
        // zero size it is IDLE.
        return hasParticipants ? Phase.COVERAGE : Phase.IDLE;
    }

    // ── Mutation API ──

    public static void notePrimaryTarget(int teamId, @Nullable LivingEntity target, long now) {
        // A null entity is ignored rather than clearing the target; clearPrimaryTarget does that.
        if (target == null) return;
        notePrimaryTarget(teamId, target.m_20148_(), target.m_20182_(), now);
    }

    public static void notePrimaryTarget(int teamId, @Nullable UUID targetUuid, @Nullable Vec3 targetPos, long now) {
        // A null UUID is ignored, but a null position is accepted and stored, so
        // getPrimaryTargetPos can be null while a target is set.
        if (teamId <= 0 || targetUuid == null) return;
        MutableBlackboard board = board(teamId);
        board.primaryTargetUuid = targetUuid;
        board.primaryTargetPos = targetPos;
        board.lastUpdateTick = now;
        // The phase must be recomputed here because a new target can turn COVERAGE into FOCUS.
        refreshPhase(teamId, board);
    }

    public static void clearPrimaryTarget(int teamId, long now) {
        if (teamId <= 0) return;
        MutableBlackboard board = board(teamId);
        board.primaryTargetUuid = null;
        board.primaryTargetPos = null;
        board.lastUpdateTick = now;
        refreshPhase(teamId, board);
    }

    public static boolean noteBorderRelocation(int teamId, @Nullable BorderRelocationPlanner.Plan plan) {
        // Plans without a target or with NONE urgency are refused and the previous plan stays in
        // place.
        if (teamId <= 0 || plan == null || plan.target() == null || plan.urgency() == null
                || plan.urgency() == BorderRelocationPlanner.Urgency.NONE) {
            return false;
        }
        MutableBlackboard board = board(teamId);
        board.borderRelocationPlan = plan;
        // The board tick is set to the plan's creation tick, which is the tick refreshPhase later
        // uses to decide whether the plan is active.
        board.lastUpdateTick = plan.createdAtTick();
        refreshPhase(teamId, board);
        return true;
    }

    public static void clearBorderRelocation(int teamId) {
        if (teamId <= 0) return;
        // Uses get rather than board so clearing a team that has no board does not create one.
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) return;
        board.borderRelocationPlan = null;
        refreshPhase(teamId, board);
    }

    @Nullable
    public static BorderRelocationPlanner.Plan getBorderRelocationPlan(int teamId, long now) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null || board.borderRelocationPlan == null) return null;
        // Expired plans are dropped lazily on read, so this query changes the phase as a side
        // effect when a plan runs out.
        if (!board.borderRelocationPlan.activeAt(now)) {
            board.borderRelocationPlan = null;
            refreshPhase(teamId, board);
            return null;
        }
        return board.borderRelocationPlan;
    }

    @Nullable
    public static Vec3 getBorderRelocationTarget(int teamId, long now) {
        BorderRelocationPlanner.Plan plan = getBorderRelocationPlan(teamId, now);
        return plan == null ? null : plan.target();
    }

    public static void noteOrder(int teamId, TeamOrders.Order order, long now) {
        if (teamId <= 0) return;
        MutableBlackboard board = board(teamId);
        board.lastUpdateTick = now;
        // The given order is passed in directly instead of being read back from TeamOrders.
        refreshPhase(teamId, board, order);
    }

    // ── Queries ──

    public static Phase getPhase(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        // Unknown teams report IDLE without creating a board.
        return board == null ? Phase.IDLE : board.phase;
    }

    @Nullable
    public static UUID getPrimaryTargetUuid(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        return board == null ? null : board.primaryTargetUuid;
    }

    @Nullable
    public static Vec3 getPrimaryTargetPos(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        return board == null ? null : board.primaryTargetPos;
    }

    public static Blackboard snapshot(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        // Unknown teams get an IDLE snapshot with tick 0 and no target.
        if (board == null) return new Blackboard(teamId, Phase.IDLE, null, null, 0L);
        return new Blackboard(teamId, board.phase, board.primaryTargetUuid, board.primaryTargetPos, board.lastUpdateTick);
    }

    // ── Task ownership ──

    /** Slot-less task assignment: stores only a TaskType in the per-team task map; NONE clears task and ticket. */
    public static boolean assignTask(LivingEntity entity, TaskType taskType) {
        // Returns false both for ineligible entities and for entities without a positive team id,
        // and true otherwise, including when clearing.
        if (!TeamParticipationPolicy.canReceiveSquadTask(entity)) return false;
        int teamId = TeamManager.getTeamId(entity.m_20148_());
        if (teamId <= 0) return false;
        MutableBlackboard board = board(teamId);
        // Clearing removes both the type and the ticket, which also frees the member's slot for
        // pruning because holdsSlot then finds no ticket.
        if (taskType == null || taskType == TaskType.NONE) {
            board.tasks.remove(entity.m_20148_());
            board.taskTickets.remove(entity.m_20148_());
        } else {
            // An existing ticket is left as it is, so its task type can differ from the type
            // stored here.
            board.tasks.put(entity.m_20148_(), taskType);
        }
        return true;
    }

    /** Full slot + task-ticket assignment, with role and team flags looked up from TeamManager. */
    @Nullable
    public static TacticalSlot reserveSlot(
        int teamId,
        LivingEntity entity,
        TaskType taskType,
        SlotType slotType,
        Vec3 position,
        @Nullable UUID targetUuid,
        long now,
        int timeoutTicks
    ) {
        return reserveSlot(teamId, entity, taskType, slotType, position, targetUuid, 1.0, now, timeoutTicks);
    }

    @Nullable
    public static TacticalSlot reserveSlot(
        int teamId,
        LivingEntity entity,
        TaskType taskType,
        SlotType slotType,
        Vec3 position,
        @Nullable UUID targetUuid,
        double anchorConfidence,
        long now,
        int timeoutTicks
    ) {
        // The entity-level policy is checked here, and the role-level policy again in
        // canReserveSlot inside reserveSlotInternal.
        if (entity == null) return null;
        if (!TeamParticipationPolicy.canReceiveSquadTask(entity)) return null;

        // Role and the team's dumb flag come from TeamManager by UUID, so they reflect the current
        // team data rather than the passed team id alone.
        return reserveSlotInternal(
            teamId,
            entity.m_20148_(),
            TeamManager.getRole(entity.m_20148_()),
            TeamManager.isDumbTeam(teamId),
            taskType,
            slotType,
            position,
            targetUuid,
            anchorConfidence,
            now,
            timeoutTicks
        );
    }

    /** Full slot + task-ticket assignment via explicit fields (test-only). */
    @Nullable
    public static TacticalSlot reserveSlotForTest(
        int teamId,
        UUID ownerUuid,
        TeamRole role,
        boolean dumbTeam,
        TaskType taskType,
        SlotType slotType,
        Vec3 position,
        @Nullable UUID targetUuid,
        long now,
        int timeoutTicks
    ) {
        return reserveSlotForTest(teamId, ownerUuid, role, dumbTeam, taskType, slotType, position, targetUuid, 1.0, now, timeoutTicks);
    }

    @Nullable
    public static TacticalSlot reserveSlotForTest(
        int teamId,
        UUID ownerUuid,
        TeamRole role,
        boolean dumbTeam,
        TaskType taskType,
        SlotType slotType,
        Vec3 position,
        @Nullable UUID targetUuid,
        double anchorConfidence,
        long now,
        int timeoutTicks
    ) {
        return reserveSlotInternal(teamId, ownerUuid, role, dumbTeam, taskType, slotType, position, targetUuid, anchorConfidence, now, timeoutTicks);
    }

    /** Issues a task ticket without reserving a slot, replacing any ticket the owner already holds. */
    public static TaskTicket ensureTaskTicket(
        int teamId,
        UUID ownerUuid,
        TaskType taskType,
        SlotType slotType,
        @Nullable Vec3 slotPos,
        @Nullable UUID targetUuid,
        double anchorConfidence,
        long now,
        int timeoutTicks
    ) {
        // Returns null for a non-positive team or missing owner; nothing is stored in that case.
        if (teamId <= 0 || ownerUuid == null) return null;
        MutableBlackboard board = board(teamId);
        TaskTicket ticket = createTaskTicket(ownerUuid, taskType, slotType, slotPos, targetUuid,
            anchorConfidence, now, timeoutTicks);
        // Slots are not touched, so a slot reserved under the previous ticket stops being held
        // once this ticket's type or position differ, and is pruned by the next reservation on
        // this team.
        board.taskTickets.put(ownerUuid, ticket);
        // A NONE task still stores a ticket but removes the owner from the task map.
        if (taskType == null || taskType == TaskType.NONE) {
            board.tasks.remove(ownerUuid);
        } else {
            board.tasks.put(ownerUuid, taskType);
        }
        return ticket;
    }

    private static TacticalSlot reserveSlotInternal(
        int teamId,
        UUID ownerUuid,
        TeamRole role,
        boolean dumbTeam,
        TaskType taskType,
        SlotType slotType,
        Vec3 position,
        @Nullable UUID targetUuid,
        double anchorConfidence,
        long now,
        int timeoutTicks
    ) {
        // Nothing is stored and no ticket is failed when these inputs are missing.
        if (teamId <= 0 || ownerUuid == null || position == null) return null;
        MutableBlackboard board = board(teamId);
        // A slot is reused only when type and target match exactly and the position lies within
        // the 0.25 tolerance; otherwise a fresh slot id is minted below.
        TacticalSlot existing = findReusableSlot(board, slotType, position, targetUuid);
        UUID reservedBy = existing == null ? null : existing.reservedBy;
        // A reservation by another owner whose ticket no longer holds this slot is stale and is
        // treated as free, so a dead or reassigned owner does not block the slot forever.
        if (reservedBy != null && !reservedBy.equals(ownerUuid) && !holdsSlot(board, existing)) reservedBy = null;
        // When the role is ineligible or a live owner holds the slot, the requester's current
        // ticket is marked FAILED so the caller's task does not linger as active.
        if (!canReserveSlot(role, dumbTeam, reservedBy, ownerUuid)) {
            failCurrentTicket(board, ownerUuid);
            return null;
        }
        // Reusing the slot id keeps one entry per position, so the put below overwrites the old
        // slot record instead of adding a duplicate.
        UUID slotId = existing == null ? UUID.randomUUID() : existing.slotId;
        TacticalSlot slot = new TacticalSlot(slotId, teamId, slotType == null ? SlotType.NONE : slotType,
            position, targetUuid, ownerUuid, now, true, true, true);
        board.slots.put(slotId, slot);

        TaskTicket ticket = createTaskTicket(ownerUuid, taskType, slot.type, position, targetUuid,
            anchorConfidence, now, timeoutTicks);
        // This replaces whatever ticket the owner held before. Slots no longer held by an active
        // ticket, including this owner's earlier ones, are dropped from board.slots.
        board.taskTickets.put(ownerUuid, ticket);
        // Must run after the ticket put: the owner's earlier slot is still held by its old ticket
        // until it is replaced. Example: owner moves from slot A to B; once the new ticket points
        // at B, A fails holdsSlot and is removed, while B is exempt by id.
        board.slots.values().removeIf(s -> !s.slotId.equals(slotId) && !holdsSlot(board, s));
        // The task map follows the ticket, with a null task type already turned into NONE by
        // createTaskTicket.
        if (ticket.taskType == TaskType.NONE) {
            board.tasks.remove(ownerUuid);
        } else {
            board.tasks.put(ownerUuid, ticket.taskType);
        }
        return slot;
    }

    public static TaskType getTask(UUID entityId) {
        if (entityId == null) return TaskType.NONE;
        int teamId = TeamManager.getTeamId(entityId);
        // The team lookup is only a hint; findBoardForEntity falls back to scanning all boards
        // when the entity's tasks sit under another team.
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        if (board == null) return TaskType.NONE;
        return board.tasks.getOrDefault(entityId, TaskType.NONE);
    }

    @Nullable
    public static TaskTicket getTaskTicket(UUID entityId) {
        if (entityId == null) return null;
        int teamId = TeamManager.getTeamId(entityId);
        // Returns null both for unknown entities and when only a slot-less task type was stored
        // through assignTask.
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        return board == null ? null : board.taskTickets.get(entityId);
    }

    public static void markTaskReady(UUID entityId) {
        if (entityId == null) return;
        TaskTicket current = getTaskTicket(entityId);
        // Already-ready tickets are left alone, so repeated calls do not allocate new copies.
        if (current == null || current.status == TaskStatus.READY) return;
        int teamId = TeamManager.getTeamId(entityId);
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        if (board == null) return;
        // Any status becomes READY here, including FAILED or COMPLETE.
        board.taskTickets.put(entityId, copyWithStatus(current, TaskStatus.READY));
    }

    public static void markTaskFailed(UUID entityId) {
        if (entityId == null) return;
        TaskTicket current = getTaskTicket(entityId);
        if (current == null || current.status == TaskStatus.FAILED) return;
        int teamId = TeamManager.getTeamId(entityId);
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        if (board == null) return;
        board.taskTickets.put(entityId, copyWithStatus(current, TaskStatus.FAILED));
    }

    public static int countReadyTasks(int teamId, TaskType taskType) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) return 0;
        int count = 0;
        for (TaskTicket ticket : board.taskTickets.values()) {
            // Counts only READY tickets; countAssignedTasks counts READY too, so the ratio below
            // never exceeds 1.
            if (ticket != null && ticket.taskType == taskType && ticket.status == TaskStatus.READY) count++;
        }
        return count;
    }

    public static int countAssignedTasks(int teamId, TaskType taskType) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) return 0;
        int count = 0;
        for (TaskTicket ticket : board.taskTickets.values()) {
            // Active means ASSIGNED or READY with this exact task type.
            if (isActiveTask(ticket, taskType)) count++;
        }
        return count;
    }

    public static double getReadinessRatio(int teamId, TaskType taskType) {
        int assigned = countAssignedTasks(teamId, taskType);
        // No active tickets gives 0.0 rather than dividing by zero; example: 3 READY of 4 active
        // gives 0.75.
        if (assigned <= 0) return 0.0;
        return countReadyTasks(teamId, taskType) / (double) assigned;
    }

    public static boolean isTaskForceReady(int teamId, TaskType taskType, int minReady, double minRatio) {
        int ready = countReadyTasks(teamId, taskType);
        // Negative minimums are treated as zero.
        if (ready < Math.max(0, minReady)) return false;
        // Example: minReady 2 and minRatio 0.5 pass with 2 ready of 4 active (0.5) and fail with 2
        // of 5 (0.4); with nothing assigned and both minimums 0 it returns true.
        return getReadinessRatio(teamId, taskType) >= Math.max(0.0, minRatio);
    }

    public static int expireStaleTickets(int teamId, long now) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) return 0;
        int expired = 0;
        for (Map.Entry<UUID, TaskTicket> entry : board.taskTickets.entrySet()) {
            TaskTicket ticket = entry.getValue();
            if (ticket == null) continue;
            if (ticket.status != TaskStatus.ASSIGNED && ticket.status != TaskStatus.READY) continue;
            // Expiry needs strictly more than timeoutTicks elapsed: a ticket started at 100 with
            // timeout 40 is still live at 140 and fails at 141.
            if (now - ticket.startTick <= ticket.timeoutTicks) continue;
            // The failed copy is written through the map entry, so the ticket is replaced in place
            // during the loop and its slot stops being held.
            entry.setValue(copyWithStatus(ticket, TaskStatus.FAILED));
            expired++;
        }
        return expired;
    }

    public static void beginCommitWindow(int teamId, TaskType taskType, long now, int durationTicks) {
        if (teamId <= 0 || taskType == null || taskType == TaskType.NONE) return;
        MutableBlackboard board = board(teamId);
        Long current = board.commitUntilTicks.get(taskType);
        // An active window is not extended; example: a window ending at 120 is unchanged by a call
        // at 100 for 40 ticks, while a call at 121 sets it to 161.
        if (current == null || now > current) {
            board.commitUntilTicks.put(taskType, now + Math.max(1, durationTicks));
        }
    }

    public static boolean isCommitWindowActive(int teamId, TaskType taskType, long now) {
        if (teamId <= 0 || taskType == null || taskType == TaskType.NONE) return false;
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) return false;
        Long until = board.commitUntilTicks.get(taskType);
        // The end tick is inclusive, so a window ending at 120 is still active at tick 120.
        return until != null && now <= until;
    }

    private static boolean isActiveTask(@Nullable TaskTicket ticket, TaskType taskType) {
        if (ticket == null || ticket.taskType != taskType) return false;
        // FAILED and COMPLETE tickets no longer count toward assignments or slot holding.
        return ticket.status == TaskStatus.ASSIGNED || ticket.status == TaskStatus.READY;
    }

    private static TaskTicket copyWithStatus(TaskTicket current, TaskStatus status) {
        // Every field except status is carried over, including startTick, so expiry keeps counting
        // from the original assignment.
        return new TaskTicket(
            current.ownerUuid,
            current.taskType,
            current.slotType,
            current.slotPos,
            current.targetUuid,
            current.anchorConfidence,
            current.startTick,
            current.timeoutTicks,
            status
        );
    }

    private static boolean holdsSlot(MutableBlackboard board, @Nullable TacticalSlot slot) {
        // Unreserved slots are never held, which is what lets reserveSlotInternal prune them.
        if (slot == null || slot.reservedBy == null) return false;
        TaskTicket ticket = board.taskTickets.get(slot.reservedBy);
        // Inactive tickets release the slot even though reservedBy still names the owner.
        if (ticket == null || (ticket.status != TaskStatus.ASSIGNED && ticket.status != TaskStatus.READY)) return false;
        // The owner's ticket must point at this slot's type and position; target UUIDs are not
        // compared here.
        return ticketMatches(ticket, null, slot.type, slot.position);
    }

    private static void failCurrentTicket(MutableBlackboard board, UUID ownerUuid) {
        if (board == null || ownerUuid == null) return;
        TaskTicket current = board.taskTickets.get(ownerUuid);
        // Terminal tickets are kept as they are so a COMPLETE result is not turned into a failure.
        if (current == null || current.status == TaskStatus.FAILED || current.status == TaskStatus.COMPLETE) return;
        board.taskTickets.put(ownerUuid, copyWithStatus(current, TaskStatus.FAILED));
    }

    // ── Internals ──

    /** Finds the board holding a task or ticket for this entity, checking the given team first. */
    @Nullable
    private static MutableBlackboard findBoardForEntity(int teamId, UUID entityId) {
        // The direct board is used only if it already holds a task or ticket for the entity;
        // otherwise every board is searched.
        if (teamId > 0) {
            MutableBlackboard direct = TEAMS.get(teamId);
            if (direct != null && (direct.tasks.containsKey(entityId) || direct.taskTickets.containsKey(entityId))) {
                return direct;
            }
        }
        // A linear scan over all teams, returning the first board that has either a task type or a
        // ticket for the entity.
        for (MutableBlackboard board : TEAMS.values()) {
            if (board == null) continue;
            if (board.tasks.containsKey(entityId) || board.taskTickets.containsKey(entityId)) return board;
        }
        return null;
    }

    @Nullable
    private static TacticalSlot findReusableSlot(
        MutableBlackboard board,
        SlotType slotType,
        Vec3 position,
        @Nullable UUID targetUuid
    ) {
        SlotType effective = slotType == null ? SlotType.NONE : slotType;
        for (TacticalSlot slot : board.slots.values()) {
            if (slot == null) continue;
            if (slot.type != effective) continue;
            // A null target only matches slots with no target, and a given target only matches the
            // same UUID.
            if (targetUuid == null ? slot.targetUuid != null : !targetUuid.equals(slot.targetUuid)) continue;
            // The first slot within the 0.25 tolerance is returned, so if several qualify the
            // choice follows the map's iteration order.
            if (slot.position.m_82557_(position) <= 0.25) return slot;
        }
        return null;
    }

    private static MutableBlackboard board(int teamId) {
        // Creates the board on first use; only mutators call this, so queries never add teams.
        return TEAMS.computeIfAbsent(teamId, ignored -> new MutableBlackboard());
    }

    private static double longDistanceThreshold() {
        try {
            // Distance in blocks above which regional movement is used; the 4-block floor in
            // shouldUseRegionalMovement still applies.
            return TeamConfig.COMMON.longDistanceThreshold.get();
        } catch (Throwable ignored) {
            // Used whenever reading the config value throws.
            return 32.0;
        }
    }

    private static void refreshPhase(int teamId, MutableBlackboard board) {
        refreshPhase(teamId, board, TeamOrders.getOrder(teamId));
    }

    private static void refreshPhase(int teamId, MutableBlackboard board, TeamOrders.Order order) {
        boolean hasTarget = board.primaryTargetUuid != null;
        boolean hasParticipants = false;
        try {
            // A team counts as having participants only if it is non-empty and not a dumb team;
            // any exception from TeamManager is treated as none.
            hasParticipants = TeamManager.getTeamSize(teamId) > 0 && !TeamManager.isDumbTeam(teamId);
        } catch (Throwable ignored) {
            hasParticipants = false;
        }

        // The plan's activity is judged at the board's last update tick, not the current tick, so
        // a plan stays in force here until a later update moves that tick past it.
        if (board.borderRelocationPlan != null && board.borderRelocationPlan.activeAt(board.lastUpdateTick)) {
            // RETREAT urgency overrides every order and target, including an explicit order.
            if (board.borderRelocationPlan.urgency() == BorderRelocationPlanner.Urgency.RETREAT) {
                board.phase = Phase.RETREAT;
                return;
            }
            // With an active plan and no order, a team with participants holds COVERAGE even if it
            // has a primary target, so relocation takes priority over FOCUS.
            if (order == TeamOrders.Order.NONE && hasParticipants) {
                board.phase = Phase.COVERAGE;
                return;
            }
        }

        // Without an overriding plan, the phase follows the order, target and participant rules of
        // resolvePhase.
        board.phase = resolvePhase(order, hasTarget, hasParticipants);
    }
}
