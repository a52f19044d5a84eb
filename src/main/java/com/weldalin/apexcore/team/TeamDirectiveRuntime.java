/*
 * Interface the directive code uses to read and change team order state. Read methods report a
 * team's leader, the team and role of a mob, whether a team is dumb or an order's directive is
 * enabled, and the current order with its revision, source, issuer, threat and order-specific
 * details. Write methods set or clear orders on behalf of a commander UUID at a given tick. The
 * three strongpoint setters default to throwing UnsupportedOperationException, so only
 * implementations that override them accept strongpoint directives.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.execution.OrderRevision;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Runtime facade over team order state. */
interface TeamDirectiveRuntime {
    /**
     * Groups a pincer's target, anchor and base direction, each of which may be null; pincer() may
     * also return null as a whole.
     */
    record PincerSnapshot(@Nullable UUID targetUuid, @Nullable Vec3 anchor, @Nullable Vec3 baseDir) {}

    @Nullable UUID leaderUuid(int teamId);

    boolean leaderAliveAndLoaded(int teamId, UUID leaderUuid);

    int teamId(UUID mobUuid);

    TeamRole role(UUID mobUuid);

    boolean dumbTeam(int teamId);

    boolean requestActorAlive(TeamDirectiveRequest request);

    boolean requestActorInServerLevel(TeamDirectiveRequest request);

    boolean directiveEnabled(TeamOrders.Order order);

    TeamOrders.Order order(int teamId);

    @Nullable OrderRevision orderRevision(int teamId);

    TeamOrders.OrderSource source(int teamId);

    @Nullable UUID issuer(int teamId);

    @Nullable TeamOrders.ThreatInfo threat(int teamId);

    @Nullable UUID marchCommander(int teamId);

    @Nullable UUID retreatTarget(int teamId);

    @Nullable PincerSnapshot pincer(int teamId);

    @Nullable Vec3 suppressionZone(int teamId);

    /**
     * Generic commander setter alongside dedicated MARCH, RETREAT and pincer setters; the pincer
     * one also takes target, anchor and base direction.
     */
    void setOrderFromCommander(int teamId, TeamOrders.Order order, UUID commanderUuid, long now);

    void setMarchOrderFromCommander(int teamId, UUID commanderUuid, long now);

    void setRetreatOrderFromCommander(int teamId, UUID commanderUuid, long now);

    void setPincerOrderFromCommander(int teamId, @Nullable UUID targetUuid, @Nullable Vec3 anchor,
                                     @Nullable Vec3 baseDir, UUID commanderUuid, long now);

    void clearFromCommander(int teamId, UUID commanderUuid, long now);

    void prepareSuppression(int teamId, Vec3 zone, @Nullable LivingEntity anchor);

    /** Strongpoint order; runtimes without strongpoint support throw. */
    default void setOrderFromStrongpoint(int teamId, TeamOrders.Order order,
                                         UUID leaseId, long now) {
        throw new UnsupportedOperationException(
                "strongpoint directives are not supported by this runtime");
    }

    /** Strongpoint RETREAT towards a target; runtimes without strongpoint support throw. */
    default void setRetreatOrderFromStrongpoint(int teamId, UUID target,
                                                UUID leaseId, long now) {
        throw new UnsupportedOperationException(
                "strongpoint directives are not supported by this runtime");
    }

    /** Strongpoint lookout at an anchor; runtimes without strongpoint support throw. */
    default void setLookoutFromStrongpoint(int teamId, Vec3 anchor,
                                           UUID leaseId, long now) {
        throw new UnsupportedOperationException(
                "strongpoint directives are not supported by this runtime");
    }
}
