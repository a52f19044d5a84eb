/*
 * Immutable record of a tick window in which listed team members may commit to a task under one
 * order revision and assignment generation. The constructor validates ids and tick order, and it
 * replaces a null task type, member list or reason with NONE, an empty list or an empty string.
 */
package com.weldalin.apexcore.team.execution;

import com.weldalin.apexcore.team.SquadCoordinator;

import java.util.List;
import java.util.UUID;

public record CommitWindow(
        UUID commitId,
        int teamId,
        long orderRevision,
        long assignmentGeneration,
        SquadCoordinator.TaskType taskType,
        List<UUID> eligibleMembers,
        long openedTick,
        long closesTick,
        String reason) {
    public CommitWindow {
        if (commitId == null || teamId <= 0 || orderRevision < 0L || assignmentGeneration < 0L) {
            throw new IllegalArgumentException();
        }
        taskType = taskType == null ? SquadCoordinator.TaskType.NONE : taskType;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the window. It also throws if the list holds a null member id.
        eligibleMembers = eligibleMembers == null ? List.of() : List.copyOf(eligibleMembers);
        if (closesTick < openedTick) {
            throw new IllegalArgumentException("closesTick");
        }
        reason = reason == null ? "" : reason;
    }

    /**
     * Both ends are inclusive. A window opened and closed at tick 10 is active only at tick 10.
     */
    public boolean activeAt(long tick) {
        return tick >= openedTick && tick <= closesTick;
    }
}
