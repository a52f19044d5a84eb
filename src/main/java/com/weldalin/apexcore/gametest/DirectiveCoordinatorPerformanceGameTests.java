/*
 * Runs a live-server benchmark that submits a fixed set of MARCH and RETREAT directive requests to
 * TeamDirectiveCoordinator under LEGACY and SHADOW authority, then writes the timings as
 * pretty-printed JSON. The single GameTest method calls runBenchmark, which calls measureSize once
 * per team size. measureSize prepares a team of Pillagers and runs warmup and measured pairs of
 * samples through runSample, and the team is reset before each sample. runSample times four
 * phases, reads diagnostics and checks what each mode must produce. percentile, summarize and
 * steadyOverheadPct then turn the measured lists into the report types. The diagnostics buffers
 * and the ShadowExecutionObserver test override are static, so each sample clears them before and
 * after its timed submits.
 */
package com.weldalin.apexcore.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.management.ThreadMXBean;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamDirectiveCoordinator;
import com.weldalin.apexcore.team.TeamDirectiveDiagnostics;
import com.weldalin.apexcore.team.TeamDirectiveOutcome;
import com.weldalin.apexcore.team.TeamDirectiveRequest;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.execution.AuthorityMode;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Live-server GameTest benchmark for TeamDirectiveCoordinator.
 *
 * It runs the same deterministic MARCH/RETREAT proposal workload through:
 * - LEGACY authority, where no shadow diagnostics are collected
 * - SHADOW authority, where the coordinator records shadow diagnostics
 *
 * Warmup pairs are executed and discarded. Pairs alternate which mode runs first, and the order is recorded in the report.
 * The benchmark writes a structured JSON artifact.
 */
@GameTestHolder("apexcore")
@PrefixGameTestTemplate(false)
public final class DirectiveCoordinatorPerformanceGameTests {
    /**
     * Shared by every report write; pretty printing only changes layout, and Gson serializes the
     * private fields of the report classes below by name, so those field names are the JSON keys.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Team sizes, measured in this order; each size gets its own team id, member count and
     * workload length, and the test checks that the report holds exactly this many entries.
     */
    private static final int[] SIZES = new int[]{16, 32, 64};
    /**
     * These pairs run before measurement and their results are discarded; because the count is
     * even, the measured pairs still start with LEGACY first.
     */
    private static final int WARMUP_PAIRS = 8;
    /**
     * With 64 measured pairs, each mode gets 64 coordinator samples per size, so p95 is the 61st
     * sorted value and p99 is the largest.
     */
    private static final int MEASURED_PAIRS = 64;
    /**
     * A relative path, resolved against the working directory of the server process; its parent
     * directories are created before writing.
     */
    private static final String REPORT_FILE = "build/reports/performance/directive-coordinator-live-benchmark.json";
    /**
     * Only copied into the report as a record of how the run is launched.
     */
    private static final String GRADLE_COMMAND = ".\\gradlew.bat runGameTestServer --rerun-tasks --no-daemon";
    /**
     * Each size uses team id BASE_TEAM_ID plus the size, giving 24016, 24032 and 24064, so the
     * three scenarios never share a team.
     */
    private static final int BASE_TEAM_ID = 24000;
    /**
     * A separate one-member team outside the workload; every reset checks that its member still
     * maps to this id.
     */
    private static final int UNRELATED_TEAM_ID = 24999;
    /**
     * Written into the report so readers can tell JSON layouts apart; the key names come from the
     * report class fields.
     */
    private static final int REPORT_SCHEMA_VERSION = 2;
    /**
     * Written into the report alongside the percentile choice.
     */
    private static final long SUSTAINED_SAMPLE_LIMIT_NANOS = 50_000_000L;
    /**
     * The percentile behind the headline coordinator, allocation and phase figures, and behind the
     * overhead ratio.
     */
    private static final int PERCENTILE_INDEX = 95;

    private DirectiveCoordinatorPerformanceGameTests() {}

    /**
     * Benchmarks all three sizes and writes the JSON report. It then checks that the file exists,
     * is non-empty and covers SIZES.length workloads before calling helper.m_177412_. An
     * IOException from creating the directories or writing the file propagates out of the test.
     */
    @GameTest(
            templateNamespace = "apexcore",
            m_177046_ = "flank_parallel_cover",
            m_177042_ = 800
    )
    public static void writeLiveCoordinatorBenchmarkReport(final GameTestHelper helper) throws IOException {
        final Path output = Path.of(REPORT_FILE);
        // Creating the directories first lets writeString succeed on a fresh build tree.
        Files.createDirectories(output.getParent());

        final BenchmarkReport report = runBenchmark(helper);
        Files.writeString(output, GSON.toJson(report), StandardCharsets.UTF_8);

        helper.m_246336_(Files.exists(output), "benchmark report should be written");
        helper.m_246336_(Files.size(output) > 0L, "benchmark report should not be empty");
        // Compares against SIZES.length, which is three here, matching the message text.
        helper.m_246336_(report.sizes.size() == SIZES.length, "report should cover 16/32/64 workloads");
        helper.m_177412_();
    }

    /**
     * Measures each size in SIZES order and wraps the results with JVM and OS properties read when
     * the report is built; each property falls back to unknown when it is absent.
     */
    private static BenchmarkReport runBenchmark(final GameTestHelper helper) {
        final List<SizeReport> sizes = new ArrayList<>();
        for (final int size : SIZES) {
            sizes.add(measureSize(helper, size));
        }

        return new BenchmarkReport(
            REPORT_SCHEMA_VERSION,
                "live-server-coordinator-v2",
                Instant.now().toString(),
                System.getProperty("java.vendor", "unknown"),
                System.getProperty("java.version", "unknown"),
                System.getProperty("java.runtime.version", "unknown"),
                System.getProperty("java.vm.name", "unknown"),
                System.getProperty("os.name", "unknown"),
                System.getProperty("os.arch", "unknown"),
                Runtime.getRuntime().availableProcessors(),
                GRADLE_COMMAND,
                allocationSupport(),
                PERCENTILE_INDEX,
                SUSTAINED_SAMPLE_LIMIT_NANOS,
                sizes
        );
    }

    /**
     * Builds one scenario for the size and runs WARMUP_PAIRS plus MEASURED_PAIRS pairs of LEGACY
     * and SHADOW samples on it. Only the measured pairs are kept, split by mode into per-phase
     * lists.
     */
    private static SizeReport measureSize(final GameTestHelper helper, final int size) {
        // Preparation sits outside the try; from here on, the finally block tears the scenario
        // down even when measurement throws.
        final Scenario scenario = prepareScenario(helper, size);
        try {
            final List<PairOrder> pairOrders = new ArrayList<>();
            final List<Long> legacyCoordinator = new ArrayList<>();
            final List<Long> shadowCoordinator = new ArrayList<>();
            final List<Long> legacySetup = new ArrayList<>();
            final List<Long> shadowSetup = new ArrayList<>();
            final List<Long> legacySnapshot = new ArrayList<>();
            final List<Long> shadowSnapshot = new ArrayList<>();
            final List<Long> legacyCleanup = new ArrayList<>();
            final List<Long> shadowCleanup = new ArrayList<>();
            final List<Long> legacyAlloc = new ArrayList<>();
            final List<Long> shadowAlloc = new ArrayList<>();
            final List<Sample> rawSamples = new ArrayList<>();

            // One workload per size, built once and reused by every sample, so both modes submit
            // identical requests.
            final List<Proposal> workload = workloadFor(size);
            // 8 warmup pairs plus 64 measured pairs give 72 pairs, that is 144 samples per size.
            final int totalPairs = WARMUP_PAIRS + MEASURED_PAIRS;
            for (int pair = 0; pair < totalPairs; pair++) {
                // Even pairs run LEGACY then SHADOW and odd pairs run the reverse, so pair 9, for
                // example, runs SHADOW first; alternating spreads any first-run advantage across
                // both modes.
                final boolean legacyFirst = (pair & 1) == 0;
                // Warmup pairs are recorded here too, so pairOrders has 72 entries while
                // rawSamples holds only the 128 measured samples.
                final PairOrder order = new PairOrder(pair, legacyFirst ? "LEGACY_SHADOW" : "SHADOW_LEGACY");
                pairOrders.add(order);

                final Sample first = runSample(helper, scenario, workload, legacyFirst ? AuthorityMode.LEGACY : AuthorityMode.SHADOW);
                final Sample second = runSample(helper, scenario, workload, legacyFirst ? AuthorityMode.SHADOW : AuthorityMode.LEGACY);

                // Pairs 0 through 7 still reset, submit and run their checks, but their numbers
                // are dropped.
                if (pair >= WARMUP_PAIRS) {
                    captureMeasured(first, rawSamples, legacyCoordinator, shadowCoordinator, legacySetup, shadowSetup, legacySnapshot, shadowSnapshot, legacyCleanup, shadowCleanup, legacyAlloc, shadowAlloc);
                    captureMeasured(second, rawSamples, legacyCoordinator, shadowCoordinator, legacySetup, shadowSetup, legacySnapshot, shadowSnapshot, legacyCleanup, shadowCleanup, legacyAlloc, shadowAlloc);
                }
            }

            final Summary legacy = summarize("LEGACY", legacyCoordinator, legacySetup, legacySnapshot, legacyCleanup, legacyAlloc);
            final Summary shadow = summarize("SHADOW", shadowCoordinator, shadowSetup, shadowSnapshot, shadowCleanup, shadowAlloc);
            // overheadPct compares the two p95 coordinator times of this size.
            return new SizeReport(size, workload.size(), pairOrders, legacy, shadow, rawSamples, steadyOverheadPct(legacyCoordinator, shadowCoordinator));
        } finally {
            teardownScenario(scenario);
        }
    }

    /**
     * Appends the sample to rawSamples and its four phase timings to the lists for its mode; any
     * mode string other than LEGACY goes to the shadow lists.
     */
    private static void captureMeasured(
            final Sample sample,
            final List<Sample> rawSamples,
            final List<Long> legacyCoordinator,
            final List<Long> shadowCoordinator,
            final List<Long> legacySetup,
            final List<Long> shadowSetup,
            final List<Long> legacySnapshot,
            final List<Long> shadowSnapshot,
            final List<Long> legacyCleanup,
            final List<Long> shadowCleanup,
            final List<Long> legacyAlloc,
            final List<Long> shadowAlloc
    ) {
        rawSamples.add(sample);

        if (sample.mode.equals("LEGACY")) {
            legacyCoordinator.add(sample.coordinatorNs);
            legacySetup.add(sample.setupNs);
            legacySnapshot.add(sample.snapshotNs);
            legacyCleanup.add(sample.cleanupNs);
            // A null delta means allocation could not be measured, so allocation lists can be
            // shorter than timing lists, down to empty.
            if (sample.allocationDeltaBytes != null) {
                legacyAlloc.add(sample.allocationDeltaBytes);
            }
        } else {
            shadowCoordinator.add(sample.coordinatorNs);
            shadowSetup.add(sample.setupNs);
            shadowSnapshot.add(sample.snapshotNs);
            shadowCleanup.add(sample.cleanupNs);
            if (sample.allocationDeltaBytes != null) {
                shadowAlloc.add(sample.allocationDeltaBytes);
            }
        }
    }

    /**
     * Produces one sample in five steps. It resets the team (timed as setup), submits every
     * workload request under the given mode (timed as coordinator), reads diagnostics (timed as
     * snapshot), and clears the override and diagnostics (timed as cleanup). Last, it checks the
     * counts each mode must produce.
     */
    private static Sample runSample(final GameTestHelper helper, final Scenario scenario, final List<Proposal> workload, final AuthorityMode mode) {
        long t0 = System.nanoTime();
        resetScenarioState(scenario, helper);
        final long setupNs = System.nanoTime() - t0;
        // The reset replaces every member, so the actor is looked up again for this sample.
        final Pillager leader = currentLeader(scenario);
        helper.m_246336_(leader != null, "benchmark team should keep a member leader after reset");

        // Diagnostics and shadow buffers are static, so they are cleared before the override is
        // set; otherwise records from the previous sample would leak into this sample's counts.
        TeamDirectiveDiagnostics.clear();
        ShadowExecutionObserver.clearShadowBuffers();
        // The second argument is true only for SHADOW, so LEGACY samples run with it false.
        ShadowExecutionObserver.setTestOverride(mode, mode == AuthorityMode.SHADOW);

        // Taking this reading before the timed loop means the allocation delta spans the submits,
        // the snapshot and the cleanup, all on the current thread.
        final long allocBeforeBytes = allocationBytes();
        int nullOutcomes = 0;
        final long coordinatorStart = System.nanoTime();
        for (final Proposal proposal : workload) {
            // Each proposal is rebuilt with the freshly resolved leader as actor, so the cost of
            // that rebuild falls inside the coordinator time.
            final TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submit(proposal.request(leader));
            // Null outcomes are counted in both modes but checked only in SHADOW.
            if (outcome == null) {
                nullOutcomes++;
            }
        }

        // The clock stops here, so coordinator time covers the submits alone in both modes.
        final long coordinatorNs = System.nanoTime() - coordinatorStart;
        // Counts and maps are copied into a snapshot so the checks below still see them after
        // cleanup clears the diagnostics.
        final long snapshotStart = System.nanoTime();
        final DiagnosticsSnapshot diagnostics = new DiagnosticsSnapshot(
                TeamDirectiveDiagnostics.totalRecords(),
                TeamDirectiveDiagnostics.droppedRecords(),
                TeamDirectiveDiagnostics.recent().size(),
                TeamDirectiveDiagnostics.surfaceCounts(),
                TeamDirectiveDiagnostics.reasonCounts()
        );
        final long snapshotNs = System.nanoTime() - snapshotStart;

        final long cleanupStart = System.nanoTime();
        ShadowExecutionObserver.clearTestOverride();
        TeamDirectiveDiagnostics.clear();
        final long cleanupNs = System.nanoTime() - cleanupStart;
        final long allocAfterBytes = allocationBytes();

        // Checks read the snapshot after the allocation reading, so neither timings nor allocation
        // deltas include them. In LEGACY any stray record leaves a non-zero count.
        if (mode == AuthorityMode.LEGACY) {
            helper.m_246336_(diagnostics.records == 0L, "LEGACY must not record shadow diagnostics");
            helper.m_246336_(diagnostics.dropped == 0L, "LEGACY must not drop diagnostics");
            helper.m_246336_(diagnostics.recentSize == 0, "LEGACY must not retain shadow diagnostics");
        }

        if (mode == AuthorityMode.SHADOW) {
            helper.m_246336_(nullOutcomes == 0, "SHADOW sample should produce an outcome");
            // A SHADOW sample must leave exactly one record per proposal, for example 32 records
            // for the 32-member size.
            helper.m_246336_(diagnostics.records == workload.size(), "SHADOW records should match the deterministic proposal workload");
            helper.m_246336_(diagnostics.dropped == 0L, "SHADOW sample should stay within bounded retention");
            helper.m_246336_(diagnostics.recentSize <= TeamDirectiveDiagnostics.RECENT_LIMIT, "recent retention must remain bounded");
        }

        // The allocation delta is null when either reading is the -1 marker from allocationBytes.
        return new Sample(
                mode.name(),
                setupNs,
                coordinatorNs,
                snapshotNs,
                cleanupNs,
                allocBeforeBytes >= 0L && allocAfterBytes >= 0L ? Long.valueOf(allocAfterBytes - allocBeforeBytes) : null,
                diagnostics
        );
    }

    /**
     * The current member whose UUID matches the team's leader, or null when none matches.
     */
    private static Pillager currentLeader(final Scenario scenario) {
        for (final Pillager member : scenario.members) {
            // The leader UUID is looked up again for each member compared; when no member matches,
            // null comes back and the caller's leader check receives false.
            if (member.m_20148_().equals(TeamManager.getLeaderUUID(scenario.teamId))) {
                return member;
            }
        }
        return null;
    }

    /**
     * Clears the team's orders, then works slot by slot. A still-present member is unassigned and
     * passed to m_146870_, and a replacement is obtained at the same grid position and assigned to
     * the team, so members stay aligned by index.
     */
    private static void resetScenarioState(final Scenario scenario, final GameTestHelper helper) {
        // Orders left by the previous sample's submits are cleared, so every sample starts from
        // the same order state.
        TeamOrders.clear(scenario.teamId);
        for (int i = 0; i < scenario.members.size(); i++) {
            final Pillager member = scenario.members.get(i);
            // A null slot, or one for which m_213877_ returns true, skips the unassign step but is
            // still replaced.
            if (member != null && !member.m_213877_()) {
                TeamManager.unassign(member);
                member.m_146870_();
            }

            // Position 1 + i%4, 2, 1 + i/4 lays members out four per row; member 5 goes to 2, 2,
            // 2, the same spot it had during preparation.
            final Pillager replacement = helper.m_177168_(EntityType.f_20513_, 1 + (i % 4), 2, 1 + (i / 4));
            // Any assign result other than INVALID is accepted as joined.
            helper.m_246336_(TeamManager.assignToTeam(null, replacement, scenario.teamId, "live-coordinator-benchmark") != TeamManager.AssignResult.INVALID,
                    "scenario member replacement should join the benchmark team");
            scenario.members.set(i, replacement);
        }

        helper.m_246336_(TeamManager.teamExists(scenario.teamId), "benchmark team should remain available after reset");
        // Confirms that the reset left the separate team created in prepareScenario untouched.
        helper.m_246336_(TeamManager.getTeamId(scenario.unrelatedMember.m_20148_()) == UNRELATED_TEAM_ID, "unrelated team must remain intact");
    }

    /**
     * Unassigns every member and the unrelated member, passes each to m_146870_, then asks
     * TeamManager to remove both teams by id; any Throwable ends the cleanup silently.
     */
    private static void teardownScenario(final Scenario scenario) {
        try {
            for (final Pillager member : scenario.members) {
                TeamManager.unassign(member);
                member.m_146870_();
            }
            TeamManager.unassign(scenario.unrelatedMember);
            scenario.unrelatedMember.m_146870_();
            TeamManager.removeEmptyTeam(scenario.teamId);
            TeamManager.removeEmptyTeam(UNRELATED_TEAM_ID);
        } catch (final Throwable ignored) {
            // Best-effort cleanup only.
        }
    }

    /**
     * Creates size Pillagers on a four-wide grid, assigns member 0 first and checks that it became
     * leader, then assigns the rest. It also adds one Pillager on the unrelated team.
     */
    private static Scenario prepareScenario(final GameTestHelper helper, final int size) {
        final List<Pillager> members = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            members.add(helper.m_177168_(EntityType.f_20513_, 1 + (i % 4), 2, 1 + (i / 4)));
        }

        // Member 0 is assigned before the others, so the leader check right after can expect its
        // UUID.
        final Pillager leader = members.get(0);
        // Matches the team id that workloadFor puts in each request, BASE_TEAM_ID plus the size.
        final int teamId = BASE_TEAM_ID + size;
        helper.m_246336_(TeamManager.assignToTeam(null, leader, teamId, "live-coordinator-benchmark") != TeamManager.AssignResult.INVALID,
                "benchmark leader assignment should succeed");
        helper.m_246336_(leader.m_20148_().equals(TeamManager.getLeaderUUID(teamId)), "benchmark leader should be active");

        for (int i = 1; i < members.size(); i++) {
            helper.m_246336_(TeamManager.assignToTeam(null, members.get(i), teamId, "live-coordinator-benchmark") != TeamManager.AssignResult.INVALID,
                    "benchmark member assignment should succeed");
        }

        // Placed at 8, 2, 8, outside the member grid's x range of 1 to 4.
        final Pillager unrelated = helper.m_177168_(EntityType.f_20513_, 8, 2, 8);
        helper.m_246336_(TeamManager.assignToTeam(null, unrelated, UNRELATED_TEAM_ID, "live-coordinator-benchmark") != TeamManager.AssignResult.INVALID,
                "unrelated team assignment should succeed");

        return new Scenario(teamId, leader, members, unrelated);
    }

    /**
     * Builds size MOB_LEADER requests, MARCH for even indexes and RETREAT for odd ones, with now
     * set to 1000 plus the index; size 16 gives 8 of each, with now running from 1000 to 1015. No
     * actor is set here, because Proposal.request adds the leader per sample.
     */
    private static List<Proposal> workloadFor(final int size) {
        final List<Proposal> proposals = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            final TeamOrders.Order desired = (i & 1) == 0 ? TeamOrders.Order.MARCH : TeamOrders.Order.RETREAT;
            proposals.add(new Proposal(
                    TeamDirectiveRequest.builder(TeamDirectiveRequest.Source.MOB_LEADER, BASE_TEAM_ID + size, desired)
                            .now(1000L + i)
                            .build()
            ));
        }
        return proposals;
    }

    /**
     * Turns one mode's lists into a summary: coordinator p50, p95 and p99; allocation p95, or null
     * when there are no allocation samples; and a phase summary per phase, or null when that list
     * is empty. The raw coordinator list is kept for the report.
     */
    private static Summary summarize(
            final String mode,
            final List<Long> coordinator,
            final List<Long> setup,
            final List<Long> snapshot,
            final List<Long> cleanup,
            final List<Long> allocations
    ) {
        return new Summary(
                mode,
                coordinator,
            percentile(coordinator, 50),
            percentile(coordinator, PERCENTILE_INDEX),
                percentile(coordinator, 99),
            allocations.isEmpty() ? null : Long.valueOf(percentile(allocations, PERCENTILE_INDEX)),
                allocations,
                setup.isEmpty() ? null : phaseSummary(setup),
                snapshot.isEmpty() ? null : phaseSummary(snapshot),
                cleanup.isEmpty() ? null : phaseSummary(cleanup)
        );
    }

    /**
     * Sample count plus the p50, p95 and p99 of one phase's timings.
     */
    private static PhaseSummary phaseSummary(final List<Long> samples) {
        return new PhaseSummary(
                samples.size(),
            percentile(samples, 50),
            percentile(samples, PERCENTILE_INDEX),
                percentile(samples, 99)
        );
    }

    /**
     * Nearest-rank percentile taken on a sorted copy, so the caller's list order stays intact; an
     * empty list gives 0.
     */
    private static long percentile(final List<Long> samples, final int percentile) {
        if (samples.isEmpty()) {
            return 0L;
        }

        final List<Long> copy = new ArrayList<>(samples);
        copy.sort(Long::compare);
        // For 64 samples at p95, rank is ceil(0.95 × 64) = ceil(60.8) = 61; p50 gives 32 and p99
        // gives 64.
        final int rank = (int) Math.ceil((percentile / 100.0d) * copy.size());
        // Rank 61 becomes index 60; clamping keeps p0 at index 0 and any rank past the end at the
        // last element.
        final int index = Math.min(copy.size() - 1, Math.max(0, rank - 1));
        return copy.get(index);
    }

    /**
     * Percent by which the SHADOW p95 coordinator time exceeds the LEGACY p95. For example, 208000
     * ns against 200000 ns gives 4.0, and a faster SHADOW gives a negative number.
     */
    private static double steadyOverheadPct(final List<Long> legacy, final List<Long> shadow) {
        final long legacyP95 = percentile(legacy, PERCENTILE_INDEX);
        final long shadowP95 = percentile(shadow, PERCENTILE_INDEX);
        // A zero LEGACY p95, which an empty list also produces, yields NaN instead of a division
        // by zero.
        if (legacyP95 == 0L) {
            return Double.NaN;
        }
        return (((double) shadowP95 - (double) legacyP95) / (double) legacyP95) * 100.0d;
    }

    /**
     * Whether the platform ThreadMXBean reports per-thread allocation; any Throwable raised while
     * asking counts as unsupported.
     */
    private static boolean allocationSupport() {
        final ThreadMXBean bean = ManagementFactory.getPlatformMXBean(ThreadMXBean.class);
        try {
            return bean != null && bean.isThreadAllocatedMemorySupported();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Bytes allocated so far by the current thread, or -1 when the bean is missing, lacks support
     * or throws.
     */
    private static long allocationBytes() {
        final ThreadMXBean bean = ManagementFactory.getPlatformMXBean(ThreadMXBean.class);
        try {
            if (bean == null || !bean.isThreadAllocatedMemorySupported()) {
                return -1L;
            }
            // Allocation measurement is turned on here when it is off, before the reading is
            // taken.
            if (!bean.isThreadAllocatedMemoryEnabled()) {
                bean.setThreadAllocatedMemoryEnabled(true);
            }
            // Both readings of a sample come from this same thread, which is what makes their
            // difference a per-sample figure.
            return bean.getThreadAllocatedBytes(Thread.currentThread().getId());
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Entities and team id for one size's run; prepareScenario fills it, and resetScenarioState
     * swaps its members in place.
     */
    private static final class Scenario {
        private final int teamId;
        /**
         * Member 0 as assigned during preparation; after a reset, runSample resolves the leader
         * through currentLeader instead.
         */
        private final Pillager leader;
        /**
         * A mutable list that is replaced slot by slot on every reset, so its size stays equal to
         * the team size.
         */
        private final List<Pillager> members;
        private final Pillager unrelatedMember;

        private Scenario(final int teamId, final Pillager leader, final List<Pillager> members, final Pillager unrelatedMember) {
            this.teamId = teamId;
            this.leader = leader;
            this.members = members;
            this.unrelatedMember = unrelatedMember;
        }
    }

    /**
     * Holds a request template without an actor, so the same workload can be reused across resets.
     */
    private static final class Proposal {
        private final TeamDirectiveRequest request;

        private Proposal(final TeamDirectiveRequest request) {
            this.request = request;
        }

        /**
         * Copies source, team id, desired order and now into a new request, with the given leader
         * as actor.
         */
        private TeamDirectiveRequest request(final Pillager leader) {
            return TeamDirectiveRequest.builder(request.source, request.teamId, request.desiredOrder)
                    .actor(leader)
                    .now(request.now)
                    .build();
        }
    }

    /**
     * Records which mode ran first in each pair, warmup pairs included.
     */
    private static final class PairOrder {
        private final int pairIndex;
        private final String order;

        private PairOrder(final int pairIndex, final String order) {
            this.pairIndex = pairIndex;
            this.order = order;
        }
    }

    /**
     * One timed run of the workload in one mode, serialized into rawSamples.
     */
    private static final class Sample {
        private final String mode;
        private final long setupNs;
        private final long coordinatorNs;
        private final long snapshotNs;
        private final long cleanupNs;
        /**
         * Boxed so that null can mark a delta that could not be measured; Gson without
         * serializeNulls leaves such a field out of the JSON.
         */
        private final Long allocationDeltaBytes;
        private final DiagnosticsSnapshot diagnostics;

        private Sample(
                final String mode,
                final long setupNs,
                final long coordinatorNs,
                final long snapshotNs,
                final long cleanupNs,
                final Long allocationDeltaBytes,
                final DiagnosticsSnapshot diagnostics
        ) {
            this.mode = mode;
            this.setupNs = setupNs;
            this.coordinatorNs = coordinatorNs;
            this.snapshotNs = snapshotNs;
            this.cleanupNs = cleanupNs;
            this.allocationDeltaBytes = allocationDeltaBytes;
            this.diagnostics = diagnostics;
        }
    }

    /**
     * Copies of the diagnostic counts, read between the timed submits and the cleanup.
     */
    private static final class DiagnosticsSnapshot {
        private final long records;
        private final long dropped;
        private final int recentSize;
        private final Map<String, Long> surfaces;
        private final Map<String, Long> reasons;

        private DiagnosticsSnapshot(
                final long records,
                final long dropped,
                final int recentSize,
                final Map<String, Long> surfaces,
                final Map<String, Long> reasons
        ) {
            this.records = records;
            this.dropped = dropped;
            this.recentSize = recentSize;
            this.surfaces = surfaces;
            this.reasons = reasons;
        }
    }

    private static final class PhaseSummary {
        private final int sampleCount;
        private final long p50Nanos;
        private final long p95Nanos;
        private final long p99Nanos;

        private PhaseSummary(final int sampleCount, final long p50Nanos, final long p95Nanos, final long p99Nanos) {
            this.sampleCount = sampleCount;
            this.p50Nanos = p50Nanos;
            this.p95Nanos = p95Nanos;
            this.p99Nanos = p99Nanos;
        }
    }

    /**
     * Per-mode results for one size; all times are in nanoseconds.
     */
    private static final class Summary {
        private final String mode;
        private final List<Long> coordinatorSamples;
        private final long p50Nanos;
        private final long p95Nanos;
        private final long p99Nanos;
        private final Long allocationP95Bytes;
        private final List<Long> allocationSamples;
        private final PhaseSummary setup;
        private final PhaseSummary snapshot;
        private final PhaseSummary cleanup;

        private Summary(
                final String mode,
                final List<Long> coordinatorSamples,
                final long p50Nanos,
                final long p95Nanos,
                final long p99Nanos,
                final Long allocationP95Bytes,
                final List<Long> allocationSamples,
                final PhaseSummary setup,
                final PhaseSummary snapshot,
                final PhaseSummary cleanup
        ) {
            this.mode = mode;
            this.coordinatorSamples = coordinatorSamples;
            this.p50Nanos = p50Nanos;
            this.p95Nanos = p95Nanos;
            this.p99Nanos = p99Nanos;
            this.allocationP95Bytes = allocationP95Bytes;
            this.allocationSamples = allocationSamples;
            this.setup = setup;
            this.snapshot = snapshot;
            this.cleanup = cleanup;
        }
    }

    /**
     * One size's entry in the report, keyed in JSON by these field names.
     */
    private static final class SizeReport {
        private final int memberCount;
        private final int workloadSize;
        private final List<PairOrder> pairOrders;
        private final Summary legacy;
        private final Summary shadow;
        private final List<Sample> rawSamples;
        private final double overheadPct;

        private SizeReport(
                final int memberCount,
                final int workloadSize,
                final List<PairOrder> pairOrders,
                final Summary legacy,
                final Summary shadow,
                final List<Sample> rawSamples,
                final double overheadPct
        ) {
            this.memberCount = memberCount;
            this.workloadSize = workloadSize;
            this.pairOrders = pairOrders;
            this.legacy = legacy;
            this.shadow = shadow;
            this.rawSamples = rawSamples;
            this.overheadPct = overheadPct;
        }
    }

    /**
     * Top-level JSON object: run metadata, the settings in use, and one SizeReport per size in
     * SIZES order.
     */
    private static final class BenchmarkReport {
        private final int schemaVersion;
        private final String workloadVersion;
        private final String timestamp;
        private final String javaVendor;
        private final String javaVersion;
        private final String javaRuntimeVersion;
        private final String javaVmName;
        private final String osName;
        private final String osArch;
        private final int availableProcessors;
        private final String gradleCommand;
        private final boolean allocationSupported;
        private final int percentileIndex;
        private final long sustainedSampleLimitNanos;
        private final List<SizeReport> sizes;

        private BenchmarkReport(
                final int schemaVersion,
                final String workloadVersion,
                final String timestamp,
                final String javaVendor,
                final String javaVersion,
            final String javaRuntimeVersion,
                final String javaVmName,
                final String osName,
                final String osArch,
                final int availableProcessors,
                final String gradleCommand,
                final boolean allocationSupported,
            final int percentileIndex,
            final long sustainedSampleLimitNanos,
                final List<SizeReport> sizes
        ) {
            this.schemaVersion = schemaVersion;
            this.workloadVersion = workloadVersion;
            this.timestamp = timestamp;
            this.javaVendor = javaVendor;
            this.javaVersion = javaVersion;
            this.javaRuntimeVersion = javaRuntimeVersion;
            this.javaVmName = javaVmName;
            this.osName = osName;
            this.osArch = osArch;
            this.availableProcessors = availableProcessors;
            this.gradleCommand = gradleCommand;
            this.allocationSupported = allocationSupported;
            this.percentileIndex = percentileIndex;
            this.sustainedSampleLimitNanos = sustainedSampleLimitNanos;
            this.sizes = sizes;
        }
    }
}
