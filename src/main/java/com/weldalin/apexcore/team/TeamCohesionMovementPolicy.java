/*
 * Keeps a mob's combat destination near its team leader while the team runs a cohesion order: a
 * candidate too far from the leader is pulled back horizontally to a fixed fraction of the regroup
 * distance, and in every other case the candidate is returned unchanged.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class TeamCohesionMovementPolicy {

    private TeamCohesionMovementPolicy() {
    }

    public static boolean isCohesionOrder(TeamOrders.Order order) {
        return order == TeamOrders.Order.MARCH
                || order == TeamOrders.Order.ONSLAUGHT
                || order == TeamOrders.Order.PINCER
                || order == TeamOrders.Order.SUPPRESSION;
    }

    public static Vec3 biasCombatDestinationTowardLeader(Mob mob, Vec3 candidate) {
        if (mob == null || candidate == null) {
            return candidate;
        }
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Mobs with no team, meaning an id of zero or less, and teams under any other order are
        // left free.
        if (teamId <= 0 || !isCohesionOrder(TeamOrders.getOrder(teamId))) {
            return candidate;
        }
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_() || leader == mob) {
            return candidate;
        }
        try {
            if (leader.m_9236_() != mob.m_9236_()) {
                return candidate;
            }
        } catch (Throwable ignored) {
            return candidate;
        }

        double isolation = 24.0;
        try {
            isolation = TeamConfig.COMMON.regroupIsolationDistance.get();
        } catch (Throwable ignored) {
        }
        // The negated test also rejects NaN, so zero, negative or non-finite config values all
        // fall back to 24.
        if (!(isolation > 0.0) || Double.isNaN(isolation) || Double.isInfinite(isolation)) {
            isolation = 24.0;
        }
        Vec3 leaderPos = leader.m_20182_();
        double currentDistance = mob.m_20182_().m_82554_(leaderPos);
        double allowed = Math.max(4.0, isolation * 0.85);
        // Both the mob and the candidate must lie within the isolation distance for the early
        // return; if either is farther, the horizontal test below decides.
        if (currentDistance <= isolation && candidate.m_82554_(leaderPos) <= isolation) {
            return candidate;
        }

        // Only x and z are measured and scaled, and the candidate's height is kept. Example:
        // isolation 24 gives allowed 20.4, so a candidate 40 blocks east is moved to 20.4 blocks
        // east of the leader.
        Vec3 fromLeader = candidate.m_82546_(leaderPos);
        double candidateDistance = Math.sqrt(fromLeader.f_82479_ * fromLeader.f_82479_
                + fromLeader.f_82481_ * fromLeader.f_82481_);
        if (candidateDistance <= allowed || Double.isNaN(candidateDistance) || Double.isInfinite(candidateDistance)) {
            return candidate;
        }
        double scale = allowed / candidateDistance;
        return new Vec3(leaderPos.f_82479_ + fromLeader.f_82479_ * scale,
                candidate.f_82480_,
                leaderPos.f_82481_ + fromLeader.f_82481_ * scale);
    }
}
