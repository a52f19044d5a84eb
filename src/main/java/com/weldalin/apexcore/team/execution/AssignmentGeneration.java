/*
 * Immutable record of one member's task assignment under a team order revision. It carries the
 * objective, anchor, target contact, tick deadlines and arena/episode scope. The constructor
 * rejects bad ids and misordered deadlines, and it fills a null task type or slot type with NONE.
 */
package com.weldalin.apexcore.team.execution;

import com.weldalin.apexcore.team.SquadCoordinator;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record AssignmentGeneration(
        int teamId,
        long orderRevision,
        long generation,
        UUID memberId,
        SquadCoordinator.TaskType taskType,
        SquadCoordinator.SlotType slotType,
        Vec3 objective,
        UUID targetContactId,
        Vec3 anchor,
        long issuedTick,
        long readyDeadlineTick,
        long executionDeadlineTick,
        UUID arenaId,
        long episodeGeneration) {
    public AssignmentGeneration {
        // Team ids start at 1. Revision and generation may be 0, which matches the first revision
        // number that publishOrder assigns.
        if (teamId <= 0 || generation < 0L || orderRevision < 0L) {
            throw new IllegalArgumentException();
        }
        if (memberId == null) {
            throw new IllegalArgumentException("memberId");
        }
        taskType = taskType == null ? SquadCoordinator.TaskType.NONE : taskType;
        slotType = slotType == null ? SquadCoordinator.SlotType.NONE : slotType;
        // Deadlines must be ordered issued <= ready <= execution, and equal ticks are allowed.
        // Issued 100, ready 100, execution 120 passes, but ready 99 throws.
        if (readyDeadlineTick < issuedTick || executionDeadlineTick < readyDeadlineTick) {
            throw new IllegalArgumentException("deadline");
        }
        if (episodeGeneration < 0L) {
            throw new IllegalArgumentException("episodeGeneration");
        }
    }

    /**
     * Both ends are inclusive, and readyDeadlineTick is ignored. With issued 100 and execution
     * 120, ticks 100 and 120 are valid but 121 is not.
     */
    public boolean validAt(long tick) {
        return tick >= issuedTick && tick <= executionDeadlineTick;
    }
}
