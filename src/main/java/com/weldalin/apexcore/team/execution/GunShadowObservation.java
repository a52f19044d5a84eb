/*
 * Static facade that forwards target, look, move, fire, cleanup and proxy-replacement reports
 * about a warrior to the matching ShadowExecutionObserver calls. The team id, nullable warrior id
 * and source label pass through unchanged.
 */
package com.weldalin.apexcore.team.execution;

import java.util.UUID;

import javax.annotation.Nullable;

public final class GunShadowObservation {
  private GunShadowObservation() {}

  public static void target(int teamId, @Nullable UUID warriorId, String source) {
    ShadowExecutionObserver.observeTargetWriter(teamId, warriorId, source);
  }

  public static void look(int teamId, @Nullable UUID warriorId, String source) {
    ShadowExecutionObserver.observeLookWriter(teamId, warriorId, source);
  }

  public static void move(int teamId, @Nullable UUID warriorId, String source) {
    ShadowExecutionObserver.observeMoveWriter(teamId, warriorId, source);
  }

  public static void fire(int teamId, @Nullable UUID warriorId, String source) {
    ShadowExecutionObserver.observeFireWriter(teamId, warriorId, source);
  }

  /**
   * Cleanup is reported through the generic lifecycle observation, tagged as LIFECYCLE_MISMATCH.
   */
  public static void cleanup(int teamId, @Nullable UUID warriorId, String source) {
    ShadowExecutionObserver.observeLifecycle(
        teamId,
        warriorId,
        ShadowExecutionObserver.Kind.LIFECYCLE_MISMATCH,
        source);
  }

  public static void proxy(int teamId, @Nullable UUID warriorId, String source) {
    ShadowExecutionObserver.observeProxyReplacement(teamId, warriorId, source);
  }
}
