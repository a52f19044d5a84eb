/*
 * Turns cover-search results into typed CoverPlans for ambush, suppression, downed and flee
 * behaviour, and moves mobs toward a chosen spot. Searches go through CoverFinder, and fromResult
 * rejects results below a per-mode minimum score. Accepted plans are written to
 * TeamBattlefieldMemory for the mob's team. moveToCover tries a world-border nudge first, then
 * regional macro pathing, then a local waypoint route, and stops at the first step that yields
 * movement or a definite refusal.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.CoverMemory;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;

import java.util.Optional;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class TacticalCoverPlanner {
    public enum Mode {
        AMBUSH,
        SUPPRESSION,
        DOWNED,
        FLEE
    }

    public record CoverPlan(Vec3 position, int score, Mode mode, String reason) {}

    private TacticalCoverPlanner() {}

    public static Optional<CoverPlan> findTeamCover(Mob mob, int teamId, Mode mode, Vec3 searchCenter, Vec3 threatPos,
                                                    double radius, int minBlockingHeight, int maxSamples) {
        CoverFinder.CoverResult result = CoverFinder.findCoverForTeamDetailed(mob, teamId, searchCenter, threatPos,
                radius, minBlockingHeight, maxSamples);
        Optional<CoverPlan> plan = fromResult(mode, result);
        // Team searches record every accepted plan; recordCover itself drops the plan when teamId
        // is not positive.
        plan.ifPresent(cover -> recordCover(mob, teamId, cover, threatPos));
        return plan;
    }

    public static Optional<CoverPlan> findSoloCover(Mob mob, Mode mode, Vec3 searchCenter, Vec3 threatPos,
                                                    double radius, int minBlockingHeight, int maxSamples) {
        CoverFinder.CoverResult result = CoverFinder.findCoverDetailed(mob, searchCenter, threatPos,
                radius, minBlockingHeight, maxSamples);
        Optional<CoverPlan> plan = fromResult(mode, result);
        // A solo result is still shared with the team when the mob's UUID maps to a team id above
        // zero. A null mob gets id 0, so nothing is recorded for it.
        int teamId = mob == null ? 0 : TeamManager.getTeamId(mob.m_20148_());
        if (teamId > 0) {
            plan.ifPresent(cover -> recordCover(mob, teamId, cover, threatPos));
        }
        return plan;
    }

    public static Optional<CoverPlan> fromResult(Mode mode, CoverFinder.CoverResult result) {
        if (mode == null || result == null || result.position() == null) return Optional.empty();
        int score = result.score();
        // Example: a SUPPRESSION result scoring 4 is rejected, while the same result in FLEE mode,
        // whose minimum is 1, becomes a plan.
        if (score < minimumScore(mode)) return Optional.empty();
        return Optional.of(new CoverPlan(result.position(), score, mode, reason(mode)));
    }

    public static boolean shouldUseCoverLocalFallback(MacroPathPlanner.DriveResult result) {
        return result == MacroPathPlanner.DriveResult.FAILED
                || result == MacroPathPlanner.DriveResult.BLOCKED_BY_RESERVATION;
    }

    public static boolean moveToCover(Mob mob, Vec3 target, double speed) {
        if (mob == null || target == null) return false;
        // A true result here counts as movement, so no cover pathing starts in that call.
        if (WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) return true;

        if (SquadCoordinator.shouldUseRegionalMovement(mob.m_20182_(), target)) {
            MacroPathPlanner.DriveResult regional = MacroPathPlanner.tryDriveTowardsDetailed(mob, target, speed);
            if (regional == MacroPathPlanner.DriveResult.MOVING) return true;
            // Only FAILED and BLOCKED_BY_RESERVATION fall through to local routing; any other
            // result that is not MOVING ends the attempt with false.
            if (!shouldUseCoverLocalFallback(regional)) return false;
        }

        try {
            Vec3 waypoint = NodeRouter.getWaypointOrFallback(mob, target);
            return NavLimiter.maybeMoveTo(mob, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed);
        } catch (Throwable ignored) {
            return NavLimiter.maybeMoveTo(mob, target.f_82479_, target.f_82480_, target.f_82481_, speed);
        }
    }

    private static int minimumScore(Mode mode) {
        return switch (mode) {
            case AMBUSH -> ambushThreshold();
            case SUPPRESSION -> 5;
            case DOWNED, FLEE -> 1;
        };
    }

    private static int ambushThreshold() {
        try {
            return TeamConfig.COMMON.ambushCoverQualityThreshold.get();
        } catch (Throwable ignored) {
            // Used when the config value cannot be read, so ambush planning still has a threshold.
            return 12;
        }
    }

    private static String reason(Mode mode) {
        return switch (mode) {
            case AMBUSH -> "ambush cover";
            case SUPPRESSION -> "suppression wave cover";
            case DOWNED -> "downed crawl cover";
            case FLEE -> "flee cover";
        };
    }

    private static void recordCover(Mob mob, int teamId, CoverPlan plan, Vec3 threatPos) {
        if (mob == null || plan == null || teamId <= 0) return;
        // Stores the unit direction from the cover toward the threat; without a threat position
        // the zero vector is stored.
        Vec3 threatDirection = threatPos == null ? Vec3.f_82478_ : threatPos.m_82546_(plan.position()).m_82541_();
        TeamBattlefieldMemory.recordCover(new CoverMemory(teamId, mob.m_9236_().m_46472_().m_135782_().toString(),
                plan.position(), plan.score(), toMemoryMode(plan.mode()), threatDirection, null,
                mob.m_9236_().m_46467_(), mob.m_20148_(), 0),
            TeamConfig.COMMON.battlefieldMemoryCoverMinScore.get());
    }

    private static CoverMemory.Mode toMemoryMode(Mode mode) {
        return switch (mode) {
            case AMBUSH -> CoverMemory.Mode.AMBUSH;
            case SUPPRESSION -> CoverMemory.Mode.SUPPRESSION;
            // DOWNED cover is recorded in memory as SKIRMISH, so memory lookups by mode find it
            // under that entry.
            case DOWNED -> CoverMemory.Mode.SKIRMISH;
            case FLEE -> CoverMemory.Mode.FLEE;
        };
    }
}
