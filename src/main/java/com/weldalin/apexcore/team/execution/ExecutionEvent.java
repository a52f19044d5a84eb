/*
 * Names ten execution lifecycle events, from ASSIGNED through terminal outcomes to ROLLBACK.
 */
package com.weldalin.apexcore.team.execution;

public enum ExecutionEvent {
  ASSIGNED,
  READY,
  STARTED,
  COMPLETED,
  CANCELLED,
  PREEMPTED,
  EXPIRED,
  TARGET_LOST,
  TARGET_DIED,
  ROLLBACK
}
