/*
 * Drives a mob that is its team's leader toward an approach point while the team's order is MARCH.
 * m_8036_ and m_8045_ run the same gate checks: downed state, the reviving-lock tag, the offscreen
 * switch, team and order, and sight of the current target. m_8036_ also rescans for the
 * destination on a throttle. m_8037_ issues throttled movement through border clamping, node
 * routing, the macro planner and a local fallback. The fields teamId, dest, lastScanTick and
 * lastRepathTick carry state between calls, and m_8041_ resets all of them.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.orders.TeamTriangulationManager;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * MARCH-phase goal that moves the team leader toward a triangulated approach point.
 * Yields while the leader can still see its current target.
 */
public class TeamTriangulationGoal extends Goal {

    private final Mob mob;
    private int teamId;
    private Vec3 dest;

    private long lastScanTick = -1L;
    private long lastRepathTick = -1L;

    public TeamTriangulationGoal(Mob mob) {
        this.mob = mob;
        // Only the MOVE flag is declared.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;

        try {
            if (DownedManager.isEnabled()
                    && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}

        if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;

        // teamId is stored even when a later check fails; m_8045_ relies on the value written
        // here.
        teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        // Only LEADER
        if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;

        LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
        // The role check alone is not enough: the team's leader entity must be this exact mob
        // instance.
        if (!(leaderEnt instanceof Mob) || leaderEnt != mob) return false;

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.MARCH) return false;

        // Yield to combat if you can still see the current target
        LivingEntity cur = mob.m_5448_();
        if (cur != null && cur.m_6084_()) {
            try {
                if (DetectionUtil.isSeenBy(mob, cur)) return false;
            } catch (Throwable ignored) {}
        }

        long now = sl.m_46467_();
        int scanInterval = 40;
        // A failed config read keeps the default of 40, and Math.max turns zero or negative values
        // into 1, meaning a rescan on every call.
        try { scanInterval = Math.max(1, TeamConfig.COMMON.triangulationScanIntervalTicks.get()); } catch (Throwable ignored) {}

        // Rescans when no destination is cached, when no scan has run yet, or when the interval
        // has elapsed. With interval 40 and lastScanTick 100, calls at ticks 101–139 reuse dest
        // and a call at tick 140 rescans. A failed scan clears dest so m_8045_ also stops.
        if (dest == null || lastScanTick < 0 || (now - lastScanTick) >= scanInterval) {
            Vec3 next = TeamTriangulationManager.findTriangulationTarget(sl, mob, teamId, now, mob.m_217043_());
            lastScanTick = now;
            if (next == null) {
                dest = null;
                return false;
            }
            dest = next;
        }

        return dest != null;
    }

    @Override
    public boolean m_8045_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;

        try {
            if (DownedManager.isEnabled()
                    && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}

        if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        if (teamId <= 0) return false;
        // Stops if the mob has changed team since m_8036_ captured teamId; after m_8041_ sets
        // teamId to 0, the check at 103 fails until m_8036_ runs again.
        if (TeamManager.getTeamId(mob.m_20148_()) != teamId) return false;
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.MARCH) return false;

        // Yield to combat if you can still see the current target
        LivingEntity cur = mob.m_5448_();
        if (cur != null && cur.m_6084_()) {
            try {
                if (DetectionUtil.isSeenBy(mob, cur)) return false;
            } catch (Throwable ignored) {}
        }

        if (dest == null) return false;
        // Continues only while m_82554_ from the mob's position to dest is above 2.25.
        return mob.m_20182_().m_82554_(dest) > 2.25;
    }

    @Override
    public void m_8056_() {
        // Resetting the throttle lets the immediate m_8037_ call pass the check at 134 and issue a
        // move at once.
        lastRepathTick = -1L;
        m_8037_();
    }

    @Override
    public void m_8037_() {
        // Returns before lastRepathTick is updated, so the next call after the jump request clears
        // can repath immediately.
        if (GapJumpManager.isJumpRequested(mob)) return;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (dest == null) return;

        long now = sl.m_46467_();
        int repathInterval = 20;
        try { repathInterval = Math.max(1, TeamConfig.COMMON.triangulationRepathIntervalTicks.get()); } catch (Throwable ignored) {}
        // With interval 20 and lastRepathTick 200, calls at ticks 201–219 return here and tick 220
        // proceeds.
        if (lastRepathTick >= 0 && (now - lastRepathTick) < repathInterval) return;
        lastRepathTick = now;

        double speed = 1.15;
        try { speed = TeamConfig.COMMON.triangulationMoveSpeed.get(); } catch (Throwable ignored) {}

        // Keep the destination inside the world border
        Vec3 clamped = dest;
        // On failure the unclamped destination is used; dest itself is never replaced by the
        // clamped value.
        try { clamped = clampToWorldBorder(dest); } catch (Throwable ignored) {}

        // Route through the navigation node system, falling back to the raw destination.
        Vec3 wp;
        try {
            wp = NodeRouter.getWaypointOrFallback(mob, clamped);
        } catch (Throwable ignored) {
            wp = clamped;
        }

        try {
            // Near the border, nudge toward the world center instead of driving
            if (WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) {
                // The throttle tick was already recorded, so after a nudge the next drive waits a
                // full repath interval.
                return;
            }

            var driveResult = MacroPathPlanner.tryDriveTowardsDetailed(mob, wp, speed);
            if (MacroPathPlanner.shouldUseLocalFallback(driveResult)) {
                // A climb is requested only when the waypoint's y (f_82480_) is more than 0.5
                // above m_20186_ and the mob passes the climb-capability check.
                if (wp.f_82480_ - mob.m_20186_() > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                    StrategicClimbManager.requestClimb(mob);
                }
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
            }
        } catch (Throwable ignored) {
            // Any exception from the nudge or planner falls back to a plain NavLimiter move toward
            // the same waypoint.
            try { NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed); } catch (Throwable ignored2) {}
        }
    }

    @Override
    public void m_8041_() {
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        // Clearing dest and setting lastScanTick to -1 forces the next m_8036_ to scan again
        // instead of reusing a stale point.
        dest = null;
        teamId = 0;
        lastScanTick = -1L;
        lastRepathTick = -1L;
    }

    private Vec3 clampToWorldBorder(Vec3 pos) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return pos;
        try {
            WorldBorder border = sl.m_6857_();
            // Falls back to the unchanged position when the level is not a ServerLevel or the
            // helper throws.
            return WorldBorderHelper.clampToInside(border, pos, 0.75, true);
        } catch (Throwable ignored) {
            return pos;
        }
    }
}
