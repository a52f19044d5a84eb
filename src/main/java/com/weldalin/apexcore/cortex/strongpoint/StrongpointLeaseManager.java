/*
 * Keeps at most one strongpoint plan lease per team and checks each member's movement and actions
 * against it. acquire replaces any earlier lease, gives it a new per-team generation, stamps that
 * generation onto the assigned members' persistent data and submits it to the directive
 * coordinator. Later checks compare a member's stamped generation with the active lease, so stale
 * stamps never pass. Phase, assignment and preemption updates swap in a new immutable lease under
 * the class lock. terminate undoes stamps, mobility state, lookout, orders and suppression
 * targets, and records why the lease ended.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import com.weldalin.apexcore.ai.TeamSuppressionGoal;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamDirectiveCoordinator;
import com.weldalin.apexcore.team.TeamDirectiveOutcome;
import com.weldalin.apexcore.team.TeamManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class StrongpointLeaseManager {
    private static final String GENERATION_TAG = "tm_strongpoint_lease_generation";
    private static final String LEASE_TAG = "tm_strongpoint_lease_id";
    /**
     * Keyed by team id; holds only the team's current lease, and a lease is only changed by
     * putting a new one in its place.
     */
    private static final Map<Integer, StrongpointPlanLease> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Per-team counter that is never lowered except by clear(); merging 1 into an absent key
     * yields 1, so a real generation is always at least 1 and 0 can mean "none".
     */
    private static final Map<Integer, Long> GENERATIONS = new ConcurrentHashMap<>();
    /**
     * Outlives the lease it describes, so callers can read why the last lease ended after ACTIVE
     * no longer holds it.
     */
    private static final Map<Integer, Termination> LAST_TERMINATION = new ConcurrentHashMap<>();
    private static final StrongpointMobilityController MOBILITY = createMobilityController();

    private StrongpointLeaseManager() {}

    /**
     * If reading any of the three config values throws, the fixed values 100, 40 and 3.0 are used
     * instead.
     */
    private static StrongpointMobilityController createMobilityController() {
        try {
            return new StrongpointMobilityController(new StrongpointMobilityBudgetPolicy(
                    TeamConfig.COMMON.strongpointMobilityBudgetTicks.get(),
                    TeamConfig.COMMON.strongpointRepositionCooldownTicks.get(),
                    TeamConfig.COMMON.strongpointLocalMovementRadiusBlocks.get()));
        } catch (Throwable ignored) {
            return new StrongpointMobilityController(new StrongpointMobilityBudgetPolicy(100, 40, 3.0));
        }
    }

    /**
     * Convenience overload that passes no explicit assignments, so anchored default assignments
     * are built.
     */
    @Nullable
    public static synchronized StrongpointPlanLease acquire(int teamId,
                                                            StrongpointOption option,
                                                            UUID encounterPlaceId,
                                                            List<UUID> assignedMembers,
                                                            Map<UUID,Vec3> anchors,
                                                            Vec3 targetArea,
                                                            long nowTick,
                                                            ServerLevel level) {
        return acquire(teamId, option, encounterPlaceId, assignedMembers, anchors, targetArea, nowTick, level, null);
    }
    /**
     * Returns null on bad input, while a player order is in force, or when the coordinator does
     * not accept the lease; in that last case the new lease is already terminated with
     * EXECUTOR_FAULT.
     */
    @Nullable
    public static synchronized StrongpointPlanLease acquire(int teamId,
                                                            StrongpointOption option,
                                                            UUID encounterPlaceId,
                                                            List<UUID> assignedMembers,
                                                            Map<UUID,Vec3> anchors,
                                                            Vec3 targetArea,
                                                            long nowTick,
                                                            ServerLevel level,
                                                            java.util.Map<java.util.UUID,StrongpointAssignment> assignments) {
        if (teamId <= 0 || option == null || !option.enabledInV1() || encounterPlaceId == null
                || assignedMembers == null || assignedMembers.isEmpty() || targetArea == null
                || level == null) {
            return null;
        }
        // A player's standing order takes precedence, so no strongpoint lease starts while one is
        // active.
        if (TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.PLAYER
                && TeamOrders.getOrder(teamId) != TeamOrders.Order.NONE) return null;
        StrongpointPlanLease previous = ACTIVE.get(teamId);
        // The old lease is terminated before the counter moves, so its tags are removed using the
        // old generation.
        if (previous != null) terminate(teamId, previous.generation(), StrongpointTerminationReason.REPLACED, nowTick);
        long generation = GENERATIONS.merge(teamId, 1L, Long::sum);
        UUID leaseId = UUID.randomUUID();
        // Lifetime in ticks per option; for example, CONTAIN acquired at tick 1000 gets deadline
        // 1300.
        int ticks = switch (option) {
            case OBSERVE -> 160;
            case AMBUSH -> 240;
            case CONTAIN -> 300;
            case SUPPRESS, DISENGAGE -> 240;
            default -> 1;
        };
        // DISENGAGE starts in FORM and every other option starts in ACQUIRE.
        StrongpointOptionPhase phase = option == StrongpointOption.DISENGAGE
                ? StrongpointOptionPhase.FORM
                : StrongpointOptionPhase.ACQUIRE;
        StrongpointPlanLease lease = new StrongpointPlanLease(leaseId, teamId, generation, option, encounterPlaceId,
                assignedMembers, anchors, targetArea, nowTick, nowTick + ticks, phase,
                "aim_strafe_reload_immediate_cover",
                assignments == null ? defaultAssignments(option, assignedMembers, anchors, targetArea, generation) : assignments);
        // Stored before submission so that terminate in the catch block finds this lease by its
        // generation.
        ACTIVE.put(teamId, lease);
        tagAssignments(lease);
        try {
            TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submitStrongpointLease(lease, level);
            // A rejection is thrown inside the try on purpose, so it takes the same cleanup path
            // as a coordinator exception.
            if (outcome != TeamDirectiveOutcome.ACCEPTED && outcome != TeamDirectiveOutcome.NO_CHANGE)
                throw new IllegalStateException("Strongpoint directive rejected: " + outcome);
            return lease;
        } catch (Throwable failure) {
            terminate(teamId, generation, StrongpointTerminationReason.EXECUTOR_FAULT, nowTick);
            return null;
        }
    }
    /**
     * Only members that have an anchor get an assignment, and each assignment's revision is the
     * lease generation; Map.copyOf returns an unmodifiable map.
     */
    private static Map<UUID,StrongpointAssignment> defaultAssignments(StrongpointOption option, List<UUID> members,
            Map<UUID,Vec3> anchors, Vec3 target, long revision) {
        Map<UUID,StrongpointAssignment> out = new java.util.LinkedHashMap<>();
        StrongpointAssignment.Objective objective = switch (option) {
            case OBSERVE -> StrongpointAssignment.Objective.OBSERVE;
            case AMBUSH -> StrongpointAssignment.Objective.AMBUSH;
            case CONTAIN -> StrongpointAssignment.Objective.CONTAIN;
            case SUPPRESS -> StrongpointAssignment.Objective.SUPPRESS;
            default -> StrongpointAssignment.Objective.DISENGAGE;
        };
        // Every default assignment watches the same block, the one derived from the target area.
        net.minecraft.core.BlockPos watched = target == null ? null : net.minecraft.core.BlockPos.m_274446_(target);
        for (UUID member : members) {
            Vec3 anchor = anchors == null ? null : anchors.get(member);
            if (anchor != null) out.put(member, new StrongpointAssignment(member, objective,
                    net.minecraft.core.BlockPos.m_274446_(anchor), watched, 0,0, revision));
        }
        return java.util.Map.copyOf(out);
    }
    @Nullable
    public static StrongpointPlanLease current(int teamId) { return ACTIVE.get(teamId); }

    /**
     * True only if the member belongs to the active lease for this option and its stamped
     * generation matches; a missing entity reads as 0 and so never matches.
     */
    public static boolean canExecute(int teamId, UUID memberId, StrongpointOption option) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.option() != option || !lease.assignedMemberIds().contains(memberId)) return false;
        return generationTag(memberId, teamId) == lease.generation();
    }
    /**
     * Returns 0 when the member holds no lease for this option, a value no real generation takes.
     */
    public static long generationForMember(int teamId, UUID memberId, StrongpointOption option) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        return lease == null || lease.option() != option || !lease.assignedMemberIds().contains(memberId)
                ? 0L : lease.generation();
    }

    /**
     * Also requires the stamp on the entity, so a caller holding an older generation is refused
     * even if the member still belongs to the lease.
     */
    public static boolean validateGeneration(int teamId, UUID memberId, StrongpointOption option, long generation) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        return lease != null && lease.option() == option && lease.owns(memberId, generation)
                && generationTag(memberId, teamId) == generation;
    }

    /**
     * Members without a lease are not restricted, so this returns true for them.
     */
    public static boolean allowsMovement(Mob member, Vec3 target) {
        if (member == null || target == null) return false;
        StrongpointPlanLease lease = ACTIVE.get(TeamManager.getTeamId(member.m_20148_()));
        if (lease == null || !lease.assignedMemberIds().contains(member.m_20148_())) return true;
        long tag = member.getPersistentData().m_128454_(GENERATION_TAG);
        Vec3 anchor = lease.assignedAnchors().get(member.m_20148_());
        // A stale stamp or a missing anchor blocks all movement for an assigned member.
        if (tag != lease.generation() || anchor == null) return false;
        long now = member.m_9236_().m_46467_();
        BlockPos anchorPos = BlockPos.m_274446_(anchor);
        // During MOVE or REPOSITION only the target block's closeness to the anchor block is
        // checked, against a bound of 4.0, and the mobility budget is skipped.
        if (lease.phase() == StrongpointOptionPhase.MOVE || lease.phase() == StrongpointOptionPhase.REPOSITION) {
            return BlockPos.m_274446_(target).m_123331_(anchorPos) <= 4.0;
        }
        // Outside move phases the mobility budget must admit the member before the envelope test;
        // admit may re-anchor its state at this point.
        if (!MOBILITY.admit(member.m_20148_(), lease.generation(), anchorPos, now, false)) return false;
        double radius = 3.0;
        try { radius = TeamConfig.COMMON.strongpointLocalMovementRadiusBlocks.get(); } catch (Throwable ignored) {}
        // Example with radius 3: anchor (10,64,10) and target (12,64,11) give 4+0+1 = 5 <= 9, so
        // the move is allowed.
        return StrongpointMobilityBudgetPolicy.insideEnvelope(target.f_82479_, target.f_82480_, target.f_82481_,
                anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, radius);
    }
    /**
     * Checks membership only; unlike canExecute it does not compare the stamped generation.
     */
    public static boolean hasActiveEnvelope(Mob member) {
        if (member == null) return false;
        StrongpointPlanLease lease = ACTIVE.get(TeamManager.getTeamId(member.m_20148_()));
        return lease != null && lease.assignedMemberIds().contains(member.m_20148_());
    }

    /**
     * The final call also applies the stamp and anchor checks of allowsMovement, not just the
     * phase rule above.
     */
    public static boolean canDriveAssignedNavigation(Mob member, Vec3 target) {
        if (member == null || target == null) return false;
        StrongpointPlanLease lease = ACTIVE.get(TeamManager.getTeamId(member.m_20148_()));
        if (lease == null || lease.option() != StrongpointOption.CONTAIN
                || !lease.assignedMemberIds().contains(member.m_20148_())) return false;
        if (lease.phase() != StrongpointOptionPhase.MOVE && lease.phase() != StrongpointOptionPhase.REPOSITION) {
            return false;
        }
        // Only assigned CONTAIN members in a move phase may drive navigation, and still within the anchor range.
        return allowsMovement(member, target);
    }
    /**
     * Only SUPPRESS leases accept this, and the assignment is rebuilt from the given target and
     * watched blocks.
     */
    public static boolean requestValidatedReplacement(int teamId, UUID memberId, long generation,
            BlockPos target, BlockPos watched, long revision) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.option() != StrongpointOption.SUPPRESS || memberId == null
                || target == null || watched == null || lease.generation() != generation
                || !lease.assignedMemberIds().contains(memberId)) return false;
        StrongpointAssignment assignment = new StrongpointAssignment(memberId,
                StrongpointAssignment.Objective.SUPPRESS, target, watched, 0, 0, revision);
        // Passes the lease's own id, so the generation test above is what rejects stale requests.
        return updateAssignment(teamId, memberId, lease.leaseId(), generation, assignment);
    }

    /**
     * A stale generation or null phase changes nothing and returns false.
     */
    public static synchronized boolean updatePhase(int teamId, long generation, StrongpointOptionPhase phase) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.generation() != generation || phase == null) return false;
        ACTIVE.put(teamId, lease.withPhase(phase));
        return true;
    }

    /**
     * Assignments are replaced copy-on-write: a new lease record with identical fields and a
     * copied assignment map takes the place of the old one.
     */
    public static synchronized boolean updateAssignment(int teamId,UUID memberId,UUID leaseId,long generation,
                                                        StrongpointAssignment assignment){
        StrongpointPlanLease lease=ACTIVE.get(teamId);
        // The assignment must name the same member it is stored under, and lease id and generation
        // must both match the active lease.
        if(lease==null||memberId==null||assignment==null||leaseId==null||
                !lease.leaseId().equals(leaseId)||lease.generation()!=generation||
                !lease.assignedMemberIds().contains(memberId)||!assignment.member().equals(memberId))
            return false;
        var copy=new java.util.LinkedHashMap<>(lease.assignments());
        copy.put(memberId,assignment);
        ACTIVE.put(teamId,new StrongpointPlanLease(lease.leaseId(),lease.teamId(),lease.generation(),
                lease.option(),lease.encounterPlaceId(),lease.assignedMemberIds(),lease.assignedAnchors(),
                lease.targetArea(),lease.startTick(),lease.deadlineTick(),lease.phase(),
                lease.allowedLocalActionEnvelope(),copy));
        return true;
    }
    /**
     * Succeeds at most once per generation: after removal a repeat call finds no matching lease
     * and returns false.
     */
    public static synchronized boolean terminate(int teamId, long generation, StrongpointTerminationReason reason, long nowTick) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.generation() != generation) return false;
        ACTIVE.remove(teamId);
        // Per-member mobility state goes first, so a later lease starts with fresh budgets.
        for (UUID member : lease.assignedMemberIds()) MOBILITY.clearMember(member);
        clearAssignmentTags(lease);
        if (lease.option() == StrongpointOption.OBSERVE) {
            LookoutManager.LookoutOrder order = LookoutManager.get(teamId);
            // The lookout is cleared only when this lease created it, that is when its commander
            // id equals the lease id; other lookouts stay.
            if (order != null && lease.leaseId().equals(order.commanderUUID)) LookoutManager.clear(teamId);
        }
        TeamOrders.clearFromStrongpoint(teamId, lease.leaseId(), nowTick);
        if (lease.option() == StrongpointOption.SUPPRESS) TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        // A null reason is recorded as EXECUTOR_FAULT; the generation counter is left as it is, so
        // the next lease gets a higher number.
        LAST_TERMINATION.put(teamId, new Termination(lease.leaseId(), generation,
                reason == null ? StrongpointTerminationReason.EXECUTOR_FAULT : reason, nowTick));
        return true;
    }

    /**
     * The lease is read without the lock, but terminate re-checks the generation under the lock,
     * so a lease replaced in between is left alone.
     */
    public static void revokeForPlayerOrder(int teamId, long nowTick) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease != null) terminate(teamId, lease.generation(), StrongpointTerminationReason.PLAYER_ORDER, nowTick);
    }

    public static void revokeForCommanderOrder(int teamId, long nowTick) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease != null) terminate(teamId, lease.generation(), StrongpointTerminationReason.REPLACED, nowTick);
    }

    /**
     * Drops a single member; removing the last one ends the whole lease with SAFETY_PREEMPTION.
     */
    public static synchronized void preemptMember(int teamId, UUID memberId, long generation, long nowTick) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.generation() != generation || !lease.assignedMemberIds().contains(memberId)) return;
        clearAssignmentTag(memberId, generation);
        MOBILITY.clearMember(memberId);
        List<UUID> remaining = new ArrayList<>(lease.assignedMemberIds());
        remaining.remove(memberId);
        if (remaining.isEmpty()) {
            terminate(teamId, generation, StrongpointTerminationReason.SAFETY_PREEMPTION, nowTick);
            return;
        }
        // Rebuilt lease keeps the id, generation, deadline and phase; for members A and B,
        // preempting A leaves a lease that holds only B's anchor and assignment.
        Map<UUID, Vec3> anchors = new LinkedHashMap<>(lease.assignedAnchors());
        anchors.remove(memberId);
        Map<UUID, StrongpointAssignment> assignments = new LinkedHashMap<>();
        for (Map.Entry<UUID, StrongpointAssignment> entry : lease.assignments().entrySet()) {
            if (remaining.contains(entry.getKey())) assignments.put(entry.getKey(), entry.getValue());
        }
        ACTIVE.put(teamId, new StrongpointPlanLease(lease.leaseId(), teamId, generation, lease.option(),
                lease.encounterPlaceId(), remaining, anchors, lease.targetArea(), lease.startTick(),
                lease.deadlineTick(), lease.phase(), lease.allowedLocalActionEnvelope(), assignments));
    }

    @Nullable
    public static Termination lastTermination(int teamId) { return LAST_TERMINATION.get(teamId); }

    /**
     * Tags are removed while ACTIVE still lists the leases; resetting GENERATIONS makes the next
     * lease for each team generation 1 again.
     */
    public static synchronized void clear() {
        for (StrongpointPlanLease lease : List.copyOf(ACTIVE.values())) clearAssignmentTags(lease);
        ACTIVE.clear();
        GENERATIONS.clear();
        LAST_TERMINATION.clear();
        MOBILITY.clear();
    }

    /**
     * Only entities that TeamManager visits and that are assigned to the lease get the generation
     * and lease id stamps.
     */
    private static void tagAssignments(StrongpointPlanLease lease) {
        TeamManager.forEachMemberEntity(lease.teamId(), member -> {
            if (!lease.assignedMemberIds().contains(member.m_20148_())) return;
            member.getPersistentData().m_128356_(GENERATION_TAG, lease.generation());
            member.getPersistentData().m_128359_(LEASE_TAG, lease.leaseId().toString());
        });
    }

    private static void clearAssignmentTags(StrongpointPlanLease lease) {
        for (UUID member : lease.assignedMemberIds()) clearAssignmentTag(member, lease.generation());
    }

    /**
     * Removes the stamps only if they still carry this generation, so stamps from a newer lease
     * survive.
     */
    private static void clearAssignmentTag(UUID memberId, long generation) {
        LivingEntity direct = findLiving(memberId);
        if (direct != null) {
            CompoundTag tag = direct.getPersistentData();
            if (tag.m_128454_(GENERATION_TAG) == generation) {
                tag.m_128473_(GENERATION_TAG);
                tag.m_128473_(LEASE_TAG);
            }
            return;
        }
        // Fallback when no server-wide lookup finds the entity: scan the team's member entities
        // instead.
        TeamManager.forEachMemberEntity(TeamManager.getTeamId(memberId), entity -> {
            CompoundTag tag = entity.getPersistentData();
            if (memberId.equals(entity.m_20148_()) && tag.m_128454_(GENERATION_TAG) == generation) {
                tag.m_128473_(GENERATION_TAG);
                tag.m_128473_(LEASE_TAG);
            }
        });
    }

    /**
     * Returns 0 when the entity cannot be found, which no real generation equals.
     */
    private static long generationTag(UUID memberId, int teamId) {
        LivingEntity direct = findLiving(memberId);
        if (direct != null) return direct.getPersistentData().m_128454_(GENERATION_TAG);
        long[] value = {0L};
        TeamManager.forEachMemberEntity(teamId, entity -> {
            if (memberId.equals(entity.m_20148_())) value[0] = entity.getPersistentData().m_128454_(GENERATION_TAG);
        });
        return value[0];
    }

    /**
     * Searches every level of the running server; null if there is no server, the id is null or
     * the entity is not living.
     */
    private static LivingEntity findLiving(UUID memberId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || memberId == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(memberId);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    public record Termination(UUID leaseId, long generation, StrongpointTerminationReason reason, long tick) {}
}
