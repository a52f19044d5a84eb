/*
 * Tracks one region scan's state, chunk and work-unit counters and status message, and logs its
 * lifecycle. The start methods move the state forward only along the edges in allowed. complete,
 * partial, fail and cancel end the job from any non-terminal state, and afterwards every mutator
 * returns without effect. progress() builds a new NavRegionBuildProgress from the current counters
 * on each call. Logs are written on each accepted transition, on entering a terminal state, and as
 * a heartbeat when the stage label changes or five seconds have passed.
 */
package com.weldalin.apexcore.nav;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable progress state for one region-navigation scan.
 */
public final class NavRegionBuildJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavRegionBuildJob.class);
    private static final long HEARTBEAT_NANOS = TimeUnit.SECONDS.toNanos(5L);

    public enum State {
        QUEUED,
        PLANNING,
        INDEXING_AND_CLASSIFYING,
        SNAPSHOTTING,
        EXTRACTING,
        EXTRACTING_ASYNC,
        REGISTERING,
        COMPLETE,
        PARTIAL,
        FAILED,
        CANCELLED
    }

    private final NavRegion region;
    private final UUID requestedBy;
    /**
     * Monotonic start time, used for elapsedMillis and as the first heartbeat reference.
     */
    private final long createdNanos = System.nanoTime();
    private State state = State.QUEUED;
    private int processedChunks;
    private int skippedChunks;
    private int completedRegionFiles;
    private int plannedRegionFiles;
    private String message = "queued";
    /**
     * Label reported by stageLabel only while in INDEXING_AND_CLASSIFYING.
     */
    private String indexedStage = "indexing_and_classifying";
    /**
     * Names the unit counted by the completed and planned counters: "regions" for region files,
     * "tiles" for tiles.
     */
    private String workUnitLabel = "regions";
    private long lastLifecycleLogNanos = createdNanos;
    /**
     * Compared with the current stage label so that a stage change forces a heartbeat log.
     */
    private String lastLoggedStage = "queued";

    public NavRegionBuildJob(NavRegion region, UUID requestedBy) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        this.region = region;
        this.requestedBy = requestedBy;
        LOGGER.info("Nav build queued region={} name={} dimension={} chunks={} y=[{},{}] requestedBy={}",
                region.id(),
                region.name(),
                region.dimensionKey(),
                region.chunks().size(),
                region.minY(),
                region.maxY(),
                requestedBy == null ? "server" : requestedBy);
    }

    public NavRegion region() {
        return region;
    }

    public UUID requestedBy() {
        return requestedBy;
    }

    public State state() {
        return state;
    }

    public String message() {
        return message;
    }

    /**
     * Converts nanoseconds to whole milliseconds, so 2.5 seconds gives 2500, and is floored at
     * zero.
     */
    public long elapsedMillis() {
        return Math.max(0L, (System.nanoTime() - createdNanos) / 1_000_000L);
    }

    public NavRegionBuildProgress progress() {
        return new NavRegionBuildProgress(
                processedChunks,
                region.chunks().size(),
                skippedChunks,
                stageLabel(),
                completedRegionFiles,
                plannedRegionFiles,
                workUnitLabel
        );
    }

    public void startPlanning() {
        transition(State.PLANNING, "planning region files");
    }

    /**
     * The labels and plan are reset only when the transition is accepted or the job is already in
     * this state. In the latter case the message is left as it was. Negative counts become 0.
     */
    public void startIndexingAndClassifying(int plannedRegionFiles) {
        if (!transition(State.INDEXING_AND_CLASSIFYING, "indexing and classifying chunks")) {
            return;
        }
        this.indexedStage = "classifying";
        this.workUnitLabel = "regions";
        this.plannedRegionFiles = Math.max(0, plannedRegionFiles);
    }

    /**
     * Uses the same state as startIndexingAndClassifying but counts tiles, so plannedRegionFiles
     * then holds the tile count.
     */
    public void startTiledDetails(int plannedTiles) {
        if (!transition(State.INDEXING_AND_CLASSIFYING, "discovering semantic tiles")) {
            return;
        }
        this.indexedStage = "discovering_tiles";
        this.workUnitLabel = "tiles";
        this.plannedRegionFiles = Math.max(0, plannedTiles);
    }

    /**
     * Accepted only in INDEXING_AND_CLASSIFYING or EXTRACTING_ASYNC. A blank stage falls back to
     * the default label, and a blank detail falls back to the stage. In EXTRACTING_ASYNC only the
     * message is visible, because stageLabel reports a fixed label there.
     */
    public void reportIndexedStage(String stage, String detail) {
        if (isTerminal() || state != State.INDEXING_AND_CLASSIFYING && state != State.EXTRACTING_ASYNC) {
            return;
        }
        this.indexedStage = stage == null || stage.isBlank() ? "indexing_and_classifying" : stage;
        this.message = detail == null || detail.isBlank() ? indexedStage : detail;
        logHeartbeatIfDue();
    }

    public void updatePlannedRegionFiles(int plannedRegionFiles) {
        if (isTerminal()) {
            return;
        }
        // The plan never drops below the completed count, so completed never exceeds planned. For
        // example, with 7 completed, a new plan of 5 stays at 7.
        this.plannedRegionFiles = Math.max(completedRegionFiles, plannedRegionFiles);
    }

    public void completeRegionFile() {
        if (isTerminal()) {
            return;
        }
        // Capped at the plan, so calls beyond it change nothing.
        completedRegionFiles = Math.min(plannedRegionFiles, completedRegionFiles + 1);
    }

    public void startSnapshotting() {
        transition(State.SNAPSHOTTING, "snapshotting");
    }

    public void startExtracting() {
        transition(State.EXTRACTING, "extracting");
    }

    public void startExtractingAsync() {
        transition(State.EXTRACTING_ASYNC, "extracting_async");
    }

    public void startRegistering() {
        transition(State.REGISTERING, "registering");
    }

    /**
     * Skipped chunks count toward processed as well as skipped, and negative deltas count as 0.
     * Both totals are clamped to the region's chunk count. For example, with 100 chunks and 95
     * processed, a call of (4, 3) gives 100 processed instead of 102.
     */
    public void advanceProcessedChunks(int loadedDelta, int skippedDelta) {
        if (isTerminal()) {
            return;
        }
        processedChunks = clamp((long) processedChunks + Math.max(0, loadedDelta) + Math.max(0, skippedDelta), 0, region.chunks().size());
        skippedChunks = clamp((long) skippedChunks + Math.max(0, skippedDelta), 0, region.chunks().size());
        logHeartbeatIfDue();
    }

    /**
     * Skips the allowed check, marks every chunk processed, and leaves the skipped and work-unit
     * counters unchanged.
     */
    public void complete(String completionMessage) {
        if (isTerminal()) {
            return;
        }
        state = State.COMPLETE;
        processedChunks = region.chunks().size();
        this.message = cleanMessage(completionMessage, "complete");
        logTerminal();
    }

    public void partial(String completionMessage) {
        if (isTerminal()) {
            return;
        }
        state = State.PARTIAL;
        processedChunks = region.chunks().size();
        this.message = cleanMessage(completionMessage, "partial");
        logTerminal();
    }

    /**
     * Unlike complete and partial, this leaves processedChunks where it was, so progress shows how
     * far the scan got.
     */
    public void fail(String failureMessage) {
        if (isTerminal()) {
            return;
        }
        state = State.FAILED;
        this.message = cleanMessage(failureMessage, "failed");
        logTerminal();
    }

    public void cancel(String cancellationMessage) {
        if (isTerminal()) {
            return;
        }
        state = State.CANCELLED;
        this.message = cleanMessage(cancellationMessage, "cancelled");
        logTerminal();
    }

    public boolean isTerminal() {
        return state == State.COMPLETE || state == State.PARTIAL || state == State.FAILED || state == State.CANCELLED;
    }

    /**
     * Returns true without logging or changing the message when already in nextState. A rejected
     * edge is logged and leaves the state unchanged.
     */
    private boolean transition(State nextState, String nextMessage) {
        if (isTerminal()) {
            return false;
        }
        if (state == nextState) {
            return true;
        }
        if (!allowed(state, nextState)) {
            LOGGER.warn("Rejected invalid nav build transition {} -> {} for region {}", state, nextState, region.id());
            return false;
        }
        state = nextState;
        message = nextMessage;
        logLifecycle("transition");
        return true;
    }

    /**
     * Logs when the stage label differs from the last logged one or HEARTBEAT_NANOS have passed
     * since the last lifecycle log.
     */
    private void logHeartbeatIfDue() {
        long now = System.nanoTime();
        String stageLabel = stageLabel();
        if (!stageLabel.equals(lastLoggedStage) || now - lastLifecycleLogNanos >= HEARTBEAT_NANOS) {
            logLifecycle("heartbeat");
        }
    }

    /**
     * Records the time and stage first, so the next heartbeat check measures from this log.
     */
    private void logLifecycle(String event) {
        lastLifecycleLogNanos = System.nanoTime();
        lastLoggedStage = stageLabel();
        LOGGER.info("Nav build {} region={} name={} state={} stage={} progress={} elapsedMs={} message={}",
                event,
                region.id(),
                region.name(),
                state.name().toLowerCase(),
                stageLabel(),
                progress().summary(),
                elapsedMillis(),
                message);
    }

    /**
     * Chooses the log level by outcome: error for FAILED, warn for CANCELLED and info for COMPLETE
     * or PARTIAL.
     */
    private void logTerminal() {
        if (state == State.FAILED) {
            LOGGER.error("Nav build terminal region={} name={} state={} progress={} elapsedMs={} message={}",
                    region.id(), region.name(), state.name().toLowerCase(), progress().summary(), elapsedMillis(), message);
        } else if (state == State.CANCELLED) {
            LOGGER.warn("Nav build terminal region={} name={} state={} progress={} elapsedMs={} message={}",
                    region.id(), region.name(), state.name().toLowerCase(), progress().summary(), elapsedMillis(), message);
        } else {
            LOGGER.info("Nav build terminal region={} name={} state={} progress={} elapsedMs={} message={}",
                    region.id(), region.name(), state.name().toLowerCase(), progress().summary(), elapsedMillis(), message);
        }
    }

    /**
     * Only QUEUED may skip ahead, to INDEXING_AND_CLASSIFYING or SNAPSHOTTING. EXTRACTING is
     * reachable only from SNAPSHOTTING. REGISTERING has no outgoing edge and ends only through the
     * terminal setters.
     */
    private static boolean allowed(State from, State to) {
        return switch (from) {
            case QUEUED -> to == State.PLANNING || to == State.INDEXING_AND_CLASSIFYING || to == State.SNAPSHOTTING;
            case PLANNING -> to == State.INDEXING_AND_CLASSIFYING;
            case INDEXING_AND_CLASSIFYING -> to == State.EXTRACTING_ASYNC || to == State.REGISTERING;
            case SNAPSHOTTING -> to == State.EXTRACTING || to == State.EXTRACTING_ASYNC || to == State.REGISTERING;
            case EXTRACTING, EXTRACTING_ASYNC -> to == State.REGISTERING;
            case REGISTERING, COMPLETE, PARTIAL, FAILED, CANCELLED -> false;
        };
    }

    private String stageLabel() {
        return switch (state) {
            case QUEUED -> "queued";
            case PLANNING -> "planning";
            case INDEXING_AND_CLASSIFYING -> indexedStage;
            case SNAPSHOTTING -> "snapshotting";
            case EXTRACTING -> "extracting";
            case EXTRACTING_ASYNC -> "extracting_async";
            case REGISTERING -> "registering";
            case COMPLETE -> "complete";
            case PARTIAL -> "partial";
            case FAILED -> "failed";
            case CANCELLED -> "cancelled";
        };
    }

    private static String cleanMessage(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Takes a long so that int sums are checked before narrowing; for example, Integer.MAX_VALUE +
     * 5 clamps to max instead of wrapping negative.
     */
    private static int clamp(long value, int min, int max) {
        if (value < min) {
            return min;
        }
        return (int) Math.min(value, max);
    }
}
