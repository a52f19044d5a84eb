/*
 * Classifies the chunks of one nav region from Anvil region-file headers, in small steps bounded
 * by a deadline and driven by a NavRegionBuildJob. Chunks are grouped by 32x32 region file.
 * Rectangular selections are walked file by file, while other selections are first drained by
 * advancePlanning into per-file bit sets. In both cases files are visited by region z, then x.
 * advanceClassification keeps up to eight header leases queued, consumes them in order, and
 * reports each requested chunk to the job as loaded, present in the header, or missing. Planning
 * must finish before classification does anything, and close releases any leases still held.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Index-driven classification for one nav region. Jobs advance it in bounded steps. */
final class IndexedNavRegionScan implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexedNavRegionScan.class);
    /**
     * Cap on the size of the active queue, whether its leases have resolved or not; issueLeases
     * tops the queue up to this count.
     */
    static final int MAX_UNRESOLVED_REGION_LEASES = 8;

    private final NavRegionBuildJob job;
    // Rectangular selections are walked by region bounds; other selections are
    // planned into region files from their chunk iterator.
    private final RectangularChunkSet rectangle;
    /**
     * Set only for non-rectangular selections; both this field and arbitraryRegions are null when
     * rectangle is set.
     */
    private final Iterator<ChunkPos> arbitraryChunks;
    /**
     * Keyed by pack(regionX, regionZ). The map is cleared once planning freezes it into
     * plannedRegions.
     */
    private final Map<Long, MutableRegionRequest> arbitraryRegions;
    private final ArrayDeque<ActiveRegion> active = new ArrayDeque<>();
    private final Set<ChunkPos> scanned = new LinkedHashSet<>();

    private List<RegionRequest> plannedRegions;
    private int nextPlannedRegion;
    /**
     * Region-file cursor for rectangular selections: X wraps back to the first column and Z moves
     * on once X passes maxRectangleX.
     */
    private int nextRectangleX;
    private int nextRectangleZ;
    private int maxRectangleX;
    private int maxRectangleZ;

    /**
     * Missing chunks are not counted here; result() takes them from the job's skipped-chunk
     * progress.
     */
    private int loadedCount;
    private int generatedCount;
    private int failedRegionFiles;
    private String lastFailure = "none";
    private boolean planningComplete;
    private boolean closed;

    IndexedNavRegionScan(NavRegionBuildJob job) {
        this.job = job;
        // For a rectangle, the region-file bounds come from floorDiv by 32, so chunk -1 falls in
        // region -1 and chunk 32 in region 1. Planning is skipped, and the job is given the file
        // count up front.
        this.rectangle = job.region().chunks() instanceof RectangularChunkSet rectangularChunks
                ? rectangularChunks : null;
        if (rectangle != null) {
            arbitraryChunks = null;
            arbitraryRegions = null;
            nextRectangleX = Math.floorDiv(rectangle.minX(), 32);
            nextRectangleZ = Math.floorDiv(rectangle.minZ(), 32);
            maxRectangleX = Math.floorDiv(rectangle.maxX(), 32);
            maxRectangleZ = Math.floorDiv(rectangle.maxZ(), 32);
            planningComplete = true;
            job.startIndexingAndClassifying(rectangleRegionCount());
        } else {
            this.arbitraryChunks = job.region().chunks().iterator();
            this.arbitraryRegions = new LinkedHashMap<>();
            job.startPlanning();
        }
    }

    /**
     * Consumes at most maxChunks chunks before the deadline and marks each one in its file's bit
     * set at localX + localZ * 32. For example, chunk (-1, 33) lands in region (-1, 1) at bit 31 +
     * 1 * 32 = 63. Returns 0 once planning is done, for rectangles, and after close.
     */
    int advancePlanning(int maxChunks, long deadlineNanos) {
        if (planningComplete || rectangle != null || closed) return 0;
        job.reportIndexedStage("planning", "planning selected chunks into Anvil region files");
        int consumed = 0;
        while (consumed < maxChunks && arbitraryChunks.hasNext()
                && System.nanoTime() < deadlineNanos) {
            ChunkPos chunk = arbitraryChunks.next();
            int regionX = Math.floorDiv(chunk.f_45578_, 32);
            int regionZ = Math.floorDiv(chunk.f_45579_, 32);
            long key = pack(regionX, regionZ);
            MutableRegionRequest request = arbitraryRegions.computeIfAbsent(key,
                    ignored -> new MutableRegionRequest(regionX, regionZ));
            request.requested.set(Math.floorMod(chunk.f_45578_, 32)
                    + Math.floorMod(chunk.f_45579_, 32) * 32);
            consumed++;
        }
        // Once the iterator is exhausted, the requests are frozen and sorted by region z, then x,
        // so classification visits the files in a stable order. Until then the job only receives
        // the running file count.
        if (!arbitraryChunks.hasNext()) {
            plannedRegions = arbitraryRegions.values().stream()
                    .map(MutableRegionRequest::freeze)
                    .sorted(Comparator.comparingInt(RegionRequest::regionZ)
                            .thenComparingInt(RegionRequest::regionX))
                    .toList();
            arbitraryRegions.clear();
            planningComplete = true;
            job.startIndexingAndClassifying(plannedRegions.size());
        } else {
            job.updatePlannedRegionFiles(arbitraryRegions.size());
        }
        return consumed;
    }

    /**
     * Binds the abstract form to a level: the m_5563_ test on the chunk source serves as the
     * loaded probe, and index.request supplies the header leases.
     */
    AdvanceResult advanceClassification(
            ServerLevel level, AnvilRegionHeaderIndex index, int maxChunks, long deadlineNanos) {
        return advanceClassification(
                (chunkX, chunkZ) -> level.m_7726_().m_5563_(chunkX, chunkZ),
                (regionX, regionZ) -> index.request(level, regionX, regionZ),
                maxChunks,
                deadlineNanos);
    }

    /**
     * Works only on the head of the active queue, so files finish in the order they were issued.
     * The step stops at maxChunks, at the deadline, or when the head lease is unresolved, even if
     * later leases have resolved. A non-null failure means an unrecoverable header error or a
     * cancellation, and the failing region stays at the head of the queue.
     */
    AdvanceResult advanceClassification(
            LoadedChunkProbe loadedChunks,
            HeaderLeaseProvider leases,
            int maxChunks,
            long deadlineNanos) {
        if (!planningComplete || closed) return new AdvanceResult(0, false, null);
        issueLeases(leases);
        int consumed = 0;
        while (consumed < maxChunks && System.nanoTime() < deadlineNanos) {
            ActiveRegion current = active.peekFirst();
            if (current == null || !current.lease.future().isDone()) break;
            // The header is read once per region; join does not block here because isDone was
            // checked above.
            if (current.header == null) {
                try {
                    AnvilRegionHeaderIndex.Snapshot snapshot = current.lease.future().join();
                    current.header = snapshot.header();
                    if (snapshot.malformedEntries() > 0) {
                        current.failureNote = "ignored " + snapshot.malformedEntries()
                                + " malformed Anvil location entrie(s) at " + snapshot.path();
                    }
                } catch (CompletionException ex) {
                    // Recoverable index failures give the file an empty header, so every unloaded
                    // requested chunk in it counts as missing. The note is logged when the file
                    // finishes.
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    if (!recoverable(cause)) {
                        return new AdvanceResult(consumed, false, failureMessage(cause));
                    }
                    current.header = AnvilRegionHeader.empty();
                    current.failureNote = failureMessage(cause);
                } catch (CancellationException ex) {
                    return new AdvanceResult(consumed, false, "Anvil header request was cancelled");
                }
            }
            // nextBit resumes the walk across calls; a negative bit means every requested chunk in
            // this file has been handled.
            int bit = current.request.requested.nextSetBit(current.nextBit);
            if (bit < 0) {
                if (current.failureNote != null) {
                    failedRegionFiles++;
                    lastFailure = current.failureNote;
                    LOGGER.warn("Nav build continuing after region-header problem region={} file={}/{} detail={}",
                            job.region().id(), current.request.regionX, current.request.regionZ,
                            current.failureNote);
                }
                // Closing the lease and topping the queue up before continuing keeps header reads
                // in flight while this step still has budget.
                current.lease.close();
                active.removeFirst();
                job.completeRegionFile();
                issueLeases(leases);
                continue;
            }
            // Turns the bit index back into chunk coordinates: bit 63 in region (-1, 1) gives
            // chunk (-32 + 31, 32 + 1) = (-1, 33).
            int chunkX = current.request.regionX * 32 + bit % 32;
            int chunkZ = current.request.regionZ * 32 + bit / 32;
            ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
            current.nextBit = bit + 1;
            // The loaded test wins over the header, and both positive outcomes go into scanned. A
            // chunk absent from both reaches the job only through the second argument of
            // advanceProcessedChunks.
            if (loadedChunks.isLoaded(chunkX, chunkZ)) {
                scanned.add(chunk);
                loadedCount++;
                job.advanceProcessedChunks(1, 0);
            } else if (current.header.hasLocalChunk(bit % 32, bit / 32)) {
                scanned.add(chunk);
                generatedCount++;
                job.advanceProcessedChunks(1, 0);
            } else {
                job.advanceProcessedChunks(0, 1);
            }
            consumed++;
        }
        // Reports classifying when work was done, and waiting_headers when nothing was consumed
        // while some lease is pending. The count shown is the whole active queue size.
        if (consumed > 0) job.reportIndexedStage("classifying", "classifying chunks from Anvil region headers");
        else if (!active.isEmpty() && active.stream().anyMatch(region -> !region.lease.future().isDone())) {
            job.reportIndexedStage("waiting_headers", "waiting for " + unresolvedLeases() + " Anvil region header lease(s)");
        }
        boolean complete = !hasMoreRegions() && active.isEmpty();
        return new AdvanceResult(consumed, complete, null);
    }

    /**
     * The missing count comes from the job's skipped-chunk progress, not a local counter.
     */
    GeneratedChunkNavScanner.ScanResult result() {
        return new GeneratedChunkNavScanner.ScanResult(
                scanned, loadedCount, generatedCount, job.progress().skippedChunks());
    }

    int unresolvedLeases() {
        return active.size();
    }

    boolean planningComplete() { return planningComplete; }
    int failedRegionFiles() { return failedRegionFiles; }
    String lastFailure() { return lastFailure; }

    @Override
    public void close() {
        // A repeated close does nothing. After close, both advance methods return without work, so
        // no new leases are issued.
        if (closed) return;
        closed = true;
        for (ActiveRegion region : active) region.lease.close();
        active.clear();
    }

    private void issueLeases(HeaderLeaseProvider leases) {
        while (active.size() < MAX_UNRESOLVED_REGION_LEASES && hasMoreRegions()) {
            RegionRequest request = nextRegion();
            active.addLast(new ActiveRegion(request, leases.acquire(request.regionX, request.regionZ)));
        }
    }

    private boolean hasMoreRegions() {
        // For rectangles, the walk is exhausted once Z has passed the last row. For other
        // selections, this stays false until planning has produced plannedRegions.
        if (rectangle != null) return nextRectangleZ <= maxRectangleZ;
        return plannedRegions != null && nextPlannedRegion < plannedRegions.size();
    }

    /**
     * Called only while hasMoreRegions is true.
     */
    private RegionRequest nextRegion() {
        if (rectangle == null) return plannedRegions.get(nextPlannedRegion++);
        int regionX = nextRectangleX;
        int regionZ = nextRectangleZ;
        nextRectangleX++;
        if (nextRectangleX > maxRectangleX) {
            nextRectangleX = Math.floorDiv(rectangle.minX(), 32);
            nextRectangleZ++;
        }
        // Clips the file's 32x32 chunk span to the rectangle, then sets one contiguous run of bits
        // per chunk row, with the end index exclusive. For example, minX 40 and maxX 50 in region
        // x 1 set local x 8 through 18 in each row.
        int minChunkX = Math.max(rectangle.minX(), regionX * 32);
        int maxChunkX = Math.min(rectangle.maxX(), regionX * 32 + 31);
        int minChunkZ = Math.max(rectangle.minZ(), regionZ * 32);
        int maxChunkZ = Math.min(rectangle.maxZ(), regionZ * 32 + 31);
        BitSet requested = new BitSet(32 * 32);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            int start = Math.floorMod(minChunkX, 32) + Math.floorMod(chunkZ, 32) * 32;
            int end = Math.floorMod(maxChunkX, 32) + Math.floorMod(chunkZ, 32) * 32 + 1;
            requested.set(start, end);
        }
        return new RegionRequest(regionX, regionZ, requested);
    }

    private int rectangleRegionCount() {
        // Runs in the constructor while the cursors still hold the first region, so width and
        // height span every file. The long arithmetic, capped at Integer.MAX_VALUE, keeps large
        // rectangles from overflowing.
        long width = (long) maxRectangleX - nextRectangleX + 1L;
        long height = (long) maxRectangleZ - nextRectangleZ + 1L;
        return (int) Math.min(Integer.MAX_VALUE, width * height);
    }

    private static long pack(int regionX, int regionZ) {
        // Region X goes in the high 32 bits and the masked, unsigned region Z in the low 32, so
        // distinct pairs never collide. Without the mask, a negative Z would sign-extend and flip
        // the bits of X.
        return ((long) regionX << 32) ^ (regionZ & 0xffffffffL);
    }

    private static String failureMessage(Throwable cause) {
        if (cause instanceof AnvilRegionHeaderIndex.IndexException indexed) {
            return "Anvil header index " + indexed.failure().name().toLowerCase()
                    + " at " + indexed.path() + ": " + clean(indexed.getMessage());
        }
        return "Anvil header index failed: " + cause.getClass().getSimpleName()
                + ": " + clean(cause.getMessage());
    }

    private static boolean recoverable(Throwable cause) {
        // Only an IndexException with a MALFORMED, UNSTABLE or IO failure is recoverable; any
        // other exception ends the step with a failure message.
        if (cause instanceof AnvilRegionHeaderIndex.IndexException indexed) {
            return indexed.failure() == AnvilRegionHeaderIndex.Failure.MALFORMED
                    || indexed.failure() == AnvilRegionHeaderIndex.Failure.UNSTABLE
                    || indexed.failure() == AnvilRegionHeaderIndex.Failure.IO;
        }
        return false;
    }

    private static String clean(String message) {
        // Null or blank exception messages become "unknown" in failure texts.
        return message == null || message.isBlank() ? "unknown" : message;
    }

    record AdvanceResult(int consumedChunks, boolean complete, String failure) {}

    @FunctionalInterface
    interface LoadedChunkProbe {
        boolean isLoaded(int chunkX, int chunkZ);
    }

    @FunctionalInterface
    interface HeaderLeaseProvider {
        AnvilRegionHeaderIndex.Lease acquire(int regionX, int regionZ);
    }

    private record RegionRequest(int regionX, int regionZ, BitSet requested) {
        /**
         * Clones the bit set, so a frozen request is unaffected by later changes to the mutable
         * request it came from.
         */
        private RegionRequest {
            requested = (BitSet) requested.clone();
        }
    }

    private static final class MutableRegionRequest {
        private final int regionX;
        private final int regionZ;
        private final BitSet requested = new BitSet(32 * 32);
        private MutableRegionRequest(int regionX, int regionZ) {
            this.regionX = regionX;
            this.regionZ = regionZ;
        }
        private RegionRequest freeze() {
            return new RegionRequest(regionX, regionZ, requested);
        }
    }

    /**
     * Per-file state while queued: header stays null until the lease resolves, failureNote holds a
     * recoverable problem to log when the file finishes, and nextBit is where the chunk walk
     * resumes.
     */
    private static final class ActiveRegion {
        private final RegionRequest request;
        private final AnvilRegionHeaderIndex.Lease lease;
        private AnvilRegionHeader header;
        private String failureNote;
        private int nextBit;
        private ActiveRegion(RegionRequest request, AnvilRegionHeaderIndex.Lease lease) {
            this.request = request;
            this.lease = lease;
        }
    }
}
