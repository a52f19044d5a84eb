/*
 * Builds a two-stage retreat and picks which stage a mob should head for now. The first stage is a
 * nearby cover point, and the second is a farther strategic regroup point. planTwoStageRetreat
 * captures search snapshots through CoverFinder, hands them to TeamPerfCoordinator and polls for
 * results by stamp straight away. If a stage's result is not ready, that stage comes back empty
 * and the plan falls back to the raw strategic destination. activeStage and activeTarget then
 * switch to the strategic leg once the mob is within the arrival radius of the immediate cover.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.perf.TeamPerfCoordinator;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class TacticalRetreatPlanner {
    public enum Stage {
        IMMEDIATE_COVER,
        STRATEGIC_RETREAT
    }

    public record SafetyPlan(Vec3 immediateCover,
                             Vec3 strategicDestination,
                             Vec3 fallbackCover,
                             int immediateCoverScore,
                             int strategicCoverScore,
                             String reason) {
        /**
         * A plan is two-stage only when both an immediate cover and a strategic destination exist.
         */
        public boolean twoStage() {
            return immediateCover != null && strategicDestination != null;
        }
    }

    private TacticalRetreatPlanner() {}

    public static SafetyPlan planTwoStageRetreat(Mob mob,
                                                 int teamId,
                                                 Vec3 strategicDestination,
                                                 Vec3 threatPos,
                                                 double immediateRadius,
                                                 double strategicRadius,
                                                 int minBlockingHeight,
                                                 int maxSamples) {
        if (mob == null) {
            // Integer.MIN_VALUE marks a stage with no scored cover, here and in the other
            // constructors.
            return new SafetyPlan(null, strategicDestination, null,
                    Integer.MIN_VALUE, Integer.MIN_VALUE, "no mob");
        }

        Vec3 mobPos = mob.m_20182_();
        // Without a threat, one is assumed 4 units from the mob opposite its m_20154_ vector, so
        // cover is sought against that direction.
        Vec3 effectiveThreat = threatPos != null ? threatPos : mobPos.m_82546_(mob.m_20154_().m_82490_(4.0D));
        // Blocking height and sample count are floored at 1, so a zero or negative argument still
        // yields a search.
        int minH = Math.max(1, minBlockingHeight);
        int samples = Math.max(1, maxSamples);

        TeamPerfCoordinator.RetreatSearchSnapshot immediateSnapshot = CoverFinder.captureRetreatSnapshot(
                mob, teamId, mobPos, effectiveThreat, strategicDestination,
                sanitizeRadius(immediateRadius), minH, samples, true, "immediate cover search");
        if (immediateSnapshot != null) TeamPerfCoordinator.requestRetreatCover(immediateSnapshot);

        // With no strategic destination only the immediate search runs, and the strategic leg
        // stays null.
        TeamPerfCoordinator.RetreatSearchSnapshot strategicSnapshot = strategicDestination == null ? null :
                CoverFinder.captureRetreatSnapshot(mob, teamId, strategicDestination, effectiveThreat,
                        strategicDestination, sanitizeRadius(strategicRadius), minH, samples, false,
                        "strategic regroup search");
        if (strategicSnapshot != null) TeamPerfCoordinator.requestRetreatCover(strategicSnapshot);

        // Polled right after the request. A null result leaves that stage without a position and
        // with score Integer.MIN_VALUE.
        TeamPerfCoordinator.RetreatDecisionResult immediate = immediateSnapshot == null ? null :
                TeamPerfCoordinator.pollRetreatResult(immediateSnapshot.stamp(), true);
        TeamPerfCoordinator.RetreatDecisionResult strategic = strategicSnapshot == null ? null :
                TeamPerfCoordinator.pollRetreatResult(strategicSnapshot.stamp(), false);

        Vec3 immediateTarget = immediate != null ? immediate.position() : null;
        // If the strategic search found nothing, the caller's destination is kept unchanged as
        // both the regroup target and fallbackCover.
        Vec3 strategicTarget = strategic != null ? strategic.position() : strategicDestination;
        String reason = immediateTarget != null
                ? "immediate cover then strategic regroup"
                : "strategic regroup only";

        return new SafetyPlan(
                immediateTarget,
                strategicTarget,
                strategicTarget,
                immediate != null ? immediate.score() : Integer.MIN_VALUE,
                strategic != null ? strategic.score() : Integer.MIN_VALUE,
                reason);
    }

    public static SafetyPlan strategicOnlyPlan(Vec3 strategicDestination, String reason) {
        return new SafetyPlan(null, strategicDestination, strategicDestination,
                Integer.MIN_VALUE, Integer.MIN_VALUE, reason);
    }

    public static Stage activeStage(SafetyPlan plan, Vec3 mobPos, double immediateArrivalRadiusSqr) {
        if (plan == null) return Stage.STRATEGIC_RETREAT;
        Vec3 immediate = plan.immediateCover();
        if (immediate == null || mobPos == null) return Stage.STRATEGIC_RETREAT;
        // The radius is floored at 0.25. Example with the default 4.0 (2 blocks): a mob at squared
        // distance 3 from the immediate cover is on the strategic stage, while at 5 it still heads
        // for cover.
        double radiusSqr = Math.max(0.25D, immediateArrivalRadiusSqr);
        return mobPos.m_82557_(immediate) < radiusSqr ? Stage.STRATEGIC_RETREAT : Stage.IMMEDIATE_COVER;
    }

    public static Vec3 activeTarget(SafetyPlan plan, Vec3 mobPos, double immediateArrivalRadiusSqr) {
        if (plan == null) return null;
        // The strategic branch prefers strategicDestination, then fallbackCover, then
        // immediateCover, and returns null only when all three are null.
        return activeStage(plan, mobPos, immediateArrivalRadiusSqr) == Stage.IMMEDIATE_COVER
                ? plan.immediateCover()
                : (plan.strategicDestination() != null ? plan.strategicDestination()
                        : (plan.fallbackCover() != null ? plan.fallbackCover() : plan.immediateCover()));
    }

    public static boolean shouldUseRetreatLocalFallback(MacroPathPlanner.DriveResult result) {
        return result == MacroPathPlanner.DriveResult.FAILED
                || result == MacroPathPlanner.DriveResult.BLOCKED_BY_RESERVATION;
    }

    public static double immediateArrivalRadiusSqr() {
        return 4.0D;
    }

    public static double defaultImmediateRadius() {
        try {
            return TeamConfig.COMMON.fleeCoverSearchRadius.get();
        } catch (Throwable ignored) {
            return 16.0D;
        }
    }

    public static double defaultStrategicRadius() {
        try {
            // Example: a configured radius of 16 gives 12, while 10 gives 7.5, which is raised to
            // the floor of 8.
            return Math.max(8.0D, TeamConfig.COMMON.fleeCoverSearchRadius.get() * 0.75D);
        } catch (Throwable ignored) {
            return 12.0D;
        }
    }

    private static double sanitizeRadius(double radius) {
        // NaN, infinite, zero and negative radii become 8, so a bad argument does not produce an
        // empty or unbounded search.
        if (Double.isNaN(radius) || Double.isInfinite(radius) || radius <= 0.0D) return 8.0D;
        return radius;
    }
}
