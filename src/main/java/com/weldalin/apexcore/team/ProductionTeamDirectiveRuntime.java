/*
 * Backs TeamDirectiveRuntime with live game state: most methods forward straight to the static
 * TeamManager, TeamOrders, TeamSuppressionGoal, LookoutManager or TeamConfig calls, so directive
 * logic can be written against the interface. Reads cover leadership, roles, orders, threats and
 * pincer state, and the order writes from a commander or a strongpoint lease each pass the
 * caller's now tick. The class holds no fields, so every answer reflects the shared static
 * managers at call time.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.ai.TeamSuppressionGoal;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.execution.OrderRevision;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class ProductionTeamDirectiveRuntime implements TeamDirectiveRuntime {
    @Override public UUID leaderUuid(int teamId) { return TeamManager.getLeaderUUID(teamId); }
    /**
     * True only when the leader entity is loaded, passes m_6084_ and has a UUID equal to expected,
     * so a leader replaced since the caller cached expected reads as gone; a null expected gives
     * false.
     */
    @Override public boolean leaderAliveAndLoaded(int teamId, UUID expected) {
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        return leader != null && leader.m_6084_() && expected != null && expected.equals(leader.m_20148_());
    }
    @Override public int teamId(UUID id) { return TeamManager.getTeamId(id); }
    @Override public TeamRole role(UUID id) { return TeamManager.getRole(id); }
    @Override public boolean dumbTeam(int teamId) { return TeamManager.isDumbTeam(teamId); }
    /**
     * A request without an actor passes this check, while requestActorInServerLevel treats a
     * missing actor as failing.
     */
    @Override public boolean requestActorAlive(TeamDirectiveRequest request) { return request.actor == null || request.actor.m_6084_(); }
    @Override public boolean requestActorInServerLevel(TeamDirectiveRequest request) { return request.actor != null && request.actor.m_9236_() instanceof ServerLevel; }
    @Override public boolean directiveEnabled(TeamOrders.Order order) {
        // If the config lookup throws, the directive is treated as enabled rather than blocked.
        try { return TeamConfig.COMMON.isDirectiveEnabled(order); } catch (Throwable ignored) { return true; }
    }
    @Override public TeamOrders.Order order(int teamId) { return TeamOrders.getOrder(teamId); }
    @Override public OrderRevision orderRevision(int teamId) { return TeamOrders.getOrderRevision(teamId); }
    @Override public TeamOrders.OrderSource source(int teamId) { return TeamOrders.getLastOrderSource(teamId); }
    @Override public UUID issuer(int teamId) { return TeamOrders.getLastOrderIssuer(teamId); }
    @Override public TeamOrders.ThreatInfo threat(int teamId) { return TeamOrders.getLastThreat(teamId); }
    @Override public UUID marchCommander(int teamId) { return TeamOrders.getMarchCommander(teamId); }
    @Override public UUID retreatTarget(int teamId) { return TeamOrders.getRetreatTarget(teamId); }
    @Override public PincerSnapshot pincer(int teamId) {
        TeamOrders.PincerState pincer = TeamOrders.getPincerState(teamId);
        // Copies the target, anchor and base direction into a PincerSnapshot; with no pincer state
        // the result is null.
        return pincer == null ? null : new PincerSnapshot(pincer.pincerTargetUuid, pincer.pincerAnchorPos, pincer.pincerBaseDir);
    }
    @Override public Vec3 suppressionZone(int teamId) { return TeamSuppressionGoal.getFireZoneForTeam(teamId); }
    @Override public void setOrderFromCommander(int teamId, TeamOrders.Order order, UUID commander, long now) { TeamOrders.setOrderFromCommander(teamId, order, commander, now); }
    @Override public void setMarchOrderFromCommander(int teamId, UUID commander, long now) { TeamOrders.setMarchOrderFromCommander(teamId, commander, now); }
    @Override public void setRetreatOrderFromCommander(int teamId, UUID commander, long now) { TeamOrders.setRetreatOrderFromCommander(teamId, commander, now); }
    @Override public void setPincerOrderFromCommander(int teamId, UUID target, Vec3 anchor, Vec3 baseDir, UUID commander, long now) { TeamOrders.setPincerOrderFromCommander(teamId, target, anchor, baseDir, commander, now); }
    @Override public void clearFromCommander(int teamId, UUID commander, long now) { TeamOrders.clearFromCommander(teamId, commander, now); }
    @Override public void prepareSuppression(int teamId, Vec3 zone, @Nullable LivingEntity actor) {
        // Throws IllegalArgumentException for a null actor or one outside a ServerLevel, before
        // any state changes; the zone is stored before targets are spawned into the actor's level.
        if (actor == null || !(actor.m_9236_() instanceof ServerLevel level)) throw new IllegalArgumentException("server actor required");
        TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
        TeamSuppressionGoal.spawnSuppressionTargets(teamId, zone, level);
    }
    @Override public void setOrderFromStrongpoint(int teamId, TeamOrders.Order order, UUID leaseId, long now) { TeamOrders.setOrderFromStrongpoint(teamId, order, leaseId, now); }
    @Override public void setRetreatOrderFromStrongpoint(int teamId, UUID target, UUID leaseId, long now) { TeamOrders.setRetreatOrderFromStrongpoint(teamId, target, leaseId, now); }
    /**
     * Unlike the other strongpoint writes, the lookout goes to LookoutManager, with teamId passed
     * in two argument positions.
     */
    @Override public void setLookoutFromStrongpoint(int teamId, Vec3 anchor, UUID leaseId, long now) { LookoutManager.set(teamId, anchor, now, leaseId, teamId); }
}
