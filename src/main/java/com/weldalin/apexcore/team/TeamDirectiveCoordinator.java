/*
 * Routes team order requests through a fixed chain of checks before writing them to team state.
 * The chain checks submitter authority, empty or gated orders, config enablement, suppression
 * actor context, protection of player orders, threat availability with a battlefield-memory
 * fallback, and duplicate detection, then applies the order through a TeamDirectiveRuntime. The
 * public helpers for march and cortex intents build requests and feed them into that same submit
 * path. Strongpoint leases take their own path, which writes through the production runtime and
 * TeamOrders without recording. Each runtime-based decision after the first null and team-id check
 * goes to record, which classifies it only when the shadow observer is enabled. Config reads fall
 * back to permissive defaults if reading throws.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexSensors;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointPlanLease;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.execution.DirectiveCoordinatorTimingProbe;
import com.weldalin.apexcore.team.execution.OrderRevision;
import com.weldalin.apexcore.team.execution.ShadowDecisionComparator;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class TeamDirectiveCoordinator {
    /**
     * One shared runtime serves the public entry points and the strongpoint writes; the
     * package-private submit overload accepts any other runtime instead.
     */
    private static final TeamDirectiveRuntime PRODUCTION_RUNTIME = new ProductionTeamDirectiveRuntime();

    private TeamDirectiveCoordinator() {
    }

    /**
     * Timing wraps the call only when a sink is active, so the usual path skips both nanoTime
     * calls; the finally block records the elapsed time even when submit throws.
     */
    public static TeamDirectiveOutcome submit(TeamDirectiveRequest request) {
        DirectiveCoordinatorTimingProbe.Sink timingSink = DirectiveCoordinatorTimingProbe.activeSink();
        if (timingSink == null) {
            return submit(request, PRODUCTION_RUNTIME);
        }
        long startedNanos = System.nanoTime();
        try {
            return submit(request, PRODUCTION_RUNTIME);
        } finally {
            timingSink.record(request, System.nanoTime() - startedNanos);
        }
    }

    /**
     * The first failing check decides the outcome, so order matters: for example, a disabled order
     * is reported as REJECTED_DISABLED before actor context, player-order protection or threat
     * availability are looked at.
     */
    static TeamDirectiveOutcome submit(TeamDirectiveRequest request, TeamDirectiveRuntime runtime) {
        // This early rejection is never recorded, because record needs both a runtime and a usable
        // team id.
        if (request == null || request.teamId <= 0 || runtime == null) return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        UUID commander = runtime.leaderUuid(request.teamId);
        if (!isValidSubmitter(request, commander, runtime)) {
            // Rejections and no-ops pass the team's current order as both applied and current, so
            // diagnostics see no state change.
            record(request, TeamDirectiveOutcome.REJECTED_INVALID_ACTOR, runtime.order(request.teamId), commander, runtime, runtime.order(request.teamId));
            return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        }
        // A null desired order is treated as NONE and yields NO_CHANGE without touching team
        // state.
        TeamOrders.Order requested = request.desiredOrder == null ? TeamOrders.Order.NONE : request.desiredOrder;
        if (requested == TeamOrders.Order.NONE) {
            record(request, TeamDirectiveOutcome.NO_CHANGE, runtime.order(request.teamId), commander, runtime, runtime.order(request.teamId));
            return TeamDirectiveOutcome.NO_CHANGE;
        }

        TeamOrders.Order applied = requested;
        TeamDirectiveOutcome outcome = TeamDirectiveOutcome.ACCEPTED;
        // In march-only mode the gating policy's result replaces the requested order. The outcome
        // becomes DOWNGRADED_TO_MARCH only if the policy returned a different constant, and it
        // survives only if no later check returns early.
        if (request.lowTpsMarchOnly) {
            TeamOrders.Order gated = TeamDirectiveGatingPolicy.applyMarchOnly(requested);
            if (gated != requested) outcome = TeamDirectiveOutcome.DOWNGRADED_TO_MARCH;
            applied = gated;
        }
        TeamOrders.Order current = runtime.order(request.teamId);
        // Enablement is checked on the order after gating, so a downgraded request is judged by
        // the flag of the order it became.
        if (!runtime.directiveEnabled(applied)) {
            record(request, TeamDirectiveOutcome.REJECTED_DISABLED, current, commander, runtime, current);
            return TeamDirectiveOutcome.REJECTED_DISABLED;
        }

        boolean actorAlive = runtime.requestActorAlive(request);
        boolean actorInServerLevel = runtime.requestActorInServerLevel(request);
        // Only SUPPRESSION needs a live actor that is in a server level; every other order passes
        // this check whatever the actor's state.
        if (!hasValidSuppressionContext(applied, actorAlive, actorInServerLevel)) {
            record(request, TeamDirectiveOutcome.REJECTED_INVALID_ACTOR, current, commander, runtime, current);
            return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        }
        TeamOrders.OrderSource currentSource = runtime.source(request.teamId);
        TeamOrders.ThreatInfo currentThreat = runtime.threat(request.teamId);
        // A live threat entity or any explicit threat position makes the threat valid on its own,
        // before the stored ThreatInfo is compared.
        boolean liveThreatEntity = request.threatEntity != null && request.threatEntity.m_6084_();
        boolean threatStillValid = isThreatValidForRequest(request.threat, currentThreat, liveThreatEntity, request.threatPos != null);
        // A protected player order defers every request except those from the SAFETY source; the
        // threat validity computed above is part of the policy's decision.
        if (TeamDirectiveAuthorityPolicy.protectsPlayerOrder(current, currentSource, threatStillValid)
                && request.source != TeamDirectiveRequest.Source.SAFETY) {
            record(request, TeamDirectiveOutcome.DEFERRED_PLAYER_ORDER, current, commander, runtime, current);
            return TeamDirectiveOutcome.DEFERRED_PLAYER_ORDER;
        }
        // memoryThreat stays empty unless the order needs a threat the request could not supply;
        // it is then passed on so duplicate detection and anchor resolution can use the remembered
        // position.
        MemoryThreat memoryThreat = MemoryThreat.none();
        if (requiresThreat(applied) && !threatStillValid) {
            memoryThreat = memoryThreatFor(request, applied);
            threatStillValid = memoryThreat.hasThreat();
        }
        // Example: an ONSLAUGHT request with no live entity, no position, a stale threat reference
        // and nothing usable in memory stops here with REJECTED_NO_THREAT.
        if (requiresThreat(applied) && !threatStillValid) {
            record(request, TeamDirectiveOutcome.REJECTED_NO_THREAT, current, commander, runtime, current);
            return TeamDirectiveOutcome.REJECTED_NO_THREAT;
        }
        // A request is a no-op only if the order is unchanged, this commander wrote the current
        // state, and for SUPPRESSION or PINCER the stored geometry still matches. Otherwise the
        // same order is written again, which refreshes its attribution.
        if (applied == current
                && hasMatchingCommanderAttribution(
                        applied,
                        currentSource,
                        runtime.issuer(request.teamId),
                        commander,
                        applied == TeamOrders.Order.MARCH ? runtime.marchCommander(request.teamId) : null,
                        applied == TeamOrders.Order.RETREAT ? runtime.retreatTarget(request.teamId) : null)
                && sameDirectiveState(request, currentThreat, applied, runtime, memoryThreat)) {
            record(request, TeamDirectiveOutcome.NO_CHANGE, current, commander, runtime, current);
            return TeamDirectiveOutcome.NO_CHANGE;
        }

        // After a write, record receives the new order as applied and the previous order as
        // current.
        applyCommanderOrder(request, currentThreat, applied, commander, runtime, memoryThreat);
        record(request, outcome, applied, commander, runtime, current);
        return outcome;
    }

    /**
     * The MARCH request goes through the full production submit. A null commander UUID leaves
     * actorUuid unset, so isValidSubmitter rejects it.
     */
    public static TeamDirectiveOutcome ensureMarch(int teamId, @Nullable UUID commanderUuid, long now, TeamDirectiveRequest.Source source) {
        TeamDirectiveRequest request = TeamDirectiveRequest.builder(source, teamId, TeamOrders.Order.MARCH)
                .actorUuid(commanderUuid)
                .now(now)
                .build();
        return submit(request);
    }

    /**
     * The leader's team, the team's last reported threat and the leader's current target form a
     * CORTEX-sourced request, so the cortex goes through the same authority and threat checks as
     * any other submitter.
     */
    public static TeamDirectiveOutcome submitCortexIntent(Mob leader, TacticalCortex.CortexAction action, CortexSensors.State state, long now) {
        if (leader == null) return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        int teamId = TeamManager.getTeamId(leader.m_20148_());
        TeamOrders.Order desired = TeamDirectiveMappingPolicy.fromCortexAction(action);
        // Actions that map to NONE return NO_CHANGE at once, with no request built and nothing
        // recorded.
        if (desired == TeamOrders.Order.NONE) return TeamDirectiveOutcome.NO_CHANGE;
        LivingEntity target = leader.m_5448_();
        // A target for which m_6084_ returns false is dropped, so neither threatEntity nor
        // threatPos is taken from it.
        if (target != null && !target.m_6084_()) target = null;
        TeamDirectiveRequest request = TeamDirectiveRequest.builder(TeamDirectiveRequest.Source.CORTEX, teamId, desired)
                .actor(leader)
                .cortex(action, state)
                .threat(TeamOrders.getLastThreat(teamId))
                .threatEntity(target)
                .threatPos(target == null ? null : target.m_20182_())
                .now(now)
                .build();
        return submit(request);
    }

    /**
     * Leases skip submit entirely: no authority policy, no duplicate detection and no recording;
     * each option writes state directly after the shared checks below.
     */
    public static TeamDirectiveOutcome submitStrongpointLease(StrongpointPlanLease lease, ServerLevel level) {
        if (lease == null || level == null || lease.teamId() <= 0 || lease.option() == null) {
            return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        }
        LivingEntity leader = TeamManager.getLeaderEntity(lease.teamId());
        // The leader must exist, pass m_6084_ and sit in exactly the given level, compared by
        // reference.
        if (leader == null || !leader.m_6084_() || leader.m_9236_() != level) {
            return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        }

        // Stricter than submit: any non-NONE order last written by a PLAYER source defers the
        // lease, with no threat check and no SAFETY exception.
        if (TeamOrders.getLastOrderSource(lease.teamId()) == TeamOrders.OrderSource.PLAYER
                && TeamOrders.getOrder(lease.teamId()) != TeamOrders.Order.NONE) {
            return TeamDirectiveOutcome.DEFERRED_PLAYER_ORDER;
        }
        // Options that station members are refused while any assigned member is fighting;
        // DISENGAGE skips this check.
        if ((lease.option() == StrongpointOption.OBSERVE
                || lease.option() == StrongpointOption.SUPPRESS
                || lease.option() == StrongpointOption.AMBUSH
                || lease.option() == StrongpointOption.CONTAIN)
                && assignedMemberIsInDirectCombat(lease, level)) {
            return TeamDirectiveOutcome.REJECTED_ACTIVE_COMBAT;
        }

        switch (lease.option()) {
            case OBSERVE -> {
                if (!lookoutEnabled()) return TeamDirectiveOutcome.REJECTED_DISABLED;
                // The anchor comes from the first assigned member, in assignedMemberIds order,
                // that has an entry in assignedAnchors; members without one are skipped.
                Vec3 anchor = lease.assignedMemberIds().stream()
                        .map(lease.assignedAnchors()::get)
                        .filter(Objects::nonNull)
                        .findFirst()
                        .orElse(null);
                if (anchor == null) return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
                PRODUCTION_RUNTIME.setLookoutFromStrongpoint(lease.teamId(), anchor, lease.leaseId(), lease.startTick());
            }
            case SUPPRESS -> {
                if (!directiveEnabled(TeamOrders.Order.SUPPRESSION)) return TeamDirectiveOutcome.REJECTED_DISABLED;
                PRODUCTION_RUNTIME.prepareSuppression(lease.teamId(), lease.targetArea(), leader);
                PRODUCTION_RUNTIME.setOrderFromStrongpoint(lease.teamId(), TeamOrders.Order.SUPPRESSION, lease.leaseId(), lease.startTick());
            }
            case AMBUSH -> {
                if (!directiveEnabled(TeamOrders.Order.AMBUSH)) return TeamDirectiveOutcome.REJECTED_DISABLED;
                Vec3 anchor = lease.targetArea();
                if (anchor == null) return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
                // Before the order is set, the target area is stored as a suspected zone under the
                // level's dimension id, with 8.0 and 0.75 passed as given.
                TeamBattlefieldMemory.recordSuspectedZone(lease.teamId(), level.m_46472_().m_135782_().toString(), anchor, 8.0, lease.startTick(), 0.75);
                // This option writes through TeamOrders directly, while the other options write
                // through PRODUCTION_RUNTIME.
                TeamOrders.setOrderFromStrongpoint(lease.teamId(), TeamOrders.Order.AMBUSH, lease.leaseId(), lease.startTick());
            }
            case CONTAIN -> {
                // CONTAIN always ends here, but only after it has passed the combat check above.
                return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
            }
            case DISENGAGE -> {
                if (!directiveEnabled(TeamOrders.Order.RETREAT)) return TeamDirectiveOutcome.REJECTED_DISABLED;
                // The retreat is tied to the leader's own UUID.
                PRODUCTION_RUNTIME.setRetreatOrderFromStrongpoint(lease.teamId(), leader.m_20148_(), lease.leaseId(), lease.startTick());
            }
            default -> {
                return TeamDirectiveOutcome.REJECTED_DISABLED;
            }
        }
        return TeamDirectiveOutcome.ACCEPTED;
    }

    /**
     * Returns true at the first assigned member that is a loaded Mob with a hostile current
     * target, or with a hostile recent attacker; ids that do not resolve to a Mob are skipped.
     */
    private static boolean assignedMemberIsInDirectCombat(StrongpointPlanLease lease, ServerLevel level) {
        for (UUID memberId : lease.assignedMemberIds()) {
            Entity entity = level.m_8791_(memberId);
            if (!(entity instanceof Mob mob)) continue;
            LivingEntity target = mob.m_5448_();
            if (isDirectHostileTarget(mob, target)) return true;
            // A hostile attacker within the last 40 ticks also counts as direct combat.
            LivingEntity attacker = mob.m_21188_();
            // Example: with f_19797_ at 1000 and m_21213_ at 970, hurtAge is 30 and counts. A
            // value of 960 gives 40 and still counts, 959 gives 41 and does not, and a negative
            // age never counts.
            int hurtAge = mob.f_19797_ - mob.m_21213_();
            if (hurtAge >= 0 && hurtAge <= 40 && isDirectHostileTarget(mob, attacker)) return true;
        }
        return false;
    }

    /**
     * Members of the same positive team are never hostile, and a side with no team (id 0 or below)
     * is always hostile. Otherwise the target is hostile unless the two teams are allied: teams 3
     * and 5 when allied give false, team 3 against an unteamed target gives true.
     */
    private static boolean isDirectHostileTarget(Mob mob, @Nullable LivingEntity target) {
        if (mob == null || target == null || !target.m_6084_() || target == mob) return false;
        int ownTeam = TeamManager.getTeamId(mob.m_20148_());
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (ownTeam > 0 && ownTeam == targetTeam) return false;
        return ownTeam <= 0 || targetTeam <= 0 || !AllianceManager.isAllied(ownTeam, targetTeam);
    }

    /**
     * Any Throwable while reading config yields true, so an unreadable config leaves every
     * directive enabled; lookoutEnabled below follows the same rule.
     */
    private static boolean directiveEnabled(TeamOrders.Order order) {
        try {
            return TeamConfig.COMMON.isDirectiveEnabled(order);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static boolean lookoutEnabled() {
        try {
            return TeamConfig.COMMON.isLookoutDirectiveEnabled();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Passes every argument unchanged to TeamOrders.reportThreat; it neither records nor submits a
     * directive.
     */
    public static void recordThreatSuggestion(
            int teamId,
            Vec3 pos,
            String name,
            long now,
            UUID entityUuid,
            TeamOrders.Order suggestion) {
        TeamOrders.reportThreat(teamId, pos, name, now, entityUuid, suggestion);
    }

    /**
     * Only these four orders need a threat; MARCH, RETREAT and every other order go through
     * without one.
     */
    private static boolean requiresThreat(TeamOrders.Order order) {
        return order == TeamOrders.Order.ONSLAUGHT
                || order == TeamOrders.Order.AMBUSH
                || order == TeamOrders.Order.SUPPRESSION
                || order == TeamOrders.Order.PINCER;
    }

    /**
     * The stored-threat branch uses reference identity, so an equal-valued but distinct ThreatInfo
     * does not count. A null requested threat never counts, even when the current threat is also
     * null.
     */
    static boolean isThreatValidForRequest(
            @Nullable TeamOrders.ThreatInfo requestedThreat,
            @Nullable TeamOrders.ThreatInfo currentThreat,
            boolean hasLiveThreatEntity,
            boolean hasImmediateThreatPos) {
        return hasLiveThreatEntity
                || hasImmediateThreatPos
                || (requestedThreat != null && requestedThreat == currentThreat);
    }

    /**
     * A null commander never matches, and neither does a state written by any source other than
     * COMMANDER. MARCH and RETREAT must also match the stored march commander or retreat target;
     * for other orders the callers pass null for those two, and they are ignored.
     */
    static boolean hasMatchingCommanderAttribution(
            TeamOrders.Order order,
            TeamOrders.OrderSource currentSource,
            @Nullable UUID currentIssuer,
            @Nullable UUID commanderUuid,
            @Nullable UUID marchCommander,
            @Nullable UUID retreatTarget) {
        if (currentSource != TeamOrders.OrderSource.COMMANDER
                || commanderUuid == null
                || !commanderUuid.equals(currentIssuer)) {
            return false;
        }
        if (order == TeamOrders.Order.MARCH) return commanderUuid.equals(marchCommander);
        if (order == TeamOrders.Order.RETREAT) return commanderUuid.equals(retreatTarget);
        return true;
    }

    /**
     * Every order other than SUPPRESSION passes, whatever the two flags say.
     */
    static boolean hasValidSuppressionContext(TeamOrders.Order order, boolean actorAlive, boolean actorInServerLevel) {
        return order != TeamOrders.Order.SUPPRESSION || (actorAlive && actorInServerLevel);
    }

    /**
     * True only when the leader is alive and both UUIDs are non-null and equal.
     */
    static boolean isMatchingLiveCommander(
            @Nullable UUID commanderUuid,
            @Nullable UUID resolvedLeaderUuid,
            boolean leaderAlive) {
        return leaderAlive && commanderUuid != null && commanderUuid.equals(resolvedLeaderUuid);
    }

    /**
     * Decides whether re-sending a SUPPRESSION or PINCER order would change anything; every other
     * order counts as the same here, leaving the decision to the attribution check.
     */
    private static boolean sameDirectiveState(
            TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat,
            TeamOrders.Order order,
            TeamDirectiveRuntime runtime,
            MemoryThreat memoryThreat) {
        if (order == TeamOrders.Order.SUPPRESSION) {
            Vec3 requestedZone = resolveAnchor(request, currentThreat, memoryThreat);
            Vec3 currentZone = runtime.suppressionZone(request.teamId);
            // If no zone can be resolved the request counts as the same, so it cannot force a
            // rewrite; otherwise the stored zone must exist and be within 1.0 of it by m_82554_.
            return requestedZone == null || (currentZone != null && currentZone.m_82554_(requestedZone) <= 1.0);
        }
        if (order == TeamOrders.Order.PINCER) {
            TeamDirectiveRuntime.PincerSnapshot current = runtime.pincer(request.teamId);
            UUID requestedTarget = resolveTargetUuid(request, currentThreat, memoryThreat);
            Vec3 requestedAnchor = resolveAnchor(request, currentThreat, memoryThreat);
            // PINCER needs an existing snapshot with the same target UUID, where two nulls count
            // as equal. When an anchor was requested the stored one must be within 1.0, and when a
            // base direction was given the stored one must be within 0.01.
            if (current == null || !Objects.equals(current.targetUuid(), requestedTarget)) return false;
            if (requestedAnchor != null && (current.anchor() == null || current.anchor().m_82554_(requestedAnchor) > 1.0)) return false;
            return request.pincerBaseDir == null
                    || (current.baseDir() != null && current.baseDir().m_82554_(request.pincerBaseDir) <= 0.01);
        }
        return true;
    }

    /**
     * Each branch writes through the runtime with the commander and the request time, so
     * attribution matches what hasMatchingCommanderAttribution later checks.
     */
    private static void applyCommanderOrder(
            TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat,
            TeamOrders.Order order,
            UUID commander,
            TeamDirectiveRuntime runtime,
            MemoryThreat memoryThreat) {
        long now = request.now;
        switch (order) {
            case RETREAT -> runtime.setRetreatOrderFromCommander(request.teamId, commander, now);
            case MARCH -> runtime.setMarchOrderFromCommander(request.teamId, commander, now);
            case PINCER ->
                    runtime.setPincerOrderFromCommander(
                            request.teamId,
                            resolveTargetUuid(request, currentThreat, memoryThreat),
                            resolveAnchor(request, currentThreat, memoryThreat),
                            request.pincerBaseDir,
                            commander,
                            now);
            case SUPPRESSION -> {
                Vec3 zone = resolveAnchor(request, currentThreat, memoryThreat);
                // When no anchor resolves, the suppression order is still set, just without
                // preparing a zone.
                if (zone != null) runtime.prepareSuppression(request.teamId, zone, request.actor);
                runtime.setOrderFromCommander(request.teamId, order, commander, now);
            }
            case ONSLAUGHT, AMBUSH -> runtime.setOrderFromCommander(request.teamId, order, commander, now);
            // Any order not listed above clears the team's order through the commander path.
            default -> runtime.clearFromCommander(request.teamId, commander, now);
        }
    }

    /**
     * Both two-argument overloads stand for the three-argument form with an empty memory threat.
     */
    private static Vec3 resolveAnchor(TeamDirectiveRequest request, @Nullable TeamOrders.ThreatInfo currentThreat) {
        return resolveAnchor(request, currentThreat, MemoryThreat.none());
    }

    /**
     * Priority: explicit threatPos, then the live threat entity's position, then the current
     * ThreatInfo's pos when the request holds that very instance, then the memory position;
     * otherwise null.
     */
    private static Vec3 resolveAnchor(
            TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat,
            MemoryThreat memoryThreat) {
        if (request.threatPos != null) return request.threatPos;
        if (request.threatEntity != null && request.threatEntity.m_6084_()) return request.threatEntity.m_20182_();
        if (request.threat != null && request.threat == currentThreat) return currentThreat.pos;
        if (memoryThreat != null && memoryThreat.pos != null) return memoryThreat.pos;
        return null;
    }

    private static UUID resolveTargetUuid(TeamDirectiveRequest request, @Nullable TeamOrders.ThreatInfo currentThreat) {
        return resolveTargetUuid(request, currentThreat, MemoryThreat.none());
    }

    /**
     * Same priority as resolveAnchor, with targetUuid first. Third-party opportunities and memory
     * zones carry a null target, so they give a null UUID.
     */
    private static UUID resolveTargetUuid(
            TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat,
            MemoryThreat memoryThreat) {
        if (request.targetUuid != null) return request.targetUuid;
        if (request.threatEntity != null && request.threatEntity.m_6084_()) return request.threatEntity.m_20148_();
        if (request.threat != null && request.threat == currentThreat) return currentThreat.entityUuid;
        return memoryThreat == null ? null : memoryThreat.targetUuid;
    }

    /**
     * Forwards the request to the observer only while the observer is enabled and the request is
     * not null.
     */
    static void observeShadowGrantIntent(TeamDirectiveRequest request, TeamDirectiveOutcome outcome) {
        if (!ShadowExecutionObserver.enabled() || request == null) return;
        ShadowExecutionObserver.observeDirective(request, outcome);
    }

    /**
     * Checks run cheapest-first: the actor UUID must be present and the leader alive and loaded,
     * then the actor alive, then the authority policy, then the participation policy on the
     * actor's role and the team's dumbTeam flag.
     */
    private static boolean isValidSubmitter(TeamDirectiveRequest request, @Nullable UUID commander, TeamDirectiveRuntime runtime) {
        if (request.actorUuid == null || !runtime.leaderAliveAndLoaded(request.teamId, commander)) return false;
        if (!runtime.requestActorAlive(request)) return false;
        int actorTeamId = runtime.teamId(request.actorUuid);
        if (!TeamDirectiveAuthorityPolicy.isAuthorizedSubmitter(
                request.source,
                request.actorUuid,
                actorTeamId,
                request.teamId,
                commander)) return false;
        return TeamParticipationPolicy.canUseTeamSystems(runtime.role(request.actorUuid), runtime.dumbTeam(request.teamId));
    }

    /**
     * Returns an empty threat when memory is disabled. For ONSLAUGHT and PINCER, a third-party
     * opportunity at or above the minimum score wins. Otherwise the best suspected contact with
     * confidence of at least 0.35 is used, and failing that the most recently updated
     * SUSPECTED_ENEMY zone. Example: a contact at 0.30 is ignored, and a zone updated at tick 500
     * beats one updated at 420.
     */
    private static MemoryThreat memoryThreatFor(TeamDirectiveRequest request, TeamOrders.Order applied) {
        if (!battlefieldMemoryEnabled()) return MemoryThreat.none();
        String dimensionKey = dimensionKey(request);
        // A request time of zero or below becomes 0, so -5 queries memory at tick 0.
        long now = request.now > 0 ? request.now : 0L;
        if (applied == TeamOrders.Order.ONSLAUGHT || applied == TeamOrders.Order.PINCER) {
            Optional<FightOpportunity> opportunity = TeamBattlefieldMemory.findThirdPartyOpportunity(
                    request.teamId, dimensionKey, now, thirdPartyMinScore());
            if (opportunity.isPresent()) return new MemoryThreat(opportunity.get().center(), null);
        }
        TeamBattlefieldMemorySnapshot memory = TeamBattlefieldMemory.snapshotForTeam(request.teamId, dimensionKey, now);
        Optional<MemoryThreat> suspectedContact = memory.bestSuspectedContact()
                .filter(contact -> contact.confidence() >= 0.35)
                .map(contact -> new MemoryThreat(contact.position(), contact.targetUuid()))
                .or(() -> memory.zones().stream()
                .filter(zone -> zone.type() == ZoneMemory.Type.SUSPECTED_ENEMY)
                .max(Comparator.comparingLong(ZoneMemory::lastUpdateTick))
                .map(zone -> new MemoryThreat(zone.center(), null)));
        return suspectedContact.orElseGet(MemoryThreat::none);
    }

    /**
     * Falls back to the overworld key when there is no actor or level or the lookup throws, so
     * actorless requests query overworld memory.
     */
    private static String dimensionKey(TeamDirectiveRequest request) {
        try {
            if (request.actor == null || request.actor.m_9236_() == null) return "minecraft:overworld";
            return request.actor.m_9236_().m_46472_().m_135782_().toString();
        } catch (Throwable ignored) {
            return "minecraft:overworld";
        }
    }

    private static boolean battlefieldMemoryEnabled() {
        try {
            return TeamConfig.COMMON.battlefieldMemoryEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Falls back to 10.0 when the config value cannot be read.
     */
    private static double thirdPartyMinScore() {
        try {
            return TeamConfig.COMMON.battlefieldMemoryThirdPartyMinScore.get();
        } catch (Throwable ignored) {
            return 10.0;
        }
    }

    /**
     * hasThreat looks only at pos, so a remembered target UUID without a position does not satisfy
     * a threat requirement.
     */
    private record MemoryThreat(@Nullable Vec3 pos, @Nullable UUID targetUuid) {
        static MemoryThreat none() {
            return new MemoryThreat(null, null);
        }

        boolean hasThreat() {
            return this.pos != null;
        }
    }

    /**
     * Does nothing unless the observer is enabled. Expected known writers go to recordExpected and
     * skip classification. All others are classified against the team's order revision, which is 0
     * when the runtime returns none, and sent to diagnostics; six reasons are also reported to the
     * observer by name.
     */
    private static void record(
            TeamDirectiveRequest request,
            TeamDirectiveOutcome outcome,
            TeamOrders.Order applied,
            @Nullable UUID commander,
            TeamDirectiveRuntime runtime,
            @Nullable TeamOrders.Order current) {
        if (!ShadowExecutionObserver.enabled()) return;

        ShadowDecisionComparator.Surface surface = ShadowDecisionComparator.surfaceFor(request, current);
        ShadowDecisionComparator.Reason reason = ShadowDecisionComparator.reasonFor(request, current, outcome, true);
        if (reason == ShadowDecisionComparator.Reason.EXPECTED_KNOWN_WRITER) {
            TeamDirectiveDiagnostics.recordExpected(request, outcome, applied, commander, surface);
            return;
        }

        OrderRevision revision = runtime.orderRevision(request.teamId);
        ShadowDecisionComparator.Classification classification = ShadowDecisionComparator.classify(
                request,
                current,
                revision == null ? 0L : revision.revision(),
                request.actorUuid,
                commander,
                true);
        TeamDirectiveDiagnostics.record(request, outcome, applied, commander, classification);
        switch (classification.reason()) {
            case STALE_GENERATION ->
                    ShadowExecutionObserver.observeStaleGeneration(request.teamId, request.actorUuid, classification.reason().name());
            case CROSS_ARENA ->
                    ShadowExecutionObserver.observeCrossArena(request.teamId, request.actorUuid, classification.reason().name());
            case TARGETLESS_EXTERNAL_GOAL ->
                    ShadowExecutionObserver.observeTargetlessExternalGoal(request.teamId, request.actorUuid, classification.reason().name());
            case SUPPRESSION_OVERWRITE ->
                    ShadowExecutionObserver.observeSuppressionOverwrite(request.teamId, request.actorUuid, classification.reason().name());
            case COMMIT_RENEWAL ->
                    ShadowExecutionObserver.observeCommitRenewal(request.teamId, request.actorUuid, classification.reason().name());
            case UNCLASSIFIED_LEGACY_WRITER ->
                    ShadowExecutionObserver.observeUnclassifiedLegacyWriter(request.teamId, request.actorUuid, classification.reason().name());
            default -> {
            }
        }
    }

    /**
     * Records a REJECTED_DISABLED decision against the production runtime, with the current order
     * standing as both applied and current.
     */
    private static void recordRejectedDisabled(
            TeamDirectiveRequest request,
            TeamOrders.Order current,
            @Nullable UUID commander) {
        record(request, TeamDirectiveOutcome.REJECTED_DISABLED, current, commander);
    }

    /**
     * Fixes the runtime to PRODUCTION_RUNTIME and passes current as both applied and current, so
     * these records never show a change.
     */
    private static void record(
            TeamDirectiveRequest request,
            TeamDirectiveOutcome outcome,
            TeamOrders.Order current,
            @Nullable UUID commander) {
        record(request, outcome, current, commander, PRODUCTION_RUNTIME, current);
    }

}
