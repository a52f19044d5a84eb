/*
 * In-memory store of each team's current order revision, the assignments, control grants and fire
 * decisions issued under it, and a capped receipt log. Assignments and grants are admitted only if
 * they match the team's current revision and arena/episode scope, so publishOrder must come first.
 * Fire decisions instead need a live FIRE grant, so grants must be published before their
 * decisions. Secondary indexes by team and by member let invalidateTeam and invalidateMember
 * remove dependent records together. Mutators are synchronized, and the concurrent maps let the
 * unsynchronized getters read during a mutation.
 */
package com.weldalin.apexcore.team.execution;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HierarchicalExecutionRuntime {
  /**
   * When the log grows past this count, the oldest receipts are dropped first.
   */
  private static final int RECEIPT_LIMIT = 512;

  private final Map<Integer, OrderRevision> orders = new ConcurrentHashMap<>();
  /**
   * Holds the latest assignment per member and is mirrored per team below, so a team invalidation
   * can find that team's members.
   */
  private final Map<UUID, AssignmentGeneration> assignments = new ConcurrentHashMap<>();
  private final Map<Integer, Map<UUID, AssignmentGeneration>> assignmentsByTeam = new ConcurrentHashMap<>();
  /**
   * Grants are kept by grant id, by team then member, and by member then grant id. The team index
   * keeps one grant per member, and the last one published wins.
   */
  private final Map<UUID, ControlGrant> grants = new ConcurrentHashMap<>();
  private final Map<Integer, Map<UUID, ControlGrant>> grantsByTeam = new ConcurrentHashMap<>();
  private final Map<UUID, Map<UUID, ControlGrant>> grantsByMember = new ConcurrentHashMap<>();
  /**
   * Decisions are keyed by grant id, so each grant keeps only its latest decision.
   */
  private final Map<UUID, FireDecision> fireDecisions = new ConcurrentHashMap<>();
  private final Map<Integer, Map<UUID, FireDecision>> fireDecisionsByTeam = new ConcurrentHashMap<>();
  /**
   * A plain deque, touched only inside the synchronized receipt methods.
   */
  private final ArrayDeque<ExecutionReceipt> receipts = new ArrayDeque<>();

  public synchronized OrderRevision publishOrder(OrderRevision proposed) {
    if (proposed == null) {
      throw new IllegalArgumentException("proposed");
    }
    OrderRevision previous = orders.get(proposed.teamId());
    // A proposal with the same meaning returns the stored order and keeps every dependent record.
    // Because issuedTick is not compared, re-issuing the same order later does not create a new
    // revision.
    if (previous != null && previous.sameMeaning(proposed)) {
      return previous;
    }
    // The proposed revision number is ignored. A team's first order gets 0, and each change adds
    // one, giving 0, 1, 2 and so on.
    long revision = previous == null ? 0L : previous.revision() + 1L;
    OrderRevision next = new OrderRevision(
        proposed.teamId(),
        revision,
        proposed.order(),
        proposed.source(),
        proposed.issuerId(),
        proposed.issuedTick(),
        proposed.dimension(),
        proposed.objectiveSnapshot(),
        proposed.threatContactId(),
        proposed.arenaId(),
        proposed.episodeGeneration());
    // A new revision drops every assignment and grant issued under the old one.
    invalidateTeam(next.teamId(), next.arenaId(), next.episodeGeneration());
    // put replaces the previous order whatever its scope. invalidateTeam above removes a stored
    // order only when its scope equals the new one.
    orders.put(next.teamId(), next);
    return next;
  }

  /**
   * Reads without the lock and returns null when the team has no order.
   */
  public OrderRevision order(int teamId) {
    return orders.get(teamId);
  }

  public synchronized boolean publishAssignment(AssignmentGeneration assignment) {
    if (assignment == null) {
      return false;
    }
    OrderRevision current = orders.get(assignment.teamId());
    // Refuses a stale revision or another arena/episode. For example, revision 3 is refused while
    // the team is at 4.
    if (current == null
        || current.revision() != assignment.orderRevision()
        || !sameScope(
            current.arenaId(),
            current.episodeGeneration(),
            assignment.arenaId(),
            assignment.episodeGeneration())) {
      return false;
    }
    AssignmentGeneration previous = assignments.get(assignment.memberId());
    // Only an exact match on revision and generation for the same member is refused as a
    // duplicate, even if other fields differ.
    if (previous != null
        && previous.orderRevision() == assignment.orderRevision()
        && previous.generation() == assignment.generation()
        && previous.memberId().equals(assignment.memberId())) {
      return false;
    }
    // Writes to both the member map and the team index, so invalidateTeam can find the assignment.
    assignments.put(assignment.memberId(), assignment);
    assignmentsByTeam.computeIfAbsent(assignment.teamId(), ignored -> new ConcurrentHashMap<>())
        .put(assignment.memberId(), assignment);
    return true;
  }

  public AssignmentGeneration assignment(UUID memberId) {
    return memberId == null ? null : assignments.get(memberId);
  }

  public synchronized boolean publishGrant(ControlGrant grant) {
    if (grant == null) {
      return false;
    }
    OrderRevision current = orders.get(grant.teamId());
    // Applies the same revision and scope check as for assignments.
    if (current == null
        || current.revision() != grant.orderRevision()
        || !sameScope(
            current.arenaId(),
            current.episodeGeneration(),
            grant.arenaId(),
            grant.episodeGeneration())) {
      return false;
    }
    Map<UUID, ControlGrant> teamGrants = grantsByTeam.get(grant.teamId());
    // Only the member's latest grant in this team is checked, because the team index keeps one per
    // member.
    if (teamGrants != null) {
      ControlGrant existing = teamGrants.get(grant.memberId());
      // Reject a grant that overlaps a still-live grant on any shared surface.
      if (existing != null
          && existing.expiresTick() >= grant.issuedTick()
          && existing.surfaces().stream().anyMatch(grant.surfaces()::contains)) {
        // For example, a live grant on MOVE_CONTROL and FIRE that expires at 200 blocks a FIRE
        // grant issued at 150. It does not block one issued at 201, or one covering LOOK_CONTROL
        // only.
        return false;
      }
    }
    // The team slot is overwritten, while the id map and the member index keep earlier grants by
    // their ids.
    grants.put(grant.grantId(), grant);
    grantsByTeam.computeIfAbsent(grant.teamId(), ignored -> new ConcurrentHashMap<>())
        .put(grant.memberId(), grant);
    grantsByMember.computeIfAbsent(grant.memberId(), ignored -> new ConcurrentHashMap<>())
        .put(grant.grantId(), grant);
    return true;
  }

  public ControlGrant grant(UUID grantId) {
    return grantId == null ? null : grants.get(grantId);
  }

  public synchronized boolean publishFireDecision(FireDecision decision) {
    if (decision == null) {
      return false;
    }
    // Needs an existing grant for the same member that covers FIRE at the decision's issued tick.
    // Order revision and scope are not rechecked here.
    ControlGrant grant = grants.get(decision.grantId());
    if (grant == null
        || !grant.memberId().equals(decision.memberId())
        || !grant.grants(ControlSurface.FIRE, decision.issuedTick())) {
      return false;
    }
    if (decision.mode() == FireDecision.Mode.DIRECT && decision.targetId() == null) {
      return false;
    }
    // Replaces any earlier decision made under the same grant.
    fireDecisions.put(decision.grantId(), decision);
    fireDecisionsByTeam.computeIfAbsent(grant.teamId(), ignored -> new ConcurrentHashMap<>())
        .put(decision.grantId(), decision);
    return true;
  }

  public FireDecision fireDecision(UUID grantId) {
    return grantId == null ? null : fireDecisions.get(grantId);
  }

  /**
   * Appends and then trims from the front. With 512 stored, adding one drops the oldest and the
   * size stays at 512.
   */
  public synchronized void appendReceipt(ExecutionReceipt receipt) {
    receipts.addLast(receipt);
    while (receipts.size() > RECEIPT_LIMIT) {
      receipts.removeFirst();
    }
  }

  /**
   * Returns an immutable snapshot, so callers can iterate without holding the lock.
   */
  public synchronized List<ExecutionReceipt> receipts() {
    return List.copyOf(receipts);
  }

  public synchronized void invalidateTeam(int teamId, UUID arenaId, long episodeGeneration) {
    // The order is removed only if its arena and episode match the given scope. Assignments,
    // grants and decisions below are removed for the team whatever their scope.
    orders.entrySet().removeIf(entry -> entry.getKey().intValue() == teamId
        && sameScope(
            entry.getValue().arenaId(),
            entry.getValue().episodeGeneration(),
            arenaId,
            episodeGeneration));
    Map<UUID, AssignmentGeneration> teamAssignments = assignmentsByTeam.remove(teamId);
    if (teamAssignments != null) {
      for (Map.Entry<UUID, AssignmentGeneration> entry : teamAssignments.entrySet()) {
        // The two-argument remove deletes the entry only if it still holds this team's record, so
        // a member reassigned elsewhere keeps the newer assignment.
        assignments.remove(entry.getKey(), entry.getValue());
      }
    }
    Map<UUID, ControlGrant> teamGrants = grantsByTeam.remove(teamId);
    // Each indexed grant is removed by id together with its fire decision and its member-index
    // entry, and member maps left empty are dropped.
    if (teamGrants != null) {
      for (ControlGrant grant : teamGrants.values()) {
        grants.remove(grant.grantId());
        fireDecisions.remove(grant.grantId());
        Map<UUID, ControlGrant> member = grantsByMember.get(grant.memberId());
        if (member != null) {
          member.remove(grant.grantId());
          if (member.isEmpty()) {
            grantsByMember.remove(grant.memberId());
          }
        }
      }
    }
    // Sweeps grants that the team index no longer points to, such as older grants replaced in a
    // member's team slot.
    grants.values().removeIf(grant -> grant.teamId() == teamId);
    for (Map<UUID, ControlGrant> member : grantsByMember.values()) {
      member.values().removeIf(grant -> grant.teamId() == teamId);
    }
    grantsByMember.values().removeIf(Map::isEmpty);
    // Drops the team's remaining decisions, including those keyed by older grants that the loop
    // above did not reach.
    Map<UUID, FireDecision> teamDecisions = fireDecisionsByTeam.remove(teamId);
    if (teamDecisions != null) {
      fireDecisions.keySet().removeAll(teamDecisions.keySet());
    }
  }

  /**
   * Removes the member's assignment and every grant and decision indexed under the member in all
   * teams, and leaves order revisions in place.
   */
  public synchronized void invalidateMember(UUID memberId) {
    if (memberId == null) {
      return;
    }
    assignments.remove(memberId);
    for (Map<UUID, AssignmentGeneration> teamAssignments : assignmentsByTeam.values()) {
      teamAssignments.remove(memberId);
    }
    Map<UUID, ControlGrant> memberGrants = grantsByMember.remove(memberId);
    if (memberGrants != null) {
      for (ControlGrant grant : memberGrants.values()) {
        grants.remove(grant.grantId());
        Map<UUID, ControlGrant> teamGrants = grantsByTeam.get(grant.teamId());
        if (teamGrants != null) {
          // The team index is keyed by member, so this single removal clears the member's slot in
          // that team.
          teamGrants.remove(memberId);
        }
        Map<UUID, FireDecision> teamDecisions = fireDecisionsByTeam.get(grant.teamId());
        if (teamDecisions != null) {
          teamDecisions.remove(grant.grantId());
        }
        fireDecisions.remove(grant.grantId());
      }
    }
  }

  /**
   * Empties every map and the receipt log; ExecutionLifecycle calls this when the server stops.
   */
  public synchronized void clear() {
    orders.clear();
    assignments.clear();
    assignmentsByTeam.clear();
    grants.clear();
    grantsByTeam.clear();
    grantsByMember.clear();
    fireDecisions.clear();
    fireDecisionsByTeam.clear();
    receipts.clear();
  }

  /**
   * Null arenas compare equal. For example, a null arena with episode 0 matches only records
   * stored with a null arena and episode 0.
   */
  private static boolean sameScope(UUID leftArena, long leftEpisode, UUID rightArena, long rightEpisode) {
    return Objects.equals(leftArena, rightArena) && leftEpisode == rightEpisode;
  }
}
