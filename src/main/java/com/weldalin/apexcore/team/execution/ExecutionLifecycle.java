/*
 * Turns team, member, server-stop and arena-reset events into invalidations on the runtime given
 * at construction.
 */
package com.weldalin.apexcore.team.execution;

import java.util.Objects;
import java.util.UUID;

public final class ExecutionLifecycle {
  private final HierarchicalExecutionRuntime runtime;

  public ExecutionLifecycle(HierarchicalExecutionRuntime runtime) {
    this.runtime = Objects.requireNonNull(runtime);
  }

  public void teamRemoved(int teamId) {
    // A null arena with episode 0 removes the stored order only if it was published with that same
    // scope. Assignments and grants for the team are removed regardless of scope.
    runtime.invalidateTeam(teamId, null, 0L);
  }

  public void memberRemoved(UUID memberId) {
    if (memberId == null) {
      return;
    }
    // The member's current assignment supplies its team and scope, and then the whole team is
    // invalidated. A member with no assignment leaves the runtime untouched.
    AssignmentGeneration current = runtime.assignment(memberId);
    if (current != null) {
      runtime.invalidateTeam(current.teamId(), current.arenaId(), current.episodeGeneration());
    }
  }

  public void serverStopped() {
    runtime.clear();
  }

  public void arenaReset(int teamId, UUID arenaId, long episodeGeneration) {
    runtime.invalidateTeam(teamId, arenaId, episodeGeneration);
  }
}
