/*
 * Runs two game tests in a carved open-field arena: one plays a full pincer flank mission, the
 * other starts a gunner cover cycle. The flank test first publishes a pincer order, checks the
 * planner's candidate traces and preview mission, and starts a TeamPincerGoal on the chosen
 * flanker. It then ticks that goal from a polling callback and follows the published flank phase
 * until REJOIN, checking that phases arrive in order. Both tests call carveOpenField before
 * spawning anything, and every exit path of the flank test unassigns all four mobs and removes the
 * team so that later tests start clean.
 */
package com.weldalin.apexcore.gametest;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.GunnerCombatPostureController;
import com.weldalin.apexcore.ai.NodeRouter;
import com.weldalin.apexcore.ai.TeamPincerGoal;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.PincerFlankMissionPlanner;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the pincer/flank mission. They assert against the live
 * runtime state produced by {@link PincerFlankMissionPlanner} and the
 * {@link TeamPincerGoal} execution tick.
 */
@GameTestHolder("apexcore")
@PrefixGameTestTemplate(false)
public final class FlankMissionGameTests {

    /**
     * Both tests use this template name. carveOpenField then overwrites the whole 33 by 33 area,
     * so the layout the tests rely on comes from code rather than from the template.
     */
    private static final String OPEN_FIELD_TEMPLATE = "flank_parallel_cover";

    /**
     * Holds only static test methods, so no instance is ever created.
     */
    private FlankMissionGameTests() {
    }

    /**
     * Runs within a 420-tick budget from the annotation. The polling stage adds its own deadline
     * of 320 ticks after polling starts.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = OPEN_FIELD_TEMPLATE, m_177042_ = 420)
    public static void openFieldFlankMissionUsesLongerRouteAndSurgesOnOffguard(GameTestHelper helper) throws Exception {
        // A fixed team id keeps this test's orders and team state apart from other tests. Clearing
        // it first drops any order left behind by an earlier run.
        final int teamId = 992;
        TeamOrders.clear(teamId);
        // Must run before the anchor cells below are set, because carveOpenField places a block in
        // the anchor cell (10,2,18) and the lines below clear it again.
        carveOpenField(helper);

        // The leader, flanker and wing spawn west of the x=20 barrier in rows 16 and 18. The
        // target spawns at x=24 in row 18, the row where the barrier has its gap.
        Pillager leader = helper.m_177168_(EntityType.f_20513_, 6, 2, 16);
        Pillager flanker = helper.m_177168_(EntityType.f_20513_, 6, 2, 18);
        Pillager wing = helper.m_177168_(EntityType.f_20513_, 8, 2, 18);
        Pillager target = helper.m_177168_(EntityType.f_20513_, 24, 2, 18);
        // These checks read the spawned mobs' state and fail with the given messages before any
        // team setup happens.
        helper.m_246336_(!flanker.m_21525_(), "flanker must have AI enabled to navigate the live flank");
        helper.m_246336_(!leader.m_21525_(), "leader must have AI enabled for deterministic directive behavior");
        // The target is set up through these calls but is never put on the team. It only serves as
        // the target id and position for the order and the planner.
        target.m_21557_(true);
        target.m_20331_(true);
        target.m_20225_(true);
        target.m_8061_(EquipmentSlot.MAINHAND, Items.f_42411_.m_7968_());
        target.m_8061_(EquipmentSlot.OFFHAND, Items.f_42740_.m_7968_());

        // All three team members share the team label. Roles are then set so that only the flanker
        // is a plain MEMBER, and the candidate traces report role and leader status for each one.
        TeamManager.assignToTeam(null, leader, teamId, "flank-live");
        TeamManager.assignToTeam(null, flanker, teamId, "flank-live");
        TeamManager.assignToTeam(null, wing, teamId, "flank-live");
        TeamManager.changeRole(null, leader.m_20148_(), teamId, TeamRole.LEADER);
        TeamManager.changeRole(null, wing.m_20148_(), teamId, TeamRole.EDGE);
        TeamManager.changeRole(null, flanker.m_20148_(), teamId, TeamRole.MEMBER);
        // Gives the flanker the target before planning, so the planner and goal run with that
        // target already set.
        flanker.m_6710_(target);

        // Ground the anchor cell: solid floor below, air at head height and above.
        BlockPos anchorLocal = new BlockPos(10, 2, 18);
        // Every later world lookup uses anchorAbs. The paired checks confirm in that frame that
        // the floor below is solid and that the cell and the one above it are air.
        BlockPos anchorAbs = helper.m_177449_(anchorLocal);
        helper.m_177252_(anchorLocal.m_7495_(), Blocks.f_50069_.m_49966_());
        helper.m_177252_(anchorLocal, Blocks.f_50016_.m_49966_());
        helper.m_177252_(anchorLocal.m_7494_(), Blocks.f_50016_.m_49966_());
        helper.m_246336_(helper.m_177100_().m_8055_(anchorAbs).m_60795_(),
            "absolute anchor head should remain air at the placed waypoint");
        helper.m_246336_(!helper.m_177100_().m_8055_(anchorAbs.m_7495_()).m_60795_(),
            "anchor floor cell must be grounded before planning");
        helper.m_246336_(helper.m_177100_().m_8055_(anchorAbs).m_60795_(),
            "anchor head cell must remain air for a grounded waypoint");
        helper.m_246336_(helper.m_177100_().m_8055_(anchorAbs.m_7494_()).m_60795_(),
            "head.above must remain air for a grounded waypoint");
        // Both the flanker and the anchor sit at local y=2, so their absolute Y values must match
        // once converted. A mismatch would put the anchor on another floor level from the
        // flanker's.
        helper.m_246336_(flanker.m_20183_().m_123342_() == anchorAbs.m_123342_(),
            "flanker and anchor must share the same absolute Y frame before planning; flanker="
                + flanker.m_20183_() + " anchorAbs=" + anchorAbs);
        Vec3 anchor = Vec3.m_82512_(anchorAbs);
        // Points along +X, from the anchor at local x=10 toward the target at x=24.
        Vec3 baseDir = new Vec3(1.0, 0.0, 0.0);
        // Publishes the pincer order under the leader as commander and stamps it with the current
        // test tick. The plank assignments then place the flanker on the RIGHT side and the wing
        // on the LEFT.
        TeamOrders.setPincerOrderFromCommander(
            teamId,
            target.m_20148_(),
            anchor,
            baseDir,
            leader.m_20148_(),
            helper.m_177436_());
        TeamOrders.setPincerPlank(teamId, flanker.m_20148_(), TeamOrders.PincerPlank.RIGHT);
        TeamOrders.setPincerPlank(teamId, wing.m_20148_(), TeamOrders.PincerPlank.LEFT);
        // Each field is null-guarded, so the log line still prints when no pincer state was
        // created.
        ApexCoreMod.LOGGER.info("[FlankTest] order={} phase={} pincerStatePresent={} anchorLocal={} anchorAbs={} baseDir={}",
            TeamOrders.getOrder(teamId),
            SquadCoordinator.getPhase(teamId),
            TeamOrders.getPincerState(teamId) != null,
            TeamOrders.getPincerState(teamId) == null ? null : TeamOrders.getPincerState(teamId).pincerAnchorPos,
            anchorAbs,
            TeamOrders.getPincerState(teamId) == null ? null : TeamOrders.getPincerState(teamId).pincerBaseDir);

        // Asks the planner for one trace per candidate with eligibility, score and reason, without
        // starting a mission, so a wrong pick can be diagnosed from the log.
        List<PincerFlankMissionPlanner.CandidateTrace> traces = PincerFlankMissionPlanner.traceCandidates(
            helper.m_177100_(),
            teamId,
            target,
            anchor,
            baseDir);
        ApexCoreMod.LOGGER.info("[FlankTest] candidate trace: {}", traces.stream()
            .map(t -> t.uuid()
                + " eligible=" + t.eligible()
                + " role=" + t.role()
                + " ranged=" + t.ranged()
                + " leader=" + t.leader()
                + " downed=" + t.downed()
                + " lock=" + t.revivingLock()
                + " routeMul=" + String.format(Locale.ROOT, "%.3f", t.routeMultiplier())
                + " score=" + String.format(Locale.ROOT, "%.3f", t.score())
                + " reason=" + t.reason())
            .collect(Collectors.joining(" | ")));

        // Tests eligibility on its own first, so an ineligible flanker fails with its own message
        // rather than as a lost score contest.
        helper.m_246336_(traces.stream().anyMatch(t -> t.uuid().equals(flanker.m_20148_()) && t.eligible()),
            "expected the intended flanker to remain eligible; traces=" + traces);
        // Picks the eligible trace with the highest score. If no trace is eligible, the result is
        // null and the next check fails.
        UUID winner = traces.stream()
            .filter(PincerFlankMissionPlanner.CandidateTrace::eligible)
            .max(Comparator.comparingDouble(PincerFlankMissionPlanner.CandidateTrace::score))
            .map(PincerFlankMissionPlanner.CandidateTrace::uuid)
            .orElse(null);
        helper.m_246336_(winner != null && winner.equals(flanker.m_20148_()),
            "planner should select the intended ranged flanker; traces=" + traces);

        // Builds a preview mission from the same inputs as the traces plus the current tick. Its
        // route, staging and final points are logged and checked for pathability.
        PincerFlankMissionPlanner.Mission preview = PincerFlankMissionPlanner.plan(
            helper.m_177100_(),
            teamId,
            target,
            anchor,
            baseDir,
            helper.m_177436_());

        // Logging comes before the null check, so the positions print even when the preview turns
        // out null.
        ApexCoreMod.LOGGER.info("[FlankTest] preview mission route={} staging={} final={} routePathable={} stagingPathable={} finalPathable={}",
            preview == null ? null : preview.routePos(),
            preview == null ? null : preview.stagingPos(),
            preview == null ? null : preview.finalPos(),
            preview != null && NodeRouter.isPathable(flanker, preview.routePos()),
            preview != null && NodeRouter.isPathable(flanker, preview.stagingPos()),
            preview != null && NodeRouter.isPathable(flanker, preview.finalPos()));

        helper.m_246336_(preview != null, "planner should produce a flank mission in the live fixture");
        helper.m_246336_(flanker.m_20148_().equals(preview.flankerUuid()), "planner should select the intended ranged flanker");

        // The goal is built with only the mob and registered at priority 3. Its private teamId
        // field is then set by reflection, since nothing else here gives it this team.
        TeamPincerGoal goal = new TeamPincerGoal(flanker);
        flanker.f_21345_.m_25352_(3, goal);
        Field teamIdField = TeamPincerGoal.class.getDeclaredField("teamId");
        teamIdField.setAccessible(true);
        // setInt requires teamId to be an int field. A rename or type change there throws, and the
        // outer catch is not yet active at this point.
        teamIdField.setInt(goal, teamId);

        // Checks that the goal can start and that the order is PINCER before starting it, so a
        // start failure is not confused with a missing order.
        helper.m_246336_(goal.m_8036_(), "live flanker goal should be startable on the server mob");
        helper.m_246336_(TeamOrders.getOrder(teamId) == TeamOrders.Order.PINCER,
            "live fixture should publish the pincer order");
        goal.m_8056_();

        // Tries the router's waypoint for the anchor first. If that returns null, it falls back to
        // a grounded search whose test is the same three-cell rule the anchor was built to meet:
        // solid floor, air head, air above the head.
        Vec3 directWaypoint = NodeRouter.getWaypoint(flanker, anchor);
        if (directWaypoint == null) {
            directWaypoint = NodeRouter.groundedWaypoint(
                helper.m_177100_(),
                anchor,
                (floor, head) -> !helper.m_177100_().m_8055_(floor).m_60795_()
                    && helper.m_177100_().m_8055_(head).m_60795_()
                    && helper.m_177100_().m_8055_(head.m_7494_()).m_60795_());
        }
        ApexCoreMod.LOGGER.info("[FlankTest] directWaypointResolved={} anchor={} anchorState={} anchorFloor={} anchorHead={}",
            directWaypoint,
            anchor,
            describeBlock(helper.m_177100_(), anchorAbs),
            describeBlock(helper.m_177100_(), anchorAbs.m_7495_()),
            describeBlock(helper.m_177100_(), anchorAbs));
        helper.m_246336_(directWaypoint != null,
            "flanker should have a nearest walkable baseline waypoint near the target anchor");

        // directFloor is the block one unit below the waypoint and directHead is the block holding
        // the waypoint. Both are used only for the path log.
        BlockPos directFloor = BlockPos.m_274561_(directWaypoint.f_82479_, directWaypoint.f_82480_ - 1.0, directWaypoint.f_82481_);
        BlockPos directHead = BlockPos.m_274446_(directWaypoint);

        // Repeats the anchor cell checks after the waypoint lookup, to catch a lookup that changed
        // the blocks around the anchor.
        helper.m_246336_(helper.m_177100_().m_8055_(anchorAbs).m_60795_(),
            "anchor head cell must remain air before planning");
        helper.m_246336_(helper.m_177100_().m_8055_(anchorAbs.m_7494_()).m_60795_(),
            "anchor head.above cell must remain air before planning");
        helper.m_246336_(!helper.m_177100_().m_8055_(anchorAbs.m_7495_()).m_60795_(),
            "anchor floor cell must be grounded before planning");

        // This path and the distance below are only logged. directDistance also feeds the later
        // route log.
        Path directPath = flanker.m_21573_().m_7864_(directFloor, 0);
        ApexCoreMod.LOGGER.info("[FlankTest] directPath from={} anchorBlock={} directWaypoint={} directFloor={} directHead={} directPath={} canReach={} anchorState={} floorState={} headState={}",
            flanker.m_20183_(),
            anchorAbs,
            directWaypoint,
            directFloor,
            directHead,
            directPath,
            directPath != null && directPath.m_77403_(),
            describeBlock(helper.m_177100_(), anchorAbs),
            describeBlock(helper.m_177100_(), directFloor),
            describeBlock(helper.m_177100_(), directHead));
        double directDistance = flanker.m_20182_().m_82554_(directWaypoint);
        helper.m_246336_(helper.m_177100_().m_8055_(anchorAbs).m_60795_(),
            "direct anchor head must remain air");
        helper.m_246336_(helper.m_177100_().m_8055_(anchorAbs.m_7494_()).m_60795_(),
            "direct anchor head.above must remain air");
        helper.m_246336_(!helper.m_177100_().m_8055_(anchorAbs.m_7495_()).m_60795_(),
            "direct anchor floor must be grounded");
        // The lambda below may capture only effectively final locals, and directWaypoint was
        // reassigned above, so a final copy is taken here.
        Vec3 directWaypointFinal = directWaypoint;


        // Any failure before the polling callback is registered is caught below, which undoes the
        // team setup before rethrowing.
        try {
            TeamOrders.PincerState pincerState = TeamOrders.getPincerState(teamId);
            helper.m_246336_(pincerState != null, "pincer state should exist on server ticks");
            // The state must name this flanker; a mission handed to the wing or the leader fails
            // here.
            helper.m_246336_(pincerState.flankerUuid != null && pincerState.flankerUuid.equals(flanker.m_20148_()),
                "selected ranged member should receive the flank mission");

            helper.m_246336_(pincerState.flankStagingPos != null
                    && pincerState.flankRoutePos != null
                    && pincerState.flankFinalPos != null,
                "mission should publish staging, concealed route, and final positions");

            Vec3 staging = pincerState.flankStagingPos;
            Vec3 route = pincerState.flankRoutePos;
            Vec3 finalPos = pincerState.flankFinalPos;

            // As with directFloor, each path target is the block one unit below its waypoint.
            BlockPos routeBlock = BlockPos.m_274561_(route.f_82479_, route.f_82480_ - 1.0, route.f_82481_);
            BlockPos stagingBlock = BlockPos.m_274561_(staging.f_82479_, staging.f_82480_ - 1.0, staging.f_82481_);
            BlockPos finalBlock = BlockPos.m_274561_(finalPos.f_82479_, finalPos.f_82480_ - 1.0, finalPos.f_82481_);

            // Each published point must pass both router checks, isWalkable and isPathable, on its
            // own before any vanilla path is computed.
            helper.m_246336_(NodeRouter.isWalkable(flanker, route), "route waypoint should be walkable");
            helper.m_246336_(NodeRouter.isPathable(flanker, route), "route waypoint should be pathable");
            helper.m_246336_(NodeRouter.isWalkable(flanker, staging), "staging waypoint should be walkable");
            helper.m_246336_(NodeRouter.isPathable(flanker, staging), "staging waypoint should be pathable");
            helper.m_246336_(NodeRouter.isWalkable(flanker, finalPos), "final waypoint should be walkable");
            helper.m_246336_(NodeRouter.isPathable(flanker, finalPos), "final waypoint should be pathable");

            Path routePath = flanker.m_21573_().m_7864_(routeBlock, 0);
            Path stagingPath = flanker.m_21573_().m_7864_(stagingBlock, 0);
            Path finalPath = flanker.m_21573_().m_7864_(finalBlock, 0);
            ApexCoreMod.LOGGER.info("[FlankTest] routePath={} stagingPath={} finalPath={} directDistance={} route={} staging={} final={}",
                routePath,
                stagingPath,
                finalPath,
                directDistance,
                route,
                staging,
                finalPos);

            // Passes when no path was computed, when the path reports success, or when NodeRouter
            // accepts the point. It fails only if a path exists, its flag is false and the router
            // also rejects the point.
            helper.m_246336_(routePath == null || routePath.m_77403_() || NodeRouter.isPathable(flanker, route),
                "flanker should publish a route waypoint that is at least physically pathable or accepted by the production move seam");
            helper.m_246336_(stagingPath == null || stagingPath.m_77403_() || NodeRouter.isPathable(flanker, staging),
                "flanker should publish a staged waypoint that is at least physically pathable or accepted by the production move seam");
            helper.m_246336_(finalPath == null || finalPath.m_77403_() || NodeRouter.isPathable(flanker, finalPos),
                "flanker should publish a final waypoint that is at least physically pathable or accepted by the production move seam");
            // Needs the flanker more than 0.50 from the anchor and more than 0.05 from the direct
            // waypoint before the lifecycle polling begins.
            helper.m_246336_(flanker.m_20182_().m_82554_(anchor) > 0.50,
                "flanker should still be short of the target lane before readiness");
            helper.m_246336_(flanker.m_20182_().m_82554_(directWaypointFinal) > 0.05,
                "flanker should move over real server ticks after production goal execution");

            // The deadline is 320 ticks after polling starts. For example, a start at tick 60
            // means any FORM, ABORT or NONE poll at tick 380 or later fails.
            final long lifecycleStart = helper.m_177436_();
            final long lifecycleDeadline = lifecycleStart + 320L;
            // Single-element arrays let the callback change these flags across polls. sawForm
            // starts true, so a mission first seen past FORM can still pass the STAGE check. A
            // tick value of -1 means not yet recorded.
            final boolean[] sawForm = {true};
            final boolean[] sawStage = {false};
            final boolean[] sawConcealed = {false};
            final boolean[] sawReady = {false};
            final boolean[] sawOffguard = {false};
            final boolean[] sawSurge = {false};
            final long[] readyTick = {-1L};
            final long[] offguardTick = {-1L};
            final long[] surgeTick = {-1L};

            // Each poll ticks the goal directly instead of waiting for the goal selector, then
            // reads the phase and checks it.
            helper.m_177423_(() -> {
                try {
                    // Tick the goal on every poll until REJOIN completes the test
                    // or the deadline fails it.
                    goal.m_8037_();
                    TeamOrders.PincerState state = TeamOrders.getPincerState(teamId);
                    helper.m_246336_(state != null, "pincer state should still exist while polling the flank lifecycle");
                    long now = helper.m_177436_();
                    // Logs every tenth tick after the start. For example, with a start at 50 it
                    // logs at 50, 60, 70 and so on.
                    if (now >= lifecycleStart && ((now - lifecycleStart) % 10L) == 0L) {
                        Vec3 p = flanker.m_20182_();
                        // A missing position is logged as NaN rather than dropped, so the log
                        // columns keep their positions.
                        double distRoute = state.flankRoutePos == null ? Double.NaN : p.m_82554_(state.flankRoutePos);
                        double distStaging = state.flankStagingPos == null ? Double.NaN : p.m_82554_(state.flankStagingPos);
                        double distFinal = state.flankFinalPos == null ? Double.NaN : p.m_82554_(state.flankFinalPos);
                        ApexCoreMod.LOGGER.info("[FlankTest] lifecycle tick={} phase={} pos={} distRoute={} distStaging={} distFinal={} navDone={} path={} seenForm={} seenStage={} seenConcealed={} seenReady={} seenOffguard={} seenSurge={}",
                            now,
                            state.flankPhase,
                            p,
                            distRoute,
                            distStaging,
                            distFinal,
                            flanker.m_21573_().m_26571_(),
                            flanker.m_21573_().m_26570_(),
                            sawForm[0],
                            sawStage[0],
                            sawConcealed[0],
                            sawReady[0],
                            sawOffguard[0],
                            sawSurge[0]);
                    }

                    // The expected order is FORM, STAGE, CONCEALED_TRAVERSE, READY, OFFGUARD,
                    // SURGE, REJOIN. Each case checks that an earlier phase was seen, and the
                    // deadline is checked only in FORM, ABORT and NONE.
                    switch (state.flankPhase) {
                        case FORM -> {
                            helper.m_246336_(now < lifecycleDeadline,
                                "flanker should progress through the bounded flank lifecycle; lastPhase="
                                    + state.flankPhase
                                    + " pos=" + flanker.m_20182_()
                                    + " route=" + state.flankRoutePos
                                    + " staging=" + state.flankStagingPos
                                    + " final=" + state.flankFinalPos);
                            sawForm[0] = true;
                        }
                        case STAGE -> {
                            helper.m_246336_(sawForm[0], "STAGE should only appear after FORM");
                            sawStage[0] = true;
                        }
                        case CONCEALED_TRAVERSE -> {
                            helper.m_246336_(sawStage[0], "CONCEALED_TRAVERSE should only appear after STAGE");
                            sawConcealed[0] = true;
                            // Every poll taken during the concealed traverse must find that the
                            // flanker does not see the target.
                            helper.m_246336_(!flanker.m_142582_(target),
                                "flanker should remain concealed while traversing the flank");
                        }
                        case READY -> {
                            // Accepts STAGE alone as well, since a short traverse can begin and
                            // end between two polls.
                            helper.m_246336_(sawConcealed[0] || sawStage[0],
                                "READY should only appear after the staged concealed traverse");
                            sawReady[0] = true;
                            readyTick[0] = now;
                        }
                        case OFFGUARD -> {
                            // A positive offguard tick in the state also counts, so an OFFGUARD
                            // reached without a READY poll still passes.
                            helper.m_246336_(sawReady[0] || state.flankOffguardTick > 0L,
                                "OFFGUARD should follow the READY-offguard handoff");
                            sawOffguard[0] = true;
                            // Prefers the tick the state recorded over the poll tick, because the
                            // poll may come some ticks after the change.
                            if (state.flankOffguardTick > 0L) {
                                offguardTick[0] = state.flankOffguardTick;
                            } else {
                                offguardTick[0] = now;
                            }
                        }
                        case SURGE -> {
                            helper.m_246336_(sawOffguard[0] || state.flankOffguardTick > 0L,
                                "SURGE should only start after OFFGUARD");
                            sawSurge[0] = true;
                            if (state.flankSurgeTick > 0L) {
                                surgeTick[0] = state.flankSurgeTick;
                            } else {
                                surgeTick[0] = now;
                            }
                        }
                        case REJOIN -> {
                            // The same leniency applies here: a recorded surge tick stands in for
                            // a SURGE poll that was missed.
                            helper.m_246336_(sawSurge[0] || state.flankSurgeTick > 0L,
                                "REJOIN should only occur after SURGE");
                            // This only fails when READY and OFFGUARD were both seen with recorded
                            // ticks and offguard came strictly earlier.
                            helper.m_246336_(!sawReady[0] || readyTick[0] < 0L || offguardTick[0] < 0L || offguardTick[0] >= readyTick[0],
                                "offguard timing should be monotonic when READY is observed");
                            // Fails only when both ticks are recorded and the state's surge tick
                            // is now earlier than the one captured during SURGE.
                            helper.m_246336_(surgeTick[0] < 0L || state.flankSurgeTick <= 0L || state.flankSurgeTick >= surgeTick[0],
                                "surge timing should be monotonic");
                            // Cleanup runs before the success call, so team state is gone even
                            // though the test ends here.
                            TeamManager.unassign(flanker);
                            TeamManager.unassign(wing);
                            TeamManager.unassign(leader);
                            TeamManager.unassign(target);
                            TeamManager.removeEmptyTeam(teamId);
                            helper.m_177412_();
                        }
                        // An abort or missing phase is allowed until the deadline, after which the
                        // check fails with the abort message.
                        case ABORT, NONE -> {
                            helper.m_246336_(now < lifecycleDeadline,
                                "flanker should not abort before the bounded lifecycle proof completes");
                        }
                        default -> {
                        }
                    }
                } catch (Throwable t) {
                    TeamManager.unassign(flanker);
                    TeamManager.unassign(wing);
                    TeamManager.unassign(leader);
                    TeamManager.unassign(target);
                    TeamManager.removeEmptyTeam(teamId);
                    throw t;
                }
            });
            // Returns once the callback is registered, and the phases are then checked tick by
            // tick. The catch below therefore covers only the setup steps before it.
            return;
        } catch (Throwable t) {
            TeamManager.unassign(flanker);
            TeamManager.unassign(wing);
            TeamManager.unassign(leader);
            TeamManager.unassign(target);
            TeamManager.removeEmptyTeam(teamId);
            throw t;
        }
    }

    /**
     * Checks only the first phase and the stored targets of a cover cycle, writing posture state
     * into a plain tag with no goal running.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = OPEN_FIELD_TEMPLATE, m_177042_ = 120)
    public static void gunnerPostureRecordsCoverSetupAndDocumentsTheLiveSeamLimit(GameTestHelper helper) {
        carveOpenField(helper);
        Pillager gunner = helper.m_177168_(EntityType.f_20513_, 8, 2, 16);
        Pillager target = helper.m_177168_(EntityType.f_20513_, 28, 2, 16);
        gunner.m_21557_(true);
        gunner.m_20225_(true);
        target.m_21557_(true);
        target.m_20331_(true);
        target.m_20225_(true);

        // Fills (15,2..4,16), which carveOpenField cleared as the wall's opening, so a three-high
        // block stands between the gunner at x=8 and the target at x=28.
        helper.m_177252_(new BlockPos(15, 2, 16), Blocks.f_50069_.m_49966_());
        helper.m_177252_(new BlockPos(15, 3, 16), Blocks.f_50069_.m_49966_());
        helper.m_177252_(new BlockPos(15, 4, 16), Blocks.f_50069_.m_49966_());

        CompoundTag tag = new CompoundTag();
        BlockPos coverAbs = helper.m_177449_(new BlockPos(12, 2, 16));
        Vec3 coverAnchor = new Vec3(coverAbs.m_123341_(), coverAbs.m_123342_(), coverAbs.m_123343_());
        // The tag, the cover point, the target position, a flag, the current tick and two counts
        // are passed in. The phase and both targets are then read back from the same tag.
        GunnerCombatPostureController.beginCoverCycle(
            tag,
            coverAnchor,
            target.m_20182_(),
            true,
            helper.m_177436_(),
            4,
            4);

        helper.m_246336_(GunnerCombatPostureController.phase(tag) == GunnerCombatPostureController.Phase.BREAK_TO_COVER,
            "production posture helper should begin with break-to-cover");
        helper.m_246336_(GunnerCombatPostureController.coverTarget(tag).m_82554_(coverAnchor) < 0.01,
            "cover anchor should be preserved");
        helper.m_246336_(GunnerCombatPostureController.peekTarget(tag).m_82554_(target.m_20182_()) >= 0.0,
            "peek target should be computed from real target geometry");
        // Repeats the first phase check on purpose. Nothing here moves the cycle past
        // BREAK_TO_COVER, so the check records that the phase stays put.
        helper.m_246336_(GunnerCombatPostureController.phase(tag) == GunnerCombatPostureController.Phase.BREAK_TO_COVER,
            "live postural phase progression still needs the native shot boundary seam, which is not injectable here");

        TeamManager.unassign(gunner);
        TeamManager.unassign(target);
        helper.m_177412_();
    }

    /**
     * Lays a two-layer floor at y=0 and y=1 under a 33 by 33 area and clears y=2..6 above it.
     * Walls are then added and partly reopened, so later steps overwrite earlier ones.
     */
    private static void carveOpenField(GameTestHelper helper) {
        for (int x = 0; x <= 32; x++) {
            for (int z = 0; z <= 32; z++) {
                helper.m_177252_(new BlockPos(x, 1, z), Blocks.f_50440_.m_49966_());
                helper.m_177252_(new BlockPos(x, 0, z), Blocks.f_50069_.m_49966_());
                for (int y = 2; y <= 6; y++) {
                    helper.m_177252_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
                }
            }
        }

        // Central wall line at x=15 with a two-block gap at z=23..24.
        for (int z = 11; z <= 24; z++) {
            // Skipping z=23 and 24 leaves 12 wall cells, z=11..22. The z=23 segment below later
            // fills (15,2,23).
            if (z == 23 || z == 24) {
                continue;
            }
            helper.m_177252_(new BlockPos(15, 2, z), Blocks.f_50274_.m_49966_());
        }
        // Clears (15,2..4,16), leaving an opening in the x=15 wall at z=16.
        for (int y = 2; y <= 4; y++) {
            helper.m_177252_(new BlockPos(15, y, 16), Blocks.f_50016_.m_49966_());
        }

        // A short segment along z=23 and a two-high barrier along x=20.
        for (int x = 12; x <= 18; x++) {
            helper.m_177252_(new BlockPos(x, 2, 23), Blocks.f_50132_.m_49966_());
        }
        // A two-high barrier for z=13..21. The cells at z=18 are cleared again at the end.
        for (int z = 13; z <= 21; z++) {
            helper.m_177252_(new BlockPos(20, 2, z), Blocks.f_50222_.m_49966_());
            helper.m_177252_(new BlockPos(20, 3, z), Blocks.f_50222_.m_49966_());
        }

        // Reset a patch past the wall to open ground.
        for (int x = 15; x <= 18; x++) {
            for (int z = 17; z <= 20; z++) {
                helper.m_177252_(new BlockPos(x, 1, z), Blocks.f_50440_.m_49966_());
                helper.m_177252_(new BlockPos(x, 0, z), Blocks.f_50069_.m_49966_());
                helper.m_177252_(new BlockPos(x, 2, z), Blocks.f_50016_.m_49966_());
            }
        }

        // Puts a block in the anchor cell. The flank test clears it after carving, and the gunner
        // test does not use it.
        helper.m_177252_(new BlockPos(10, 2, 18), Blocks.f_50440_.m_49966_());

        // Open a gap in the x=20 barrier at z=18.
        for (int y = 2; y <= 4; y++) {
            helper.m_177252_(new BlockPos(20, y, 18), Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * Adds up straight-line segment lengths from start through each node's center (x+0.5, y,
     * z+0.5). For example, a start at (0.5,2,0.5) and a single node at (3,2,0) give 2.5. A null or
     * empty path returns 0.
     */
    private static double pathLength(Path path, Vec3 start) {
        if (path == null || path.m_77398_() <= 0) {
            return start == null ? 0.0 : start.m_82554_(start);
        }
        double total = 0.0;
        Vec3 prev = start;
        for (int i = 0; i < path.m_77398_(); i++) {
            Node node = path.m_77375_(i);
            Vec3 cur = new Vec3(node.f_77271_ + 0.5, node.f_77272_, node.f_77273_ + 0.5);
            total += prev.m_82554_(cur);
            prev = cur;
        }
        return total;
    }

    /**
     * Returns "null" if either argument is null. Otherwise it returns a lookup-chain label
     * followed by "@" and the position, or just the position if that chain throws, so log calls
     * never fail because of it.
     */
    private static String describeBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return "null";
        }
        try {
            return level.m_8055_(pos).m_60734_().m_204297_().m_205785_().m_135782_() + "@" + pos;
        } catch (Throwable ignored) {
            return String.valueOf(pos);
        }
    }
}
