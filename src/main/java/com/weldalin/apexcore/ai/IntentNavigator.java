/*
 * Plans a path once and then advances it one step per call. startPath picks a goal, snaps the
 * start and goal to ground cells, runs IntentAStar with a role and compacts the edges into
 * segments, then stores them as a Nav keyed by the mob. Each tick call reads that Nav, ends it on
 * a failure or success check, or moves toward the current segment's end. finish records the result
 * and stops the mob's navigation but keeps the entry. startPath must come before tick, because
 * tick with no stored run returns FAILED.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.intent.IntentAStar;
import com.weldalin.apexcore.ai.intent.IntentContext;
import com.weldalin.apexcore.ai.intent.IntentPlanner;
import com.weldalin.apexcore.ai.intent.RoleAwareCostModel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a gunner along an intent path (IntentAStar: JPS, then role-aware MacroAStar) to regain
 * sight of its target. AGGRESSIVE heads for the target itself; TACTICAL for a flanking spot that
 * sees it. The run succeeds once the target is in sight and fails on timeout, getting stuck, a
 * lost target or a path that ends without sight.
 */
public final class IntentNavigator {
    /**
     * RUNNING lasts until finish sets SUCCESS or FAILED; after that, tick keeps returning the
     * stored state without acting.
     */
    public enum NavState { RUNNING, SUCCESS, FAILED }

    /**
     * A run fails on the first tick more than 200 ticks after startTick.
     */
    static final int MAX_TICKS = 200;
    /**
     * Ticks allowed without moving more than 0.5 blocks (squared 0.25) from lastPos before the run
     * counts as stuck.
     */
    static final int STUCK_TICKS = 40;
    static final double SPEED = 1.1;

    /**
     * State of one run: idx is the segment being walked, and lastPos with lastProgressTick track
     * the last real movement.
     */
    static final class Nav {
        final IntentPathfinder.IntentMode mode;
        final LivingEntity target;
        final List<MacroPathPlanner.Segment> segments;
        final long startTick;
        int idx;
        Vec3 lastPos;
        long lastProgressTick;
        NavState state = NavState.RUNNING;

        Nav(IntentPathfinder.IntentMode mode, LivingEntity target, List<MacroPathPlanner.Segment> segments, Vec3 pos, long now) {
            this.mode = mode;
            this.target = target;
            this.segments = segments;
            this.startTick = now;
            this.lastPos = pos;
            this.lastProgressTick = now;
        }
    }

    /** Finished runs stay until the next start or cancel, so their mode can still be read. */
    private static final Map<Mob, Nav> NAVS = new WeakHashMap<>();

    private IntentNavigator() {}

    /**
     * On any rejected check this returns false without touching NAVS, so an earlier run for this
     * mob is left in place.
     */
    public static boolean startPath(Mob mob, LivingEntity target, IntentPathfinder.IntentMode mode, double maxDistance) {
        if (mob == null || target == null || mode == null || !target.m_6084_() || mob.m_9236_() == null) return false;
        if (target.m_9236_() != mob.m_9236_() || mob.m_20270_(target) > maxDistance) return false;
        // TACTICAL falls back to the target's own position when flankSpot finds no spot.
        Vec3 goal = mode == IntentPathfinder.IntentMode.TACTICAL ? flankSpot(mob, target) : null;
        if (goal == null) goal = target.m_20182_();
        BlockPos start = NodeRouter.standingCell(mob);
        BlockPos goalCell = NodeRouter.groundCell(mob, BlockPos.m_274446_(goal), 3);
        if (start == null || goalCell == null) return false;
        IntentContext ctx = IntentPlanner.buildContext(mob, goal, true, false);
        // TACTICAL always plans as FLANKER; AGGRESSIVE uses whatever role RoleAwareCostModel
        // detects for the mob.
        RoleAwareCostModel.Role role = mode == IntentPathfinder.IntentMode.TACTICAL
                ? RoleAwareCostModel.Role.FLANKER : RoleAwareCostModel.detect(mob);
        List<WalkabilityGraph.GraphEdge> edges = IntentAStar.search(mob, start, goalCell, role, ctx);
        if (edges == null || edges.isEmpty()) return false;
        List<MacroPathPlanner.Segment> segments = MacroPathPlanner.compact(edges, goal);
        if (segments.isEmpty()) return false;
        // Replaces any earlier run for this mob, finished or not.
        NAVS.put(mob, new Nav(mode, target, segments, mob.m_20182_(), mob.m_9236_().m_46467_()));
        return true;
    }

    /**
     * The sight check comes before the progress and segment checks, so a mob that already sees its
     * target succeeds even while standing still.
     */
    public static NavState tick(Mob mob) {
        Nav nav = mob == null ? null : NAVS.get(mob);
        if (nav == null) return NavState.FAILED;
        if (nav.state != NavState.RUNNING) return nav.state;
        LivingEntity target = nav.target;
        long now = mob.m_9236_().m_46467_();
        if (!target.m_6084_() || target.m_9236_() != mob.m_9236_() || now - nav.startTick > MAX_TICKS) {
            return finish(mob, nav, NavState.FAILED);
        }
        if (DetectionUtil.hasSmartLineOfSight(mob, target)) return finish(mob, nav, NavState.SUCCESS);
        Vec3 pos = mob.m_20182_();
        if (pos.m_82557_(nav.lastPos) > 0.25) {
            nav.lastPos = pos;
            nav.lastProgressTick = now;
        } else if (now - nav.lastProgressTick > STUCK_TICKS) {
            return finish(mob, nav, NavState.FAILED);
        }
        MacroPathPlanner.Segment seg = nav.segments.get(nav.idx);
        double dx = seg.to.f_82479_ - pos.f_82479_, dz = seg.to.f_82481_ - pos.f_82481_;
        // Only horizontal distance counts here. Passing the last segment's end fails the run,
        // because sight was already tested this tick and found blocked.
        if (dx * dx + dz * dz < 1.5 * 1.5) {
            if (++nav.idx >= nav.segments.size()) return finish(mob, nav, NavState.FAILED);
            seg = nav.segments.get(nav.idx);
        }
        drive(mob, seg);
        return NavState.RUNNING;
    }

    /** Same per-segment handling as MacroPathPlanner: walk via NodeRouter, climbs and jumps by their managers. */
    private static void drive(Mob mob, MacroPathPlanner.Segment seg) {
        switch (seg.kind) {
            case CLIMB -> StrategicClimbManager.requestClimb(mob, seg.to);
            case GAP_JUMP -> {
                IntentPathFollower.checkAndTriggerGapJump(mob);
                Vec3 wp = NodeRouter.getWaypointOrFallback(mob, seg.to);
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, SPEED);
            }
            default -> {
                Vec3 wp = NodeRouter.getWaypointOrFallback(mob, seg.to);
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, SPEED);
            }
        }
    }

    /**
     * Leaves the Nav in NAVS so tick and getCurrentMode can still read it.
     */
    private static NavState finish(Mob mob, Nav nav, NavState state) {
        nav.state = state;
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        return state;
    }

    public static IntentPathfinder.IntentMode getCurrentMode(Mob mob) {
        Nav nav = mob == null ? null : NAVS.get(mob);
        return nav == null ? null : nav.mode;
    }

    public static void cancel(Mob mob) {
        Nav nav = mob == null ? null : NAVS.remove(mob);
        // A finished run has already stopped navigation in finish, so only a running one needs
        // stopping here.
        if (nav != null && nav.state == NavState.RUNNING) {
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        }
    }

    /** Segments not yet finished by a running intent path, for IntentPathFollower. */
    static List<MacroPathPlanner.Segment> remainingSegments(Mob mob) {
        Nav nav = mob == null ? null : NAVS.get(mob);
        if (nav == null || nav.state != NavState.RUNNING) return List.of();
        // Returns a view over the stored list starting at the current segment; it becomes empty
        // once the run ends.
        return nav.segments.subList(nav.idx, nav.segments.size());
    }

    /**
     * A walkable spot off to the side of the target and level with it, at 60% of the current range
     * (6 to 16 blocks), from which the target can be seen; the one nearest the mob, or null.
     */
    static Vec3 flankSpot(Mob mob, LivingEntity target) {
        Vec3 tp = target.m_20182_();
        Vec3 mp = mob.m_20182_();
        // Gives the angle from the target toward the mob. With atan2(dz, dx), cos yields the x
        // offset and sin the z offset below.
        double bearing = Math.atan2(mp.f_82481_ - tp.f_82481_, mp.f_82479_ - tp.f_82479_);
        // Example: at 20 blocks the radius is 12; at 5 blocks, 3 is raised to 6; at 40 blocks, 24
        // is capped at 16.
        double r = Math.max(6.0, Math.min(16.0, Math.sqrt(mob.m_20280_(target)) * 0.6));
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 targetEye = target.m_20299_(1.0f);
        // Ten candidates: 30, 45, 60, 75 and 90 degrees on each side of the bearing.
        for (int deg = 30; deg <= 90; deg += 15) {
            for (int sign = -1; sign <= 1; sign += 2) {
                double a = bearing + Math.toRadians(deg * sign);
                BlockPos column = BlockPos.m_274561_(tp.f_82479_ + Math.cos(a) * r, tp.f_82480_, tp.f_82481_ + Math.sin(a) * r);
                BlockPos cell = NodeRouter.groundCell(mob, column, 3);
                // Level with the target: wall tops and pits are not flanking spots.
                if (cell == null || Math.abs(cell.m_123342_() - column.m_123342_()) > 1) continue;
                Vec3 spot = Vec3.m_82539_(cell);
                // Sight is tested from the mob's eye height at the candidate spot, not from its
                // current position.
                Vec3 eye = spot.m_82520_(0.0, mob.m_20192_(), 0.0);
                if (!sightFrom(mob, eye, targetEye)) continue;
                double d = spot.m_82557_(mp);
                if (d < bestD) { bestD = d; best = spot; }
            }
        }
        return best;
    }

    /**
     * Uses the same block rule as DetectionUtil.blocksSight, so glass and non-colliding blocks do
     * not block, but it casts from an arbitrary point.
     */
    private static boolean sightFrom(Mob mob, Vec3 from, Vec3 to) {
        final boolean[] blocked = {false};
        DdaVoxelLos.walk(from, to, (pos, t) -> {
            if (DetectionUtil.blocksSight(mob.m_9236_(), pos)) { blocked[0] = true; return false; }
            return true;
        });
        return !blocked[0];
    }
}
