/*
 * Runs a per-team strongpoint tactic loop on the server. Every 20 ticks, tick either drives a
 * team's current plan lease or, when the team has none, may choose an option, assign members and
 * anchors, and acquire a lease from StrongpointLeaseManager. The choice combines an action mask, a
 * learned or fixed option order, and a layout from a shared StrongpointLayoutService. Each started
 * lease gets an Episode, an OutcomeAccumulator and a recorded dimension, all held in static maps
 * keyed by team id; recordCombatEvent and recordContactOutcome feed the accumulator. When a lease
 * ends, finalizeEpisode clears that state, remembers the result and, when learning applies,
 * rewards and updates the team policy.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.playbook.TacticalDoctrineSavedData;
import com.weldalin.apexcore.team.EnemyRecoveryInterruptPolicy;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.team.strongpoint.AcceptedObservation;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounter;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterState;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class StrongpointTacticalRuntime {
    /**
     * Holds one Episode per team id while a lease started by maybeStart is open. Its presence
     * blocks maybeStart from starting another, and finalizeEpisode removes it.
     */
    private static final Map<Integer, Episode> EPISODES = new HashMap<>();
    /**
     * Highest lease generation already finalized per team, so finalizeExternalTermination settles
     * each termination only once.
     */
    private static final Map<Integer, Long> HANDLED_TERMINATION = new HashMap<>();
    /**
     * Last SUCCESS or FAILED result per team and strongpoint place, fed into the policy state the
     * next time that place is chosen. NONE results are never stored.
     */
    private static final Map<EncounterKey, StrongpointPolicyState.RecentResult> RECENT = new HashMap<>();
    /**
     * Latest preemption reason per team. It is read only by diagnostics and emptied only by clear.
     */
    private static final Map<Integer, String> LAST_PREEMPTION = new HashMap<>();
    /**
     * Combat and contact tallies for the team's open episode. Events for teams without an entry
     * are dropped.
     */
    private static final Map<Integer, OutcomeAccumulator> OUTCOMES = new HashMap<>();
    /**
     * Dimension id string where the team's lease was acquired. A team with no entry passes the
     * dimension filter in every dimension.
     */
    private static final Map<Integer, String> LEASE_DIMENSIONS = new HashMap<>();
    /**
     * Shared layout cache. Its refresh interval is read once, when the class is initialised.
     */
    private static final StrongpointLayoutService LAYOUTS =
            new StrongpointLayoutService(layoutRefreshTicks());

    private StrongpointTacticalRuntime() {}

    /**
     * Reads the configured layout refresh interval, falling back to 100 ticks if reading the
     * config throws anything.
     */
    private static long layoutRefreshTicks() {
        try {
            return TeamConfig.COMMON.strongpointLayoutRefreshTicks.get();
        } catch (Throwable ignored) {
            return 100L;
        }
    }

    /**
     * Does work only when now is a multiple of 20, and for a team with an episode only in the
     * episode's dimension. A team with a lease has that lease driven and nothing else. A team
     * without one first settles any termination that happened elsewhere, then may start on its
     * strongest active strongpoint in this dimension.
     */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        if (now % 20L != 0L) return;
        String dimension = level.m_46472_().m_135782_().toString();
        for (int teamId : TeamBattlefieldMemory.teamsWithStrongpoints()) {
            // A lease and its episode are driven and settled only in the dimension they started in.
            if (!dimension.equals(LEASE_DIMENSIONS.getOrDefault(teamId, dimension))) continue;
            // A live lease takes priority. Its encounter may be missing from memory, and
            // driveLease tolerates the null by falling back to the lease start tick.
            StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
            if (lease != null) {
                StrongpointEncounter encounter = TeamBattlefieldMemory
                        .strongpoint(teamId, lease.encounterPlaceId())
                        .orElse(null);
                driveLease(level, teamId, lease, encounter, now);
                continue;
            }
            // Settles a termination this loop has not yet handled before trying a new start. A
            // generation already handled is skipped inside.
            finalizeExternalTermination(level, teamId, now);
            TeamBattlefieldMemory.strongestActiveStrongpoint(teamId, dimension, now)
                    .ifPresent(encounter -> maybeStart(level, teamId, encounter, now));
        }
    }

    private static void maybeStart(ServerLevel level, int teamId,
                                   StrongpointEncounter encounter, long now) {
        // Allows one episode per team: a team whose previous episode was never finalized cannot
        // start a new one.
        if (EPISODES.containsKey(teamId)) return;
        // playerOrder is true when the last order came from a player and is not NONE, or when the
        // team has any lookout. It is passed into the mask context, not used as a veto here.
        boolean playerOrder = TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.PLAYER
                && TeamOrders.getOrder(teamId) != TeamOrders.Order.NONE;
        if (LookoutManager.get(teamId) != null) playerOrder = true;
        List<LivingEntity> members = healthyMembers(level, teamId);
        if (members.isEmpty()) return;
        // The layout is resolved with the encounter confidence at now; confidenceAt is computed
        // again, for the same now, when the context is built below.
        StrongpointLayout layout = LAYOUTS.resolve(level, encounter.placeId(), now,
                confidenceAt(encounter, now));
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // The observation anchor is placed relative to the leader, or relative to the first member
        // in UUID-string order when the team has no leader entity.
        Vec3 observationAnchor = observationAnchor(level, encounter.center(),
                leader == null ? members.get(0).m_20182_() : leader.m_20182_());
        // Observation is only counted as possible if some member holds the EDGE role, the same
        // role that assignment() picks an observer from.
        boolean observerAvailable = members.stream().anyMatch(e ->
                TeamManager.getRole(e.m_20148_()) == TeamRole.EDGE);
        List<LivingEntity> ranged = members.stream().filter(StrongpointTacticalRuntime::rangedReady).toList();
        boolean safeLane = ranged.stream().anyMatch(e ->
                safeLane(e.m_20182_(), encounter.center(), members));
        // fallback needs a leader that passes m_6084_, is in this level, and whose position passes
        // the m_46805_ check.
        boolean fallback = leader != null && leader.m_6084_() && leader.m_9236_() == level
                && level.m_46805_(leader.m_20183_());
        // Each member contributes its m_21223_ to m_21233_ ratio, with the divisor floored at 1.0.
        // members is non-empty here, so the 0.0 default is not reached.
        double averageHealth = members.stream().mapToDouble(e ->
                e.m_21223_() / Math.max(1.0f, e.m_21233_())).average().orElse(0.0);
        // An emergency needs both a weak team and recent combat. For example, an average of 0.35
        // with the last combat 80 ticks ago qualifies; 0.35 with combat 150 ticks ago does not,
        // nor does 0.5 at any time.
        boolean safetyEmergency = averageHealth < 0.4
                && now - encounter.lastCombatTick() <= 100L;
        // This is a positional record read by StrongpointActionMask. The two literal true flags
        // and the multi-member flag are fixed by this caller, so reordering arguments would
        // silently change which options are masked.
        StrongpointActionContext context = new StrongpointActionContext(
                playerOrder, confidenceAt(encounter, now), members.size(), members.size() <= 1,
                observationAnchor != null && observerAvailable, ranged.size(),
                !ranged.isEmpty(), safeLane, fallback, lookoutExecutorEnabled(),
                safetyEmergency, layout.topology(), layout.coveredAmbushPoints().size(),
                layout.reachableExitCount(), true, true, members.size() > 1);
        Map<StrongpointOption, StrongpointActionMask.MaskDecision> mask =
                StrongpointActionMask.evaluate(context);
        StrongpointPolicyV1 policy = StrongpointLearningSavedData.get(level.m_7654_()).policyFor(teamId);
        // RECENT defaults to NONE for a place where the team has no stored success or failure.
        StrongpointPolicyState state = state(encounter, members, ranged, safeLane, now,
                RECENT.getOrDefault(new EncounterKey(teamId, encounter.placeId()),
                        StrongpointPolicyState.RecentResult.NONE), layout.topology());
        // With learning on, the team policy chooses among the masked options, using doctrine
        // priors for this encounter type. With learning off, the first allowed option of OBSERVE,
        // SUPPRESS, DISENGAGE wins, and an option absent from the mask counts as masked.
        StrongpointOption option = learningEnabled()
                ? policy.select(state, mask, TacticalDoctrineSavedData.get(level.m_7654_()).priors(
                        encounter.type().name()))
                : List.of(StrongpointOption.OBSERVE, StrongpointOption.SUPPRESS,
                                StrongpointOption.DISENGAGE).stream()
                        .filter(candidate -> mask.getOrDefault(candidate,
                                StrongpointActionMask.MaskDecision.masked("missing")).allowed())
                        .findFirst().orElse(null);
        // With no allowed option nothing starts; the next multiple of 20 tries again.
        if (option == null) return;
        Assignment assignment = assignment(option, encounter, layout, members, ranged,
                observationAnchor, leader);
        // The start is abandoned if nobody was assigned or some assigned member lacks a planned
        // assignment. For example, SUPPRESS with two ranged members but one cover point trims to
        // one member with one assignment, so it proceeds.
        if (assignment.members().isEmpty() || assignment.assignments().size() < assignment.members().size()) return;
        StrongpointPlanLease lease = StrongpointLeaseManager.acquire(teamId, option, encounter.placeId(),
                assignment.members().stream().map(Entity::m_20148_).toList(),
                assignment.anchors(), encounter.center(), now, level, assignment.assignments());
        // A null lease means the lease manager refused. Nothing is recorded, so the team stays
        // free to try again.
        if (lease == null) return;
        // Stored only once a lease exists, so the dimension filter in tick applies from the next
        // pass on.
        LEASE_DIMENSIONS.put(teamId, level.m_46472_().m_135782_().toString());
        // Start metrics use displaced false. finalizeEpisode later keeps incomingAtStart and
        // startingHealthyStrength from this snapshot.
        StrongpointOutcomeMetrics initial = metrics(encounter, members, now, false);
        EPISODES.put(teamId, new Episode(lease.leaseId(), lease.generation(), encounter.placeId(),
                state, option, now, initial));
        // A fresh accumulator for each episode, so combat events from before this point are not
        // counted.
        OUTCOMES.put(teamId, new OutcomeAccumulator());
    }

    private static void driveLease(ServerLevel level, int teamId,
                                   StrongpointPlanLease lease, StrongpointEncounter encounter,
                                   long now) {
        List<LivingEntity> members = healthyMembers(level, teamId);
        // Any assigned member that healthyMembers no longer returns, or that is downed, is
        // preempted from the lease for this generation.
        for (UUID memberId : lease.assignedMemberIds()) {
            LivingEntity entity = members.stream()
                    .filter(member -> memberId.equals(member.m_20148_()))
                    .findFirst().orElse(null);
            if (entity == null || isDowned(entity)) {
                StrongpointLeaseManager.preemptMember(teamId, memberId,
                        lease.generation(), now);
            }
        }
        // Re-read after the preemption calls, since they go through the lease manager. When no
        // lease remains, the ending is settled through the external-termination path.
        lease = StrongpointLeaseManager.current(teamId);
        if (lease == null) {
            finalizeExternalTermination(level, teamId, now);
            return;
        }
        // An effectively final copy for the lambda below, because lease itself is reassigned
        // above.
        StrongpointPlanLease activeLease = lease;
        // Unlike maybeStart, any last order from a player counts here, even NONE, and lookouts are
        // ignored.
        boolean playerOrder = TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.PLAYER;
        boolean loaded = level.m_46805_(BlockPos.m_274446_(lease.targetArea()));
        boolean anchorValid = lease.assignedAnchors().values().stream()
                .allMatch(anchor -> level.m_46805_(BlockPos.m_274446_(anchor)));
        // Ready only when every anchored member is present and its m_82557_ to its anchor is at
        // most 16.0. An anchor whose member is missing makes the whole check false.
        boolean assignedReady = lease.assignedAnchors().entrySet().stream().allMatch(entry ->
                members.stream().filter(member -> entry.getKey().equals(member.m_20148_()))
                        .findFirst().map(member -> member.m_20182_().m_82557_(entry.getValue()) <= 16.0)
                        .orElse(false));
        // Without an encounter in memory, confidence is 0.0, and the evidence and combat ticks
        // fall back to the lease start.
        double confidence = encounter == null ? 0.0 : confidenceAt(encounter, now);
        long lastEvidence = encounter == null ? lease.startTick() : encounter.lastEvidenceTick();
        long lastCombat = encounter == null ? lease.startTick() : encounter.lastCombatTick();
        // Ticks since the last combat, clamped to [0, Integer.MAX_VALUE]; a combat tick later than
        // now yields 0.
        int quiet = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, now - lastCombat));
        boolean ranged = lease.assignedMemberIds().stream().anyMatch(id ->
                members.stream().anyMatch(member -> id.equals(member.m_20148_()) && rangedReady(member)));
        boolean lane = activeLease.assignedMemberIds().stream().anyMatch(id ->
                members.stream().filter(member -> id.equals(member.m_20148_()))
                        .anyMatch(member -> safeLane(member.m_20182_(), activeLease.targetArea(), members)));
        // Only checks that a leader entity exists, which is looser than the fallback check in
        // maybeStart.
        boolean fallback = TeamManager.getLeaderEntity(teamId) != null;
        // Hostile perception counts only assigned Mob members whose target is alive, is not
        // themselves, and is not on the same or an allied team.
        boolean perceivedHostile = lease.assignedMemberIds().stream().anyMatch(id ->
                members.stream().filter(member -> id.equals(member.m_20148_()) && member instanceof Mob)
                        .map(member -> (Mob) member)
                        .anyMatch(StrongpointTacticalRuntime::hasDirectHostileTarget));
        // Recent damage means an assigned member's m_21213_ is positive and f_19797_ is at most 40
        // beyond it.
        boolean recentlyDamaged = lease.assignedMemberIds().stream().anyMatch(id ->
                members.stream().filter(member -> id.equals(member.m_20148_()))
                        .anyMatch(member -> member.m_21213_() > 0
                                && member.f_19797_ - member.m_21213_() <= 40));
        TeamOrders.ThreatInfo recoveryThreat = TeamOrders.getLastThreat(teamId);
        // A recovery interrupt needs a fast-track signal in the team's last threat that has not
        // expired at now.
        boolean recoveryInterrupt = recoveryThreat != null
                && EnemyRecoveryInterruptPolicy.isFastTrack(recoveryThreat.signal)
                && now <= recoveryThreat.signalExpiresTick;
        // Authority is decided with the second flag fixed false. Any result other than CONTINUE
        // counts as lost authority in the preemption decision.
        StrongpointAuthorityPolicy.Decision authority = StrongpointAuthorityPolicy.decide(
                playerOrder, false, recoveryInterrupt, lease.option());
        StrongpointCombatPreemption.Decision preemption = StrongpointCombatPreemption.decide(
                lease.option(), authority != StrongpointAuthorityPolicy.Decision.CONTINUE,
                authority == StrongpointAuthorityPolicy.Decision.SAFETY_PREEMPTION,
                recoveryInterrupt, perceivedHostile, recentlyDamaged);
        if (preemption.preempted()) {
            LAST_PREEMPTION.put(teamId, preemption.reason());
        }
        // The 1-or-0 argument turns on once the lease is at least 40 ticks old: with a start at
        // 1000 it gives 0 at 1020 and 1 at 1040. quiet and assignedReady are each passed twice.
        StrongpointOptionMachine.Signals signals = new StrongpointOptionMachine.Signals(
                playerOrder, preemption.preempted(), false, !loaded, confidence, anchorValid,
                assignedReady, lastEvidence > lease.startTick(), quiet, ranged, lane,
                now - lease.startTick() >= 40L ? 1 : 0, quiet, fallback, assignedReady);
        StrongpointOptionMachine.Transition transition = StrongpointOptionMachine.update(
                lease, signals, now);
        // A recovery interrupt overrides whatever transition was computed: the lease ends with
        // RECOVERY_INTERRUPT and the episode is settled here.
        if (preemption.preempted() && "recovery_interrupt".equals(preemption.reason())) {
            StrongpointLeaseManager.terminate(teamId, lease.generation(),
                    StrongpointTerminationReason.RECOVERY_INTERRUPT, now);
            finalizeEpisode(level, teamId, encounter,
                    StrongpointTerminationReason.RECOVERY_INTERRUPT, now);
            return;
        }
        // A terminal transition ends the lease with the machine's reason and settles the episode
        // at once. Otherwise the lease is only written when the phase actually changes.
        if (transition.terminal()) {
            StrongpointLeaseManager.terminate(teamId, lease.generation(), transition.termination(), now);
            finalizeEpisode(level, teamId, encounter, transition.termination(), now);
        } else if (transition.nextPhase() != lease.phase()) {
            StrongpointLeaseManager.updatePhase(teamId, lease.generation(), transition.nextPhase());
        }
    }

    /**
     * Settles a lease that ended outside driveLease, using the lease manager's last termination
     * record for the team.
     */
    private static void finalizeExternalTermination(ServerLevel level,
                                                    int teamId, long now) {
        StrongpointLeaseManager.Termination termination = StrongpointLeaseManager.lastTermination(teamId);
        // Generations are compared against the last one handled, which is 0 when none was. For
        // example, with 4 handled, a termination of generation 4 is skipped while generation 5 is
        // settled.
        if (termination == null || HANDLED_TERMINATION.getOrDefault(teamId, 0L) >= termination.generation()) return;
        Episode episode = EPISODES.get(teamId);
        StrongpointEncounter encounter = episode == null ? null
                : TeamBattlefieldMemory.strongpoint(teamId, episode.placeId()).orElse(null);
        // The settle tick is never earlier than the recorded termination tick. Without an episode,
        // finalizeEpisode only clears the dimension entry.
        finalizeEpisode(level, teamId, encounter, termination.reason(), Math.max(now, termination.tick()));
    }

    private static void finalizeEpisode(ServerLevel level, int teamId,
                                        StrongpointEncounter encounter,
                                        StrongpointTerminationReason reason, long now) {
        // The episode and dimension entries are removed first, whatever happens below; without an
        // episode there is nothing else to settle.
        Episode episode = EPISODES.remove(teamId);
        LEASE_DIMENSIONS.remove(teamId);
        if (episode == null) return;
        // The episode's own generation, not the termination's, is recorded as handled.
        HANDLED_TERMINATION.put(teamId, episode.generation());
        // SUCCESS maps to SUCCESS, other learnable reasons to FAILED, and the rest to NONE. NONE
        // leaves any earlier RECENT entry for the place unchanged.
        StrongpointPolicyState.RecentResult result = reason == StrongpointTerminationReason.SUCCESS
                ? StrongpointPolicyState.RecentResult.SUCCESS
                : reason.learnable() ? StrongpointPolicyState.RecentResult.FAILED
                        : StrongpointPolicyState.RecentResult.NONE;
        if (result != StrongpointPolicyState.RecentResult.NONE) {
            RECENT.put(new EncounterKey(teamId, episode.placeId()), result);
        }
        // Non-learnable reasons, neutral truncations and disabled learning stop here. RECENT has
        // already been updated, but no reward or policy change happens.
        if (!reason.learnable() || reason.neutralTruncation() || !learningEnabled()) return;
        List<LivingEntity> members = healthyMembers(level, teamId);
        OutcomeAccumulator accumulated = OUTCOMES.remove(teamId);
        // The displaced flag is true only on SUCCESS with an encounter whose view state is
        // RELEASED at now.
        StrongpointOutcomeMetrics current = metrics(encounter, members, now,
                reason == StrongpointTerminationReason.SUCCESS
                        && encounter != null && releasedAt(encounter, now), accumulated);
        // Combines both snapshots: incoming fire and healthy strength at the start come from the
        // episode's initial metrics, and the rest comes from now plus the accumulator.
        StrongpointOutcomeMetrics end = withOutcome(new StrongpointOutcomeMetrics(
                episode.initialMetrics().incomingAtStart(), current.incomingLast100(),
                current.validSuppressionAnchors(),
                episode.initialMetrics().startingHealthyStrength(),
                current.currentHealthyStrength(), current.attributableCasualties(),
                current.fireStoppedAndThreatDisplaced()), accumulated);
        StrongpointLearningSavedData data = StrongpointLearningSavedData.get(level.m_7654_());
        StrongpointPolicyV1 policy = data.policyFor(teamId);
        // The reward receives the episode length in ticks; for example, a start at 2000 and an end
        // at 2600 give 600.
        double reward = policy.reward(reason, now - episode.startTick(),
                episode.initialMetrics(), end);
        // The follow-up state uses the UNCERTAIN-topology overload and assumes a safe lane. With
        // no encounter there is no next state.
        StrongpointPolicyState next = encounter == null ? null :
                state(encounter, members, members.stream()
                        .filter(StrongpointTacticalRuntime::rangedReady).toList(),
                        true, now, result);
        // With no next state the candidate option list is empty. The episode counts as finished
        // when the encounter is gone or RELEASED.
        policy.update(episode.state(), episode.option(), now - episode.startTick(), reward, next,
                next == null ? List.of() : List.of(StrongpointOption.OBSERVE,
                        StrongpointOption.SUPPRESS, StrongpointOption.DISENGAGE),
                encounter == null || releasedAt(encounter, now));
        // The doctrine version and macro outcome are written for every episode that reaches this
        // point, and policyChanged is called after all updates.
        data.setDoctrineVersion(3);
        data.recordMacroOutcome(episode.option().name(),
                reason == StrongpointTerminationReason.SUCCESS
                        ? StrongpointOptionPhase.COMPLETE : StrongpointOptionPhase.TERMINATED,
                reward, result == StrongpointPolicyState.RecentResult.SUCCESS, true);
        data.policyChanged();
    }

    private static Assignment assignment(StrongpointOption option, StrongpointEncounter encounter,
                                         StrongpointLayout layout,
                                         List<LivingEntity> members, List<LivingEntity> ranged,
                                         Vec3 observationAnchor,
                                         LivingEntity leader) {
        // Insertion order keeps anchors in the order members were chosen, and the planned map
        // built below follows the same order.
        Map<UUID, Vec3> anchors = new LinkedHashMap<>();
        List<LivingEntity> selected;
        if (option == StrongpointOption.OBSERVE) {
            // Picks at most one observer, the EDGE member with the smallest UUID string. Without
            // an observation anchor that member stays selected but unanchored, which makes
            // maybeStart drop the start.
            selected = members.stream().filter(e ->
                    TeamManager.getRole(e.m_20148_()) == TeamRole.EDGE)
                    .sorted(Comparator.comparing(e -> e.m_20148_().toString())).limit(1).toList();
            if (!selected.isEmpty() && observationAnchor != null) {
                anchors.put(selected.get(0).m_20148_(), observationAnchor);
            }
        } else if (option == StrongpointOption.AMBUSH
                || option == StrongpointOption.CONTAIN) {
            // The leader goes last in the order handed to the planner, and only if the leader is
            // among the healthy members.
            UUID leaderId = leader == null ? null : leader.m_20148_();
            List<LivingEntity> nonLeaders = members.stream()
                    .filter(member -> !member.m_20148_().equals(leaderId)).toList();
            List<UUID> ordered = new ArrayList<>(nonLeaders.stream()
                    .map(Entity::m_20148_).toList());
            if (leaderId != null && members.stream()
                    .anyMatch(member -> member.m_20148_().equals(leaderId))) {
                ordered.add(leaderId);
            }
            // Each member's current block position, given to the planner as its starting point.
            Map<UUID, BlockPos> memberAnchors = new LinkedHashMap<>();
            ordered.forEach(id -> members.stream()
                    .filter(member -> member.m_20148_().equals(id)).findFirst()
                    .ifPresent(member -> memberAnchors.put(id, member.m_20183_())));
            // AMBUSH fills covered ambush points around the encounter center, and CONTAIN fills
            // the layout's egress points. Both are stamped with the layout revision.
            Map<UUID, StrongpointAssignment> planned = option == StrongpointOption.AMBUSH
                    ? StrongpointAssignmentPlanner.assignAmbush(ordered,
                            layout.coveredAmbushPoints(), BlockPos.m_274446_(encounter.center()),
                            memberAnchors, layout.revision())
                    : StrongpointAssignmentPlanner.assignContain(ordered,
                            layout.egress(), memberAnchors, layout.revision());
            // Members come from the planner's keys, so a member the planner left out is not part
            // of the lease.
            List<LivingEntity> plannedMembers = planned.keySet().stream()
                    .map(id -> members.stream()
                            .filter(member -> member.m_20148_().equals(id))
                            .findFirst().orElse(null))
                    .filter(Objects::nonNull).toList();
            planned.forEach((id, plannedAssignment) ->
                    anchors.put(id, Vec3.m_82512_(plannedAssignment.anchor())));
            return new Assignment(plannedMembers, anchors, planned);
        } else if (option == StrongpointOption.SUPPRESS) {
            // Takes up to half the team, rounded up, and never more than 3: 1 member gives 1, 4
            // give 2, and 7 give 3.
            int cap = Math.min(3, (members.size() + 1) / 2);
            // Ranged members in UUID-string order take cover points in shortlist order, paired by
            // index.
            selected = ranged.stream().sorted(Comparator.comparing(e -> e.m_20148_().toString()))
                    .limit(cap).toList();
            List<BlockPos> covers = StrongpointAssignmentPlanner.shortlist(layout.coveredAmbushPoints(),
                    cap, pos -> true);
            for (int i = 0; i < selected.size() && i < covers.size(); i++) {
                anchors.put(selected.get(i).m_20148_(), Vec3.m_82512_(covers.get(i)));
            }
            // Members beyond the number of cover points are dropped, so every selected member has
            // an anchor.
            selected = selected.stream().filter(member -> anchors.containsKey(member.m_20148_())).toList();
        } else {
            // Only DISENGAGE with a leader produces an assignment, anchored at the leader's
            // current position. Any other option yields no members, and maybeStart then abandons
            // the start. members.get(0) relies on the non-empty check in maybeStart.
            selected = List.of();
            Vec3 fallback = leader == null ? members.get(0).m_20182_() : leader.m_20182_();
            if (option == StrongpointOption.DISENGAGE && leader != null) {
                selected = List.of(leader);
                anchors.put(leader.m_20148_(), fallback);
            }
        }
        // Options not handled by the planner get one assignment per anchor, aimed at the encounter
        // center with zero numeric fields. Only SUPPRESS gets the SUPPRESS objective; everything
        // else gets OBSERVE.
        Map<UUID, StrongpointAssignment> planned = new LinkedHashMap<>();
        StrongpointAssignment.Objective objective = option == StrongpointOption.SUPPRESS
                ? StrongpointAssignment.Objective.SUPPRESS
                : StrongpointAssignment.Objective.OBSERVE;
        anchors.forEach((id, anchor) -> planned.put(id, new StrongpointAssignment(id, objective,
                BlockPos.m_274446_(anchor), BlockPos.m_274446_(encounter.center()),
                0.0, 0.0, layout.revision())));
        return new Assignment(selected, anchors, planned);
    }

    /**
     * Holds the selected members, their anchors and their planned assignments. maybeStart requires
     * at least one assignment per member.
     */
    private record Assignment(List<LivingEntity> members, Map<UUID, Vec3> anchors,
                              Map<UUID, StrongpointAssignment> assignments) {}

    private static List<LivingEntity> healthyMembers(ServerLevel level, int teamId) {
        List<LivingEntity> out = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, entity -> {
            // Keeps Mob members in this level that pass m_6084_, are not DESERTER, are not downed,
            // and whose m_21223_ exceeds a quarter of m_21233_.
            if (entity instanceof Mob && entity.m_9236_() == level && entity.m_6084_()
                    && TeamManager.getRole(entity.m_20148_()) != TeamRole.DESERTER
                    && !isDowned(entity) && entity.m_21223_() > entity.m_21233_() * 0.25f)
                out.add(entity);
        });
        // Duplicates are removed and the result is sorted by UUID string, so order-based
        // selections are stable across ticks.
        return out.stream().distinct().sorted(Comparator.comparing(e -> e.m_20148_().toString())).toList();
    }
    private static boolean isDowned(LivingEntity entity) {
        // Downed state only counts while the downed system is enabled, and any failure reads as
        // not downed.
        try { return DownedManager.isEnabled() && DownedManager.isDowned(entity); }
        catch (Throwable ignored) { return false; }
    }

    private static boolean rangedReady(LivingEntity entity) {
        return RangedCapabilityResolverV1.resolve(entity).ready();
    }

    private static boolean hasDirectHostileTarget(Mob mob) {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_() || target == mob) return false;
        int ownTeam = TeamManager.getTeamId(mob.m_20148_());
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        // The same positive team never counts, and an unteamed side (id 0 or less) always counts.
        // Otherwise only non-allied teams count.
        if (ownTeam > 0 && ownTeam == targetTeam) return false;
        return ownTeam <= 0 || targetTeam <= 0 || !AllianceManager.isAllied(ownTeam, targetTeam);
    }

    private static boolean lookoutExecutorEnabled() {
        // Any failure reading the config leaves the lookout directive treated as enabled.
        try { return TeamConfig.COMMON.isLookoutDirectiveEnabled(); }
        catch (Throwable ignored) { return true; }
    }

    private static Vec3 observationAnchor(ServerLevel level,
                                          Vec3 center, Vec3 origin) {
        // Only the horizontal part of the center-minus-origin vector is kept. A near-zero result,
        // such as an origin straight above the center, defaults to the +X axis.
        Vec3 direction = center.m_82546_(origin);
        direction = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        if (direction.m_82556_() < 0.01) direction = new Vec3(1.0, 0.0, 0.0);
        // Subtracting the direction, scaled by the 16.0 factor, from the center puts the anchor on
        // the origin's side of the center.
        Vec3 anchor = center.m_82546_(direction.m_82541_().m_82490_(16.0));
        BlockPos pos = BlockPos.m_274446_(anchor);
        // An unloaded position gives null, which maybeStart treats as observation unavailable.
        if (!level.m_46805_(pos)) return null;
        // The height comes from the MOTION_BLOCKING_NO_LEAVES heightmap at the anchor column and
        // replaces the anchor's own y.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        BlockPos feet = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
        // Three checks on the feet block and the block below it (its Direction.UP face) must all
        // pass, otherwise the result is null. The returned point is centred in x and z.
        if (level.m_6425_(feet).m_76178_()
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7495_())
                .m_60783_(level, feet.m_7495_(), Direction.UP)) {
            return new Vec3(pos.m_123341_() + 0.5, y, pos.m_123343_() + 0.5);
        }
        return null;
    }

    private static boolean safeLane(Vec3 from, Vec3 target, List<LivingEntity> friendlies) {
        Vec3 segment = target.m_82546_(from);
        double lengthSqr = segment.m_82556_();
        // Shooter and target closer than a squared length of 1.0 never count as a safe lane.
        if (lengthSqr < 1.0) return false;
        for (LivingEntity friendly : friendlies) {
            Vec3 point = friendly.m_20182_();
            // Friendlies within the 2.25 threshold of the shooter are skipped, and this includes
            // the shooter itself.
            if (point.m_82557_(from) < 2.25) continue;
            // t is the friendly's projection onto the segment, clamped to [0,1], so the nearest
            // segment point is used. For example, from (0,0,0) to (10,0,0) with a friendly at
            // (5,0,1) gives t = 0.5 and a nearest point at (5,0,0).
            double t = Math.max(0.0, Math.min(1.0, point.m_82546_(from).m_82526_(segment) / lengthSqr));
            // Any friendly within the 2.25 threshold of that nearest point blocks the whole lane.
            if (point.m_82557_(from.m_82549_(segment.m_82490_(t))) < 2.25) return false;
        }
        return true;
    }

    private static StrongpointPolicyState state(StrongpointEncounter encounter,
                                                List<LivingEntity> members,
                                                List<LivingEntity> ranged,
                                                boolean safeLane, long now,
                                                StrongpointPolicyState.RecentResult recent) {
        // This overload is for callers without a layout, and fills the topology with UNCERTAIN.
        return state(encounter, members, ranged, safeLane, now, recent,
                StrongpointTopology.UNCERTAIN);
    }

    private static StrongpointPolicyState state(StrongpointEncounter encounter,
                                                List<LivingEntity> members,
                                                List<LivingEntity> ranged,
                                                boolean safeLane, long now,
                                                StrongpointPolicyState.RecentResult recent,
                                                StrongpointTopology topology) {
        double health = members.stream().mapToDouble(e ->
                e.m_21223_() / Math.max(1.0f, e.m_21233_())).average().orElse(0.0);
        // Average ratio bands: under 0.4 is WEAK, under 0.8 is READY, otherwise STRONG. For
        // example, 0.6 is READY and exactly 0.8 is STRONG.
        StrongpointPolicyState.TeamHealth healthBand = health < 0.4 ? StrongpointPolicyState.TeamHealth.WEAK
                : health < 0.8 ? StrongpointPolicyState.TeamHealth.READY
                : StrongpointPolicyState.TeamHealth.STRONG;
        // No ranged members gives NONE; otherwise the safe-lane flag chooses READY or LIMITED.
        StrongpointPolicyState.RangedCapability rangedBand = ranged.isEmpty()
                ? StrongpointPolicyState.RangedCapability.NONE
                : safeLane ? StrongpointPolicyState.RangedCapability.READY
                : StrongpointPolicyState.RangedCapability.LIMITED;
        // Confidence is only ever HIGH (0.8 or above) or MEDIUM, and the order class is always
        // AUTONOMOUS, even while a player order is active.
        return new StrongpointPolicyState(confidenceAt(encounter, now) >= 0.8
                ? StrongpointPolicyState.Confidence.HIGH : StrongpointPolicyState.Confidence.MEDIUM,
                healthBand, rangedBand,
                safeLane ? StrongpointPolicyState.SuppressPosition.DIRECT
                : StrongpointPolicyState.SuppressPosition.NONE, recent,
                StrongpointPolicyState.OrderClass.AUTONOMOUS, topology);
    }

    private static StrongpointOutcomeMetrics metrics(StrongpointEncounter encounter,
                                                     List<LivingEntity> members, long now,
                                                     boolean displaced) {
        // Counts qualifying long-range combat observations no older than 100 ticks; the same count
        // fills both incoming fields.
        int recentFire = encounter == null ? 0 : (int) encounter.evidence().stream()
                .filter(AcceptedObservation::qualifyingLongRangeCombat)
                .filter(e -> now - e.eventTick() <= 100L).count();
        // Strength sums the member ratios rather than averaging them: members at 1.0, 0.5 and 0.3
        // give 1.8. Both strength fields receive this value.
        double strength = members.stream().mapToDouble(e ->
                e.m_21223_() / Math.max(1.0f, e.m_21233_())).sum();
        // Valid suppression anchors are the count of ranged-ready members, capped at 2. Casualties
        // start at 0.
        int anchors = Math.min(2, (int) members.stream()
                .filter(StrongpointTacticalRuntime::rangedReady).count());
        return new StrongpointOutcomeMetrics(recentFire, recentFire, anchors, strength, strength,
                0, displaced);
    }

    private static StrongpointOutcomeMetrics metrics(StrongpointEncounter encounter,
                                                     List<LivingEntity> members, long now,
                                                     boolean displaced,
                                                     OutcomeAccumulator outcome) {
        return withOutcome(metrics(encounter, members, now, displaced), outcome);
    }

    private static StrongpointOutcomeMetrics withOutcome(StrongpointOutcomeMetrics base,
                                                         OutcomeAccumulator outcome) {
        // Without an accumulator the base metrics pass through. Otherwise the tallies fill the
        // extended fields, and neutralized is OR-ed into both threat flags.
        if (outcome == null) return base;
        return new StrongpointOutcomeMetrics(base.incomingAtStart(),
                base.incomingLast100(), base.validSuppressionAnchors(),
                base.startingHealthyStrength(), base.currentHealthyStrength(),
                outcome.casualties, base.fireStoppedAndThreatDisplaced()
                        || outcome.neutralized, outcome.firstHitAdvantage,
                outcome.enemyDisplacement, outcome.deniedExits,
                outcome.successfulEscapes, outcome.earlyDetection, outcome.teamDamage,
                outcome.failedRoutes, outcome.exposedWaitTicks, outcome.productiveDwellTicks,
                base.strongpointNeutralized() || outcome.neutralized);
    }

    public static void recordCombatEvent(LivingEntity victim, LivingEntity attacker,
                                         float amount, boolean death) {
        // Ignores null victims and victims whose level reports m_5776_ as true.
        if (victim == null || victim.m_9236_().m_5776_()) return;
        int victimTeam = TeamManager.getTeamId(victim.m_20148_());
        // A null attacker counts as team 0, which only leaves the victim side below active.
        int attackerTeam = attacker == null ? 0 : TeamManager.getTeamId(attacker.m_20148_());
        if (victimTeam > 0) {
            // Damage and deaths count against the victim's team only while it has an open
            // accumulator, and negative amounts add nothing.
            OutcomeAccumulator outcome = OUTCOMES.get(victimTeam);
            if (outcome != null) {
                outcome.teamDamage += Math.max(0.0, amount);
                if (death) outcome.casualties++;
            }
        }
        // Attacker credit needs a positive team different from the victim's, so hits within one
        // team never count here.
        if (attackerTeam > 0 && attackerTeam != victimTeam) {
            OutcomeAccumulator outcome = OUTCOMES.get(attackerTeam);
            if (outcome != null) {
                // The first hit is a one-time flag; later hits leave firstHitAdvantage at 1.0.
                if (!outcome.firstHitRecorded) {
                    outcome.firstHitRecorded = true;
                    outcome.firstHitAdvantage = 1.0;
                }
                // Each hit adds amount/20, capped at 0.25, and the total is capped at 1.0. A hit
                // of 2 adds 0.1, a hit of 10 adds 0.25, and four hits of 10 saturate it.
                outcome.enemyDisplacement = Math.min(
                        1.0, outcome.enemyDisplacement + Math.min(0.25, amount / 20.0));
                // A kill by the team marks its episode neutralized.
                if (death) outcome.neutralized = true;
            }
        }
    }

    public static void recordContactOutcome(int teamId, String outcomeName) {
        OutcomeAccumulator outcome = OUTCOMES.get(teamId);
        if (outcome == null || outcomeName == null) return;
        // Names are exact, case-sensitive strings, and unknown names are ignored. Each call adds
        // one, so the wait and dwell "ticks" count calls rather than elapsed time.
        switch (outcomeName) {
            case "denied_exit" -> outcome.deniedExits++;
            case "escape" -> outcome.successfulEscapes++;
            case "failed_route" -> outcome.failedRoutes++;
            case "exposed_wait" -> outcome.exposedWaitTicks++;
            case "productive_dwell" -> outcome.productiveDwellTicks++;
            case "neutralized" -> outcome.neutralized = true;
            default -> {}
        }
    }

    private static double confidenceAt(StrongpointEncounter encounter, long now) {
        // Builds a fresh encounter view at now on each call, as releasedAt below also does.
        return StrongpointEncounterView.from(encounter, now).confidence();
    }

    private static boolean releasedAt(StrongpointEncounter encounter, long now) {
        return StrongpointEncounterView.from(encounter, now).state()
                == StrongpointEncounterState.RELEASED;
    }

    private static boolean learningEnabled() {
        // Any failure reading the config leaves learning enabled.
        try { return TeamConfig.COMMON.strongpointLearningEnabled.get(); }
        catch (Throwable ignored) { return true; }
    }

    public static String diagnostics() {
        StringBuilder out = new StringBuilder("strongpoint active=").append(EPISODES.size());
        // Lists at most 8 teams, in ascending id order. A team with an episode but no current
        // lease shows lease=none.
        EPISODES.keySet().stream().sorted().limit(8).forEach(teamId -> {
            StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
            out.append(" | team=").append(teamId);
            if (lease == null) out.append(" lease=none");
            else out.append(" option=").append(lease.option()).append(" phase=")
                    .append(lease.phase()).append(" generation=").append(lease.generation())
                    .append(" members=").append(lease.assignedMemberIds().size());
            String preemption = LAST_PREEMPTION.get(teamId);
            if (preemption != null && !preemption.isBlank()) {
                out.append(" preemption=").append(preemption);
            }
        });
        return out.toString();
    }

    public static void clear() {
        // Drops all per-team state here and the layout cache. Leases held by
        // StrongpointLeaseManager are not touched by this method.
        EPISODES.clear();
        HANDLED_TERMINATION.clear();
        RECENT.clear();
        LAST_PREEMPTION.clear();
        OUTCOMES.clear();
        LEASE_DIMENSIONS.clear();
        LAYOUTS.clear();
    }

    /**
     * Mutable tallies for one episode. recordCombatEvent and recordContactOutcome write them, and
     * finalizeEpisode reads them once after removing the accumulator from OUTCOMES.
     */
    private static final class OutcomeAccumulator {
        private boolean firstHitRecorded;
        private double firstHitAdvantage;
        private double enemyDisplacement;
        private int deniedExits;
        private int successfulEscapes;
        private int casualties;
        private int earlyDetection;
        private double teamDamage;
        private int failedRoutes;
        private int exposedWaitTicks;
        private int productiveDwellTicks;
        private boolean neutralized;
    }

    /**
     * Keys RECENT by team and strongpoint place, so a result at one place does not feed the state
     * chosen for another.
     */
    private record EncounterKey(int teamId, UUID placeId) {}
    /**
     * Snapshot taken when a lease starts: the lease identity, the chosen state and option, the
     * start tick, and the initial metrics later used for reward and update.
     */
    private record Episode(UUID leaseId, long generation, UUID placeId, StrongpointPolicyState state,
                           StrongpointOption option, long startTick,
                           StrongpointOutcomeMetrics initialMetrics) {}
}
