/*
 * Immutable record of one member's execution outcome. It links the order revision, assignment
 * generation, commit and grant ids to the directive, task, event, result, tick span, target and
 * numeric metrics. The constructor checks required ids and tick order and replaces null enums,
 * text and metrics with NONE, empty strings or an empty map. The runtime keeps a capped log of
 * these receipts.
 */
package com.weldalin.apexcore.team.execution;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.SquadCoordinator;

import java.util.Map;
import java.util.UUID;

public record ExecutionReceipt(
  UUID receiptId,
  int teamId,
  UUID memberId,
  long orderRevision,
  long assignmentGeneration,
  UUID commitId,
  UUID grantId,
  TeamOrders.Order directive,
  SquadCoordinator.TaskType taskType,
  String event,
  String result,
  String reason,
  long startTick,
  long endTick,
  UUID targetId,
  UUID arenaId,
  long episodeGeneration,
  Map<String, Double> metrics) {
  public ExecutionReceipt {
    if (receiptId == null || memberId == null || teamId <= 0 || orderRevision < 0L || assignmentGeneration < 0L) {
      throw new IllegalArgumentException();
    }
    directive = directive == null ? TeamOrders.Order.NONE : directive;
    taskType = taskType == null ? SquadCoordinator.TaskType.NONE : taskType;
    event = event == null ? "" : event;
    result = result == null ? "" : result;
    reason = reason == null ? "" : reason;
    if (endTick < startTick) {
      throw new IllegalArgumentException("endTick");
    }
    // Map.copyOf snapshots the metrics and throws on a null key or value, so each metric must
    // carry a number.
    metrics = metrics == null ? Map.of() : Map.copyOf(metrics);
    if (episodeGeneration < 0L) {
      throw new IllegalArgumentException("episodeGeneration");
    }
  }
}
