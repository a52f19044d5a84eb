/*
 * Coordinates retreat-cover decisions between the server tick thread and background scoring. A
 * caller builds a RetreatSearchSnapshot stamped by createStamp, and requestRetreatCover scores its
 * candidates through PerfExecutor and pushes the winner onto a bounded completed queue. On the
 * tick, applyCompleted moves a budgeted number of non-stale results into READY, and
 * pollRetreatResult hands one out only for the exact stamp that was requested. PENDING and READY
 * are keyed by dimension, actor and stage, so each actor has at most one pending and one ready
 * result per stage in a dimension. All state is static and stays until clearAll, stop or
 * onLevelUnload removes it.
 */
package com.weldalin.apexcore.perf;

import com.weldalin.apexcore.ai.CoverDecisionMath;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.nav.TacticalWorldRevisionTracker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Bridges bounded background scoring and ready-only tick application without thread writes to Minecraft state. */
public final class TeamPerfCoordinator {
    /**
     * Caps the number of distinct keys in PENDING; a request that only replaces an existing key is
     * still accepted when the cap is reached.
     */
    private static final int MAX_IN_FLIGHT = 128;
    /**
     * Bound on results waiting in COMPLETED, enforced through QUEUE_SIZE in offerCompleted;
     * results arriving while the count is at this value are discarded.
     */
    private static final int MAX_COMPLETED_QUEUE = 64;
    /**
     * Upper limit on how many results applyCompleted moves per call, whatever the configured
     * budget says.
     */
    private static final int DEFAULT_APPLY_BUDGET = 32;

    /**
     * Source of requestSequence values; clearAll resets it to zero.
     */
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    private static final Map<RequestKey, PendingRetreat> PENDING = new ConcurrentHashMap<>();
    /**
     * Holds at most one ready result per RequestKey; a later result for the same key overwrites
     * the earlier one.
     */
    private static final Map<RequestKey, RetreatDecisionResult> READY = new ConcurrentHashMap<>();
    private static final ConcurrentLinkedQueue<RetreatDecisionResult> COMPLETED = new ConcurrentLinkedQueue<>();
    /**
     * Tracks COMPLETED's length separately because ConcurrentLinkedQueue.size() walks the whole
     * queue; it is adjusted on every offer and poll and resynchronised after bulk removals.
     */
    private static final AtomicLong QUEUE_SIZE = new AtomicLong();
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private TeamPerfCoordinator() {}

    public static void start(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Perf.start();
        // Perf.start() runs on every call, while STARTED only flips from false to true once.
        STARTED.compareAndSet(false, true);
    }

    public static void stop() {
        // Drops all pending, queued and ready work before marking the coordinator stopped.
        clearAll();
        STARTED.set(false);
    }

    public static void onLevelUnload(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Builds the same key string that createStamp stores in stamp.dimension(), so entries for
        // this level can be matched by string.
        String dimension = level.m_46472_().m_135782_().toString();
        READY.keySet().removeIf(key -> key.dimension.equals(dimension));
        PENDING.keySet().removeIf(key -> key.dimension.equals(dimension));
        // Null entries are skipped; any queued result whose stamp carries this dimension is
        // dropped.
        COMPLETED.removeIf(result -> result != null && dimension.equals(result.stamp().dimension()));
        // removeIf bypasses QUEUE_SIZE, so the counter is reset from the queue's actual length.
        QUEUE_SIZE.set(Math.max(0, COMPLETED.size()));
    }

    /** Server-tick application: moves at most a bounded number of completed results into ready storage. */
    public static void applyCompleted(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Clamps the configured budget to the range 1 to 32: a setting of 0 becomes 1, and 100
        // becomes 32.
        int budget = Math.max(1, TeamConfig.COMMON.moveToTeamBudgetPerTick.get());
        budget = Math.min(DEFAULT_APPLY_BUDGET, budget);
        int applied = 0;
        while (applied < budget) {
            RetreatDecisionResult result = COMPLETED.poll();
            if (result == null) {
                return;
            }
            // The decrement never takes the counter below zero.
            long size = QUEUE_SIZE.updateAndGet(value -> Math.max(0, value - 1));
            if (size < 0) {
                QUEUE_SIZE.set(0);
            }
            // Stale results are dropped without counting against the budget, so one call can poll
            // more than budget entries when many are stale.
            if (isStale(server, result.stamp())) {
                continue;
            }
            // Overwrites any ready result already stored for this actor and stage.
            READY.put(key(result.stamp(), result.immediateStage()), result);
            applied++;
        }
    }

    /** Queues one safe off-thread candidate scoring request.  Geometry and world sampling stay on the caller thread. */
    public static void requestRetreatCover(RetreatSearchSnapshot snapshot) {
        if (snapshot == null || snapshot.candidates().isEmpty()) {
            return;
        }
        // The key ignores team and sequence, so a newer request for the same actor and stage lands
        // on the same slot.
        RequestKey key = key(snapshot.stamp(), snapshot.immediateStage());
        PendingRetreat existing = PENDING.get(key);
        if (existing != null) {
            // Only an identical stamp, including its requestSequence, is coalesced into the
            // existing request; any other stamp marks the older request cancelled so its callback
            // discards its result, and the new request replaces it.
            if (existing.stamp.equals(snapshot.stamp())) {
                existing.coalesced.incrementAndGet();
                return;
            }
            existing.cancelled = true;
        }
        // The in-flight cap applies only to new keys; replacements go through even when PENDING is
        // full.
        if (existing == null && PENDING.size() >= MAX_IN_FLIGHT) {
            return;
        }

        PendingRetreat pending = new PendingRetreat(snapshot.stamp(), snapshot.immediateStage(), snapshot.candidates());
        PENDING.put(key, pending);

        // Scores each candidate index from 0 up to the candidate count through
        // PerfExecutor.mapRange, labelled by stage and actor id, so scores line up with candidates
        // by index.
        CompletableFuture<List<Integer>> scores = PerfExecutor.mapRange(
                "retreat-cover-" + snapshot.immediateStage() + "-" + snapshot.stamp().actorId(),
                0,
                snapshot.candidates().size(),
                index -> CoverDecisionMath.score(snapshot.candidates().get(index)));
        pending.future = scores;
        scores.whenComplete((scored, error) -> {
            // The two-argument remove deletes the mapping only if it still points to this request,
            // so a replacement registered meanwhile stays in PENDING.
            PENDING.remove(key, pending);
            // Failed or superseded scoring produces no result.
            if (error != null || pending.cancelled) {
                return;
            }
            // chooseBest receives the candidates and their scores in matching order; a null winner
            // produces no result.
            CoverDecisionMath.CoverCandidate best = CoverDecisionMath.chooseBest(snapshot.candidates(), scored);
            if (best == null) {
                return;
            }
            // The callback runs on whichever thread completes the future, so the result only goes
            // into the concurrent queue; the stored score is recomputed for the winner.
            RetreatDecisionResult result = new RetreatDecisionResult(
                    snapshot.stamp(),
                    best.position(),
                    CoverDecisionMath.score(best),
                    snapshot.immediateStage(),
                    best.index(),
                    snapshot.reason());
            offerCompleted(result);
        });
    }

    /** Safe-to-call from server tick: returns a matching stamped result and removes stale entries. */
    public static RetreatDecisionResult pollRetreatResult(PerfRequestStamp stamp, boolean immediateStage) {
        if (stamp == null) {
            return null;
        }
        RequestKey key = key(stamp, immediateStage);
        RetreatDecisionResult result = READY.get(key);
        if (result == null) {
            return null;
        }
        // A ready result from an older request than the caller's stamp can never match again, so
        // it is removed.
        if (result.stamp().requestSequence() < stamp.requestSequence()) {
            READY.remove(key, result);
            return null;
        }
        // Requires the exact stamp that was submitted. A result for a newer or otherwise different
        // request stays in READY.
        if (!result.stamp().equals(stamp)) {
            return null;
        }
        if (result.stamp().dimensionRevision() != stamp.dimensionRevision()
                || result.stamp().lifecycleGeneration() != stamp.lifecycleGeneration()
                || result.stamp().configurationRevision() != stamp.configurationRevision()) {
            READY.remove(key, result);
            return null;
        }
        // A successful poll consumes the result, so a second call with the same stamp returns
        // null.
        READY.remove(key, result);
        return result;
    }

    /** Conservative stale check for server-thread application. */
    public static boolean isStale(MinecraftServer server, PerfRequestStamp stamp) {
        if (server == null || stamp == null) {
            return true;
        }
        // Looks for a loaded level whose key string equals the stamp's dimension; if none is found
        // the stamp counts as stale.
        ServerLevel level = null;
        for (ServerLevel candidate : server.m_129785_()) {
            if (candidate != null && candidate.m_46472_().m_135782_().toString().equals(stamp.dimension())) {
                level = candidate;
                break;
            }
        }
        if (level == null) {
            return true;
        }
        // Compares the tracker's current counters with those captured in the stamp; any change
        // since createStamp makes the result stale.
        long worldRevision = TacticalWorldRevisionTracker.generation();
        long lifecycleGeneration = TacticalWorldRevisionTracker.lifecycleGeneration();
        return worldRevision != stamp.dimensionRevision() || lifecycleGeneration != stamp.lifecycleGeneration();
    }

    /**
     * Returns 1 for the first stamp after class load or clearAll, then one more for each call.
     */
    public static long nextRequestSequence() {
        return REQUEST_SEQUENCE.incrementAndGet();
    }

    public static long retreatConfigurationRevision() {
        // Combines the retreat settings with the 31-multiplier hash pattern starting from 17: the
        // first step gives 17 * 31 = 527 plus the folded radius. A changed setting usually yields
        // a different revision, so stamps taken under older settings stop matching; long
        // arithmetic wraps on overflow.
        long revision = 17L;
        // Double settings are folded through longValue, whose fallback is used when the setting is
        // null or cannot be read.
        revision = 31L * revision + longValue(() -> TeamConfig.COMMON.fleeCoverSearchRadius.get(), 16.0D);
        revision = 31L * revision + TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        revision = 31L * revision + TeamConfig.COMMON.fleeCoverMaxSamples.get();
        revision = 31L * revision + longValue(() -> TeamConfig.COMMON.retreatMinimumPerimeter.get(), 4.0D);
        revision = 31L * revision + longValue(() -> TeamConfig.COMMON.retreatMoveSpeed.get(), 1.3D);
        revision = 31L * revision + TeamConfig.COMMON.coverSamplesPerTick.get();
        return revision;
    }

    public static PerfRequestStamp createStamp(Mob mob, int teamId) {
        // When m_9236_() is null, the mob's f_19797_ value stands in for the tick and the
        // dimension becomes "unknown".
        long captureTick = mob.m_9236_() == null ? mob.f_19797_ : mob.m_9236_().m_46467_();
        String dimension = mob.m_9236_() == null ? "unknown" : mob.m_9236_().m_46472_().m_135782_().toString();
        // captureTick fills both the captureTick and actorGeneration fields; every call takes a
        // fresh requestSequence, so two stamps created by separate calls never compare equal.
        return new PerfRequestStamp(
                dimension,
                mob.m_20148_(),
                teamId,
                captureTick,
                nextRequestSequence(),
                captureTick,
                TacticalWorldRevisionTracker.generation(),
                TacticalWorldRevisionTracker.lifecycleGeneration(),
                retreatConfigurationRevision());
    }

    public static void clearAll() {
        PENDING.clear();
        READY.clear();
        COMPLETED.clear();
        QUEUE_SIZE.set(0);
        // Sequence numbers restart at 1 for the next stamp.
        REQUEST_SEQUENCE.set(0);
    }

    /**
     * Moves every queued result into READY with no budget and no stale check, returning how many
     * were moved.
     */
    static int drainCompletedForTest() {
        int drained = 0;
        RetreatDecisionResult result;
        while ((result = COMPLETED.poll()) != null) {
            QUEUE_SIZE.updateAndGet(value -> Math.max(0, value - 1));
            READY.put(key(result.stamp(), result.immediateStage()), result);
            drained++;
        }
        return drained;
    }

    static int readyCountForTest() {
        return READY.size();
    }

    private static void offerCompleted(RetreatDecisionResult result) {
        if (result == null) {
            return;
        }
        // Results are dropped rather than queued once QUEUE_SIZE reaches MAX_COMPLETED_QUEUE.
        if (QUEUE_SIZE.get() >= MAX_COMPLETED_QUEUE) {
            return;
        }
        COMPLETED.offer(result);
        QUEUE_SIZE.incrementAndGet();
    }

    private static RequestKey key(PerfRequestStamp stamp, boolean immediateStage) {
        return new RequestKey(stamp.dimension(), stamp.actorId(), immediateStage);
    }

    /**
     * Folds a double's 64-bit pattern by XORing its high and low halves, the same mixing
     * Double.hashCode uses; a null value or any exception from the supplier falls back to the
     * given default.
     */
    private static long longValue(Supplier<Double> supplier, double fallback) {
        try {
            Double value = supplier.get();
            double actual = value != null ? value : fallback;
            long bits = Double.doubleToLongBits(actual);
            return bits ^ (bits >>> 32);
        } catch (Throwable ignored) {
            long bits = Double.doubleToLongBits(fallback);
            return bits ^ (bits >>> 32);
        }
    }

    public record PerfRequestStamp(String dimension,
                                   UUID actorId,
                                   int teamId,
                                   long captureTick,
                                   long requestSequence,
                                   long actorGeneration,
                                   long dimensionRevision,
                                   long lifecycleGeneration,
                                   long configurationRevision) {
        /**
         * Rejects a null dimension or actor, and any team id of zero or below, with
         * IllegalArgumentException.
         */
        public PerfRequestStamp {
            if (dimension == null || actorId == null || teamId <= 0) {
                throw new IllegalArgumentException("stamp");
            }
        }
    }

    public record RetreatSearchSnapshot(PerfRequestStamp stamp,
                                        boolean immediateStage,
                                        Vec3 searchCenter,
                                        Vec3 threatPos,
                                        Vec3 strategicDestination,
                                        int minBlockingHeight,
                                        int maxSamples,
                                        String reason,
                                        List<CoverDecisionMath.CoverCandidate> candidates) {
        public RetreatSearchSnapshot {
            // Null candidates become an empty list, and List.copyOf takes an unmodifiable copy
            // that rejects null elements, so later changes to the caller's list do not reach the
            // background scorer.
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }
    }

    public record RetreatDecisionResult(PerfRequestStamp stamp,
                                        Vec3 position,
                                        int score,
                                        boolean immediateStage,
                                        int candidateIndex,
                                        String reason) {
    }

    /**
     * Identity of a pending or ready slot: one per dimension, actor and stage.
     */
    private record RequestKey(String dimension, UUID actorId, boolean immediateStage) {
    }

    private static final class PendingRetreat {
        final PerfRequestStamp stamp;
        final boolean immediateStage;
        final List<CoverDecisionMath.CoverCandidate> candidates;
        /**
         * Counts identical-stamp submissions folded into this request.
         */
        final AtomicLong coalesced = new AtomicLong();
        /**
         * Volatile because it is set on the requesting thread and read in the completion callback.
         */
        volatile boolean cancelled;
        volatile CompletableFuture<List<Integer>> future;

        PendingRetreat(PerfRequestStamp stamp, boolean immediateStage, List<CoverDecisionMath.CoverCandidate> candidates) {
            this.stamp = stamp;
            this.immediateStage = immediateStage;
            this.candidates = candidates;
        }
    }
}
