/*
 * Runs one opt-in game test that times whole server ticks on a live server, switching between
 * legacy and shadow authority blocks over squads of pillagers, then writes a JSON verdict report.
 * A Session listens to Forge server tick events. The start handler resets a timing sink installed
 * into the directive coordinator probe and stamps the clock. The end handler takes the full-tick
 * time plus the sink's coordinator and scheduler sums. After warmup, samples fill a
 * BlockAccumulator, and finished blocks roll into per-size and per-mode accumulators. The scenario
 * is rebuilt for each plan until the plans run out, and p95 overheads are then checked against a 5
 * percent budget.
 */
package com.weldalin.apexcore.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamDirectiveDiagnostics;
import com.weldalin.apexcore.team.TeamDirectiveRequest;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.execution.AuthorityMode;
import com.weldalin.apexcore.team.execution.DirectiveCoordinatorTimingProbe;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Opt-in live-server full-tick A/B benchmark for pure shadow commander inspection. */
public final class DirectiveFullTickBenchmarkGameTests {
    static final String PERFORMANCE_NAMESPACE = "apexcore_perf";

    /**
     * Read with Boolean.getBoolean, so only the value "true" (any case) turns the benchmark on;
     * anything else, or no property at all, takes the early exit in writeFullTickBenchmarkReport.
     */
    private static final String ENABLE_PROPERTY =
            "apexcore.directiveFullTickBenchmark";
    /**
     * When this property is unset, projectPath resolves against ".", so the report lands under the
     * JVM's working directory.
     */
    private static final String PROJECT_DIR_PROPERTY = "apexcore.projectDir";
    /**
     * Every run, whether it passes, fails or aborts, overwrites this single file, so only the
     * latest run's report survives.
     */
    private static final String REPORT_FILE =
            "build/reports/performance/directive-full-tick-live-benchmark.json";
    /**
     * Scenario.create adds memberCount * 100 to this base. For example, 16 members give squads
     * team ids 27,600 to 27,603, so each member count gets its own team id range.
     */
    private static final int BASE_TEAM_ID = 26_000;
    /**
     * Headroom added to the planned tick count so that the tick guard in onServerTickStart has
     * slack beyond the planned warmup and measured ticks.
     */
    private static final int SESSION_TRANSITION_MARGIN_TICKS = 240;
    /**
     * One value serves two roles: it is the game test's tick limit in generateBenchmark, and it is
     * the Session's own guard, which throws once elapsedTicks passes it.
     */
    private static final int SESSION_TICK_LIMIT = deriveSessionTickLimit();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private DirectiveFullTickBenchmarkGameTests() {}

    private static int deriveSessionTickLimit() {
        // 400 warmup ticks plus 100 measured ticks per planned block
        int plannedTicks = DirectiveFullTickBenchmarkModel.plans().size() * 500;
        // Worked example: if plans() held 24 block plans, the limit would be 24 * 500 + 240 =
        // 12,240 ticks.
        return plannedTicks + SESSION_TRANSITION_MARGIN_TICKS;
    }

    @GameTestGenerator
    public static List<TestFunction> generateBenchmark() {
        // Registers a single test named directive_full_tick on the
        // apexcore_perf:flank_parallel_cover structure. It uses SESSION_TICK_LIMIT as its tick
        // budget, zero setup ticks, and writeFullTickBenchmarkReport as its body.
        return List.of(new TestFunction("directive_full_tick",
                "apexcore_perf:full_tick",
                "apexcore_perf:flank_parallel_cover",
                SESSION_TICK_LIMIT,
                0L,
                true,
                DirectiveFullTickBenchmarkGameTests::writeFullTickBenchmarkReport));
    }

    static void writeFullTickBenchmarkReport(GameTestHelper helper) {
        // Without the enable property the helper is handed a message and the method returns before
        // any Session, probe or listener exists, so there is nothing to clean up.
        if (!Boolean.getBoolean(ENABLE_PROPERTY)) {
            helper.m_177284_(
                    "Directive full-tick benchmark must use runDirectiveFullTickBenchmark");
            return;
        }
        Session session = new Session(helper);
        // start only sets up the scenario and registers tick listeners, and measurement happens
        // later in the event handlers. A failure during setup goes through fail, so any partly
        // installed probe, overrides or mobs are still torn down.
        try {
            session.start();
        } catch (Throwable failure) {
            session.fail(failure);
        }
        // assertNoFailure reads failureMessage, which only fail and a non-PASS finishSession set;
        // a passing run leaves it null.
        helper.m_177410_(session::assertNoFailure);
    }

    /**
     * Drives the whole benchmark as a tick-driven state machine. Each plan gets a fresh scenario
     * and 400 warmup ticks, then 100 measured ticks, then moves on. Plans with the same member
     * count share one SizeAccumulator, so the report assumes plans of equal size are listed next
     * to each other.
     */
    private static final class Session {
        private final GameTestHelper helper;
        private final List<DirectiveFullTickBenchmarkModel.BlockPlan> plans =
                DirectiveFullTickBenchmarkModel.plans();
        private final TickTimingSink timingSink = new TickTimingSink();
        private final List<SizeAccumulator> completedSizes = new ArrayList<>();
        private Scenario scenario;
        private SizeAccumulator currentSize;
        private BlockAccumulator currentBlock;
        /**
         * Index into plans of the block currently running; finishBlock advances it.
         */
        private int planIndex;
        private int warmupTicksRemaining;
        private int elapsedTicks;
        private long fullTickStartedNanos;
        /**
         * Set only by a successful start handler and cleared at tick end. This keeps the end
         * handler from sampling a tick whose start was skipped or failed.
         */
        private boolean tickArmed;
        /**
         * Records whether the Forge bus holds this object, so cleanup unregisters only after a
         * successful register.
         */
        private boolean registered;
        /**
         * Once true, both tick handlers, fail and cleanup return at once, so late events or errors
         * cannot overwrite the recorded outcome.
         */
        private boolean finished;
        private String failureMessage;

        private Session(GameTestHelper helper) {
            this.helper = helper;
        }

        private void start() {
            // The scenario and sink team range are set up before the probe is installed and the
            // listener registered. The first tick that fires therefore sees a ready scenario. If
            // this throws, registered is still false and cleanup skips unregistering.
            startPlan(plans.get(0));
            DirectiveCoordinatorTimingProbe.install(timingSink);
            MinecraftForge.EVENT_BUS.register(this);
            registered = true;
        }

        /**
         * HIGHEST priority on the START phase and LOWEST on the END phase put the timestamps
         * outside other Forge tick listeners, so the measured span covers as much of the tick as
         * these hooks can see.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onServerTickStart(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.START || finished) {
                return;
            }
            try {
                // Every started tick counts, warmup included, which is why the limit is derived
                // from 500 ticks per plan.
                elapsedTicks++;
                if (elapsedTicks > SESSION_TICK_LIMIT) {
                    throw new IllegalStateException(
                            "directive full-tick benchmark exceeded its tick limit");
                }
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server == null || scenario == null) {
                    throw new IllegalStateException("benchmark server or scenario is unavailable");
                }
                // The sink is reset and armed before the clock is read, so coordinator and
                // scheduler calls made anywhere in this tick are summed.
                timingSink.beginTick();
                fullTickStartedNanos = System.nanoTime();
                tickArmed = true;
            } catch (Throwable failure) {
                fail(failure);
            }
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onServerTickEnd(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END || finished || !tickArmed) {
                return;
            }
            try {
                // Nanoseconds from the START stamp to this END handler, covering the server's work
                // between the two phases.
                long fullTickNanos = System.nanoTime() - fullTickStartedNanos;
                // endTick disarms the sink even during warmup, so coordinator calls that happen
                // between ticks are never added to the next sample.
                TickCoordinatorSample coordinator = timingSink.endTick();
                tickArmed = false;
                // Warmup ticks are timed but thrown away, for example the first 400 ticks after
                // each startPlan.
                if (warmupTicksRemaining > 0) {
                    warmupTicksRemaining--;
                    return;
                }
                currentBlock.add(fullTickNanos,
                        coordinator.schedulerNanos(),
                        coordinator.durationNanos(),
                        coordinator.proposalCount());
                // A block completes after its 100th measured tick. finishBlock then starts the
                // next plan within this same END handler, so the next tick already runs the new
                // mode.
                if (currentBlock.complete()) {
                    finishBlock();
                }
            } catch (Throwable failure) {
                fail(failure);
            }
        }

        private void finishBlock() throws IOException {
            // The block is folded into its size's legacy or shadow accumulator, and its
            // BlockReport, including the GC delta, is frozen here.
            currentSize.add(currentBlock);
            planIndex++;
            if (planIndex >= plans.size()) {
                // The last size is added here because no later plan triggers the size-change
                // branch.
                completedSizes.add(currentSize);
                finishSession();
                return;
            }
            DirectiveFullTickBenchmarkModel.BlockPlan next = plans.get(planIndex);
            // A change in member count closes the current size. Same-size plans also get a fresh
            // scenario, because startPlan tears down any scenario still present.
            if (next.memberCount() != currentSize.memberCount) {
                completedSizes.add(currentSize);
                teardownScenario();
            }
            startPlan(next);
        }

        private void startPlan(DirectiveFullTickBenchmarkModel.BlockPlan plan) {
            if (scenario != null) {
                teardownScenario();
            }
            scenario = Scenario.create(helper, plan.memberCount());
            // An accumulator is reused while the member count stays the same, so pair blocks for
            // one size collect in one SizeAccumulator.
            if (currentSize == null || currentSize.memberCount != plan.memberCount()) {
                currentSize = new SizeAccumulator(plan.memberCount());
            }
            scenario.resetOrders();
            // The sink only counts watchdog requests from this scenario's contiguous team ids, so
            // other teams on the server do not add to the coordinator samples.
            timingSink.setTeamRange(scenario.firstTeamId(), scenario.teamIds.size());
            // Observer overrides, shadow buffers and directive diagnostics are cleared before the
            // new override is set, so state left from the previous block's mode cannot carry over.
            ShadowExecutionObserver.clearTestOverride();
            ShadowExecutionObserver.clearShadowBuffers();
            TeamDirectiveDiagnostics.clear();
            // Any mode other than SHADOW is run as LEGACY, and the boolean passed next is true
            // only for shadow blocks.
            AuthorityMode authorityMode = plan.mode() ==
                    DirectiveFullTickBenchmarkModel.Mode.SHADOW
                    ? AuthorityMode.SHADOW : AuthorityMode.LEGACY;
            ShadowExecutionObserver.setTestOverride(authorityMode,
                    authorityMode == AuthorityMode.SHADOW);
            currentBlock = new BlockAccumulator(plan);
            // The warmup count is reset per block, so every block, even a same-size one, discards
            // its first 400 ticks.
            warmupTicksRemaining = 400;
        }

        private void finishSession() throws IOException {
            BenchmarkReport report = buildReport(completedSizes);
            writeReport(report);
            // On PASS, cleanup runs before the helper call, so listeners and mobs are gone by
            // then. Any other verdict leaves failureMessage set for assertNoFailure to report.
            if ("PASS".equals(report.verdict())) {
                cleanup();
                helper.m_177412_();
                return;
            }
            failureMessage = "Directive full-tick benchmark verdict: " + report.verdict() +
                    ". See " + projectPath(REPORT_FILE).toAbsolutePath();
            cleanup();
        }

        /**
         * Only the first failure is kept, because after cleanup sets finished any later call
         * returns at once. The failure report carries completed sizes only; a size still in
         * progress is left out.
         */
        private void fail(Throwable failure) {
            if (finished) {
                return;
            }
            // A null throwable still yields a readable message; otherwise the text is the
            // exception's simple class name and its message.
            String detail = failure == null
                    ? "unknown failure"
                    : failure.getClass().getSimpleName() + ": " + failure.getMessage();
            failureMessage = "Directive full-tick benchmark failed: " + detail;
            try {
                writeReport(buildFailureReport(detail));
            } catch (IOException ioFailure) {
                failureMessage = failureMessage +
                        " (failed to write report: " +
                        ioFailure.getClass().getSimpleName() +
                        ": " + ioFailure.getMessage() + ")";
            }
            cleanup();
        }

        private void assertNoFailure() {
            if (failureMessage != null) {
                helper.m_177284_(failureMessage);
            }
        }

        private void writeReport(BenchmarkReport report) throws IOException {
            Path output = projectPath(REPORT_FILE);
            // Parent directories are created first, and Files.writeString then creates or
            // truncates the file, so an existing report is replaced whole.
            Files.createDirectories(output.getParent());
            Files.writeString(output, GSON.toJson(report), StandardCharsets.UTF_8);
        }

        private BenchmarkReport buildFailureReport(String reason) {
            // Always INCONCLUSIVE. The constants match those buildReport writes, so both report
            // kinds share one layout, with the reason in failureReason.
            return new BenchmarkReport(1,
                    "full-server-tick-commander-scheduler-v1",
                    Instant.now().toString(),
                    "INCONCLUSIVE",
                    400,
                    600,
                    6,
                    5.0,
                    50_000_000L,
                    "TeamManager commander queue, four mobs per squad, no-AI deterministic entities",
                    completedSizes.stream().map(SizeAccumulator::report).toList(),
                    reason);
        }

        private void cleanup() {
            if (finished) {
                return;
            }
            // Setting finished first makes cleanup idempotent and stops both tick handlers right
            // away, even if a later teardown step throws.
            finished = true;
            tickArmed = false;
            // The sink is disarmed before being detached. The probe is cleared with this sink
            // instance, and overrides and diagnostics are reset before the mobs are removed.
            timingSink.endTick();
            DirectiveCoordinatorTimingProbe.clear(timingSink);
            ShadowExecutionObserver.clearTestOverride();
            ShadowExecutionObserver.clearShadowBuffers();
            TeamDirectiveDiagnostics.clear();
            teardownScenario();
            if (registered) {
                MinecraftForge.EVENT_BUS.unregister(this);
                registered = false;
            }
        }

        private void teardownScenario() {
            if (scenario != null) {
                scenario.close();
                scenario = null;
            }
        }
    }

    /** Sums watchdog coordinator and scheduler timings of the benchmark squads for one tick. */
    private static final class TickTimingSink
            implements DirectiveCoordinatorTimingProbe.Sink {
        private long durationNanos;
        private long schedulerNanos;
        private int proposalCount;
        private int firstTeamId;
        private int teamCount;
        private boolean armed;

        /**
         * Assumes team ids run from firstTeamId up with no gaps, which Scenario.create ensures. A
         * team count of 0 makes the range empty.
         */
        private void setTeamRange(int firstTeamId, int teamCount) {
            this.firstTeamId = firstTeamId;
            this.teamCount = teamCount;
        }

        private void beginTick() {
            durationNanos = 0L;
            schedulerNanos = 0L;
            proposalCount = 0;
            armed = true;
        }

        @Override
        public void record(TeamDirectiveRequest request, long durationNanos) {
            // Only watchdog requests from teams in [firstTeamId, firstTeamId + teamCount) count.
            // For example, first id 27,600 with 4 teams accepts ids 27,600 to 27,603. Calls while
            // disarmed are ignored.
            if (!armed || request == null ||
                    request.source != TeamDirectiveRequest.Source.WATCHDOG ||
                    request.teamId < firstTeamId ||
                    request.teamId >= firstTeamId + teamCount) {
                return;
            }
            // Negative durations are clamped to zero, so one odd reading cannot lower the tick's
            // sum.
            this.durationNanos += Math.max(0L, durationNanos);
            proposalCount++;
        }

        @Override
        public void recordScheduler(long durationNanos) {
            if (armed) {
                schedulerNanos += Math.max(0L, durationNanos);
            }
        }

        /**
         * Disarms and snapshots the sums; the fields keep their values until the next beginTick
         * resets them.
         */
        private TickCoordinatorSample endTick() {
            armed = false;
            return new TickCoordinatorSample(schedulerNanos, durationNanos, proposalCount);
        }
    }

    /**
     * Owns the mobs and team ids of one block, and close undoes everything create did.
     */
    private static final class Scenario {
        private final int memberCount;
        private final List<Integer> teamIds;
        private final List<Pillager> members;

        private Scenario(int memberCount, List<Integer> teamIds, List<Pillager> members) {
            this.memberCount = memberCount;
            this.teamIds = teamIds;
            this.members = members;
        }

        private static Scenario create(GameTestHelper helper, int memberCount) {
            // Integer division sets the squad count, so for example 18 members give 4 squads and
            // only 16 mobs are spawned.
            int squadCount = memberCount / 4;
            List<Integer> teamIds = new ArrayList<>(squadCount);
            List<Pillager> members = new ArrayList<>(memberCount);
            int teamBase = BASE_TEAM_ID + memberCount * 100;
            try {
                for (int squad = 0; squad < squadCount; squad++) {
                    int teamId = teamBase + squad;
                    teamIds.add(teamId);
                    for (int slot = 0; slot < 4; slot++) {
                        int memberIndex = squad * 4 + slot;
                        // Mobs are laid out in rows of eight. Member 10 spawns at relative x = 1 +
                        // 10 % 8 = 3, y = 2, z = 1 + 10 / 8 = 2.
                        Pillager member = helper.m_177168_(EntityType.f_20513_,
                                1 + memberIndex % 8,
                                2,
                                1 + memberIndex / 8);
                        member.m_21557_(true);
                        member.m_20331_(true);
                        member.m_20225_(true);
                        TeamManager.AssignResult result = TeamManager.assignToTeam(
                                null, member, teamId, "directive-full-tick-benchmark");
                        // Any result except INVALID or TEAM_FULL counts as joining the squad.
                        helper.m_246336_(result != TeamManager.AssignResult.INVALID &&
                                        result != TeamManager.AssignResult.TEAM_FULL,
                                "benchmark member should join its squad");
                        members.add(member);
                    }
                    // The first mob spawned for a squad, index squad * 4, must end up as that
                    // team's leader.
                    Pillager expectedLeader = members.get(squad * 4);
                    helper.m_246336_(expectedLeader.m_20148_().equals(
                                    TeamManager.getLeaderUUID(teamId)),
                            "first benchmark squad member should be leader");
                    TeamOrders.clear(teamId);
                }
                return new Scenario(memberCount, teamIds, members);
            } catch (Throwable failure) {
                new Scenario(memberCount, teamIds, members).close();
                throw failure;
            }
        }

        private void resetOrders() {
            for (int teamId : teamIds) {
                TeamOrders.clearRuntimeState(teamId);
                TeamOrders.clear(teamId);
            }
        }

        private int firstTeamId() {
            // Returns 0 for a scenario with no squads. teamIds.size() is then 0 too, so the sink
            // accepts no team.
            return teamIds.isEmpty() ? 0 : teamIds.get(0);
        }

        /**
         * Each step has its own try, so one member or team failing does not stop the rest from
         * being released. Members are removed before their teams so that removeEmptyTeam runs
         * last.
         */
        private void close() {
            ShadowExecutionObserver.clearTestOverride();
            for (Pillager member : members) {
                if (member == null) {
                    continue;
                }
                try {
                    TeamManager.unassign(member);
                } catch (Throwable ignored) {
                }
                try {
                    member.m_146870_();
                } catch (Throwable ignored) {
                }
            }
            for (int teamId : teamIds) {
                try {
                    TeamOrders.clear(teamId);
                    TeamManager.removeEmptyTeam(teamId);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static final class BlockAccumulator {
        private final DirectiveFullTickBenchmarkModel.BlockPlan plan;
        /**
         * GC counters are captured when the block is created in startPlan, so the reported GC
         * deltas include the 400 warmup ticks as well as the 100 measured ones.
         */
        private final long gcCollectionsStart;
        private final long gcTimeStart;
        private final DirectiveFullTickBenchmarkModel.BoundedSamples fullTick =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(100);
        private final DirectiveFullTickBenchmarkModel.BoundedSamples scheduler =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(100);
        private final DirectiveFullTickBenchmarkModel.BoundedSamples coordinator =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(100);
        private final DirectiveFullTickBenchmarkModel.BoundedSamples proposals =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(100);

        private BlockAccumulator(DirectiveFullTickBenchmarkModel.BlockPlan plan) {
            this.plan = plan;
            long[] gc = gcSnapshot();
            gcCollectionsStart = gc[0];
            gcTimeStart = gc[1];
        }

        /**
         * All four sample lists are added to together, so they stay index-aligned by tick.
         */
        private void add(long fullTickNanos, long schedulerNanos,
                         long coordinatorNanos, int proposalCount) {
            fullTick.add(fullTickNanos);
            scheduler.add(schedulerNanos);
            coordinator.add(coordinatorNanos);
            proposals.add(proposalCount);
        }

        private boolean complete() {
            return fullTick.size() == 100;
        }

        private BlockReport report() {
            long proposalCount = 0L;
            // Per-tick proposal counts are summed into the block's total.
            for (long value : proposals.values()) {
                proposalCount += value;
            }
            long[] gc = gcSnapshot();
            return new BlockReport(plan.pairIndex(), plan.slotIndex(), plan.mode().name(),
                    fullTick.stats(), scheduler.stats(), coordinator.stats(), proposalCount,
                    Math.max(0L, gc[0] - gcCollectionsStart),
                    Math.max(0L, gc[1] - gcTimeStart));
        }
    }

    /**
     * Pools every block of one mode for one size. Six pairs give six blocks of 100 ticks per mode,
     * matching the 600 capacity.
     */
    private static final class ModeAccumulator {
        private final DirectiveFullTickBenchmarkModel.Mode mode;
        private final DirectiveFullTickBenchmarkModel.BoundedSamples fullTick =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(600);
        private final DirectiveFullTickBenchmarkModel.BoundedSamples scheduler =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(600);
        private final DirectiveFullTickBenchmarkModel.BoundedSamples coordinator =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(600);
        private final DirectiveFullTickBenchmarkModel.BoundedSamples proposals =
                new DirectiveFullTickBenchmarkModel.BoundedSamples(600);

        private ModeAccumulator(DirectiveFullTickBenchmarkModel.Mode mode) {
            this.mode = mode;
        }

        /**
         * Copies the block's samples tick by tick. This relies on the four block lists having
         * equal length, which BlockAccumulator.add ensures.
         */
        private void add(BlockAccumulator block) {
            long[] fullTickValues = block.fullTick.values();
            long[] schedulerValues = block.scheduler.values();
            long[] coordinatorValues = block.coordinator.values();
            long[] proposalValues = block.proposals.values();
            for (int i = 0; i < fullTickValues.length; i++) {
                fullTick.add(fullTickValues[i]);
                scheduler.add(schedulerValues[i]);
                coordinator.add(coordinatorValues[i]);
                proposals.add(proposalValues[i]);
            }
        }

        private ModeReport report() {
            long totalProposals = 0L;
            for (long value : proposals.values()) {
                totalProposals += value;
            }
            return new ModeReport(mode.name(), fullTick.values(), fullTick.stats(),
                    scheduler.values(), scheduler.stats(), coordinator.values(),
                    coordinator.stats(), proposals.values(), totalProposals,
                    fullTick.countAbove(50_000_000L));
        }
    }

    private static final class SizeAccumulator {
        private final int memberCount;
        private final ModeAccumulator legacy =
                new ModeAccumulator(DirectiveFullTickBenchmarkModel.Mode.LEGACY);
        private final ModeAccumulator shadow =
                new ModeAccumulator(DirectiveFullTickBenchmarkModel.Mode.SHADOW);
        private final List<BlockReport> blocks = new ArrayList<>();

        private SizeAccumulator(int memberCount) {
            this.memberCount = memberCount;
        }

        /**
         * Any mode other than LEGACY goes to the shadow accumulator. The BlockReport is built now,
         * so its GC delta ends at the moment the block finishes.
         */
        private void add(BlockAccumulator block) {
            if (block.plan.mode() == DirectiveFullTickBenchmarkModel.Mode.LEGACY) {
                legacy.add(block);
            } else {
                shadow.add(block);
            }
            blocks.add(block.report());
        }

        private SizeReport report() {
            ModeReport legacyReport = legacy.report();
            ModeReport shadowReport = shadow.report();
            List<PairReport> pairs = new ArrayList<>(6);
            int fullTickPairsAboveBudget = 0;
            int schedulerPairsAboveBudget = 0;
            int coordinatorPairsAboveBudget = 0;
            // Expects pairs 0 to 5, each with slot 0 and slot 1. block throws
            // NoSuchElementException if any of the twelve blocks is missing.
            for (int pairIndex = 0; pairIndex < 6; pairIndex++) {
                BlockReport first = block(pairIndex, 0);
                BlockReport second = block(pairIndex, 1);
                // The slot order inside a pair may differ, so legacy and shadow are picked by
                // mode, and the order field records which ran first.
                BlockReport legacyBlock = "LEGACY".equals(first.mode()) ? first : second;
                BlockReport shadowBlock = "SHADOW".equals(first.mode()) ? first : second;
                Double fullTickOverhead = overhead(legacyBlock.fullTick().p95Nanos(),
                        shadowBlock.fullTick().p95Nanos());
                Double schedulerOverhead = overhead(legacyBlock.scheduler().p95Nanos(),
                        shadowBlock.scheduler().p95Nanos());
                Double coordinatorOverhead = overhead(legacyBlock.coordinator().p95Nanos(),
                        shadowBlock.coordinator().p95Nanos());
                if (aboveBudget(fullTickOverhead)) {
                    fullTickPairsAboveBudget++;
                }
                if (aboveBudget(schedulerOverhead)) {
                    schedulerPairsAboveBudget++;
                }
                if (aboveBudget(coordinatorOverhead)) {
                    coordinatorPairsAboveBudget++;
                }
                pairs.add(new PairReport(pairIndex, first.mode() + "_" + second.mode(),
                        legacyBlock, shadowBlock, fullTickOverhead, schedulerOverhead,
                        coordinatorOverhead));
            }
            Double fullTickOverhead = overhead(legacyReport.fullTick().p95Nanos(),
                    shadowReport.fullTick().p95Nanos());
            Double schedulerOverhead = overhead(legacyReport.scheduler().p95Nanos(),
                    shadowReport.scheduler().p95Nanos());
            Double coordinatorOverhead = overhead(legacyReport.coordinator().p95Nanos(),
                    shadowReport.coordinator().p95Nanos());
            // Example: legacy with 2 ticks over 50 ms and shadow with 5 gives 5 >= 2 + 3, which
            // fails the size whatever the p95 numbers show.
            boolean sustainedAttributableTick = shadowReport.ticksAbove50ms() >=
                    legacyReport.ticksAbove50ms() + 3;
            String verdict;
            // FAIL needs sustained slow ticks, or pooled p95 overhead over budget backed by at
            // least 3 of 6 pairs. Pooled full-tick overhead of 7% with only 2 pairs over gives
            // INCONCLUSIVE instead. Coordinator overhead is reported but never affects the
            // verdict.
            if (sustainedAttributableTick ||
                    (aboveBudget(fullTickOverhead) &&
                            fullTickPairsAboveBudget >= 3) ||
                    (aboveBudget(schedulerOverhead) &&
                            schedulerPairsAboveBudget >= 3)) {
                verdict = "FAIL";
            } else if (aboveBudget(fullTickOverhead) || aboveBudget(schedulerOverhead)) {
                verdict = "INCONCLUSIVE";
            } else {
                verdict = "PASS";
            }
            return new SizeReport(memberCount,
                    memberCount / 4,
                    legacyReport, shadowReport, pairs, fullTickOverhead, schedulerOverhead,
                    coordinatorOverhead, fullTickPairsAboveBudget,
                    schedulerPairsAboveBudget, coordinatorPairsAboveBudget,
                    400,
                    100,
                    6,
                    sustainedAttributableTick, verdict);
        }

        private BlockReport block(int pairIndex, int slotIndex) {
            // Linear search over the size's blocks, returning the first match for the pair and
            // slot.
            return blocks.stream()
                    .filter(block -> block.pairIndex() == pairIndex &&
                            block.slotIndex() == slotIndex)
                    .findFirst()
                    .orElseThrow();
        }
    }

    /**
     * One FAIL wins and stops the loop. INCONCLUSIVE holds unless a later size fails. PASS needs
     * every size to pass, and an empty list also yields PASS.
     */
    private static BenchmarkReport buildReport(List<SizeAccumulator> accumulators) {
        List<SizeReport> sizes = accumulators.stream().map(SizeAccumulator::report).toList();
        String verdict = "PASS";
        for (SizeReport size : sizes) {
            if ("FAIL".equals(size.verdict())) {
                verdict = "FAIL";
                break;
            }
            if ("INCONCLUSIVE".equals(size.verdict())) {
                verdict = "INCONCLUSIVE";
            }
        }
        return new BenchmarkReport(1, "full-server-tick-commander-scheduler-v1",
                Instant.now().toString(), verdict,
                400,
                600,
                6,
                5.0,
                50_000_000L,
                "TeamManager commander queue, four mobs per squad, no-AI deterministic entities",
                sizes, null);
    }

    private static Double overhead(long baselineNanos, long candidateNanos) {
        double value = DirectiveFullTickBenchmarkModel.overheadPercent(baselineNanos,
                candidateNanos);
        // Non-finite results become null. Gson omits null fields by default, so such values are
        // missing from the JSON, and aboveBudget treats them as over.
        return Double.isFinite(value) ? value : null;
    }

    /**
     * Missing overhead counts against shadow; exactly 5.0 percent is still within budget.
     */
    private static boolean aboveBudget(Double value) {
        return value == null ||
                value > 5.0;
    }

    private static Path projectPath(String relative) {
        String projectDir = System.getProperty(PROJECT_DIR_PROPERTY, ".");
        // normalize collapses segments such as "./" or "../" in the joined path.
        return Path.of(projectDir).resolve(relative).normalize();
    }

    /**
     * One tick's scheduler time, watchdog coordinator time and accepted proposal count, as taken
     * from TickTimingSink.endTick.
     */
    private record TickCoordinatorSample(long schedulerNanos, long durationNanos, int proposalCount) {}

    /**
     * Sums all collectors. Values of zero or less, such as -1 when a collector does not define a
     * count or time, are skipped. Index 0 holds collections and index 1 holds milliseconds.
     */
    private static long[] gcSnapshot() {
        long collections = 0L;
        long timeMillis = 0L;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long c = bean.getCollectionCount();
            long t = bean.getCollectionTime();
            if (c > 0L) {
                collections += c;
            }
            if (t > 0L) {
                timeMillis += t;
            }
        }
        return new long[] {collections, timeMillis};
    }

    /**
     * Result of one 100-tick block, with GC deltas covering its warmup too.
     */
    private record BlockReport(int pairIndex,
                               int slotIndex,
                               String mode,
                               DirectiveFullTickBenchmarkModel.Stats fullTick,
                               DirectiveFullTickBenchmarkModel.Stats scheduler,
                               DirectiveFullTickBenchmarkModel.Stats coordinator,
                               long proposalCount,
                               long gcCollections,
                               long gcTimeMillis) {}

    /**
     * Legacy and shadow blocks of one pair with their p95 overheads; null means the overhead was
     * not finite.
     */
    private record PairReport(int pairIndex,
                              String order,
                              BlockReport legacy,
                              BlockReport shadow,
                              Double fullTickP95OverheadPercent,
                              Double schedulerP95OverheadPercent,
                              Double coordinatorP95OverheadPercent) {}

    /**
     * Holds raw per-tick samples as well as stats, so the JSON carries up to 600 values per series
     * for each mode.
     */
    private record ModeReport(String mode,
                              long[] fullTickSamples,
                              DirectiveFullTickBenchmarkModel.Stats fullTick,
                              long[] schedulerSamples,
                              DirectiveFullTickBenchmarkModel.Stats scheduler,
                              long[] coordinatorSamples,
                              DirectiveFullTickBenchmarkModel.Stats coordinator,
                              long[] proposalsPerTick,
                              long totalProposals,
                              int ticksAbove50ms) {}

    /**
     * Per-size result; the three pair counts come from the six pairs, and verdict follows
     * SizeAccumulator.report's rules.
     */
    private record SizeReport(int memberCount,
                              int squadCount,
                              ModeReport legacy,
                              ModeReport shadow,
                              List<PairReport> pairs,
                              Double fullTickP95OverheadPercent,
                              Double schedulerP95OverheadPercent,
                              Double coordinatorP95OverheadPercent,
                              int fullTickPairsAboveBudget,
                              int schedulerPairsAboveBudget,
                              int coordinatorPairsAboveBudget,
                              int warmupTicksPerBlock,
                              int measuredTicksPerBlock,
                              int pairCount,
                              boolean sustainedAttributableTick,
                              String verdict) {}

    /**
     * Top-level JSON document. failureReason is null for a finished run and set only by
     * buildFailureReport. maxP95OverheadPercent and sustainedTickNanos record the 5 percent and 50
     * ms limits used.
     */
    private record BenchmarkReport(int schemaVersion,
                                   String workloadVersion,
                                   String generatedAt,
                                   String verdict,
                                   int warmupTicksPerBlock,
                                   int measuredTicksPerMode,
                                   int pairCount,
                                   double maxP95OverheadPercent,
                                   long sustainedTickNanos,
                                   String scheduler,
                                   List<SizeReport> sizes,
                                   String failureReason) {}
}
