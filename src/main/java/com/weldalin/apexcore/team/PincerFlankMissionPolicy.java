/*
 * Decides which team mobs may take a pincer flanking mission and scores the candidate routes.
 * isEligible filters a mob by the m_6084_ check, non-leader role, squad-task permission, downed
 * and revive-lock state, and team membership. scoreRoute rejects routes that are not enough of a
 * detour and ranks the rest with role, cover and position bonuses.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class PincerFlankMissionPolicy {
    private PincerFlankMissionPolicy() {
    }

    /**
     * allowed is false for rejections, where value is negative infinity for missing input or the
     * shortfall below the minimum multiplier.
     */
    public record Score(double value, boolean allowed, String reason) {
    }

    public static boolean isEligible(Mob mob, int teamId) {
        if (mob == null || teamId <= 0 || !mob.m_6084_()) {
            return false;
        }
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) {
            return false;
        }
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) {
            return false;
        }
        // Failures in the downed lookup or the tag read are swallowed, so they never make a mob
        // ineligible on their own.
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return TeamManager.getTeamId(mob.m_20148_()) == teamId;
    }

    public static Score scoreRoute(
            Mob mob,
            LivingEntity target,
            Vec3 direct,
            Vec3 staging,
            Vec3 route,
            Vec3 finalPos,
            boolean concealed,
            boolean supportsLane,
            boolean borderSafe
    ) {
        if (mob == null || target == null || direct == null || route == null || finalPos == null) {
            return new Score(Double.NEGATIVE_INFINITY, false, "missing input");
        }

        double directDist = mob.m_20182_().m_82554_(target.m_20182_());
        double routeDist = mob.m_20182_().m_82554_(route) + route.m_82554_(finalPos) + finalPos.m_82554_(target.m_20182_());
        // Multiplier is the three-leg path mob, route, finalPos, target over the direct gap; e.g.
        // 30 over 20 gives 1.5, and a gap of 0.01 or less counts as 1.0.
        double multiplier = directDist <= 0.01 ? 1.0 : routeDist / directDist;
        double minMultiplier = 1.15;
        try {
            minMultiplier = Math.max(1.0, TeamConfig.COMMON.pincerRouteMultiplierMin.get());
        } catch (Throwable ignored) {
        }
        // With the default minimum of 1.15, a multiplier of 1.05 is rejected with value -0.10.
        if (multiplier < minMultiplier) {
            return new Score(multiplier - minMultiplier, false, "route not longer enough");
        }

        // Example: a multiplier of 1.5 gives 15, and a MEMBER adds 12 for 27 before the lane and
        // cover bonuses.
        double value = multiplier * 10.0;
        TeamRole role = TeamManager.getRole(mob.m_20148_());
        if (role == TeamRole.MEMBER) {
            value += 12.0;
        } else if (role == TeamRole.EDGE) {
            value -= 2.0;
        }

        value += Math.max(0.0, mob.m_20182_().m_82554_(direct) * 1.5);
        if (concealed) {
            value += 8.0;
        }
        if (supportsLane) {
            value += 3.5;
        }
        if (borderSafe) {
            value += 2.5;
        }
        if (staging != null) {
            // The staging bonus is its gap to the target over 16, capped at 4, so 32 blocks adds 2
            // and 64 or more adds 4.
            value += Math.max(0.0, Math.min(4.0, staging.m_82554_(target.m_20182_()) / 16.0));
        }
        value -= Math.max(0.0, direct.m_82554_(finalPos) * 0.15);
        return new Score(value, true, "accepted");
    }
}
