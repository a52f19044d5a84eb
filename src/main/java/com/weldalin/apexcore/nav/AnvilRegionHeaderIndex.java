/*
 * Deduplicates and runs asynchronous reads of Anvil region-file location tables, one index per
 * server. A request either joins the pending read for the same region key or creates one, and each
 * caller gets a reference-counted Lease on the shared future. Reads wait in a FIFO deque until one
 * of at most 32 executor slots is free, then a single daemon worker runs the reader, by default
 * readStable, which samples the header twice before decoding it. Every state change happens under
 * the instance monitor, and futures are completed outside it. A watchdog tick or a worker crash
 * moves the index to an unresponsive state, and closing moves it to a closed state; both fail
 * every pending read.
 */
package com.weldalin.apexcore.nav;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/** Server-scoped asynchronous collector for Anvil region-header snapshots. */
final class AnvilRegionHeaderIndex implements AutoCloseable {
    /**
     * pumpLocked stops handing reads to the executor once this many are submitted, so the
     * executor's unbounded queue never holds more than this.
     */
    static final int MAX_SUBMITTED_READS = 32;
    /**
     * request refuses new work only when the waiting deque has reached this size and all
     * submission slots are also taken.
     */
    static final int MAX_WAITING_READS = 128;
    /**
     * Default running-read limit for the watchdog. The constructor can override it, clamped to at
     * least one nanosecond.
     */
    static final long WORKER_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(30L);
    /**
     * Identity map from server instance to index. Every static accessor is synchronized on the
     * class, which guards it.
     */
    private static final Map<MinecraftServer, AnvilRegionHeaderIndex> SERVERS =
            new IdentityHashMap<>();

    /**
     * Only RUNNING accepts requests. Nothing sets the state back to RUNNING once it has left it.
     */
    private enum ServiceState { RUNNING, WORKER_UNRESPONSIVE, CLOSED }
    /**
     * WAITING while in the deque, SUBMITTED once handed to the executor, RUNNING while the reader
     * runs, COMPLETING while the future is being completed outside the lock, and DONE after
     * cancellation, failure or removal.
     */
    private enum ReadStatus { WAITING, SUBMITTED, RUNNING, COMPLETING, DONE }

    enum Failure {
        PATH_RESOLUTION,
        ACCESS_DENIED,
        MALFORMED,
        UNSTABLE,
        QUEUE_SATURATED,
        CANCELLED,
        WORKER_UNRESPONSIVE,
        CLOSED,
        IO
    }

    record RegionKey(String dimensionKey, int regionX, int regionZ) {
        RegionKey {
            // Null or blank dimension keys all collapse to the same "unknown" namespace, so reads
            // for them share keys.
            if (dimensionKey == null || dimensionKey.isBlank()) dimensionKey = "unknown";
        }
    }

    record ReadResult(
            AnvilRegionHeader header,
            boolean missingFile,
            int retryCount,
            int malformedEntries
    ) {
        ReadResult {
            Objects.requireNonNull(header, "header");
            // Negative counts are clamped to zero, so a snapshot never reports fewer than zero
            // malformed entries.
            malformedEntries = Math.max(0, malformedEntries);
        }

        ReadResult(AnvilRegionHeader header, boolean missingFile, int retryCount) {
            this(header, missingFile, retryCount, 0);
        }
    }

    /**
     * completedNanos comes from System.nanoTime, so it is only comparable with other nanoTime
     * values in the same JVM.
     */
    record Snapshot(
            RegionKey key,
            Path path,
            AnvilRegionHeader header,
            boolean missingFile,
            int retryCount,
            int malformedEntries,
            long completedNanos
    ) {}

    /**
     * path is null for PATH_RESOLUTION failures, because no path was resolved.
     */
    static final class IndexException extends RuntimeException {
        private final Failure failure;
        private final Path path;

        IndexException(Failure failure, Path path, String message, Throwable cause) {
            super(message, cause);
            this.failure = failure;
            this.path = path;
        }

        Failure failure() { return failure; }
        Path path() { return path; }
    }

    /** Reference-counted subscription to one shared region read. */
    static final class Lease implements AutoCloseable {
        private final AnvilRegionHeaderIndex owner;
        private final InFlight read;
        private final CompletableFuture<Snapshot> future;
        /**
         * Makes close idempotent, so one lease gives up its subscription at most once.
         */
        private boolean closed;

        private Lease(AnvilRegionHeaderIndex owner, InFlight read) {
            this.owner = owner;
            this.read = read;
            this.future = read.future;
        }

        /**
         * Failed leases have no owner, so closing them never touches any index.
         */
        private Lease(CompletableFuture<Snapshot> future) {
            this.owner = null;
            this.read = null;
            this.future = future;
        }

        static Lease failed(Throwable failure) {
            return new Lease(CompletableFuture.failedFuture(failure));
        }

        CompletableFuture<Snapshot> future() { return future; }

        @Override public void close() {
            if (closed) return;
            closed = true;
            if (owner != null) owner.release(read);
        }
    }

    private final ThreadPoolExecutor executor;
    private final RegionHeaderReader reader;
    private final long workerTimeoutNanos;
    /**
     * Holds one entry per region key from creation until completion or cancellation, which lets
     * concurrent requests share a single read.
     */
    private final Map<RegionKey, InFlight> inFlight = new HashMap<>();
    private final Deque<InFlight> waiting = new ArrayDeque<>();
    private int submitted;
    private ServiceState state = ServiceState.RUNNING;
    /**
     * Reported in failed leases and in diagnostics once the state leaves RUNNING.
     */
    private String terminalReason = "running";

    AnvilRegionHeaderIndex(RegionHeaderReader reader) {
        this(reader, WORKER_TIMEOUT_NANOS);
    }

    AnvilRegionHeaderIndex(RegionHeaderReader reader, long workerTimeoutNanos) {
        this.reader = Objects.requireNonNull(reader, "reader");
        this.workerTimeoutNanos = Math.max(1L, workerTimeoutNanos);
        // The thread is a daemon, so it does not keep the JVM alive. An error that escapes a task
        // kills the thread, and the uncaught handler then marks the index unresponsive.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "team-management-anvil-header-index");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((ignored, error) ->
                    markUnresponsive("header worker terminated: " + error.getClass().getSimpleName()));
            return thread;
        };
        // A single worker runs reads one at a time. The submitted counter, not this unbounded
        // queue, bounds the backlog.
        this.executor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), factory);
    }

    static synchronized AnvilRegionHeaderIndex forServer(MinecraftServer server) {
        if (server == null) throw new IllegalArgumentException("server is required");
        // Created lazily on the first request for a server, using readStable as the reader.
        return SERVERS.computeIfAbsent(server,
                ignored -> new AnvilRegionHeaderIndex(AnvilRegionHeaderIndex::readStable));
    }

    static synchronized void closeForServer(MinecraftServer server, String reason) {
        // Removed before closing, so a later forServer call for the same server builds a fresh
        // index.
        AnvilRegionHeaderIndex index = SERVERS.remove(server);
        if (index != null) index.close(reason == null ? "server lifecycle ended" : reason);
    }

    static synchronized void clearForTest() {
        for (AnvilRegionHeaderIndex index : new ArrayList<>(SERVERS.values())) {
            index.close("test reset");
        }
        SERVERS.clear();
    }

    /** Aggregate diagnostics across independent server-bound lifecycles. */
    static synchronized String diagnosticsAll() {
        if (SERVERS.isEmpty()) return "anvil-index servers=0";
        StringBuilder out = new StringBuilder("anvil-index servers=").append(SERVERS.size());
        for (AnvilRegionHeaderIndex index : SERVERS.values()) {
            out.append(" | ").append(index.diagnostics());
        }
        return out.toString();
    }

    static Path regionPath(ServerLevel level, int regionX, int regionZ) {
        if (level == null) throw new IllegalArgumentException("level is required");
        Path dimensionRoot = DimensionType.m_196975_(
                level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_));
        // For example, regionX -1 and regionZ 3 give region/r.-1.3.mca under the dimension root.
        return dimensionRoot.resolve("region").resolve("r." + regionX + "." + regionZ + ".mca");
    }

    Lease request(ServerLevel level, int regionX, int regionZ) {
        // The key uses the dimension identifier string, so equal coordinates in different
        // dimensions stay separate reads.
        RegionKey key = new RegionKey(level.m_46472_().m_135782_().toString(), regionX, regionZ);
        Path path;
        try {
            path = regionPath(level, regionX, regionZ);
        } catch (RuntimeException e) {
            // Path errors come back as an already failed lease instead of an exception, so callers
            // handle every failure through the future.
            return Lease.failed(new IndexException(Failure.PATH_RESOLUTION, null,
                    "Could not resolve Anvil region path: " + safe(e.getMessage()), e));
        }
        return request(key, path);
    }

    Lease request(RegionKey key, Path path) {
        synchronized (this) {
            if (state != ServiceState.RUNNING) {
                return Lease.failed(new IndexException(
                        state == ServiceState.CLOSED ? Failure.CLOSED : Failure.WORKER_UNRESPONSIVE,
                        path, terminalReason, null));
            }
            InFlight existing = inFlight.get(key);
            if (existing != null) {
                // Joining an existing read only adds a subscriber. No second disk read is queued.
                existing.subscribers++;
                return new Lease(this, existing);
            }
            // For example, with 32 submitted and 127 waiting, one more read is queued, making 128;
            // the next distinct key is refused until a slot or waiting entry frees up.
            if (waiting.size() >= MAX_WAITING_READS && submitted >= MAX_SUBMITTED_READS) {
                return Lease.failed(new IndexException(Failure.QUEUE_SATURATED, path,
                        "Anvil header index queue is full", null));
            }
            InFlight created = new InFlight(key, path);
            created.subscribers = 1;
            inFlight.put(key, created);
            waiting.addLast(created);
            // Pumping right away means a read goes straight to the executor when a slot is free.
            pumpLocked();
            return new Lease(this, created);
        }
    }

    /**
     * The class never calls this itself, so callers must tick it periodically. It only scans under
     * the lock and calls markUnresponsive after releasing it, because that method takes the lock
     * again and completes futures outside it.
     */
    void tickWatchdog() {
        boolean overdue = false;
        synchronized (this) {
            if (state != ServiceState.RUNNING) return;
            long now = System.nanoTime();
            for (InFlight read : inFlight.values()) {
                // For example, with a 30-second limit, a read that entered RUNNING 31 seconds ago
                // is overdue. A startedNanos of zero is treated as not started.
                if (read.status == ReadStatus.RUNNING && read.startedNanos > 0L
                        && now - read.startedNanos > workerTimeoutNanos) {
                    overdue = true;
                    break;
                }
            }
        }
        if (overdue) {
            markUnresponsive("Anvil header worker did not complete a read within 30 seconds");
        }
    }

    synchronized String diagnostics() {
        long running = inFlight.values().stream()
                .filter(read -> read.status == ReadStatus.RUNNING)
                .count();
        return "anvil-index state=" + state.name().toLowerCase()
                + " inFlight=" + inFlight.size()
                + " submitted=" + submitted
                + " running=" + running
                + " waiting=" + waiting.size()
                + (state == ServiceState.RUNNING ? "" : " reason=" + terminalReason);
    }

    @Override public void close() { close("closed"); }

    /**
     * The state flips and every pending future is collected under the lock. shutdownNow and the
     * completions happen afterwards, so dependent callbacks never run while the monitor is held.
     */
    private void close(String reason) {
        List<Completion> completions;
        synchronized (this) {
            if (state == ServiceState.CLOSED) return;
            state = ServiceState.CLOSED;
            terminalReason = reason;
            completions = failAllLocked(Failure.CLOSED, reason);
        }
        executor.shutdownNow();
        completeAll(completions);
    }

    /**
     * The caller must hold the monitor. Entries no longer WAITING are dropped from the deque
     * without using a slot, and each submission takes one slot that executeRead or release later
     * returns.
     */
    private void pumpLocked() {
        while (state == ServiceState.RUNNING && submitted < MAX_SUBMITTED_READS && !waiting.isEmpty()) {
            InFlight next = waiting.removeFirst();
            if (next.status != ReadStatus.WAITING) continue;
            next.status = ReadStatus.SUBMITTED;
            next.task = new ReadTask(next);
            submitted++;
            executor.execute(next.task);
        }
    }

    private void release(InFlight read) {
        Completion completion = null;
        synchronized (this) {
            if (read.subscribers > 0) read.subscribers--;
            // A read is only cancelled when its last subscriber leaves. DONE reads were already
            // completed elsewhere.
            if (read.subscribers > 0 || read.status == ReadStatus.DONE) return;
            if (read.status == ReadStatus.WAITING) {
                waiting.remove(read);
                inFlight.remove(read.key, read);
                read.status = ReadStatus.DONE;
                completion = cancelled(read);
            } else if (read.status == ReadStatus.SUBMITTED && executor.remove(read.task)) {
                submitted--;
                inFlight.remove(read.key, read);
                read.status = ReadStatus.DONE;
                completion = cancelled(read);
                // The freed slot is refilled at once from the waiting deque.
                pumpLocked();
            }
            // Running reads are not interrupted; the key stays occupied until the
            // worker returns or the watchdog marks the service unresponsive.
        }
        // Completed outside the lock for the same reason as in close.
        if (completion != null) completion.complete();
    }

    private void executeRead(InFlight read) {
        Snapshot snapshot = null;
        Throwable failure = null;
        synchronized (this) {
            // Claims the read. A read already cancelled or failed is DONE, so the worker skips it
            // without touching counters.
            if (read.status != ReadStatus.SUBMITTED) return;
            read.status = ReadStatus.RUNNING;
            read.startedNanos = System.nanoTime();
        }
        try {
            // The reader runs without the lock, so requests, releases and the watchdog keep
            // working during slow I/O.
            ReadResult result = reader.read(read.path);
            snapshot = new Snapshot(read.key, read.path, result.header(),
                    result.missingFile(), result.retryCount(), result.malformedEntries(),
                    System.nanoTime());
        } catch (AccessDeniedException e) {
            failure = new IndexException(Failure.ACCESS_DENIED, read.path,
                    "Access denied reading Anvil header", e);
        } catch (NoSuchFileException e) {
            // Readers other than readStable may throw this, so a missing file maps to an empty
            // header flagged as missing, not to a failure.
            snapshot = new Snapshot(read.key, read.path, AnvilRegionHeader.empty(),
                    true, 0, 0, System.nanoTime());
        } catch (IllegalArgumentException e) {
            // readSample throws IllegalArgumentException for files shorter than the 8192-byte
            // header, which lands here as MALFORMED.
            failure = new IndexException(Failure.MALFORMED, read.path, e.getMessage(), e);
        } catch (UnstableHeaderException e) {
            // Must come before the IOException catch, because UnstableHeaderException is an
            // IOException.
            failure = new IndexException(Failure.UNSTABLE, read.path, e.getMessage(), e);
        } catch (IOException e) {
            failure = new IndexException(Failure.IO, read.path,
                    "I/O error reading Anvil header: " + safe(e.getMessage()), e);
        } catch (RuntimeException e) {
            failure = new IndexException(Failure.IO, read.path,
                    "Unexpected Anvil header failure: " + safe(e.getMessage()), e);
        }

        Completion completion;
        synchronized (this) {
            // DONE here means close or markUnresponsive already failed this future and reset
            // submitted, so the result is dropped.
            if (read.status == ReadStatus.DONE) return;
            // Free this read's executor slot and start queued reads.
            submitted = Math.max(0, submitted - 1);
            // COMPLETING keeps the key mapped while the future completes. A release in this state
            // does nothing, and a new request joins the finished future.
            read.status = ReadStatus.COMPLETING;
            completion = new Completion(read.future, snapshot, failure);
            pumpLocked();
        }
        completion.complete();
        synchronized (this) {
            // The two-argument remove only drops the mapping if it still points at this read.
            inFlight.remove(read.key, read);
            read.status = ReadStatus.DONE;
        }
    }

    private void markUnresponsive(String reason) {
        List<Completion> completions;
        synchronized (this) {
            // Does nothing unless RUNNING. A later close still moves the index from unresponsive
            // to closed.
            if (state != ServiceState.RUNNING) return;
            state = ServiceState.WORKER_UNRESPONSIVE;
            terminalReason = reason;
            completions = failAllLocked(Failure.WORKER_UNRESPONSIVE, reason);
        }
        executor.shutdownNow();
        completeAll(completions);
    }

    private List<Completion> failAllLocked(Failure failure, String reason) {
        List<Completion> completions = new ArrayList<>(inFlight.size());
        for (InFlight read : inFlight.values()) {
            // Marking reads DONE makes any later executeRead or release for them return without
            // effect.
            read.status = ReadStatus.DONE;
            completions.add(new Completion(read.future, null,
                    new IndexException(failure, read.path, reason, null)));
        }
        inFlight.clear();
        waiting.clear();
        // Reset because every submitted read was just failed, and executeRead does not decrement
        // for DONE reads.
        submitted = 0;
        return completions;
    }

    private static Completion cancelled(InFlight read) {
        return new Completion(read.future, null,
                new IndexException(Failure.CANCELLED, read.path,
                        "Anvil header request was released", null));
    }

    private static void completeAll(List<Completion> completions) {
        for (Completion completion : completions) completion.complete();
    }

    /**
     * Reads the location table twice and decodes it leniently once both samples agree.
     * A file that stays missing across both samples yields an empty header.
     *
     * @param path the Anvil region file to read
     * @return the parsed header result
     * @throws IOException if the file cannot be read
     * @throws UnstableHeaderException if the header keeps changing across both attempts
     */
    static ReadResult readStable(Path path) throws IOException {
        // Up to two attempts, each taking two samples that must agree before decoding.
        UnstableHeaderException lastUnstable = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                HeaderSample first;
                try {
                    first = readSample(path);
                } catch (NoSuchFileException e) {
                    // Another writer may create the file between samples. Missing is only stable if
                    // the second view still cannot see it.
                    try {
                        // Only a second miss counts as a stable absence. If the file can be read
                        // now, the attempt is treated as unstable.
                        readSample(path);
                    } catch (NoSuchFileException second) {
                        // retryCount is the attempt index, so it is 0 on the first pass and 1
                        // after one retry.
                        return new ReadResult(AnvilRegionHeader.empty(), true, attempt);
                    }
                    lastUnstable = new UnstableHeaderException(
                            "Anvil region file appeared during consistency read");
                    continue;
                }

                HeaderSample second;
                try {
                    second = readSample(path);
                } catch (NoSuchFileException e) {
                    lastUnstable = new UnstableHeaderException(
                            "Anvil region file disappeared during consistency read");
                    continue;
                }
                // Both the file metadata and the raw table bytes must match between the two
                // samples.
                if (!first.sameFile(second) || !Arrays.equals(first.locationTable(), second.locationTable())) {
                    lastUnstable = new UnstableHeaderException(
                            "Anvil region header changed during consistency read");
                    continue;
                }
                AnvilRegionHeader.DecodeResult decoded =
                        AnvilRegionHeader.decodeLenient(second.locationTable(), second.size());
                return new ReadResult(decoded.header(), false, attempt, decoded.malformedEntries());
            } catch (UnstableHeaderException e) {
                lastUnstable = e;
            }
        }
        // Reached only after both attempts ended unstable, and it keeps the last cause's message.
        throw new UnstableHeaderException("Anvil region header remained unstable after retry: " +
                (lastUnstable == null ? "unknown" : lastUnstable.getMessage()));
    }

    private static HeaderSample readSample(Path path) throws IOException {
        BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class);
        if (!before.isRegularFile()) {
            throw new IOException("Anvil region path is not a regular file");
        }
        // Raised as IllegalArgumentException, so executeRead reports it as MALFORMED rather than
        // as I/O.
        if (before.size() < AnvilRegionHeader.MIN_REGION_FILE_BYTES) {
            throw new IllegalArgumentException(
                    "Anvil region file is shorter than its 8192-byte header");
        }

        byte[] table = new byte[AnvilRegionHeader.LOCATION_TABLE_BYTES];
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            ByteBuffer buffer = ByteBuffer.wrap(table);
            // A single channel read may return fewer bytes than requested, so the loop continues
            // until the 4096-byte table is full. A negative return means the file shrank and
            // raises EOF.
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {
                    throw new EOFException("Unexpected EOF in Anvil location table");
                }
            }
        }

        BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class);
        HeaderSample sample = new HeaderSample(table, after.size(), after.lastModifiedTime().toMillis(),
                after.fileKey());
        // Both samples share the same table array. Only the before and after metadata differ, and
        // that comparison detects writes during the read.
        HeaderSample prior = new HeaderSample(table, before.size(), before.lastModifiedTime().toMillis(),
                before.fileKey());
        if (!prior.sameFile(sample)) {
            throw new UnstableHeaderException("Anvil region file changed while its header was being read");
        }
        return sample;
    }

    private static String safe(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    private static final class InFlight {
        private final RegionKey key;
        private final Path path;
        private final CompletableFuture<Snapshot> future = new CompletableFuture<>();
        private int subscribers;
        private ReadStatus status = ReadStatus.WAITING;
        private long startedNanos;
        private Runnable task;

        private InFlight(RegionKey key, Path path) {
            this.key = key;
            this.path = path;
        }
    }

    private record HeaderSample(
            byte[] locationTable,
            long size,
            long modifiedMillis,
            Object fileKey
    ) {
        /**
         * For example, a file growing from 8192 to 12288 bytes between samples fails the size
         * check. Matching size with a different modification millisecond also fails.
         */
        private boolean sameFile(HeaderSample other) {
            // A file key missing on either side is treated as matching.
            return other != null && size == other.size && modifiedMillis == other.modifiedMillis
                    && (fileKey == null || other.fileKey == null || fileKey.equals(other.fileKey));
        }
    }

    private record Completion(
            CompletableFuture<Snapshot> future,
            Snapshot snapshot,
            Throwable failure
    ) {
        /**
         * Exactly one of snapshot or failure is used, chosen by whether failure is null.
         */
        private void complete() {
            if (failure == null) {
                future.complete(snapshot);
            } else {
                future.completeExceptionally(failure);
            }
        }
    }

    /**
     * Extends IOException so readStable's throws clause covers it. executeRead catches it before
     * the general IOException branch to report UNSTABLE.
     */
    private static final class UnstableHeaderException extends IOException {
        private UnstableHeaderException(String message) {
            super(message);
        }
    }

    /**
     * Each read gets its own Runnable instance, so release can find it with
     * executor.remove(read.task) to cancel the read before it starts.
     */
    private final class ReadTask implements Runnable {
        private final InFlight read;
        private ReadTask(InFlight read) { this.read = read; }
        @Override public void run() { executeRead(read); }
    }
}
