/*
 * Holds one training arena: fixed build data set at construction and mutable runtime state
 * covering lifecycle state, per-side participants, temporary team ids, flags and game-time stamps.
 * State changes reset a tick counter that tick advances. wasBuildAttempted, hasBuildMetadata and
 * hasRuntimeOwnership derive status from the fields, and clearRuntimeOwnership resets exactly the
 * fields the last predicate reads.
 */
package com.weldalin.apexcore.training;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class TrainingArenaInstance {
    /**
     * No transition rules are enforced here; setState accepts any state from any other.
     */
    public enum State {
        BUILT,
        PREPARING,
        WARMUP,
        RUNNING,
        COLLECTING,
        RESETTING,
        PAUSED
    }

    private final UUID arenaId;
    private final TrainingScenarioDefinition scenario;
    private final BlockPos anchor;
    private final ResourceKey<Level> dimension;
    private final BlockPos boundsMin;
    private final BlockPos boundsMax;
    private final BlockPos spawnPosA;
    private final BlockPos spawnPosB;
    /**
     * An immutable copy, so the getter can return it directly.
     */
    private final Set<ChunkPos> coveredChunks;
    /**
     * Insertion-ordered and free of duplicates; the getters return copies, so callers cannot
     * change membership.
     */
    private final Set<UUID> participantsA;
    private final Set<UUID> participantsB;

    private State state;
    /**
     * Null means no temporary team has been assigned for that side.
     */
    private Integer temporaryTeamIdA;
    private Integer temporaryTeamIdB;
    private boolean valid;
    private String buildError;
    private boolean cleanupNeeded;
    /**
     * Number of tick calls since the last setState.
     */
    private long tickInState;
    private long seedingDeadlineGameTime;
    private long episodeStartGameTime;
    private boolean reservedForPlayer;
    private boolean reservedForEvaluation;

    public TrainingArenaInstance(
            UUID arenaId,
            TrainingScenarioDefinition scenario,
            BlockPos anchor,
            ResourceKey<Level> dimension,
            BlockPos boundsMin,
            BlockPos boundsMax,
            BlockPos spawnPosA,
            BlockPos spawnPosB,
            Set<ChunkPos> coveredChunks
    ) {
        this.arenaId = arenaId;
        this.scenario = scenario;
        this.anchor = anchor;
        this.dimension = dimension;
        this.boundsMin = boundsMin;
        this.boundsMax = boundsMax;
        this.spawnPosA = spawnPosA;
        this.spawnPosB = spawnPosB;
        // Set.copyOf throws NullPointerException if the set or any chunk is null.
        this.coveredChunks = Set.copyOf(coveredChunks);
        this.participantsA = new LinkedHashSet<>();
        this.participantsB = new LinkedHashSet<>();
        this.state = State.BUILT;
        this.temporaryTeamIdA = null;
        this.temporaryTeamIdB = null;
        this.valid = true;
        this.buildError = null;
        this.cleanupNeeded = false;
        this.tickInState = 0L;
        this.seedingDeadlineGameTime = 0L;
        this.episodeStartGameTime = 0L;
        this.reservedForPlayer = false;
        this.reservedForEvaluation = false;
    }

    public UUID arenaId() { return this.arenaId; }
    public TrainingScenarioDefinition scenario() { return this.scenario; }
    public BlockPos anchor() { return this.anchor; }
    public ResourceKey<Level> dimension() { return this.dimension; }
    public BlockPos boundsMin() { return this.boundsMin; }
    public BlockPos boundsMax() { return this.boundsMax; }
    public BlockPos spawnPosA() { return this.spawnPosA; }
    public BlockPos spawnPosB() { return this.spawnPosB; }
    public Set<ChunkPos> coveredChunks() { return this.coveredChunks; }

    /**
     * Set.copyOf gives an unmodifiable snapshot whose iteration order is unspecified, so the
     * insertion order kept internally is not preserved.
     */
    public Set<UUID> participantsA() { return Set.copyOf(this.participantsA); }
    public Set<UUID> participantsB() { return Set.copyOf(this.participantsB); }

    public Integer temporaryTeamIdA() { return this.temporaryTeamIdA; }
    public Integer temporaryTeamIdB() { return this.temporaryTeamIdB; }

    public boolean isValid() { return this.valid; }
    public String buildError() { return this.buildError; }

    public boolean cleanupNeeded() { return this.cleanupNeeded; }
    /**
     * True if any single build field is present or an error was recorded, e.g. only a buildError
     * set gives true while hasBuildMetadata stays false.
     */
    public boolean wasBuildAttempted() {
        return this.boundsMin != null || this.boundsMax != null || this.spawnPosA != null || this.spawnPosB != null
                || !this.coveredChunks.isEmpty() || this.buildError != null;
    }

    /**
     * Needs all four positions and at least one chunk; anchor and dimension are not checked.
     */
    public boolean hasBuildMetadata() {
        return this.boundsMin != null && this.boundsMax != null && this.spawnPosA != null && this.spawnPosB != null
                && !this.coveredChunks.isEmpty();
    }

    /**
     * reservedForPlayer, state and the seeding deadline are not counted, so a player reservation
     * alone does not make the arena owned.
     */
    public boolean hasRuntimeOwnership() {
        return !this.participantsA.isEmpty() || !this.participantsB.isEmpty()
                || this.temporaryTeamIdA != null || this.temporaryTeamIdB != null
                || this.cleanupNeeded
                || this.reservedForEvaluation;
    }

    public State state() { return this.state; }
    public long tickInState() { return this.tickInState; }

    /**
     * The counter resets even when the new state equals the current one.
     */
    public void setState(State state) {
        this.state = state;
        this.tickInState = 0L;
    }

    /**
     * Null ids are ignored, and re-adding an id already present has no effect.
     */
    public void addParticipantA(UUID entityId) { if (entityId != null) this.participantsA.add(entityId); }
    public void addParticipantB(UUID entityId) { if (entityId != null) this.participantsB.add(entityId); }

    public void setTemporaryTeamIds(Integer teamIdA, Integer teamIdB) {
        this.temporaryTeamIdA = teamIdA;
        this.temporaryTeamIdB = teamIdB;
    }

    public void setValid(boolean valid) { this.valid = valid; }
    public void setBuildError(String buildError) { this.buildError = buildError; }
    public void setCleanupNeeded(boolean cleanupNeeded) { this.cleanupNeeded = cleanupNeeded; }

    public long seedingDeadlineGameTime() { return this.seedingDeadlineGameTime; }
    public void setSeedingDeadlineGameTime(long seedingDeadlineGameTime) { this.seedingDeadlineGameTime = seedingDeadlineGameTime; }

    public long episodeStartGameTime() { return this.episodeStartGameTime; }
    public void setEpisodeStartGameTime(long episodeStartGameTime) { this.episodeStartGameTime = episodeStartGameTime; }

    /**
     * Afterwards hasRuntimeOwnership returns false; state, validity, buildError, the seeding
     * deadline and reservedForPlayer are left as they were.
     */
    public void clearRuntimeOwnership() {
        this.participantsA.clear();
        this.participantsB.clear();
        this.temporaryTeamIdA = null;
        this.temporaryTeamIdB = null;
        this.cleanupNeeded = false;
        this.episodeStartGameTime = 0L;
        this.reservedForEvaluation = false;
    }

    public boolean isReservedForPlayer() { return this.reservedForPlayer; }
    public void setReservedForPlayer(boolean reserved) { this.reservedForPlayer = reserved; }

    public boolean isReservedForEvaluation() { return this.reservedForEvaluation; }
    public void setReservedForEvaluation(boolean reservedForEvaluation) {
        this.reservedForEvaluation = reservedForEvaluation;
    }

    /**
     * Called once per update; the count restarts at zero on every setState.
     */
    public void tick() {
        this.tickInState++;
    }
}
