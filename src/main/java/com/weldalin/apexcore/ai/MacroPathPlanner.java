/*
 * Plans and follows multi-segment routes that take a mob toward a target position. It keeps each
 * mob's plan, pending search, recent failure, last request and navigation arbiter in static maps
 * keyed weakly by the mob. Each call first reuses an answer given earlier in the same tick, then
 * drops a plan that has expired, whose target moved more than 8 blocks, or whose retry count
 * reached two. Without a plan it tries a reserved regional route when the arbiter picks a mapped
 * layer, then a path from IntentPlanner, and otherwise runs a MacroAStar search in budgeted slices
 * across ticks. Finished edge lists become typed segments, and the mob is steered to each
 * segment's end until it is within 1.5 blocks horizontally, then on to the next.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.intent.IntentContext;
import com.weldalin.apexcore.ai.intent.IntentPlanner;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.nav.MobTraversalProfile;
import com.weldalin.apexcore.nav.NavEdge;
import com.weldalin.apexcore.nav.NavNode;
import com.weldalin.apexcore.nav.NavResolutionPolicy;
import com.weldalin.apexcore.nav.NavigationArbiter;
import com.weldalin.apexcore.nav.RegionalRoute;
import com.weldalin.apexcore.nav.RegionalRoutePlanner;
import com.weldalin.apexcore.nav.RegionalTrafficCoordinator;
import com.weldalin.apexcore.nav.TacticalWorldRevisionTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Long-horizon macro path planner. Sits above {@link NodeRouter}.
 * Maintains per-mob {@link MacroPlan} state keyed by mob reference.
 *
 * <p>Call {@link #tryDriveTowards} each goal-tick. Returns true if the mob is
 * making progress along a macro plan.
 * Returns false when a local fallback should be used.
 */
public final class MacroPathPlanner {

    private MacroPathPlanner() {}

    // ---- Public types ----

    public enum SegmentKind {
        /** Walk forward on surface — use NodeRouter per-segment. */
        WALK,
        /** Climb via existing StrategicClimbManager. */
        CLIMB,
        /** Fall to a lower surface. */
        FALL,
        /** Long horizontal jump over a gap. */
        GAP_JUMP,
        /** Jump through window/hole. */
        WINDOW
    }

    /**
     * One leg of a plan: kind decides how driveSegment moves the mob, and the plan moves past it
     * once the mob is within 1.5 blocks horizontally of to.
     */
    public static final class Segment {
        public final SegmentKind kind;
        public final Vec3        from;
        public final Vec3        to;
        public final double      estimatedCost;
        public Segment(SegmentKind kind, Vec3 from, Vec3 to, double estimatedCost) {
            this.kind = kind; this.from = from; this.to = to; this.estimatedCost = estimatedCost;
        }
    }

    /** Per-mob macro plan state. */
    static final class MacroPlan {
        final List<Segment> segments;
        final Vec3          originalTarget;
        final long          expiresAt;
        /**
         * True only for plans built from a reserved regional route, so removing such a plan must
         * release the reservation held under the mob's UUID.
         */
        final boolean       regionalReservation;
        /**
         * Index into segments of the leg being driven; only advanceIfArrived moves it forward.
         */
        int  currentIdx        = 0;
        /**
         * Reset to zero on each arrival; isStale treats two or more as stale, so the limit applies
         * to one segment at a time.
         */
        int  segmentRetryCount = 0;

        MacroPlan(List<Segment> segments, Vec3 originalTarget, long createdAt, long ttl) {
            this(segments, originalTarget, createdAt, ttl, false);
        }

        MacroPlan(List<Segment> segments,
                  Vec3 originalTarget,
                  long createdAt,
                  long ttl,
                  boolean regionalReservation) {
            this.segments       = segments;
            this.originalTarget = originalTarget;
            // Absolute expiry tick; e.g. a plan created at tick 1000 with ttl 100 expires at 1100.
            this.expiresAt      = createdAt + ttl;
            this.regionalReservation = regionalReservation;
        }
    }

    /**
     * Plan lifetime in ticks; it is also the lower bound passed into the reservation length, which
     * comes out as max(120, 100) = 120.
     */
    private static final long PLAN_TTL_TICKS = 100L;

    /** Test override for off-screen detection. Null means no override — use real detection. */
    private static volatile Boolean offscreenOracle = null;

    /** Minimum target movement (squared blocks) before replanning is required. */
    private static final double  TARGET_MOVED_THRESHOLD_SQ = 8.0 * 8.0;

    // ---- State ----

    private static final java.util.WeakHashMap<Mob, MacroPlan> STATE =
            new java.util.WeakHashMap<>();
    /**
     * Like STATE, these maps are weak-keyed by mob, so entries vanish once a mob is no longer
     * strongly reachable; WeakHashMap is unsynchronized.
     */
    private static final java.util.WeakHashMap<Mob, NavigationArbiter> ARBITERS =
            new java.util.WeakHashMap<>();
    /**
     * Searches started for a mob that have not finished, resumed on later calls while target and
     * world generation still match.
     */
    private static final java.util.WeakHashMap<Mob, PendingPlanBuild> PENDING_BUILDS =
            new java.util.WeakHashMap<>();
    /**
     * Recent failed builds, used to answer FAILED without replanning until their retry tick.
     */
    private static final java.util.WeakHashMap<Mob, FailedPlanBuild> FAILED_BUILDS =
            new java.util.WeakHashMap<>();
    /**
     * Last computed result per mob with its tick and target, for coalescing repeated calls in one
     * tick.
     */
    private static final java.util.WeakHashMap<Mob, RequestStamp> REQUEST_STAMPS =
            new java.util.WeakHashMap<>();
    private static final long FAILED_RETRY_TICKS = 20L;

    // ---- Public API ----

    public enum DriveResult {
        /**
         * The current segment was driven during this call.
         */
        MOVING,
        /**
         * No planning slice this tick, the search yielded, or a same-tick request named a target
         * more than 8 blocks from the stamped one.
         */
        PENDING,
        /**
         * The regional traffic coordinator refused the route reservation; no failure is cached for
         * this.
         */
        BLOCKED_BY_RESERVATION,
        /**
         * Also returned once a plan's last segment is reached, when off-screen, and during the
         * failure retry delay.
         */
        FAILED
    }

    /**
     * Attempt to drive mob toward target. Returns true if mob is progressing
     * along a macro plan. Returns false while planning is pending, blocked, or failed.
     */
    public static boolean tryDriveTowards(Mob mob, Vec3 target, double speed) {
        return tryDriveTowardsDetailed(mob, target, speed) == DriveResult.MOVING;
    }

    /**
     * Coalesces repeated calls for one mob within a tick and otherwise runs tryDriveInternal,
     * stamping its result with the tick and target.
     */
    public static DriveResult tryDriveTowardsDetailed(Mob mob, Vec3 target, double speed) {
        try {
            // Off-screen detection runs before the null checks, and any throwable it raises is
            // reported as FAILED.
            if (isOffscreen(mob)) return DriveResult.FAILED;
        } catch (Throwable t) {
            return DriveResult.FAILED;
        }
        if (mob == null || mob.m_9236_() == null || target == null) return DriveResult.FAILED;

        // This tick value drives same-tick coalescing, the plan TTL and failure retry times.
        long now = mob.m_9236_().m_46467_();
        RequestStamp previousRequest = REQUEST_STAMPS.get(mob);
        if (previousRequest != null && previousRequest.tick() == now) {
            // Repeated request within the same tick: reuse the earlier result
            PFStats.planningRequestsCoalesced++;
            // A same-tick repeat with a target within squared distance 64 of the stamped one gets
            // the earlier result; a farther one gets PENDING, and since nothing is stamped on this
            // path the first stamp stays for the rest of the tick.
            if (previousRequest.target().m_82557_(target) <= TARGET_MOVED_THRESHOLD_SQ) {
                return previousRequest.result();
            }
            return DriveResult.PENDING;
        }
        DriveResult result = tryDriveInternal(mob, target, speed, now);
        // Only results computed by tryDriveInternal are stamped, so later calls in the same tick
        // never reach the planner.
        REQUEST_STAMPS.put(mob, new RequestStamp(now, target, result));
        return result;
    }

    /**
     * Works in three stages in one call: drop a stale plan, obtain or advance a build, then drive
     * the current segment.
     */
    private static DriveResult tryDriveInternal(Mob mob, Vec3 target, double speed, long now) {
        MacroPlan plan = STATE.get(mob);

        // Check if we need a new plan
        if (plan != null && isStale(plan, target, now)) {
            // Dropping a stale plan also releases any regional reservation it held, before a new
            // build starts below in the same call.
            removePlan(mob);
            plan = null;
        }

        if (plan == null) {
            // The world generation is part of the key for cached failures and pending searches, so
            // a change in it voids both.
            long worldGeneration = TacticalWorldRevisionTracker.generation();
            FailedPlanBuild failed = FAILED_BUILDS.get(mob);
            // A failure for nearly the same target and generation blocks rebuilding until
            // retryAtTick; e.g. a failure at tick 500 makes ticks 500 to 519 return FAILED at once
            // and lets tick 520 try again.
            if (failed != null
                    && failed.matches(target, worldGeneration)
                    && now < failed.retryAtTick()) {
                return DriveResult.FAILED;
            }
            // Once the target moved, the generation changed or the retry tick arrived, the cached
            // failure is discarded so a later failure records a fresh one.
            if (failed != null
                    && (!failed.matches(target, worldGeneration) || now >= failed.retryAtTick())) {
                FAILED_BUILDS.remove(mob);
            }

            PendingPlanBuild pending = PENDING_BUILDS.get(mob);
            // A pending search for an old target or generation is abandoned rather than resumed.
            if (pending != null && !pending.matches(target, worldGeneration)) {
                PENDING_BUILDS.remove(mob);
                pending = null;
            }

            // A planning slice is needed even to start a build, so when the scheduler has none the
            // mob waits with PENDING and keeps any pending search for a later call.
            PathTaskScheduler.PlanningSlice slice =
                    PathTaskScheduler.tryAcquirePlanningSlice(mob.m_9236_());
            if (slice == null) return DriveResult.PENDING;

            if (pending == null) {
                // A build that finishes at once becomes the plan; one that needs a search is
                // stored and then advanced below with this same slice.
                PlanStartResult started = startPlanBuild(mob, target);
                if (started.blockedByReservation()) {
                    return DriveResult.BLOCKED_BY_RESERVATION;
                }
                if (!started.segments().isEmpty()) {
                    plan = new MacroPlan(
                            started.segments(), target, now, PLAN_TTL_TICKS, started.regionalReservation());
                    STATE.put(mob, plan);
                } else if (started.search() != null) {
                    pending = new PendingPlanBuild(target, worldGeneration, started.search());
                    PENDING_BUILDS.put(mob, pending);
                } else {
                    // Neither segments nor a search, as when an IntentPlanner path compacts to
                    // nothing, counts as a failure and starts the retry delay.
                    rememberFailure(mob, target, worldGeneration, now);
                    return DriveResult.FAILED;
                }
            }

            if (plan == null && pending != null) {
                // The search expands nodes up to the slice's node budget and deadline; any status
                // other than PENDING ends it and removes it from PENDING_BUILDS.
                MacroAStar.SearchProgress progress = pending.search().advance(
                        slice.nodeBudget(), slice.deadlineNanos());
                PFStats.planningNodesExpanded += progress.expandedThisStep();
                if (progress.status() == MacroAStar.SearchStatus.PENDING) {
                    PFStats.planningSearchesYielded++;
                    return DriveResult.PENDING;
                }
                PFStats.planningSearchesCompleted++;
                PENDING_BUILDS.remove(mob);
                if (progress.status() != MacroAStar.SearchStatus.FOUND) {
                    rememberFailure(mob, target, worldGeneration, now);
                    return DriveResult.FAILED;
                }
                // Segments from a search carry no regional reservation, so removing this plan
                // never calls release.
                List<Segment> segments = compact(progress.edges(), target);
                if (segments.isEmpty()) {
                    rememberFailure(mob, target, worldGeneration, now);
                    return DriveResult.FAILED;
                }
                plan = new MacroPlan(segments, target, now, PLAN_TTL_TICKS, false);
                STATE.put(mob, plan);
            }
        }

        // A plan with no segment left at currentIdx is removed and reported as FAILED.
        Segment current = plan.currentIdx < plan.segments.size()
                ? plan.segments.get(plan.currentIdx) : null;
        if (current == null) {
            removePlan(mob);
            return DriveResult.FAILED;
        }

        Vec3 mobPos = mob.m_20182_();
        // Reaching the end of the last segment leaves nothing to drive, so a finished plan also
        // returns FAILED, which shouldUseLocalFallback hands to the local fallback.
        if (advanceIfArrived(plan, mobPos)) {
            if (plan.currentIdx >= plan.segments.size()) {
                removePlan(mob);
                return DriveResult.FAILED;
            }
            current = plan.segments.get(plan.currentIdx);
        }

        // If driving fails the plan is removed without caching a failure, so the next call starts
        // a new build.
        if (!driveSegment(mob, current, speed)) {
            removePlan(mob);
            return DriveResult.FAILED;
        }
        return DriveResult.MOVING;
    }

    public static boolean shouldUseLocalFallback(DriveResult result) {
        // Local fallback is only for outright failures. Pending compute
        // slices and reservation waits must keep the mob on the macro route.
        return result == DriveResult.FAILED;
    }

    /**
     * The UUID lookup is guarded, so a throwing lookup only skips releasing the reservation while
     * the plan is still removed.
     */
    private static void removePlan(Mob mob) {
        MacroPlan removed = STATE.remove(mob);
        UUID ownerUuid = null;
        try {
            ownerUuid = mob.m_20148_();
        } catch (Throwable ignored) {}
        releaseReservationForPlan(ownerUuid, removed);
    }

    /**
     * Replaces any earlier cached failure for the mob, with retry tick now plus 20.
     */
    private static void rememberFailure(Mob mob, Vec3 target, long worldGeneration, long now) {
        FAILED_BUILDS.put(mob, new FailedPlanBuild(target, worldGeneration,
                now + FAILED_RETRY_TICKS));
    }

    private static void releaseReservationForPlan(UUID ownerUuid, MacroPlan removed) {
        // Release happens only for plans built from a reserved regional route, and any throwable
        // from the coordinator is swallowed.
        if (ownerUuid != null && removed != null && removed.regionalReservation) {
            try {
                RegionalTrafficCoordinator.release(ownerUuid);
            } catch (Throwable ignored) {}
        }
    }

    // ---- Stale check ----

    private static boolean isStale(MacroPlan plan, Vec3 newTarget, long now) {
        // Checked in order: a plan expiring at 1100 is stale from tick 1101; a target 9 blocks
        // away (81 > 64) is stale while one 8 blocks away (64) is not; two or more retries are
        // stale.
        if (now > plan.expiresAt) return true;
        if (plan.originalTarget.m_82557_(newTarget) > TARGET_MOVED_THRESHOLD_SQ) return true;
        if (plan.segmentRetryCount >= 2) return true;
        return false;
    }

    // ---- Records ----

    private record RequestStamp(long tick, Vec3 target, DriveResult result) {}

    /**
     * An in-progress MacroAStar search together with the target and world generation it was
     * started for.
     */
    private record PendingPlanBuild(Vec3 target,
                                    long worldGeneration,
                                    MacroAStar.SearchSession search) {
        /**
         * Matches only when the generation is equal and the stored target is within squared
         * distance 64 of the requested one.
         */
        private boolean matches(Vec3 requestedTarget, long requestedGeneration) {
            return worldGeneration == requestedGeneration
                    && target.m_82557_(requestedTarget) <= TARGET_MOVED_THRESHOLD_SQ;
        }
    }

    /**
     * A cached failed build; retryAtTick is the first tick at which a matching request may build
     * again.
     */
    private record FailedPlanBuild(Vec3 target, long worldGeneration, long retryAtTick) {
        private boolean matches(Vec3 requestedTarget, long requestedGeneration) {
            return worldGeneration == requestedGeneration
                    && target.m_82557_(requestedTarget) <= TARGET_MOVED_THRESHOLD_SQ;
        }
    }

    /**
     * Outcome of starting a build: at most one of nonempty segments, a blocked flag or a search
     * session is set, and none for a finished path that compacted to nothing.
     */
    private record PlanStartResult(List<Segment> segments,
                                   boolean regionalReservation,
                                   boolean blockedByReservation,
                                   MacroAStar.SearchSession search) {
        private static PlanStartResult completed(List<Segment> segments, boolean regionalReservation) {
            // List.copyOf gives an unmodifiable copy, so later changes to the source list do not
            // reach the plan.
            return new PlanStartResult(List.copyOf(segments), regionalReservation, false, null);
        }

        private static PlanStartResult pending(MacroAStar.SearchSession search) {
            return new PlanStartResult(List.of(), false, false, search);
        }

        private static PlanStartResult blocked() {
            return new PlanStartResult(List.of(), false, true, null);
        }
    }

    // ---- Plan building ----

    private static PlanStartResult startPlanBuild(Mob mob, Vec3 target) {
        // The goal cell floors each target component, so a component of -0.5 maps to -1 rather
        // than 0.
        net.minecraft.core.BlockPos start = mob.m_20183_();
        net.minecraft.core.BlockPos goal = new net.minecraft.core.BlockPos(
                (int) Math.floor(target.f_82479_),
                (int) Math.floor(target.f_82480_),
                (int) Math.floor(target.f_82481_));

        NavResolutionPolicy.Layer mappedLayer = selectedMappedLayer(mob, target);
        // Any layer other than IMMEDIATE tries a regional route first; a refused reservation stops
        // the build, while no route falls through to the local planners.
        if (mappedLayer != NavResolutionPolicy.Layer.IMMEDIATE) {
            RegionalPlanAttempt regional = tryBuildRegionalPlan(mob, target, mappedLayer);
            if (regional.blockedByReservation()) {
                return PlanStartResult.blocked();
            }
            if (!regional.segments().isEmpty()) {
                return PlanStartResult.completed(regional.segments(), true);
            }
        }

        IntentContext ctx = IntentPlanner.buildContext(mob, target, true, false);
        IntentPlanner.PlannerSelection sel = IntentPlanner.selectPlanner(mob, start, goal, ctx);

        // Only an INTENT_ASTAR selection that carries edges gives a finished path here.
        if (sel.kind() == IntentPlanner.PlannerKind.INTENT_ASTAR && sel.edges() != null) {
            List<WalkabilityGraph.GraphEdge> edges = sel.edges();
            return PlanStartResult.completed(compact(edges, target), false);
        }
        // Otherwise a resumable MacroAStar session is created, which tryDriveInternal advances in
        // slices across ticks.
        return PlanStartResult.pending(new MacroAStar.SearchSession(mob, start, goal, 32, 512, 4));
    }

    private static NavResolutionPolicy.Layer selectedMappedLayer(Mob mob, Vec3 target) {
        try {
            Vec3 pos = mob.m_20182_();
            double dx = pos.f_82479_ - target.f_82479_;
            double dz = pos.f_82481_ - target.f_82481_;
            // The horizontal distance is passed squared and the vertical one as an absolute value;
            // e.g. a mob at x 0, z 0 and a target at x 30, z 40 gives 2500.
            double horizontalDistanceSq = dx * dx + dz * dz;
            double verticalDeltaAbs = Math.abs(pos.f_82480_ - target.f_82480_);
            // Without a value from m_9236_() the arbiter is given tick 0.
            long now = mob.m_9236_() == null ? 0L : mob.m_9236_().m_46467_();
            return arbiterFor(mob).select(
                    horizontalDistanceSq,
                    verticalDeltaAbs,
                    regionalDistanceThreshold(),
                    now);
        } catch (Throwable ignored) {
            // Any throwable selects IMMEDIATE, which skips regional routing for this build.
            return NavResolutionPolicy.Layer.IMMEDIATE;
        }
    }

    private static NavigationArbiter arbiterFor(Mob mob) {
        // One arbiter per mob is created on first use and kept, so the successes and failures
        // recorded on it stay with that mob.
        return ARBITERS.computeIfAbsent(mob, ignored -> new NavigationArbiter());
    }

    private static double regionalDistanceThreshold() {
        // The configured long-distance threshold, or 32 if reading it throws, is clamped to at
        // least 4; e.g. a configured 2 becomes 4.
        double threshold;
        try {
            threshold = TeamConfig.COMMON.longDistanceThreshold.get();
        } catch (Throwable ignored) {
            threshold = 32.0;
        }
        return Math.max(4.0, threshold);
    }

    private static RegionalPlanAttempt tryBuildRegionalPlan(Mob mob, Vec3 target, NavResolutionPolicy.Layer layer) {
        try {
            // The registered route graph is looked up by this dimension key string together with
            // the mob's traversal profile.
            String dimensionKey = mob.m_9236_().m_46472_().m_135782_().toString();
            MobTraversalProfile profile = MobTraversalProfile.from(mob);
            return RegionalRoutePlanner.routeRegisteredGraph(
                            dimensionKey, mob.m_20182_(), target, profile)
                    .map(route -> {
                        // A found route counts as a success for the layer before reserving, so a
                        // later refused reservation is not recorded as a layer failure.
                        arbiterFor(mob).recordSuccess(layer);
                        return reserveRegionalRoute(
                                mob.m_20148_(), route, mob.m_9236_().m_46467_(), target);
                    })
                    .orElseGet(() -> {
                        // No route records a failure for the layer at the current tick.
                        arbiterFor(mob).recordFailure(layer, mob.m_9236_().m_46467_());
                        return RegionalPlanAttempt.noRoute();
                    });
        } catch (Throwable ignored) {
            // After any throwable it still tries to record a layer failure, at tick 0 when there
            // is no value to read the tick from, and ignores a throwable from that too.
            try {
                long now = mob == null || mob.m_9236_() == null ? 0L : mob.m_9236_().m_46467_();
                arbiterFor(mob).recordFailure(layer, now);
            } catch (Throwable ignoredFailure) {
                // Best-effort fallback policy.
            }
            return RegionalPlanAttempt.noRoute();
        }
    }

    private static RegionalPlanAttempt reserveRegionalRoute(UUID ownerUuid,
                                                             RegionalRoute route,
                                                             long now,
                                                             Vec3 target) {
        // Tracks whether a reservation is held, so a throwable after it was taken still releases
        // it.
        boolean reserved = false;
        try {
            // The reservation lasts max(120, 100) = 120 ticks, longer than the 100-tick plan
            // lifetime.
            boolean accepted = RegionalTrafficCoordinator.tryReserve(
                    ownerUuid, route, now, Math.max(120, (int) PLAN_TTL_TICKS)).accepted();
            // A refused reservation is reported as blocked, which tryDriveInternal returns as
            // BLOCKED_BY_RESERVATION.
            if (!accepted) return RegionalPlanAttempt.blocked();
            reserved = true;
            List<Segment> segments = fromRegionalRoute(route, target);
            // A route that converts to no segments gives back its reservation and counts as no
            // route.
            if (segments.isEmpty()) {
                RegionalTrafficCoordinator.release(ownerUuid);
                reserved = false;
                return RegionalPlanAttempt.noRoute();
            }
            return RegionalPlanAttempt.reserved(segments);
        } catch (Throwable ignored) {
            if (reserved) {
                RegionalTrafficCoordinator.release(ownerUuid);
            }
            return RegionalPlanAttempt.noRoute();
        }
    }

    /**
     * Nonempty segments on success; otherwise empty, with the blocked flag telling a refused
     * reservation apart from no route.
     */
    record RegionalPlanAttempt(List<Segment> segments, boolean blockedByReservation) {
        private static RegionalPlanAttempt noRoute() {
            return new RegionalPlanAttempt(List.of(), false);
        }

        private static RegionalPlanAttempt blocked() {
            return new RegionalPlanAttempt(List.of(), true);
        }

        private static RegionalPlanAttempt reserved(List<Segment> segments) {
            return new RegionalPlanAttempt(List.copyOf(segments), false);
        }
    }

    private static boolean advanceIfArrived(MacroPlan plan, Vec3 mobPos) {
        // Returns false without changes once every segment has been passed.
        if (plan.currentIdx >= plan.segments.size()) return false;
        Segment s = plan.segments.get(plan.currentIdx);
        double dx = s.to.f_82479_ - mobPos.f_82479_;
        double dz = s.to.f_82481_ - mobPos.f_82481_;
        // Only horizontal distance is compared, so a climb or fall counts as reached within 1.5
        // blocks horizontally at any height; e.g. dx 1 and dz 1 give about 1.41 and advance, while
        // dx 1.5 and dz 0 do not.
        double horiz = Math.sqrt(dx * dx + dz * dz);
        if (horiz < 1.5) {
            plan.currentIdx++;
            plan.segmentRetryCount = 0;
            return true;
        }
        return false;
    }

    // ---- Per-segment driving ----

    private static boolean driveSegment(Mob mob, Segment seg, double speed) {
        // WALK, FALL, GAP_JUMP and WINDOW are all driven the same way: NodeRouter gives a waypoint
        // toward seg.to and the boolean from NavLimiter.maybeMoveTo is the result, with any
        // throwable giving false.
        return switch (seg.kind) {
            case WALK, FALL -> {
                // Use NodeRouter per-segment with waypoint target
                try {
                    Vec3 wp = NodeRouter.getWaypointOrFallback(mob, seg.to);
                    yield NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
                } catch (Throwable ignored) { yield false; }
            }
            case GAP_JUMP -> {
                try {
                    Vec3 wp = NodeRouter.getWaypointOrFallback(mob, seg.to);
                    yield NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
                } catch (Throwable ignored) { yield false; }
            }
            case WINDOW -> {
                try {
                    Vec3 wp = NodeRouter.getWaypointOrFallback(mob, seg.to);
                    yield NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
                } catch (Throwable ignored) { yield false; }
            }
            case CLIMB -> {
                // A climb-capable mob hands the segment end to StrategicClimbManager and reports
                // success once requested; any other mob gets false, which removes the plan.
                if (StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                    StrategicClimbManager.requestClimb(mob, seg.to);
                    yield true;
                }
                yield false;
            }
        };
    }

    // ---- Off-screen detection ----

    private static boolean isOffscreen(Mob mob) {
        // Reading the volatile field once into a local keeps the null check and the returned value
        // consistent if a test changes it concurrently.
        Boolean oracle = offscreenOracle;
        if (oracle != null) return oracle.booleanValue();
        return OffscreenAiUtil.isOffscreen(mob);
    }

    // ---- Path compaction ----

    /**
     * Merges runs of consecutive WALK graph edges into single {@link Segment}s;
     * every other edge becomes its own segment.
     */
    static List<Segment> compact(List<WalkabilityGraph.GraphEdge> edges, Vec3 finalTarget) {
        // Edges are read only through their destination cells: a segment starts where the previous
        // edge ended, and the first one starts at the first edge's end.
        ArrayList<Segment> out = new ArrayList<>();
        if (edges.isEmpty()) return out;

        // e.g. WALK to A, WALK to B, CLIMB_UP to C, WALK to D gives WALK from A to B with both
        // costs summed, CLIMB from B to C, and WALK from C to the final target.
        int i = 0;
        while (i < edges.size()) {
            WalkabilityGraph.GraphEdge e = edges.get(i);

            if (e.kind == WalkabilityGraph.EdgeKind.WALK) {
                // Collapse a run of WALK edges into a single segment
                int j = i;
                double cost = 0.0;
                // Extends j to the end of the WALK run, so j - 1 is the run's last edge and i
                // jumps straight past the whole run.
                while (j < edges.size()
                        && edges.get(j).kind == WalkabilityGraph.EdgeKind.WALK) {
                    cost += edges.get(j).cost;
                    j++;
                }
                net.minecraft.core.BlockPos fromCell = (i == 0)
                        ? edges.get(0).to : edges.get(i - 1).to;
                net.minecraft.core.BlockPos toCell = edges.get(j - 1).to;
                out.add(new Segment(SegmentKind.WALK,
                        Vec3.m_82539_(fromCell),
                        Vec3.m_82539_(toCell),
                        cost));
                i = j;
            } else {
                // The other edge kinds map one to one, and any kind not listed falls back to WALK.
                SegmentKind kind = switch (e.kind) {
                    case CLIMB_UP  -> SegmentKind.CLIMB;
                    case FALL_DOWN -> SegmentKind.FALL;
                    case GAP_JUMP  -> SegmentKind.GAP_JUMP;
                    case WINDOW    -> SegmentKind.WINDOW;
                    default        -> SegmentKind.WALK;
                };
                net.minecraft.core.BlockPos fromCell = (i == 0)
                        ? e.to : edges.get(i - 1).to;
                out.add(new Segment(kind,
                        Vec3.m_82539_(fromCell),
                        Vec3.m_82539_(e.to),
                        e.cost));
                i++;
            }
        }

        // Align final segment's `to` with the actual target
        if (!out.isEmpty()) {
            // Only the end point of the last segment is replaced; its start, kind and cost stay as
            // computed from the graph.
            Segment last = out.get(out.size() - 1);
            out.set(out.size() - 1, new Segment(last.kind, last.from, finalTarget, last.estimatedCost));
        }
        return out;
    }

    /**
     * Builds a plan without a regional reservation, using the real lifetime.
     */
    static MacroPlan makePlanForTest(List<Segment> segs, Vec3 target, long now) {
        return new MacroPlan(segs, target, now, PLAN_TTL_TICKS);
    }

    public static long planTtlTicksForTest() {
        return PLAN_TTL_TICKS;
    }

    static MacroPlan makePlanForTest(List<Segment> segs,
                                     Vec3 target,
                                     long now,
                                     boolean regionalReservation) {
        return new MacroPlan(segs, target, now, PLAN_TTL_TICKS, regionalReservation);
    }

    static void releaseReservationForPlanForTest(UUID ownerUuid, MacroPlan plan) {
        releaseReservationForPlan(ownerUuid, plan);
    }

    static RegionalPlanAttempt reserveRegionalRouteForTest(UUID ownerUuid,
                                                           RegionalRoute route,
                                                           long now) {
        // Uses the last node's centred position as target, or Vec3.f_82478_ when the route is null
        // or has no nodes.
        Vec3 target = route == null || route.nodes().isEmpty()
                ? Vec3.f_82478_
                : nodePosition(route.nodes().get(route.nodes().size() - 1));
        return reserveRegionalRoute(ownerUuid, route, now, target);
    }

    static List<Segment> fromRegionalRouteForTest(RegionalRoute route, Vec3 finalTarget) {
        return fromRegionalRoute(route, finalTarget);
    }

    static boolean checkSegmentArrivalForTest(MacroPlan plan, Vec3 mobPos) {
        return advanceIfArrived(plan, mobPos);
    }

    static void setOffscreenOracleForTest(boolean val) { offscreenOracle = Boolean.valueOf(val); }
    static void clearOffscreenOracleForTest()          { offscreenOracle = null; }

    private static List<Segment> fromRegionalRoute(RegionalRoute route, Vec3 finalTarget) {
        // Empty for a null route or one without edges; otherwise route.nodes() must hold at least
        // one more entry than route.edges(), since edge i joins node i to node i + 1.
        if (route == null || route.edges().isEmpty()) return List.of();
        ArrayList<Segment> out = new ArrayList<>();
        for (int i = 0; i < route.edges().size(); i++) {
            NavEdge edge = route.edges().get(i);
            NavNode from = route.nodes().get(i);
            NavNode to = route.nodes().get(i + 1);
            Vec3 fromPos = nodePosition(from);
            // The last segment ends at finalTarget instead of its node's position.
            Vec3 toPos = i == route.edges().size() - 1 ? finalTarget : nodePosition(to);
            out.add(new Segment(toSegmentKind(edge.kind()), fromPos, toPos, regionalSegmentCost(edge, from, to)));
        }
        return out;
    }

    private static SegmentKind toSegmentKind(NavEdge.Kind kind) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // NavEdge.Kind constant stops compilation here until it is mapped.
        return switch (kind) {
            case WALK -> SegmentKind.WALK;
            case CLIMB -> SegmentKind.CLIMB;
            case FALL -> SegmentKind.FALL;
            case GAP_JUMP -> SegmentKind.GAP_JUMP;
            case WINDOW -> SegmentKind.WINDOW;
        };
    }

    private static Vec3 nodePosition(NavNode node) {
        // Adds 0.5 to x and z but keeps y; e.g. node (3, 64, -2) gives (3.5, 64, -1.5).
        return new Vec3(node.x() + 0.5, node.y(), node.z() + 0.5);
    }

    private static double regionalSegmentCost(NavEdge edge, NavNode from, NavNode to) {
        double dx = from.x() - to.x();
        double dy = from.y() - to.y();
        double dz = from.z() - to.z();
        // Cost is the straight-line distance, at least 0.001, plus the hazard penalty when
        // positive; e.g. (0,64,0) to (3,64,4) with penalty 0.5 gives 5.5, and a negative penalty
        // adds nothing.
        return Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz)) + Math.max(0.0, edge.hazardPenalty());
    }

    private static String fmt(Vec3 v) {
        if (v == null) return "null";
        // Prints the three components to one decimal, comma-separated; null prints as the text
        // null.
        return String.format("%.1f,%.1f,%.1f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    private static String kindCounts(List<WalkabilityGraph.GraphEdge> edges) {
        int w = 0, c = 0, f = 0, g = 0, win = 0;
        for (WalkabilityGraph.GraphEdge e : edges) {
            // Edge kinds outside these five cases are left uncounted.
            switch (e.kind) {
                case WALK      -> w++;
                case CLIMB_UP  -> c++;
                case FALL_DOWN -> f++;
                case GAP_JUMP  -> g++;
                case WINDOW    -> win++;
            }
        }
        return "W:" + w + ",C:" + c + ",F:" + f + ",G:" + g + ",WIN:" + win;
    }

    private static String staleReason(MacroPlan plan, Vec3 newTarget, long now) {
        // Names the first staleness rule that applies, in the same order as isStale, or fresh when
        // none does.
        if (now > plan.expiresAt) return "stale-ttl";
        if (plan.originalTarget.m_82557_(newTarget) > TARGET_MOVED_THRESHOLD_SQ)
            return "stale-target-moved";
        if (plan.segmentRetryCount >= 2) return "stale-retries";
        return "fresh";
    }
}
