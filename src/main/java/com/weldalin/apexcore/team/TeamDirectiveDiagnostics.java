/*
 * Collects diagnostics on team directive requests in three stores: a latest record per team, a
 * 64-slot ring of recent records kept as parallel arrays, and one counter per surface and reason
 * pair. record turns an optional classification into a surface, reason, revision and owners.
 * Expected-known-writer cases take a lighter path that only seeds a team's latest record when it
 * has none and skips the ring. Other records overwrite the team's latest entry and take the next
 * ring slot under the class monitor, then bump their counter. Readers take the same monitor and
 * receive Snapshot copies.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.execution.ShadowDecisionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nullable;

public final class TeamDirectiveDiagnostics {

    /**
     * Immutable copy of one record, built either from a team's latest entry or from one ring slot.
     * tick holds the request's now value; the owner ints come from the classification, or from
     * UUID hashes on the expected path, and are 0 when absent.
     */
    public static final class Snapshot {
        public final ShadowDecisionComparator.Surface surface;
        public final ShadowDecisionComparator.Reason reason;
        public final TeamDirectiveRequest.Source source;
        public final TeamDirectiveOutcome outcome;
        public final TeamOrders.Order requestedOrder;
        public final TeamOrders.Order appliedOrder;
        @Nullable public final UUID actorUuid;
        @Nullable public final UUID commanderUuid;
        public final int proposedOwner;
        public final int actualOwner;
        public final long orderRevision;
        public final long tick;

        private Snapshot(
                ShadowDecisionComparator.Surface surface,
                ShadowDecisionComparator.Reason reason,
                TeamDirectiveRequest.Source source,
                TeamDirectiveOutcome outcome,
                TeamOrders.Order requestedOrder,
                TeamOrders.Order appliedOrder,
                @Nullable UUID actorUuid,
                @Nullable UUID commanderUuid,
                int proposedOwner,
                int actualOwner,
                long orderRevision,
                long tick) {
            this.surface = surface;
            this.reason = reason;
            this.source = source;
            this.outcome = outcome;
            this.requestedOrder = requestedOrder;
            this.appliedOrder = appliedOrder;
            this.actorUuid = actorUuid;
            this.commanderUuid = commanderUuid;
            this.proposedOwner = proposedOwner;
            this.actualOwner = actualOwner;
            this.orderRevision = orderRevision;
            this.tick = tick;
        }
    }

    /**
     * Latest record per team id. Locked writes replace an entry's contents, while the expected
     * path only adds an entry when the team has none.
     */
    private static final Map<Integer, LastRecord> LAST = new ConcurrentHashMap<>();
    public static final int RECENT_LIMIT = 64;
    /**
     * Parallel arrays forming the recent ring: one slot index across all of them describes one
     * record, so every write and read must touch the same slot in each array under the class
     * monitor.
     */
    private static final int[] RECENT_TEAM_ID = new int[RECENT_LIMIT];
    private static final ShadowDecisionComparator.Surface[] RECENT_SURFACE = new ShadowDecisionComparator.Surface[RECENT_LIMIT];
    private static final ShadowDecisionComparator.Reason[] RECENT_REASON = new ShadowDecisionComparator.Reason[RECENT_LIMIT];
    private static final TeamDirectiveRequest.Source[] RECENT_SOURCE = new TeamDirectiveRequest.Source[RECENT_LIMIT];
    private static final TeamDirectiveOutcome[] RECENT_OUTCOME = new TeamDirectiveOutcome[RECENT_LIMIT];
    private static final TeamOrders.Order[] RECENT_REQUESTED = new TeamOrders.Order[RECENT_LIMIT];
    private static final TeamOrders.Order[] RECENT_APPLIED = new TeamOrders.Order[RECENT_LIMIT];
    private static final UUID[] RECENT_ACTOR = new UUID[RECENT_LIMIT];
    private static final UUID[] RECENT_COMMANDER = new UUID[RECENT_LIMIT];
    private static final int[] RECENT_PROPOSED = new int[RECENT_LIMIT];
    private static final int[] RECENT_ACTUAL = new int[RECENT_LIMIT];
    private static final long[] RECENT_REVISION = new long[RECENT_LIMIT];
    private static final long[] RECENT_TICK = new long[RECENT_LIMIT];
    /**
     * Slot the next record is written to; it wraps from 63 back to 0.
     */
    private static int RECENT_HEAD;
    /**
     * Number of filled slots, from 0 up to RECENT_LIMIT; once it reaches the limit, each new
     * record overwrites the oldest one.
     */
    private static int RECENT_SIZE;
    private static final int REASON_COUNT = ShadowDecisionComparator.Reason.values().length;
    /**
     * Flat surface-by-reason table indexed as surface ordinal times REASON_COUNT plus reason
     * ordinal; LongAdder lets increments run outside the monitor.
     */
    private static final LongAdder[] CLASSIFICATION_COUNTS = new LongAdder[
            ShadowDecisionComparator.Surface.values().length * REASON_COUNT];
    /**
     * Count of ring entries overwritten since the last clear(), across all teams.
     */
    private static final AtomicLong DROPPED_RECORDS = new AtomicLong();

    static {
        // Every cell gets an adder up front, so incrementClassification and the readers never find
        // a null.
        for (int i = 0; i < CLASSIFICATION_COUNTS.length; i++) {
            CLASSIFICATION_COUNTS[i] = new LongAdder();
        }
    }

    private TeamDirectiveDiagnostics() {
    }

    public static void record(
            TeamDirectiveRequest request,
            TeamDirectiveOutcome outcome,
            TeamOrders.Order appliedOrder,
            @Nullable UUID commanderUuid,
            ShadowDecisionComparator.Classification classification) {
        // A null request or a team id of 0 or below is ignored entirely: no latest entry, ring
        // slot or counter is touched.
        if (request == null || request.teamId <= 0) return;
        // Without a classification the record falls back to the LEGACY surface and
        // UNCLASSIFIED_LEGACY_WRITER reason, with revision and both owners 0.
        ShadowDecisionComparator.Surface surface = classification == null
                ? ShadowDecisionComparator.Surface.LEGACY
                : classification.surface();
        ShadowDecisionComparator.Reason reason = classification == null
                ? ShadowDecisionComparator.Reason.UNCLASSIFIED_LEGACY_WRITER
                : classification.reason();
        boolean expectedKnown = reason == ShadowDecisionComparator.Reason.EXPECTED_KNOWN_WRITER;
        long orderRevision = classification == null ? 0L : classification.orderRevision();
        int proposedOwner = classification == null ? 0 : classification.proposedOwner();
        int actualOwner = classification == null ? 0 : classification.actualOwner();
        // Expected writers skip the ring and the locked update, so they never push out recent
        // records and never count as dropped.
        if (expectedKnown) {
            recordExpected(request, outcome, appliedOrder, commanderUuid, surface, orderRevision,
                    proposedOwner, actualOwner);
            return;
        }
        synchronized (TeamDirectiveDiagnostics.class) {
            // The get-then-put runs under the class monitor, so two locked writers cannot both
            // create an entry for the same team; the expected path uses putIfAbsent because it
            // holds no lock.
            LastRecord last = LAST.get(request.teamId);
            if (last == null) {
                last = new LastRecord();
                LAST.put(request.teamId, last);
            }
            // Overwrites the team's latest entry in place, including one seeded by the expected
            // path; a null applied order is stored as NONE, as in the ring below.
            last.update(
                    surface,
                    reason,
                    request.source,
                    outcome,
                    request.desiredOrder,
                    appliedOrder == null ? TeamOrders.Order.NONE : appliedOrder,
                    request.actorUuid,
                    commanderUuid,
                    proposedOwner,
                    actualOwner,
                    orderRevision,
                    request.now);
            // Fills the slot at RECENT_HEAD in every parallel array before moving the head, so a
            // reader under the monitor never sees a half-written slot.
            int slot = RECENT_HEAD;
            RECENT_TEAM_ID[slot] = request.teamId;
            RECENT_SURFACE[slot] = surface;
            RECENT_REASON[slot] = reason;
            RECENT_SOURCE[slot] = request.source;
            RECENT_OUTCOME[slot] = outcome;
            RECENT_REQUESTED[slot] = request.desiredOrder;
            RECENT_APPLIED[slot] = appliedOrder == null ? TeamOrders.Order.NONE : appliedOrder;
            RECENT_ACTOR[slot] = request.actorUuid;
            RECENT_COMMANDER[slot] = commanderUuid;
            RECENT_PROPOSED[slot] = proposedOwner;
            RECENT_ACTUAL[slot] = actualOwner;
            RECENT_REVISION[slot] = orderRevision;
            RECENT_TICK[slot] = request.now;
            // Advance with wrap-around: with the head at 63 the next write goes to slot 0.
            RECENT_HEAD = (RECENT_HEAD + 1) % RECENT_LIMIT;
            // While the ring is filling, size grows; once full, the writes above have replaced the
            // oldest record, which is counted as dropped.
            if (RECENT_SIZE < RECENT_LIMIT) RECENT_SIZE++;
            else DROPPED_RECORDS.incrementAndGet();
        }
        // The counter is bumped after the monitor is released, so a reader can briefly see a ring
        // entry whose count has not landed yet.
        incrementClassification(surface, reason);
    }

    /**
     * Records an expected known writer, using the actor and commander UUID hashes
     * as proposed and actual owners.
     */
    static void recordExpected(
            TeamDirectiveRequest request,
            TeamDirectiveOutcome outcome,
            TeamOrders.Order appliedOrder,
            @Nullable UUID commanderUuid,
            ShadowDecisionComparator.Surface surface) {
        // Owners become the UUIDs' hash codes, with 0 standing for a missing actor or commander;
        // the revision is always 0 on this path.
        int proposedOwner = request.actorUuid == null ? 0 : request.actorUuid.hashCode();
        int actualOwner = commanderUuid == null ? 0 : commanderUuid.hashCode();
        recordExpected(request, outcome, appliedOrder, commanderUuid, surface,
                0L, proposedOwner, actualOwner);
    }

    /**
     * Shared expected path: record calls it with the classification's revision and owners, the
     * package overload with hashed UUIDs.
     */
    private static void recordExpected(
            TeamDirectiveRequest request,
            TeamDirectiveOutcome outcome,
            TeamOrders.Order appliedOrder,
            @Nullable UUID commanderUuid,
            ShadowDecisionComparator.Surface surface,
            long orderRevision,
            int proposedOwner,
            int actualOwner) {
        // Without locking, only seed the last snapshot when the team has none yet;
        // expected records are not added to the recent ring.
        LastRecord last = LAST.get(request.teamId);
        if (last == null) {
            // The candidate is filled in completely before it is published through the map, so
            // readers never see a half-set entry.
            LastRecord candidate = new LastRecord();
            candidate.update(surface,
                    ShadowDecisionComparator.Reason.EXPECTED_KNOWN_WRITER,
                    request.source,
                    outcome,
                    request.desiredOrder,
                    appliedOrder == null ? TeamOrders.Order.NONE : appliedOrder,
                    request.actorUuid,
                    commanderUuid,
                    proposedOwner,
                    actualOwner,
                    orderRevision,
                    request.now);
            // If another thread stored an entry after the check above, putIfAbsent keeps that one
            // and drops the candidate; an existing entry is never overwritten by an expected
            // record.
            LAST.putIfAbsent(request.teamId, candidate);
        }
        // Expected records are still counted, so the counts and totalRecords include them even
        // though recent() does not.
        incrementClassification(surface, ShadowDecisionComparator.Reason.EXPECTED_KNOWN_WRITER);
    }

    /**
     * Convenience overload with no classification, so the record is filed as LEGACY with
     * UNCLASSIFIED_LEGACY_WRITER and zero revision and owners.
     */
    public static void record(
            TeamDirectiveRequest request,
            TeamDirectiveOutcome outcome,
            TeamOrders.Order appliedOrder,
            @Nullable UUID commanderUuid) {
        record(request, outcome, appliedOrder, commanderUuid, null);
    }

    /**
     * Returns a fresh Snapshot of the team's latest entry, or null when the team was never
     * recorded or has been cleared.
     */
    @Nullable
    public static Snapshot get(int teamId) {
        synchronized (TeamDirectiveDiagnostics.class) {
            LastRecord last = LAST.get(teamId);
            return last == null ? null : last.snapshot();
        }
    }

    /**
     * Resets every store: the latest map, ring position and size, all counters and the drop count.
     */
    public static void clear() {
        synchronized (TeamDirectiveDiagnostics.class) {
            LAST.clear();
            RECENT_HEAD = 0;
            RECENT_SIZE = 0;
            // Slots are also wiped to defaults so the ring stops holding references to old UUIDs
            // and enums.
            for (int i = 0; i < RECENT_LIMIT; i++) {
                RECENT_TEAM_ID[i] = 0;
                RECENT_SURFACE[i] = null;
                RECENT_REASON[i] = null;
                RECENT_SOURCE[i] = null;
                RECENT_OUTCOME[i] = null;
                RECENT_REQUESTED[i] = null;
                RECENT_APPLIED[i] = null;
                RECENT_ACTOR[i] = null;
                RECENT_COMMANDER[i] = null;
                RECENT_PROPOSED[i] = 0;
                RECENT_ACTUAL[i] = 0;
                RECENT_REVISION[i] = 0L;
                RECENT_TICK[i] = 0L;
            }
            for (LongAdder counter : CLASSIFICATION_COUNTS) counter.reset();
            DROPPED_RECORDS.set(0L);
        }
    }

    /**
     * Drops only this team's latest entry; its ring slots and counter contributions stay until a
     * full clear().
     */
    public static void clear(int teamId) {
        synchronized (TeamDirectiveDiagnostics.class) {
            LAST.remove(teamId);
        }
    }

    /**
     * Returns the ring from oldest to newest as an unmodifiable list of copies.
     */
    public static List<Snapshot> recent() {
        synchronized (TeamDirectiveDiagnostics.class) {
            ArrayList<Snapshot> out = new ArrayList<>(RECENT_SIZE);
            for (int i = 0; i < RECENT_SIZE; i++) {
                // Example: with head 5 and size 64, i = 0 gives (5 - 64 + 0 + 64) % 64 = 5, the
                // oldest slot, and i = 63 gives 68 % 64 = 4, the newest; adding RECENT_LIMIT keeps
                // the operand non-negative.
                int slot = (RECENT_HEAD - RECENT_SIZE + i + RECENT_LIMIT) % RECENT_LIMIT;
                out.add(snapshotAt(slot));
            }
            return List.copyOf(out);
        }
    }

    /**
     * Totals per surface across all reasons, keyed by enum name; every surface appears, with 0 if
     * unused.
     */
    public static Map<String, Long> surfaceCounts() {
        synchronized (TeamDirectiveDiagnostics.class) {
            Map<String, Long> out = new HashMap<>();
            for (ShadowDecisionComparator.Surface surface : ShadowDecisionComparator.Surface.values()) {
                long total = 0L;
                for (ShadowDecisionComparator.Reason reason : ShadowDecisionComparator.Reason.values())
                    total += classificationCount(surface, reason);
                out.put(surface.name(), total);
            }
            return out;
        }
    }

    /**
     * Totals per reason across all surfaces, keyed by enum name; every reason appears, with 0 if
     * unused.
     */
    public static Map<String, Long> reasonCounts() {
        synchronized (TeamDirectiveDiagnostics.class) {
            Map<String, Long> out = new HashMap<>();
            for (ShadowDecisionComparator.Reason reason : ShadowDecisionComparator.Reason.values()) {
                long total = 0L;
                for (ShadowDecisionComparator.Surface surface : ShadowDecisionComparator.Surface.values())
                    total += classificationCount(surface, reason);
                out.put(reason.name(), total);
            }
            return out;
        }
    }

    /**
     * Sums every counter without the monitor, so it includes expected records, which the ring
     * omits, and may be mid-update while records or a clear() run concurrently.
     */
    public static long totalRecords() {
        long total = 0L;
        for (LongAdder counter : CLASSIFICATION_COUNTS) total += counter.sum();
        return total;
    }

    /**
     * Counts ring overwrites only; expected records and ignored requests never add to it.
     */
    public static long droppedRecords() {
        return DROPPED_RECORDS.get();
    }

    /**
     * Reads one slot from each parallel array; callers must hold the class monitor so the slot is
     * not rewritten midway.
     */
    private static Snapshot snapshotAt(int slot) {
        return new Snapshot(
                RECENT_SURFACE[slot],
                RECENT_REASON[slot],
                RECENT_SOURCE[slot],
                RECENT_OUTCOME[slot],
                RECENT_REQUESTED[slot],
                RECENT_APPLIED[slot],
                RECENT_ACTOR[slot],
                RECENT_COMMANDER[slot],
                RECENT_PROPOSED[slot],
                RECENT_ACTUAL[slot],
                RECENT_REVISION[slot],
                RECENT_TICK[slot]);
    }

    private static void incrementClassification(
            ShadowDecisionComparator.Surface surface,
            ShadowDecisionComparator.Reason reason) {
        // Example: if REASON_COUNT were 5, surface ordinal 2 and reason ordinal 3 map to cell 2 *
        // 5 + 3 = 13, so each pair has its own cell.
        CLASSIFICATION_COUNTS[surface.ordinal() * REASON_COUNT + reason.ordinal()].increment();
    }

    private static long classificationCount(
            ShadowDecisionComparator.Surface surface,
            ShadowDecisionComparator.Reason reason) {
        // Uses the same index formula as incrementClassification.
        return CLASSIFICATION_COUNTS[surface.ordinal() * REASON_COUNT + reason.ordinal()].sum();
    }

    /**
     * Mutable latest entry for one team; it is changed only by the locked update in record or
     * filled once before publication on the expected path, and snapshot() copies it out.
     */
    private static final class LastRecord {
        private ShadowDecisionComparator.Surface surface;
        private ShadowDecisionComparator.Reason reason;
        private TeamDirectiveRequest.Source source;
        private TeamDirectiveOutcome outcome;
        private TeamOrders.Order requestedOrder;
        private TeamOrders.Order appliedOrder;
        @Nullable private UUID actorUuid;
        @Nullable private UUID commanderUuid;
        private int proposedOwner;
        private int actualOwner;
        private long orderRevision;
        private long tick;

        private void update(
                ShadowDecisionComparator.Surface surface,
                ShadowDecisionComparator.Reason reason,
                TeamDirectiveRequest.Source source,
                TeamDirectiveOutcome outcome,
                TeamOrders.Order requestedOrder,
                TeamOrders.Order appliedOrder,
                @Nullable UUID actorUuid,
                @Nullable UUID commanderUuid,
                int proposedOwner,
                int actualOwner,
                long orderRevision,
                long tick) {
            this.surface = surface;
            this.reason = reason;
            this.source = source;
            this.outcome = outcome;
            this.requestedOrder = requestedOrder;
            this.appliedOrder = appliedOrder;
            this.actorUuid = actorUuid;
            this.commanderUuid = commanderUuid;
            this.proposedOwner = proposedOwner;
            this.actualOwner = actualOwner;
            this.orderRevision = orderRevision;
            this.tick = tick;
        }

        private Snapshot snapshot() {
            return new Snapshot(
                    surface,
                    reason,
                    source,
                    outcome,
                    requestedOrder,
                    appliedOrder,
                    actorUuid,
                    commanderUuid,
                    proposedOwner,
                    actualOwner,
                    orderRevision,
                    tick);
        }
    }
}
