/*
 * Game tests that drive the team, squad, strongpoint, downed and cover logic against one shared
 * structure and check each rule through a condition and a message passed to helper.m_246336_.
 * Several tests write static registries in TeamManager, TeamOrders, SquadCoordinator,
 * StrongpointLeaseManager and TeamDirectiveDiagnostics, so each of those uses its own team id and
 * clears or unassigns what it set. In the tests that place mobs, a mob is assigned to a team
 * before any order, lease or directive is issued for it. Cleanup runs in a fixed order: members
 * are unassigned first, then removeEmptyTeam is called for the id. The policy tests (fire
 * discipline, action mask, cover) call static decision methods with fixed inputs and touch no
 * shared state.
 */
package com.weldalin.apexcore.gametest;

import com.weldalin.apexcore.ai.CoverCommitmentPolicy;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointActionContext;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointActionMask;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointPlanLease;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.downed.DownedMovementPolicy;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.FireDisciplinePolicy;
import com.weldalin.apexcore.team.MeleeEntryPolicy;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamDirectiveCoordinator;
import com.weldalin.apexcore.team.TeamDirectiveDiagnostics;
import com.weldalin.apexcore.team.TeamDirectiveOutcome;
import com.weldalin.apexcore.team.TeamDirectiveRequest;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.team.execution.AuthorityMode;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the "apexcore" namespace; with prefixing turned off, the TEMPLATE name
 * is used as written rather than being prefixed with the class name.
 */
@GameTestHolder("apexcore")
@PrefixGameTestTemplate(false)
public final class SquadCoordinationGameTests {

    /**
     * One structure name shared by every test here; none of the tests depend on blocks inside it
     * beyond having somewhere to place mobs.
     */
    private static final String TEMPLATE = "flank_parallel_cover";

    private SquadCoordinationGameTests() {}

    /**
     * A MARCH request submitted with the MOB_LEADER source must be recorded with the COMMANDER
     * source and with the leader as both issuer and march commander. Because no authority override
     * is set here, the diagnostics store is expected to stay empty.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void realTeamLeaderMarchUsesCommanderAttribution(GameTestHelper helper) {
        int teamId = 903;
        Pillager leader = helper.m_177168_(EntityType.f_20513_, 1, 2, 1);
        // Both stores are cleared before anything else, so leftovers from an earlier run under id
        // 903 cannot satisfy or break the checks below, in particular the null check on
        // diagnostics.
        TeamDirectiveDiagnostics.clear(teamId);
        TeamOrders.clear(teamId);
        // Any AssignResult other than INVALID counts as success, so this check still passes if the
        // team already existed.
        helper.m_246336_(
                TeamManager.assignToTeam(null, leader, teamId, "directive-smoke")
                        != TeamManager.AssignResult.INVALID,
                "leader assignment should succeed");
        // The leader must be in place before submission, because the request names the leader as
        // its actor under the MOB_LEADER source.
        helper.m_246336_(
                leader.m_20148_().equals(TeamManager.getLeaderUUID(teamId)),
                "first mob should become team leader");

        TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submit(
                TeamDirectiveRequest.builder(
                        TeamDirectiveRequest.Source.MOB_LEADER,
                        teamId,
                        TeamOrders.Order.MARCH
                ).actor(leader).now(helper.m_177436_()).build());

        helper.m_246336_(outcome == TeamDirectiveOutcome.ACCEPTED, "March should be accepted");
        helper.m_246336_(
                TeamOrders.getOrder(teamId) == TeamOrders.Order.MARCH,
                "order should be March");
        // The request source was MOB_LEADER, yet the stored source must read COMMANDER: the
        // coordinator is expected to translate the source, not copy it.
        helper.m_246336_(
                TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.COMMANDER,
                "source should be Commander");
        helper.m_246336_(
                leader.m_20148_().equals(TeamOrders.getLastOrderIssuer(teamId)),
                "issuer should be leader");
        helper.m_246336_(
                leader.m_20148_().equals(TeamOrders.getMarchCommander(teamId)),
                "March commander should be leader");
        helper.m_246336_(
                TeamDirectiveDiagnostics.get(teamId) == null,
                "LEGACY must not record shadow diagnostics");

        // Unassigning comes first so the team has no members left when removeEmptyTeam runs for
        // the same id.
        TeamManager.unassign(leader);
        TeamManager.removeEmptyTeam(teamId);
        helper.m_177412_();
    }

    /**
     * The same MARCH submission as the previous test, but under a SHADOW authority override, where
     * an accepted outcome must also leave a diagnostics entry with that outcome.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void shadowTeamLeaderMarchRecordsDiagnostics(GameTestHelper helper) {
        int teamId = 913;
        Pillager leader = helper.m_177168_(EntityType.f_20513_, 1, 2, 1);
        TeamDirectiveDiagnostics.clear(teamId);
        TeamOrders.clear(teamId);
        // The override is set through a static call before assignment and removed in the finally
        // block, so SHADOW mode cannot carry over into later tests even if a check here fails.
        ShadowExecutionObserver.setTestOverride(AuthorityMode.SHADOW, true);
        try {
            helper.m_246336_(
                    TeamManager.assignToTeam(null, leader, teamId, "directive-smoke")
                            != TeamManager.AssignResult.INVALID,
                    "leader assignment should succeed");

            TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submit(
                    TeamDirectiveRequest.builder(
                            TeamDirectiveRequest.Source.MOB_LEADER,
                            teamId,
                            TeamOrders.Order.MARCH
                    ).actor(leader).now(helper.m_177436_()).build());

            helper.m_246336_(
                    outcome == TeamDirectiveOutcome.ACCEPTED,
                    "March should be accepted");
            // The null test comes first and short-circuits, so the second get is only dereferenced
            // once an entry exists.
            helper.m_246336_(
                    TeamDirectiveDiagnostics.get(teamId) != null
                            && TeamDirectiveDiagnostics.get(teamId).outcome == TeamDirectiveOutcome.ACCEPTED,
                    "shadow diagnostics should record acceptance");
        } finally {
            // The override is removed before team cleanup, so the unassign and removal calls run
            // under the default mode.
            ShadowExecutionObserver.clearTestOverride();
            TeamManager.unassign(leader);
            TeamManager.removeEmptyTeam(teamId);
        }
        helper.m_177412_();
    }

    /**
     * The three reservations share team 901 and differ in role, the boolean flag (a dumb team, per
     * the messages), task and slot. A null return means the reservation was refused, and only the
     * active member with the flag false is expected to get a slot.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void desertersCannotReserveSquadSlots(GameTestHelper helper) {
        // The no-argument clear resets coordinator state first, so reservations left from another
        // test cannot affect the outcome of these three calls.
        SquadCoordinator.clear();

        // Plain random UUIDs are enough here because reserveSlotForTest takes ids and roles
        // directly, without needing any entity in the level.
        UUID deserter = UUID.randomUUID();
        UUID dumbMember = UUID.randomUUID();
        UUID activeMember = UUID.randomUUID();

        // Refused on role alone: the task and slot match the successful PINCER reservation below,
        // apart from the left/right side.
        helper.m_246336_(
                SquadCoordinator.reserveSlotForTest(
                        901,
                        deserter,
                        TeamRole.DESERTER,
                        false,
                        SquadCoordinator.TaskType.PINCER,
                        SquadCoordinator.SlotType.FLANK_LEFT,
                        new Vec3(1.0, 1.0, 1.0),
                        null,
                        helper.m_177436_(),
                        40
                ) == null,
                "deserter should not reserve pincer slots");

        // A MEMBER role is not enough when the flag is true; the reservation must fail even for a
        // SUPPRESS firing lane.
        helper.m_246336_(
                SquadCoordinator.reserveSlotForTest(
                        901,
                        dumbMember,
                        TeamRole.MEMBER,
                        true,
                        SquadCoordinator.TaskType.SUPPRESS,
                        SquadCoordinator.SlotType.FIRING_LANE,
                        new Vec3(2.0, 1.0, 1.0),
                        null,
                        helper.m_177436_(),
                        40
                ) == null,
                "dumb-team member should not reserve tactical slots");

        // The reservation must be granted, which shows the earlier refusals came from the role and
        // the flag rather than from the team or the time values.
        helper.m_246336_(
                SquadCoordinator.reserveSlotForTest(
                        901,
                        activeMember,
                        TeamRole.MEMBER,
                        false,
                        SquadCoordinator.TaskType.PINCER,
                        SquadCoordinator.SlotType.FLANK_RIGHT,
                        new Vec3(3.0, 1.0, 1.0),
                        null,
                        helper.m_177436_(),
                        40
                ) != null,
                "active member should reserve pincer slots");

        helper.m_177412_();
    }

    /**
     * Two flankers reserve opposite PINCER slots on one target and both mark ready. Once the
     * readiness check passes, PINCER and MELEE_FINISH commit windows opened at the same time must
     * both be active, and the melee entry gate must open for the given flags.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void pincerReadinessOpensMeleeEntryCommit(GameTestHelper helper) {
        SquadCoordinator.clear();

        int teamId = 902;
        UUID left = UUID.randomUUID();
        UUID right = UUID.randomUUID();
        UUID target = UUID.randomUUID();
        long now = helper.m_177436_();

        // The left flanker is a MEMBER and the right an EDGE, so readiness is expected to count
        // both roles; both point at the same target UUID.
        SquadCoordinator.reserveSlotForTest(
                teamId,
                left,
                TeamRole.MEMBER,
                false,
                SquadCoordinator.TaskType.PINCER,
                SquadCoordinator.SlotType.FLANK_LEFT,
                new Vec3(1.0, 1.0, 1.0),
                target,
                now,
                40
        );
        SquadCoordinator.reserveSlotForTest(
                teamId,
                right,
                TeamRole.EDGE,
                false,
                SquadCoordinator.TaskType.PINCER,
                SquadCoordinator.SlotType.FLANK_RIGHT,
                new Vec3(2.0, 1.0, 1.0),
                target,
                now,
                40
        );
        // Readiness is marked by member UUID alone, so the coordinator must map each id back to
        // the slot reserved for it above.
        SquadCoordinator.markTaskReady(left);
        SquadCoordinator.markTaskReady(right);

        // Both reserved PINCER members are ready, so a required count of 2 is met with no spare
        // member.
        helper.m_246336_(
                SquadCoordinator.isTaskForceReady(
                        teamId,
                        SquadCoordinator.TaskType.PINCER,
                        2,
                        0.5
                ),
                "two ready flankers should satisfy pincer readiness");

        // Windows of 80 and 60 are opened at now and checked at that same now, so only their
        // start, not their length, decides the result here.
        SquadCoordinator.beginCommitWindow(
                teamId,
                SquadCoordinator.TaskType.PINCER,
                now,
                80
        );
        SquadCoordinator.beginCommitWindow(
                teamId,
                SquadCoordinator.TaskType.MELEE_FINISH,
                now,
                60
        );

        helper.m_246336_(
                SquadCoordinator.isCommitWindowActive(
                        teamId,
                        SquadCoordinator.TaskType.PINCER,
                        now
                ),
                "pincer commit window should be active");
        helper.m_246336_(
                SquadCoordinator.isCommitWindowActive(
                        teamId,
                        SquadCoordinator.TaskType.MELEE_FINISH,
                        now
                ),
                "melee entry commit window should be active after pincer readiness");
        // The gate check is a pure function of four flags and reads none of the coordinator state
        // set up above.
        helper.m_246336_(
                MeleeEntryPolicy.isEntryGateOpen(true, false, true, true),
                "melee entry gate should open for safe pincer commit with a target");

        helper.m_177412_();
    }

    /**
     * The two calls differ only in the fourth argument. A shooter on a PINCER task holds fire
     * while MELEE_FINISH is the active commit, but the MELEE_FINISH owner itself must not be held.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void meleeEntryCommitShiftsRangedFire(GameTestHelper helper) {
        helper.m_246336_(
                FireDisciplinePolicy.shouldHoldFire(
                        true,
                        true,
                        false,
                        SquadCoordinator.TaskType.PINCER,
                        SquadCoordinator.TaskType.MELEE_FINISH
                ),
                "pincer fire should hold while melee finish is the active commit");

        helper.m_246336_(
                !FireDisciplinePolicy.shouldHoldFire(
                        true,
                        true,
                        false,
                        SquadCoordinator.TaskType.MELEE_FINISH,
                        SquadCoordinator.TaskType.MELEE_FINISH
                ),
                "melee finish owner should not be held by its own commit");

        helper.m_177412_();
    }

    /**
     * The lease is acquired autonomously for an EDGE observer, and a player MARCH order must
     * revoke it within the same call. The player order must stay in place afterwards, and the old
     * lease generation must fail validation.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void playerOrderAtomicallyRevokesStrongpointLease(GameTestHelper helper) {
        int teamId = 904;
        Pillager leader = helper.m_177168_(EntityType.f_20513_, 1, 2, 1);
        Pillager observer = helper.m_177168_(EntityType.f_20513_, 3, 2, 1);
        TeamManager.assignToTeam(null, leader, teamId, "strongpoint-authority");
        TeamManager.assignToTeam(null, observer, teamId, "strongpoint-authority");
        // The observer becomes EDGE before the lease request, so the lease is acquired for a
        // member in that role.
        TeamManager.changeRole(null, observer.m_20148_(), teamId, TeamRole.EDGE);

        long now = helper.m_177436_();
        // Arguments: team, option, a fresh plan id, participant list, each participant's current
        // position, target position, time and the level.
        StrongpointPlanLease lease = StrongpointLeaseManager.acquire(
                teamId,
                StrongpointOption.OBSERVE,
                UUID.randomUUID(),
                List.of(observer.m_20148_()),
                Map.of(observer.m_20148_(), observer.m_20182_()),
                new Vec3(8.0, 2.0, 8.0),
                now,
                helper.m_177100_());
        helper.m_246336_(lease != null, "autonomous observe lease should be acquired");

        UUID playerIssuer = UUID.randomUUID();
        // The player order is stamped now + 1, later than the lease's acquisition time.
        TeamOrders.setOrderFromPlayer(teamId, TeamOrders.Order.MARCH, playerIssuer, now + 1L);

        helper.m_246336_(
                StrongpointLeaseManager.current(teamId) == null,
                "player order must revoke autonomous lease in the same call");
        helper.m_246336_(
                TeamOrders.getOrder(teamId) == TeamOrders.Order.MARCH,
                "lease cleanup must not erase the newer player order");
        // The lease is known to be non-null from the earlier check, so its generation can be read
        // after revocation and must no longer validate for the observer and OBSERVE.
        helper.m_246336_(
                !StrongpointLeaseManager.validateGeneration(
                        teamId,
                        observer.m_20148_(),
                        StrongpointOption.OBSERVE,
                        lease.generation()),
                "old goal generation must become stale");

        // Cleared with the same player issuer at a later stamp (now + 2), so the clear is expected
        // to apply to the order set above.
        TeamOrders.clearFromPlayer(teamId, playerIssuer, now + 2L);
        TeamManager.unassign(observer);
        TeamManager.unassign(leader);
        TeamManager.removeEmptyTeam(teamId);
        helper.m_177412_();
    }

    /**
     * An observer whose m_21188_ is a villager must be refused an OBSERVE lease. The refusal must
     * also leave that attacker reference unchanged.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void visibleHostilePreventsAutonomousObserveLease(GameTestHelper helper) {
        int teamId = 905;
        Pillager leader = helper.m_177168_(EntityType.f_20513_, 1, 2, 1);
        Pillager observer = helper.m_177168_(EntityType.f_20513_, 3, 2, 1);
        Villager hostile = helper.m_177168_(EntityType.f_20492_, 5, 2, 1);
        TeamOrders.clear(teamId);
        TeamManager.assignToTeam(null, leader, teamId, "strongpoint-combat-preemption");
        TeamManager.assignToTeam(null, observer, teamId, "strongpoint-combat-preemption");
        TeamManager.changeRole(null, observer.m_20148_(), teamId, TeamRole.EDGE);

        // The two preconditions check that this call left the villager as the observer's m_21188_
        // and that the level resolves the observer by UUID; without them a null lease would not
        // show that combat caused the refusal.
        observer.m_6703_(hostile);
        helper.m_246336_(
                observer.m_21188_() == hostile,
                "test precondition: observer must retain its recent hostile attacker");
        helper.m_246336_(
                helper.m_177100_().m_8791_(observer.m_20148_()) == observer,
                "test precondition: assigned observer must resolve from the server level");

        // The target position is the villager's own position, with the same level that resolved
        // the observer above.
        StrongpointPlanLease lease = StrongpointLeaseManager.acquire(
                teamId,
                StrongpointOption.OBSERVE,
                UUID.randomUUID(),
                List.of(observer.m_20148_()),
                Map.of(observer.m_20148_(), observer.m_20182_()),
                hostile.m_20182_(),
                helper.m_177436_(),
                helper.m_177100_());

        helper.m_246336_(
                lease == null,
                "recent hostile combat must prevent autonomous Observe ownership");
        helper.m_246336_(
                observer.m_21188_() == hostile,
                "lease rejection must preserve the real hostile attacker");
        TeamManager.unassign(observer);
        TeamManager.unassign(leader);
        TeamManager.removeEmptyTeam(teamId);
        // The villager was never assigned to a team, so it is handled apart from the TeamManager
        // cleanup.
        hostile.m_146870_();
        helper.m_177412_();
    }

    /**
     * The fixed eleven-field context is described by the message as a healthy team that has a
     * fallback; DISENGAGE must still be masked out for it.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void healthyTeamCannotDisengageOnlyBecauseFallbackExists(GameTestHelper helper) {
        StrongpointActionContext context = new StrongpointActionContext(
                false,
                0.90,
                3,
                false,
                true,
                2,
                true,
                true,
                true,
                true,
                false);

        helper.m_246336_(
                !StrongpointActionMask.decision(StrongpointOption.DISENGAGE, context).allowed(),
                "healthy team must not disengage without a safety emergency");
        helper.m_177412_();
    }

    /**
     * A downed mob asks to move 1.0 along x under its own power, and the horizontal distance
     * actually covered must not exceed horizontalVelocityCap(0.35).
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void downedSelfMovementIsCappedBeforeDisplacement(GameTestHelper helper) {
        int teamId = 906;
        Pillager mob = helper.m_177168_(EntityType.f_20513_, 1, 2, 1);
        TeamManager.assignToTeam(null, mob, teamId, "downed-movement-cap");

        long now = helper.m_177436_();
        // Downed state runs from now to now + 200, so the move below happens inside that span.
        DownedManager.setDowned(mob, DownedManager.getDefaultDownedHp(), now, now + 200L);
        Vec3 before = mob.m_20182_();
        mob.m_6478_(MoverType.SELF, new Vec3(1.0, 0.0, 0.0));

        // Only the x and z changes count, so a vertical drop during the move does not affect the
        // check.
        double horizontal = Math.hypot(
                mob.m_20185_() - before.f_82479_,
                mob.m_20189_() - before.f_82481_);
        // The 1.0E-6 margin absorbs floating-point rounding, so a move of exactly the cap still
        // passes.
        helper.m_246336_(
                horizontal <= DownedMovementPolicy.horizontalVelocityCap(0.35) + 1.0E-6,
                "downed displacement must be capped at the Entity.move boundary");

        // Downed state is cleared before the mob leaves its team, reversing the setup order.
        DownedManager.clearDowned(mob);
        TeamManager.unassign(mob);
        TeamManager.removeEmptyTeam(teamId);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "apexcore", m_177046_ = TEMPLATE, m_177042_ = 20)
    public static void lowHealthViableShotBeatsDistantCover(GameTestHelper helper) {
        // For these fixed facts the policy must pick HOLD_AND_FIGHT; the message reads the case as
        // a low-health gunner with a viable shot and cover that is far away.
        CoverCommitmentPolicy.Decision decision = CoverCommitmentPolicy.decide(
                new CoverCommitmentPolicy.Facts(
                        false,
                        false,
                        false,
                        true,
                        true,
                        true,
                        true,
                        12.0,
                        60,
                        false));

        helper.m_246336_(
                decision == CoverCommitmentPolicy.Decision.HOLD_AND_FIGHT,
                "distant cover must not pull a low-health gunner away from a viable shot");
        helper.m_177412_();
    }
}
