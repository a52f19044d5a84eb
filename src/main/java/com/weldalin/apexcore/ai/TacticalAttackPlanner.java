/*
 * Computes one movement destination for an attacker relative to a target and returns it in an
 * AttackPlan with a mode, route style and text reason. Both planners reduce the approach to a
 * horizontal unit direction via horizontalDirection and derive a perpendicular "right" axis from
 * it. They then offset the target by standoff and lateral distances, and withY puts the result
 * back at the target's height. Null positions fall back to one another, so callers get a plan even
 * from partial input.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.orders.TeamOrders;

import net.minecraft.world.phys.Vec3;

public final class TacticalAttackPlanner {
    /**
     * A squared horizontal length at or below this counts as zero, so the direction falls back
     * instead of normalizing a near-zero vector.
     */
    private static final double EPSILON = 1.0E-6D;

    private TacticalAttackPlanner() {}

    public enum Mode {
        PINCER_LEFT,
        PINCER_MIDDLE,
        PINCER_RIGHT,
        ONSLAUGHT_FAST,
        ONSLAUGHT_SURPRISE,
        MELEE_ENTRY
    }

    public enum RouteStyle {
        FASTEST,
        FLANK,
        SURPRISE,
        MELEE
    }

    public record AttackPlan(Vec3 destination, Mode mode, RouteStyle style, String reason) {}

    public static AttackPlan pincerPlan(Mode mode, Vec3 actorPos, Vec3 anchorPos, Vec3 targetPos,
                                        double flankDistance, double standoffDistance) {
        // Any non-pincer mode, null included, is planned and reported as PINCER_MIDDLE.
        Mode effectiveMode = isPincerMode(mode) ? mode : Mode.PINCER_MIDDLE;
        Vec3 target = nonNull(targetPos, Vec3.f_82478_);
        Vec3 anchor = nonNull(anchorPos, target);
        Vec3 actor = nonNull(actorPos, anchor);
        // Forward runs from anchor to target. When anchor and target share x and z, the
        // actor-to-target direction is used instead, and if that is also degenerate, +Z is used.
        Vec3 forward = horizontalDirection(anchor, target, horizontalDirection(actor, target, new Vec3(0.0D, 0.0D, 1.0D)));
        // Example: forward (1,0,0) gives right (0,0,-1). With target (10,64,10), standoff 3 and
        // flank 5, the middle destination is (7,64,10), left is (7,64,15) and right is (7,64,5).
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        // Negative distances clamp to zero so an offset cannot flip to the opposite side of the
        // target.
        double safeFlank = Math.max(0.0D, flankDistance);
        double safeStandoff = Math.max(0.0D, standoffDistance);
        Vec3 destination = target.m_82546_(forward.m_82490_(safeStandoff));
        RouteStyle style = RouteStyle.FASTEST;
        String reason = "direct pressure lane";
        if (effectiveMode == Mode.PINCER_LEFT) {
            destination = destination.m_82546_(right.m_82490_(safeFlank));
            style = RouteStyle.FLANK;
            reason = "left flank lane";
        } else if (effectiveMode == Mode.PINCER_RIGHT) {
            destination = destination.m_82549_(right.m_82490_(safeFlank));
            style = RouteStyle.FLANK;
            reason = "right flank lane";
        }
        return new AttackPlan(withY(destination, target.f_82480_), effectiveMode, style, reason);
    }

    public static AttackPlan onslaughtPlan(Mode mode, Vec3 actorPos, Vec3 targetPos, double approachDistance) {
        // Only ONSLAUGHT_SURPRISE is kept; every other mode, null included, becomes
        // ONSLAUGHT_FAST.
        Mode effectiveMode = mode == Mode.ONSLAUGHT_SURPRISE ? Mode.ONSLAUGHT_SURPRISE : Mode.ONSLAUGHT_FAST;
        Vec3 target = nonNull(targetPos, Vec3.f_82478_);
        Vec3 actor = nonNull(actorPos, target);
        Vec3 forward = horizontalDirection(actor, target, new Vec3(0.0D, 0.0D, 1.0D));
        // This direct-approach point is returned only in the fast branch; the surprise branch
        // replaces it.
        Vec3 destination = target.m_82546_(forward.m_82490_(Math.max(0.0D, approachDistance)));
        if (effectiveMode == Mode.ONSLAUGHT_SURPRISE) {
            Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            // The actor lies on the forward axis, so the lateral offset always swings to the
            // right side to stay stable between recomputations.
            double side = 1.0D;
            // The floors keep the surprise point off the target even for small distances. For
            // example, approachDistance 2 gives a lateral offset of 4 and a standoff of max(2,
            // 1.5) = 2.
            double lateral = Math.max(4.0D, approachDistance);
            double standoff = Math.max(2.0D, approachDistance * 0.75D);
            destination = target
                .m_82546_(forward.m_82490_(standoff))
                .m_82549_(right.m_82490_(side * lateral));
            return new AttackPlan(withY(destination, target.f_82480_), effectiveMode, RouteStyle.SURPRISE,
                "lateral surprise approach");
        }
        return new AttackPlan(withY(destination, target.f_82480_), effectiveMode, RouteStyle.FASTEST,
                "fast direct approach");
    }

    public static boolean isPincerMode(Mode mode) {
        return mode == Mode.PINCER_LEFT || mode == Mode.PINCER_MIDDLE || mode == Mode.PINCER_RIGHT;
    }

    /**
     * Any plank other than LEFT or RIGHT, null included, maps to the middle.
     */
    public static Mode pincerModeForPlank(TeamOrders.PincerPlank plank) {
        if (plank == TeamOrders.PincerPlank.LEFT) return Mode.PINCER_LEFT;
        if (plank == TeamOrders.PincerPlank.RIGHT) return Mode.PINCER_RIGHT;
        return Mode.PINCER_MIDDLE;
    }

    private static Vec3 nonNull(Vec3 value, Vec3 fallback) {
        return value != null ? value : fallback;
    }

    private static Vec3 horizontalDirection(Vec3 from, Vec3 to, Vec3 fallback) {
        Vec3 delta = to.m_82546_(from);
        Vec3 flat = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        if (flat.m_82556_() <= EPSILON) {
            Vec3 flatFallback = new Vec3(fallback.f_82479_, 0.0D, fallback.f_82481_);
            if (flatFallback.m_82556_() <= EPSILON) return new Vec3(0.0D, 0.0D, 1.0D);
            return flatFallback.m_82541_();
        }
        return flat.m_82541_();
    }

    private static Vec3 withY(Vec3 value, double y) {
        return new Vec3(value.f_82479_, y, value.f_82481_);
    }
}
