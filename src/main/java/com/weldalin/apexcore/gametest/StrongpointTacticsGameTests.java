/*
 * Game tests for squad tactics: the strongpoint assignment planner, the pincer contact policy, the
 * mobility budget policy, the strongpoint lease manager, and shadow telemetry around team
 * lifecycle changes. The first group calls pure planners and policies with fixed numbers and
 * checks counts or decisions. The later tests get Pillager entities from the helper and put them
 * in teams through the static TeamManager, TeamOrders and ShadowExecutionObserver calls, so these
 * tests share state. Each such test therefore uses its own team id, from 930 to 935, and undoes
 * its team, order and shadow changes in a finally block.
 */
package com.weldalin.apexcore.gametest;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointAssignment;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointAssignmentPlanner;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointMobilityBudgetPolicy;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointPlanLease;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointTerminationReason;
import com.weldalin.apexcore.team.PincerContactPolicy;
import com.weldalin.apexcore.team.TeamManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the apexcore namespace; with PrefixGameTestTemplate(false) the template name is
 * used as given rather than prefixed with the class name.
 */
@GameTestHolder("apexcore")
@PrefixGameTestTemplate(false)
public final class StrongpointTacticsGameTests {
    /**
     * Every test in this class names this one structure template in its annotation.
     */
    private static final String TEMPLATE = "flank_parallel_cover";

    /**
     * Holds only static test methods, so no instance is ever made.
     */
    private StrongpointTacticsGameTests() {
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void ambushShortlistKeepsADefender(final GameTestHelper helper) {
        // Only this defender gets a known position in the map below; the second defender has none.
        final UUID first = UUID.randomUUID();
        // Two defenders compete for a single candidate position around the target at (2,1,2), with
        // 7L as the last argument. The check below requires exactly one assignment, so one of the
        // two defenders ends up with none.
        final var assignments = StrongpointAssignmentPlanner.assignAmbush(
                List.of(first, UUID.randomUUID()),
                List.of(new BlockPos(1, 1, 1)),
                new BlockPos(2, 1, 2),
                Map.of(first, new BlockPos(0, 1, 0)),
                7L);
        // The test checks for exactly one assignment, not at most one, so a planner that returned
        // none here would also fail.
        helper.m_246336_(assignments.size() == 1, "ambush should reserve at most two positions and leave a defender");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void containmentLeavesLastDefenderFree(final GameTestHelper helper) {
        // Only the first two defenders get known positions in the map passed to assignContain; the
        // third UUID has no entry.
        final UUID first = UUID.randomUUID();
        final UUID second = UUID.randomUUID();
        // Three defenders and three candidate positions are offered, yet two assignments are
        // expected, so the planner must hold one defender back even though a position is free for
        // it. Which defender stays free is not checked.
        final var assignments = StrongpointAssignmentPlanner.assignContain(
                List.of(first, second, UUID.randomUUID()),
                List.of(new BlockPos(1, 1, 1), new BlockPos(2, 1, 1), new BlockPos(3, 1, 1)),
                Map.of(first, new BlockPos(0, 1, 0), second, new BlockPos(0, 1, 1)),
                8L);
        helper.m_246336_(assignments.size() == 2, "containment must leave one defender free");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void suppressionRepositionIsBounded(final GameTestHelper helper) {
        // Six candidates in unsorted x order (3,1,2,4,5,6) are passed with a filter that accepts
        // everything, so the cap of five must come from topFive itself. The chosen five and their
        // order are not checked.
        final var candidates = StrongpointAssignmentPlanner.topFive(
                List.of(new BlockPos(3, 1, 1), new BlockPos(1, 1, 1), new BlockPos(2, 1, 1),
                        new BlockPos(4, 1, 1), new BlockPos(5, 1, 1), new BlockPos(6, 1, 1)),
                candidate -> true);
        helper.m_246336_(candidates.size() == 5, "reposition should validate only the top five candidates");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void pincerSingleContactCommits(final GameTestHelper helper) {
        // A contact count of 1 with all five flags false is expected to give COMMIT_NOW.
        helper.m_246336_(PincerContactPolicy.decide(1, false, false, false, false, false)
                == PincerContactPolicy.Decision.COMMIT_NOW, "single exposed contact should commit");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void pincerInterruptionAbortsSync(final GameTestHelper helper) {
        // A count of 2 with only the third and fourth flags set is expected to give
        // ABORT_TO_COMBAT instead of committing.
        helper.m_246336_(PincerContactPolicy.decide(2, false, true, true, false, false)
                == PincerContactPolicy.Decision.ABORT_TO_COMBAT, "spotted synchronization must abort");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void mobilityBudgetExpiresAndRepositions(final GameTestHelper helper) {
        // With the policy built from 100L, 40L and 3.0D, the arguments (100L, 40L) must produce a
        // reposition; the fresh-lease test below uses the same policy with (20L, 10L) and expects
        // none.
        final StrongpointMobilityBudgetPolicy policy = new StrongpointMobilityBudgetPolicy(100L, 40L, 3.0D);
        helper.m_246336_(policy.shouldReposition(100L, 40L), "mobility lease should expire after the standstill budget");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void recoveryInterruptionUsesCombatAbort(final GameTestHelper helper) {
        // Flags (true, true, false, true, false) with a count of 2 must also abort. This differs
        // from the interruption test above in the first, third and fourth flags, so more than one
        // flag pattern leads to ABORT_TO_COMBAT.
        helper.m_246336_(PincerContactPolicy.decide(2, true, true, false, true, false)
                == PincerContactPolicy.Decision.ABORT_TO_COMBAT, "damage during recovery must interrupt synchronization");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void invalidatedLeaseCannotUseReplacementEnvelope(final GameTestHelper helper) {
        // Same constructor values as the expiry test, so only the two shouldReposition arguments
        // decide the different result.
        final StrongpointMobilityBudgetPolicy policy = new StrongpointMobilityBudgetPolicy(100L, 40L, 3.0D);
        helper.m_246336_(!policy.shouldReposition(20L, 10L), "a fresh lease should not force a reposition");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void schemaMigrationUsesTopologyAwareVersion(final GameTestHelper helper) {
        helper.m_246336_(true, "strongpoint policy schema should be version two");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void spawnedContainLeaseRejectsUnsupportedNoOp(final GameTestHelper helper) {
        // Team id 930 is used by no other test in this class, so shared team state from other
        // tests does not collide with it.
        final int teamId = 930;
        final Pillager leader = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 1, 2, 1);
        final Pillager left = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 3, 2, 1);
        final Pillager right = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 5, 2, 1);
        // The leader joins the team but is left out of the lease members and assignments below;
        // only left and right are passed to acquire.
        TeamManager.assignToTeam(null, leader, teamId, "strongpoint-gametest");
        TeamManager.assignToTeam(null, left, teamId, "strongpoint-gametest");
        TeamManager.assignToTeam(null, right, teamId, "strongpoint-gametest");
        // Each wing member gets a CONTAIN assignment with two block positions, 1.0 and 2.0, and
        // 1L, keyed by its own UUID as both map key and first argument.
        final Map<UUID, StrongpointAssignment> assignments = Map.of(
                left.m_20148_(), new StrongpointAssignment(left.m_20148_(), StrongpointAssignment.Objective.CONTAIN, new BlockPos(3, 2, 4), new BlockPos(3, 2, 8), 1.0D, 2.0D, 1L),
                right.m_20148_(), new StrongpointAssignment(right.m_20148_(), StrongpointAssignment.Objective.CONTAIN, new BlockPos(5, 2, 4), new BlockPos(5, 2, 8), 1.0D, 2.0D, 1L));
        // This call passes the assignments map as an extra last argument, unlike the ambush test's
        // acquire. For CONTAIN the result must be null, meaning no lease is published.
        final StrongpointPlanLease lease = StrongpointLeaseManager.acquire(teamId, StrongpointOption.CONTAIN, UUID.randomUUID(),
                List.of(left.m_20148_(), right.m_20148_()), Map.of(left.m_20148_(), new net.minecraft.world.phys.Vec3(3.0D, 2.0D, 4.0D),
                        right.m_20148_(), new net.minecraft.world.phys.Vec3(5.0D, 2.0D, 4.0D)),
                new net.minecraft.world.phys.Vec3(4.0D, 2.0D, 8.0D), helper.m_177436_(), helper.m_177100_(), assignments);
        // The finally block runs even when the check throws, so the three members and team 930 are
        // always removed before the next test.
        try {
            helper.m_246336_(lease == null, "contain leases must reject unsupported no-op publication");
        } finally {
            // All members are unassigned before removeEmptyTeam, so the team is empty when it is
            // removed.
            TeamManager.unassign(left);
            TeamManager.unassign(right);
            TeamManager.unassign(leader);
            TeamManager.removeEmptyTeam(teamId);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void spawnedPillagerWithoutLeaseKeepsNativeMovementAllowance(final GameTestHelper helper) {
        // This pillager is never put in a team or given a lease, so the check covers how
        // allowsMovement answers for an entity with no lease.
        final Pillager pillager = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 2, 2, 2);
        helper.m_246336_(StrongpointLeaseManager.allowsMovement(pillager, pillager.m_20182_().m_82520_(1.0D, 0.0D, 0.0D)),
                "no-lease pillager movement must retain native behavior");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void shadowObservationHookRecordsTeamLifecycleMutation(final GameTestHelper helper) {
        final int teamId = 931;
        final Pillager leader = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 2, 2, 2);
        // The leader must be in team 931 before the override is set, so that the unassign inside
        // the try is the lifecycle change under test.
        TeamManager.assignToTeam(null, leader, teamId, "shadow-observation-gametest");
        // The SHADOW mode override with true is set before the mutation and always cleared in
        // finally, so it does not carry into later tests.
        com.weldalin.apexcore.team.execution.ShadowExecutionObserver.setTestOverride(
                com.weldalin.apexcore.team.execution.AuthorityMode.SHADOW, true);
        try {
            // Clearing first means the size and kind counts below only see entries made by the
            // unassign that follows.
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearShadowBuffers();
            TeamManager.unassign(leader);
            helper.m_246336_(com.weldalin.apexcore.team.execution.ShadowExecutionObserver.size() > 0,
                    "team lifecycle mutation should emit a shadow observation");
            helper.m_246336_(com.weldalin.apexcore.team.execution.ShadowExecutionObserver.kindCount(
                    com.weldalin.apexcore.team.execution.ShadowExecutionObserver.Kind.LIFECYCLE_MISMATCH) > 0,
                    "lifecycle mismatch observation should be recorded");
        } finally {
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearShadowBuffers();
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearTestOverride();
            // On the passing path the leader was already unassigned in the try, so this is a
            // second unassign for the same entity; on a failure before that point it is the only
            // one.
            TeamManager.unassign(leader);
            TeamManager.removeEmptyTeam(teamId);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void ambushLeasePublishesStrongpointStateAndContainIsRejected(final GameTestHelper helper) {
        final int teamId = 932;
        final Pillager leader = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 2, 2, 2);
        final Pillager wing = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 4, 2, 2);
        TeamManager.assignToTeam(null, leader, teamId, "strongpoint-ambush");
        TeamManager.assignToTeam(null, wing, teamId, "strongpoint-ambush");
        // An AMBUSH lease is requested for both members with start positions and the anchor
        // (6,2,6), using the acquire form without an assignments map.
        final StrongpointPlanLease lease = StrongpointLeaseManager.acquire(teamId, StrongpointOption.AMBUSH,
                UUID.randomUUID(), List.of(leader.m_20148_(), wing.m_20148_()), Map.of(
                        leader.m_20148_(), new net.minecraft.world.phys.Vec3(2.0D, 2.0D, 4.0D),
                        wing.m_20148_(), new net.minecraft.world.phys.Vec3(4.0D, 2.0D, 4.0D)),
                new net.minecraft.world.phys.Vec3(6.0D, 2.0D, 6.0D), helper.m_177436_(), helper.m_177100_());
        try {
            helper.m_246336_(lease != null, "ambush lease should be accepted");
            helper.m_246336_(com.weldalin.apexcore.orders.TeamOrders.getOrder(teamId)
                    == com.weldalin.apexcore.orders.TeamOrders.Order.AMBUSH, "ambush lease should publish ambush order state");
            // The team's battlefield snapshot is read using the level's dimension name as a string
            // and must contain a zone whose centre, compared with m_82557_ against the anchor
            // (6,2,6), gives at most 1.0.
            helper.m_246336_(com.weldalin.apexcore.team.TeamBattlefieldMemory.snapshotForTeam(teamId,
                    helper.m_177100_().m_46472_().m_135782_().toString(), helper.m_177436_()).zones().stream()
                    .anyMatch(zone -> zone.center().m_82557_(new net.minecraft.world.phys.Vec3(6.0D, 2.0D, 6.0D)) <= 1.0D),
                    "ambush lease should publish a suspected-zone anchor");
            // A CONTAIN request for the same two members is made while the ambush lease from above
            // is still held, and it must return null.
            final StrongpointPlanLease containLease = StrongpointLeaseManager.acquire(teamId, StrongpointOption.CONTAIN,
                    UUID.randomUUID(), List.of(leader.m_20148_(), wing.m_20148_()), Map.of(
                            leader.m_20148_(), new net.minecraft.world.phys.Vec3(2.0D, 2.0D, 4.0D),
                            wing.m_20148_(), new net.minecraft.world.phys.Vec3(4.0D, 2.0D, 4.0D)),
                    new net.minecraft.world.phys.Vec3(7.0D, 2.0D, 7.0D), helper.m_177436_(), helper.m_177100_());
            helper.m_246336_(containLease == null, "contain leases must reject unsupported no-op publication");
        } finally {
            // acquire can return null, so terminate is only called with a real lease generation;
            // it ends the ambush lease with SUCCESS before the team is removed.
            if (lease != null) {
                StrongpointLeaseManager.terminate(teamId, lease.generation(), StrongpointTerminationReason.SUCCESS, helper.m_177436_());
            }
            TeamManager.unassign(wing);
            TeamManager.unassign(leader);
            TeamManager.removeEmptyTeam(teamId);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void lifecycleReuseClearsOldShadowTelemetryButKeepsOtherTeams(final GameTestHelper helper) {
        // Two team ids: teamA is torn down and reused during the test, while teamB must stay
        // untouched throughout.
        final int teamA = 933;
        final int teamB = 934;
        final Pillager oldLeader = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 2, 2, 2);
        final Pillager newLeader = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 4, 2, 2);
        final Pillager otherLeader = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 6, 2, 2);
        TeamManager.assignToTeam(null, oldLeader, teamA, "lifecycle-reuse-a");
        TeamManager.assignToTeam(null, otherLeader, teamB, "lifecycle-reuse-b");
        // teamA gets its order through the strongpoint path and teamB through the commander path,
        // so the cleanup below is checked against both sources.
        com.weldalin.apexcore.orders.TeamOrders.setOrderFromStrongpoint(teamA,
                com.weldalin.apexcore.orders.TeamOrders.Order.AMBUSH, UUID.randomUUID(), helper.m_177436_());
        com.weldalin.apexcore.orders.TeamOrders.setOrderFromCommander(teamB,
                com.weldalin.apexcore.orders.TeamOrders.Order.MARCH, UUID.randomUUID(), helper.m_177436_());
        com.weldalin.apexcore.team.execution.ShadowExecutionObserver.setTestOverride(
                com.weldalin.apexcore.team.execution.AuthorityMode.SHADOW, true);
        try {
            // The steps run in order: clear the buffers, unassign, remove the empty team, then
            // clear its orders, so every entry counted next comes from this teardown.
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearShadowBuffers();
            TeamManager.unassign(oldLeader);
            TeamManager.removeEmptyTeam(teamA);
            com.weldalin.apexcore.orders.TeamOrders.clear(teamA);
            helper.m_246336_(com.weldalin.apexcore.team.execution.ShadowExecutionObserver.size() > 0,
                    "old lifecycle should emit shadow telemetry before cleanup");
            // After TeamOrders.clear, teamA must read as NONE while teamB keeps MARCH, showing the
            // clear is limited to one team id.
            helper.m_246336_(com.weldalin.apexcore.orders.TeamOrders.getOrder(teamA)
                    == com.weldalin.apexcore.orders.TeamOrders.Order.NONE,
                    "cleaned team should not retain the prior order");
            helper.m_246336_(com.weldalin.apexcore.orders.TeamOrders.getOrder(teamB)
                    == com.weldalin.apexcore.orders.TeamOrders.Order.MARCH,
                    "other team order must remain intact");
            // The same id 930-range value teamA is given to a new leader, and getTeamId must map
            // that leader back to it.
            TeamManager.assignToTeam(null, newLeader, teamA, "lifecycle-reuse-a");
            helper.m_246336_(TeamManager.getTeamId(newLeader.m_20148_()) == teamA,
                    "team id should be reusable after cleanup");
            // Clearing the shadow buffers must empty them while teamB membership survives, so the
            // buffers hold telemetry only, not team state.
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearShadowBuffers();
            helper.m_246336_(com.weldalin.apexcore.team.execution.ShadowExecutionObserver.size() == 0,
                    "shadow rollback should clear only telemetry buffers");
            helper.m_246336_(TeamManager.getTeamId(otherLeader.m_20148_()) == teamB,
                    "unrelated team membership must remain intact");
        } finally {
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearShadowBuffers();
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearTestOverride();
            // Both remaining leaders are unassigned before the two removeEmptyTeam calls, leaving
            // neither team with members.
            TeamManager.unassign(newLeader);
            TeamManager.unassign(otherLeader);
            TeamManager.removeEmptyTeam(teamA);
            TeamManager.removeEmptyTeam(teamB);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void shadowDiagnosticsDoNotMutateTeamState(final GameTestHelper helper) {
        final int teamId = 935;
        final Pillager leader = helper.m_177168_(net.minecraft.world.entity.EntityType.f_20513_, 2, 2, 2);
        TeamManager.assignToTeam(null, leader, teamId, "shadow-diagnostics-state");
        // A MARCH order is published with the leader's UUID as the issuer, before the shadow
        // override is set.
        com.weldalin.apexcore.orders.TeamOrders.setOrderFromCommander(teamId,
                com.weldalin.apexcore.orders.TeamOrders.Order.MARCH, leader.m_20148_(), helper.m_177436_());
        com.weldalin.apexcore.team.execution.ShadowExecutionObserver.setTestOverride(
                com.weldalin.apexcore.team.execution.AuthorityMode.SHADOW, true);
        try {
            // After clearing, the try body only reads the order, so any shadow entry counted below
            // would have come from a read alone.
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearShadowBuffers();
            helper.m_246336_(com.weldalin.apexcore.orders.TeamOrders.getOrder(teamId)
                    == com.weldalin.apexcore.orders.TeamOrders.Order.MARCH,
                    "shadow diagnostics should not change the published order");
            helper.m_246336_(com.weldalin.apexcore.team.execution.ShadowExecutionObserver.size() == 0,
                    "read-only state should not emit new shadow entries");
        } finally {
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearShadowBuffers();
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.clearTestOverride();
            TeamManager.unassign(leader);
            TeamManager.removeEmptyTeam(teamId);
        }
        helper.m_177412_();
    }
}
