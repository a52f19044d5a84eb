package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.gap.GapJumpContext;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.ai.intent.GapCandidate;
import com.weldalin.apexcore.ai.intent.GapDetector;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers while a mob follows a path: spot a climb coming up on its intent path or next to it in a
 * fight, and start a gap jump when the ground ends right in front of it.
 */
public final class IntentPathFollower {
    private IntentPathFollower() {}

    /** Top of the next CLIMB segment of the running intent path if it starts within lookahead, else null. */
    public static Vec3 getUpcomingClimbTarget(Mob mob, double lookahead) {
        List<MacroPathPlanner.Segment> segments = IntentNavigator.remainingSegments(mob);
        if (segments.isEmpty()) return null;
        Vec3 from = mob.m_20182_();
        double travelled = 0.0;
        for (MacroPathPlanner.Segment seg : segments) {
            if (seg.kind == MacroPathPlanner.SegmentKind.CLIMB) {
                return travelled + horizontal(from, seg.from) <= lookahead ? seg.to : null;
            }
            travelled += horizontal(from, seg.to);
            from = seg.to;
            if (travelled > lookahead) return null;
        }
        return null;
    }

    /**
     * With a target standing higher than the mob, the top of a climbable wall within radius in the
     * target's direction: the landing cell above the wall, if standable and within climb height.
     */
    public static Vec3 scanForCombatClimbTarget(Mob mob, double radius) {
        if (mob == null || mob.m_9236_() == null) return null;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_() || target.m_20186_() - mob.m_20186_() < 1.5) return null;
        double dx = target.m_20185_() - mob.m_20185_(), dz = target.m_20189_() - mob.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-6) return null;
        Level level = mob.m_9236_();
        int feetY = mob.m_20183_().m_123342_();
        // Rays at rising heights: the first one whose first solid block has air above finds the wall top.
        for (int h = 0; h <= 4; h++) {
            Vec3 from = new Vec3(mob.m_20185_(), feetY + h + 0.5, mob.m_20189_());
            Vec3 to = from.m_82520_(dx / len * radius, 0.0, dz / len * radius);
            Optional<BlockPos> top = DdaVoxelLos.firstClimbableWallBase(level, from, to, mob);
            if (top.isEmpty()) continue;
            BlockPos landing = top.get().m_7494_();
            int height = landing.m_123342_() - feetY;
            if (height < 1 || !StrategicClimbManager.isClimbHeightFeasible(mob, height)) return null;
            return NodeRouter.isWalkable(mob, Vec3.m_82539_(landing)) ? Vec3.m_82539_(landing) : null;
        }
        return null;
    }

    /**
     * When a gap-capable mob on the ground has a hole right in front of it (in the direction of its
     * intent path segment, its motion or its facing), requests a jump to the landing beyond.
     */
    public static void checkAndTriggerGapJump(Mob mob) {
        if (mob == null || mob.m_9236_() == null || !mob.m_20096_()) return;
        if (GapJumpManager.isJumpRequested(mob) || !GapJumpManager.isGapCapableTeamMob(mob)) return;
        Vec3 dir = travelDirection(mob);
        if (dir == null) return;
        int sx = 0, sz = 0;
        if (Math.abs(dir.f_82479_) >= Math.abs(dir.f_82481_)) sx = dir.f_82479_ > 0 ? 1 : -1;
        else sz = dir.f_82481_ > 0 ? 1 : -1;
        BlockPos feet = mob.m_20183_();
        BlockPos ahead = feet.m_7918_(sx, 0, sz);
        // Only at the edge: the next column is neither walkable at this height nor one below.
        if (NodeRouter.isWalkable(mob, Vec3.m_82539_(ahead)) || NodeRouter.isWalkable(mob, Vec3.m_82539_(ahead.m_7495_()))) return;
        Vec3 axis = new Vec3(sx, 0.0, sz);
        GapCandidate flat = GapDetector.findGapJumpCandidate(mob, feet, sx, sz);
        GapJumpContext ctx;
        if (flat != null) {
            BlockPos landing = flat.landingCell();
            int dist = Math.abs(landing.m_123341_() - feet.m_123341_()) + Math.abs(landing.m_123343_() - feet.m_123343_());
            ctx = GapJumpContext.elevated(landing, dist, landing.m_123342_() - feet.m_123342_(), axis);
        } else {
            ctx = GapDetector.scanForComplexGap(mob, feet, axis, 5);
        }
        if (ctx != null) GapJumpManager.requestGapJump(mob, ctx);
    }

    private static Vec3 travelDirection(Mob mob) {
        List<MacroPathPlanner.Segment> segments = IntentNavigator.remainingSegments(mob);
        Vec3 pos = mob.m_20182_();
        if (!segments.isEmpty()) {
            Vec3 d = segments.get(0).to.m_82546_(pos);
            if (d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_ > 1.0e-4) return d;
        }
        Vec3 v = mob.m_20184_();
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 0.03 * 0.03) return v;
        Vec3 look = mob.m_20154_();
        return look == null || (look.f_82479_ == 0.0 && look.f_82481_ == 0.0) ? null : look;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
