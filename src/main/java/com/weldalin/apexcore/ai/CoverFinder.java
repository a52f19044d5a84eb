/*
 * Searches around a centre point for walkable hide spots whose line to a threat is blocked by
 * blocks, and spreads that work over several ticks. Per-mob searches keep their progress in a weak
 * map keyed by the mob. Team searches share one job per quantized key (dimension, team, bucketed
 * threat block, radius bucket, minimum height, sample count) and may read and write a Perf TTL
 * cache. Each call places samples at evenly spaced angles and random radii, snaps them to ground,
 * checks walkability, then scores facing directions by the walls in front and by occlusion rays,
 * keeping the highest score and breaking ties by distance to the centre. captureRetreatSnapshot
 * instead scores up to 32 candidates in one pass and returns them, with their gates and penalties,
 * in a snapshot for TeamPerfCoordinator.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.nav.TacticalWorldRevisionTracker;
import com.weldalin.apexcore.perf.Perf;
import com.weldalin.apexcore.perf.TeamPerfCoordinator;

import java.util.ArrayList;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class CoverFinder {
    private CoverFinder() {}

    /**
     * Per-mob search progress, read and written only by findCoverResult. Weak keys let an entry go
     * once nothing else holds the mob.
     */
    private static final WeakHashMap<Mob, Job> JOBS = new WeakHashMap<>();

    // ---- Team-level shared cover search (readonly-safe: no world mutation) ----
    private static final ConcurrentHashMap<TeamKey, TeamJob> TEAM_JOBS = new ConcurrentHashMap<>();
    /**
     * Game tick of the last team-job sweep. The sweep runs at most once every 200 ticks, and only
     * while more than 256 jobs are stored.
     */
    private static volatile long TEAM_CLEANUP_LAST_TICK = 0L;

    /**
     * Value key for a shared team search. Because the threat is stored as an already-bucketed
     * block and the radius as a bucket, nearby threats and radii map to the same job.
     */
    private static final class TeamKey {
        final ResourceKey<Level> dim;
        final int teamId;
        final int threatX, threatY, threatZ;
        final int radiusBucket;
        final int minH;
        final int maxSamples;

        TeamKey(ResourceKey<Level> dim, int teamId, BlockPos threat, int radiusBucket, int minH, int maxSamples) {
            this.dim = dim;
            this.teamId = teamId;
            this.threatX = threat.m_123341_();
            this.threatY = threat.m_123342_();
            this.threatZ = threat.m_123343_();
            this.radiusBucket = radiusBucket;
            this.minH = minH;
            this.maxSamples = maxSamples;
        }

        /**
         * Compares the cheap int fields first and the dimension last, allowing a null dimension on
         * both sides.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TeamKey k)) return false;
            if (teamId != k.teamId) return false;
            if (threatX != k.threatX || threatY != k.threatY || threatZ != k.threatZ) return false;
            if (radiusBucket != k.radiusBucket) return false;
            if (minH != k.minH) return false;
            if (maxSamples != k.maxSamples) return false;
            return dim != null ? dim.equals(k.dim) : k.dim == null;
        }

        /**
         * Folds the same fields that equals compares with the usual 31 multiplier, so equal keys
         * always hash alike.
         */
        @Override public int hashCode() {
            int h = 1;
            h = 31 * h + (dim == null ? 0 : dim.hashCode());
            h = 31 * h + teamId;
            h = 31 * h + threatX;
            h = 31 * h + threatY;
            h = 31 * h + threatZ;
            h = 31 * h + radiusBucket;
            h = 31 * h + minH;
            h = 31 * h + maxSamples;
            return h;
        }
    }

    /**
     * Mutable progress shared by all callers with the same TeamKey. i is the next sample index,
     * best/bestScore/bestDist hold the running winner, lastTick marks the last call, and seed
     * fixes the radius of every sample index.
     */
    private static final class TeamJob {
        Vec3 center;
        Vec3 threat;
        double radius;
        int minH;
        int maxSamples;
        int i;

        Vec3 best;
        int bestScore;
        double bestDist;

        long lastTick;
        long seed;
    }

    /**
     * Same progress record as TeamJob but without a seed, because per-mob sample radii come from
     * the mob's own random source.
     */
    private static final class Job {
        Vec3 center;
        Vec3 threat;
        double radius;
        int minH;
        int maxSamples;
        int i;

        Vec3 best;
        int bestScore;
        double bestDist;

        long lastTick;
    }

    /**
     * Result of cover candidate evaluation: position along with its score.
     */
    public record CoverResult(Vec3 position, int score) {}

    /**
     * Returns only the position. It is null until some sample of the current job has been
     * accepted.
     */
    public static Vec3 findCover(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        CoverResult result = findCoverResult(mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
        return result != null ? result.position() : null;
    }

    /**
     * Captures a read-only snapshot of retreat candidates around the search center,
     * with the per-candidate gates and penalties precomputed on the calling thread.
     */
    public static TeamPerfCoordinator.RetreatSearchSnapshot captureRetreatSnapshot(
            Mob mob,
            int teamId,
            Vec3 searchCenter,
            Vec3 threatPos,
            Vec3 strategicDestination,
            double radius,
            int minBlockingHeight,
            int maxSamples,
            boolean immediateStage,
            String reason) {

        // The level is read twice so that a null level returns null here instead of failing below.
        if (mob == null || searchCenter == null || threatPos == null || mob.m_9236_() == null) return null;
        Level lvl = mob.m_9236_();
        // The same tick goes into the stamp twice and into the candidate seed.
        final long tick = lvl.m_46467_();
        final long dimensionRevision = TacticalWorldRevisionTracker.generation();
        final long lifecycleGeneration = TacticalWorldRevisionTracker.lifecycleGeneration();
        final long requestSequence = TeamPerfCoordinator.nextRequestSequence();
        final long configRevision = TeamPerfCoordinator.retreatConfigurationRevision();
        // Ties the snapshot to this request's sequence number and to the world, lifecycle and
        // configuration revisions read just above.
        final TeamPerfCoordinator.PerfRequestStamp stamp = new TeamPerfCoordinator.PerfRequestStamp(
            lvl.m_46472_().m_135782_().toString(),
            mob.m_20148_(),
            teamId,
            tick,
            requestSequence,
            tick,
            dimensionRevision,
            lifecycleGeneration,
            configRevision
        );

        // Clamps the candidate count to 1..32. For example, maxSamples 0 gives 1 candidate and 100
        // gives 32.
        final int count = Math.max(1, Math.min(32, maxSamples));
        // A radius below half a block is raised to 0.5 so the samples never collapse onto the
        // centre.
        final double maxR = Math.max(0.5, radius);
        // For a given mob and tick the seed is fixed, so repeating the capture in the same tick
        // yields the same candidates. A later tick shifts every radius.
        final long seedBase = mob.m_20148_().getMostSignificantBits()
            ^ mob.m_20148_().getLeastSignificantBits()
            ^ tick;
        final ArrayList<CoverDecisionMath.CoverCandidate> candidates = new ArrayList<>(count);

        final WorldBorder border;
        if (lvl instanceof ServerLevel sl) {
            border = sl.m_6857_();
        } else {
            border = null;
        }

        for (int i = 0; i < count; i++) {
            // A fresh Random per index, seeded with seedBase + i*31, makes each candidate's radius
            // depend only on the seed and its index, not on the order of the draws.
            final Random rng = new Random(seedBase + i * 31L);
            // Angles are evenly spaced over a full turn. For example, a count of 8 gives 45 degree
            // steps.
            final double ang = (double) i / (double) count * Math.PI * 2.0;
            // The square root of a uniform draw spreads points evenly by area rather than crowding
            // the centre. A draw of 0.25 lands at half the radius.
            final double rr = maxR * Math.sqrt(Math.max(0.0, rng.nextDouble()));

            final double sx = searchCenter.f_82479_ + Math.cos(ang) * rr;
            final double sz = searchCenter.f_82481_ + Math.sin(ang) * rr;

            boolean insideBorder = true;
            if (border != null) {
                try {
                    final double signedDistance = WorldBorderHelper.computeSignedDistance(border, sx, sz);
                    // A point counts as inside when its signed distance is not negative. A
                    // shrinking border already at size 8 or less lets every point through.
                    insideBorder = signedDistance >= 0.0 || (border.m_61954_() == BorderStatus.SHRINKING && border.m_61959_() <= 8.0);
                } catch (Throwable ignored) {
                    // If the border query throws, the candidate is treated as inside.
                    insideBorder = true;
                }
            }

            // The sample keeps the search centre's height as its starting Y for the ground probe.
            final BlockPos gp0 = BlockPos.m_274561_(sx, searchCenter.f_82480_, sz);
            final BlockPos gp = findGround(lvl, gp0);
            // A candidate without ground is still recorded, at the raw x/z and centre height, with
            // walkable false. All of its occlusion fields and most of its penalties then keep
            // their defaults.
            final boolean validGround = gp != null;
            final Vec3 center = validGround
                ? Vec3.m_82512_(gp.m_7494_())
                : new Vec3(sx, searchCenter.f_82480_, sz);
            // Walkability is only checked once ground was found, because without it the position
            // is not snapped to ground.
            final boolean walkable = validGround && NodeRouter.isWalkable(mob, center);

            int occlusionCoverLevel = 0;
            boolean allHeightOccluded = false;
            boolean lowOrHighOccluded = false;
            int blockedAngles = 0;
            int enclosedSides = 0;
            double rayPenalty = 0.0;
            double visibilityBonus = 0.0;
            double malicePenalty = 0.0;
            // A vertical offset costs 0.25 per block, and the distance from the centre costs 0.05
            // per block as a detour.
            double verticalMismatchPenalty = Math.abs(center.f_82480_ - searchCenter.f_82480_) * 0.25;
            double calculatedDetourPenalty = center.m_82554_(searchCenter) * 0.05;
            // This penalty grows the farther a candidate is from the ring's edge. With maxR 8, a
            // candidate 5 blocks out gets 0.3 here and 0.25 detour.
            double lateralSpacingPenalty = Math.abs(center.m_82554_(searchCenter) - maxR) * 0.10;

            // The costly ray casts and block probes run only for walkable candidates.
            if (walkable) {
                // Rays are cast from the feet, half a block below the block centre.
                Vec3 feet = center.m_82520_(0.0, -0.5, 0.0);
                allHeightOccluded = occludedAllHeights(mob, lvl, feet, threatPos);
                // Short-circuit: if all heights are already occluded, the weaker feet-or-eye test
                // is skipped.
                lowOrHighOccluded = allHeightOccluded || occludedLowOrHigh(mob, lvl, feet, threatPos);
                // Unlike the incremental search, the probe direction here is taken from the search
                // centre toward the threat, not from the candidate.
                BlockPos primaryProbe = gp.m_7494_().m_121945_(primaryDirection(searchCenter, threatPos));
                boolean primaryProbeSolid = !lvl.m_8055_(primaryProbe).m_60795_();
                boolean primaryHeadProbeSolid = !lvl.m_8055_(primaryProbe.m_7494_()).m_60795_();
                // Cover level is 0, 1 or 2: one point for a non-air block at foot level in front
                // and one for the block above it.
                occlusionCoverLevel = (primaryProbeSolid ? 1 : 0) + (primaryHeadProbeSolid ? 1 : 0);
                // With the config toggle off, blockedAngles stays 0, so it adds nothing to the
                // spacing penalty below.
                if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
                    blockedAngles = countBlockedAngles(lvl, feet, threatPos, mob);
                }
                if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
                    enclosedSides = countEnclosedSides(lvl, gp);
                }
                // Measures how early solid geometry cuts the line from the search centre toward
                // the candidate.
                rayPenalty = rayPenalty(mob, searchCenter, center);
                visibilityBonus = visibilityBonus(mob, feet, threatPos);
                if (TeamConfig.COMMON.enableMalice.get()) {
                    malicePenalty = MaliceHeatmap.penaltyAt(lvl, center) * 1.25;
                }
            }
            // Each blocked angle adds 0.1 to the spacing penalty. Each enclosed side removes 0.05,
            // for example 3 sides remove 0.15.
            if (blockedAngles > 0) {
                lateralSpacingPenalty += blockedAngles * 0.1;
            }
            if (enclosedSides > 0) {
                lateralSpacingPenalty -= Math.min(0.5, enclosedSides * 0.05);
            }

            // The distances to the centre and to the threat are recomputed here. The stored seed
            // is seedBase + i, which is not the seed given to the Random above.
            candidates.add(new CoverDecisionMath.CoverCandidate(
                i,
                center,
                insideBorder,
                validGround,
                walkable,
                occlusionCoverLevel,
                allHeightOccluded,
                lowOrHighOccluded,
                enclosedSides,
                center.m_82554_(searchCenter),
                center.m_82554_(threatPos),
                rayPenalty,
                visibilityBonus,
                malicePenalty,
                verticalMismatchPenalty,
                calculatedDetourPenalty,
                lateralSpacingPenalty,
                seedBase + i
            ));
        }

        // A null reason is stored as an empty string. The snapshot reports count, not the
        // requested maxSamples.
        return new TeamPerfCoordinator.RetreatSearchSnapshot(stamp, immediateStage, searchCenter, threatPos,
            strategicDestination, minBlockingHeight, count, reason == null ? "" : reason, candidates);
    }

    /**
     * Choose a direction that most likely faces the approaching threat.
     * Prefer N/S/E/W but select the axis with greater threat-facing projection.
     */
    private static Direction primaryDirection(Vec3 center, Vec3 threatPos) {
        // Ties go to the x axis and zero steps count as positive. For example, dx 3 and dz -3
        // gives EAST, and a threat exactly at the centre also gives EAST.
        double dx = threatPos.f_82479_ - center.f_82479_;
        double dz = threatPos.f_82481_ - center.f_82481_;
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        } else {
            return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    /**
     * Exposed variant that returns score along with position.
     */
    public static CoverResult findCoverDetailed(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        // Same search as findCover, but the caller also gets the winning score.
        return findCoverResult(mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
    }

    /**
     * Incremental per-mob search. Each call processes at most coverSamplesPerTick samples and
     * returns the best found so far across calls.
     */
    private static CoverResult findCoverResult(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        Level lvl = mob.m_9236_();
        RandomSource rand = mob.m_217043_();
        // With no level, the tick is 0.
        long now = (lvl != null ? lvl.m_46467_() : 0L);

        Job job = JOBS.get(mob);
        boolean reset = false;
        if (job == null) {
            reset = true;
        } else {
            // These are squared distances, so the 1.0 limit means the centre or threat moved more
            // than one block. Any change in radius, height or sample count also restarts the job,
            // as does a gap of more than 40 ticks since the last call.
            double dc = job.center == null ? Double.MAX_VALUE : job.center.m_82557_(searchCenter);
            double dt = job.threat == null ? Double.MAX_VALUE : job.threat.m_82557_(threatPos);
            if (dc > 1.0 || dt > 1.0 || job.radius != radius || job.minH != minBlockingHeight || job.maxSamples != maxSamples
                || (now - job.lastTick) > 40L) {
                reset = true;
            }
        }

        // A reset drops the previous best, so the result can go null again until a new sample is
        // accepted.
        if (reset) {
            job = new Job();
            job.center = searchCenter;
            job.threat = threatPos;
            job.radius = radius;
            job.minH = minBlockingHeight;
            job.maxSamples = Math.max(1, maxSamples);
            job.i = 0;
            job.best = null;
            job.bestScore = Integer.MIN_VALUE;
            job.bestDist = Double.MAX_VALUE;
            JOBS.put(mob, job);
        }

        // At least one sample per call. For example, with budget 4 and 16 samples the job finishes
        // on the fourth call. After that the loop stops and the stored best is returned as long as
        // calls keep coming.
        int budget = Math.max(1, TeamConfig.COMMON.coverSamplesPerTick.get());
        int processed = 0;
        while (processed < budget && job.i < job.maxSamples) {
            // The index advances before the checks, so rejected samples still use a slot and some
            // of the budget.
            int i = job.i++;
            processed++;
            double ang = (double) i / (double) job.maxSamples * Math.PI * 2.0;
            // Radii here come from the mob's random source, so repeated runs do not reproduce the
            // same samples.
            double r = job.radius * Math.sqrt(rand.m_188500_());
            double sx = job.center.f_82479_ + Math.cos(ang) * r;
            double sz = job.center.f_82481_ + Math.sin(ang) * r;

            // Border safety: skip candidate positions outside the world border.
            // Use center sample plus a small buffer to avoid treating on-the-line as safe.
            try {
                if (lvl instanceof ServerLevel sl) {
                    var border = sl.m_6857_();
                    if (border != null) {
                        double size = border.m_61959_();
                        // The border test runs only for a positive size below this constant. Any
                        // exception inside this block is swallowed and the candidate is kept.
                        if (size < 5.9999967E07 && size > 0.0) {
                            BorderStatus st;
                            try { st = border.m_61954_(); } catch (Throwable ignored) { st = null; }
                            // A shrinking border of size 8 or less lets outside points through.
                            // Otherwise a point within 0.75 of the line, or beyond it, is skipped.
                            boolean allowOutside = (st == BorderStatus.SHRINKING) && size <= 8.0;
                            if (!allowOutside && WorldBorderHelper.computeSignedDistance(border, sx, sz, 0.75) < 0.0) {
                                continue;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}

            BlockPos base = BlockPos.m_274561_(sx, job.center.f_82480_, sz);
            BlockPos gp = findGround(lvl, base);
            // No ground within the probe range means the sample is dropped.
            if (gp == null) continue;
            Vec3 center = Vec3.m_82512_(gp.m_7494_());
            // The candidate stands on the block above the found ground.
            if (!NodeRouter.isWalkable(mob, center)) continue;

            // Score multiple directions to find a truly protective cover against the threat
            double dx = job.threat.f_82479_ - center.f_82479_;
            double dz = job.threat.f_82481_ - center.f_82481_;
            // Same axis choice and tie rule as primaryDirection, but measured from this candidate
            // rather than from the search centre.
            Direction primary = (Math.abs(dx) >= Math.abs(dz))
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            // The primary direction comes first, followed by the three other horizontal directions
            // derived from it. Since the comparison below uses strict >, the earliest direction
            // wins ties.
            Direction[] dirs = new Direction[] { primary, primary.m_122427_(), primary.m_122428_(), primary.m_122424_() };
            int localBestScore = Integer.MIN_VALUE; Vec3 localBestPos = null;
            for (Direction dir : dirs) {
                BlockPos front = gp.m_7494_().m_121945_(dir);
                boolean frontSolid = !lvl.m_8055_(front).m_60795_();
                boolean frontHeadSolid = !lvl.m_8055_(front.m_7494_()).m_60795_();
                // No non-air block at foot or head level in this direction means there is nothing
                // to hide behind.
                int coverLevel = (frontSolid ? 1 : 0) + (frontHeadSolid ? 1 : 0);
                if (coverLevel == 0) continue;

                // Hide-point a bit behind the block along this direction
                double offX = dir.m_122429_() * 0.35; double offZ = dir.m_122431_() * 0.35;
                // The hide point is pulled 0.35 back from the wall, away from the facing
                // direction, and lowered half a block to the feet.
                double hx = center.f_82479_ - offX; double hy = center.f_82480_ - 0.5; double hz = center.f_82481_ - offZ;
                Vec3 hideAt = new Vec3(hx, hy, hz);

                boolean fullyOccluded = occludedAllHeights(mob, lvl, hideAt, job.threat);
                // Full occlusion implies partial, which saves the second ray set.
                boolean partiallyOccluded = fullyOccluded || occludedLowOrHigh(mob, lvl, hideAt, job.threat);

                // Reject directions that neither block line of sight nor give full-height cover.
                if (!partiallyOccluded && coverLevel < 2) continue;

                // Scoring starts at 5, adds 4 for full or 2 for partial occlusion, then 2 each for
                // a solid foot block, a solid head block and facing the primary direction. A fully
                // occluded primary direction with both blocks solid scores 15 before the optional
                // terms.
                int score = 0;
                score += 5;
                if (fullyOccluded) score += 4;
                else if (partiallyOccluded) score += 2;

                // Base bonus
                if (frontSolid) score += 2;
                if (frontHeadSolid) score += 2;
                if (dir == primary) score += 2;

                // Multi-angle check: count blocked angles (expensive, use sparingly)
                if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
                    int blockedAngles = countBlockedAngles(lvl, hideAt, job.threat, mob);
                    // Adds up to 5 × 3 = 15.
                    score += blockedAngles * 3; // Bonus for each blocked angle
                }

                // Prefer enclosed corners
                if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
                    // Enclosure is counted around the candidate block, not per direction, so every
                    // direction of one candidate gets the same bonus.
                    int enclosedSides = countEnclosedSides(lvl, gp);
                    if (enclosedSides >= 3) {
                        score += 4; // Bonus for corner positions
                    } else if (enclosedSides == 2) {
                        score += 2; // Bonus for simple L-shape
                    }
                }

                if (TeamConfig.COMMON.enableMalice.get()) {
                    double mal = MaliceHeatmap.penaltyAt(lvl, hideAt);
                    // The malice value is scaled by 4 and rounded. For example, 0.6 becomes 2.4
                    // and costs 2 points.
                    score -= (int)Math.round(mal * 4.0);
                }
                // Only a strictly higher score replaces the local best, so earlier directions win
                // ties.
                if (score > localBestScore) { localBestScore = score; localBestPos = hideAt; }
            }

            if (localBestPos != null) {
                // On equal scores the point closer to the job's centre wins.
                double d = localBestPos.m_82554_(job.center);
                if (localBestScore > job.bestScore || (localBestScore == job.bestScore && d < job.bestDist)) {
                    job.bestScore = localBestScore;
                    job.bestDist = d;
                    job.best = localBestPos;
                }
            }
        }

        // Refreshing lastTick on every call keeps the job alive while it is polled within 40
        // ticks, even after all samples are done.
        job.lastTick = now;
        // The score travels with the position.
        return job.best != null ? new CoverResult(job.best, job.bestScore) : null;
    }

    /**
     * Shared cover search for a team. Returns incremental results across ticks for stability.
     */
    public static Vec3 findCoverForTeam(Mob mob, int teamId, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        // Drops the score and keeps only the position.
        CoverResult result = findCoverForTeamResult(mob, teamId, searchCenter, threatPos, radius, minBlockingHeight, maxSamples, false);
        return result != null ? result.position() : null;
    }
    /**
     * Same search as findCoverForTeam, but the caller also gets the score.
     */
    public static CoverResult findCoverForTeamDetailed(Mob mob, int teamId, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        return findCoverForTeamResult(mob, teamId, searchCenter, threatPos, radius, minBlockingHeight, maxSamples, true);
    }

    /**
     * Shared team search. Members with the same quantized inputs advance one job together, so a
     * call may return a point that another member's call found.
     */
    private static CoverResult findCoverForTeamResult(Mob mob, int teamId, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples, boolean detailed) {
        if (mob == null) return null;
        // Defensive: tolerate null centers by falling back to the current position.
        if (searchCenter == null) {
            // A missing centre or threat falls back to the mob's own position. If that lookup
            // throws, the value stays null and the method returns null below.
            try { searchCenter = mob.m_20182_(); } catch (Throwable ignored) { searchCenter = null; }
        }
        if (threatPos == null) {
            try { threatPos = mob.m_20182_(); } catch (Throwable ignored) { threatPos = null; }
        }
        if (searchCenter == null || threatPos == null) return null;
        // A team id of zero or less gets the private per-mob search instead.
        if (teamId <= 0) return findCoverResult(mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);

        Level lvl = mob.m_9236_();
        if (lvl == null) return null;
        long now = lvl.m_46467_();

        // Opportunistic cleanup to prevent unbounded growth across many short-lived teams.
        try {
            // Removes jobs idle for more than 600 ticks. The concurrent map allows removal through
            // its iterator while it is being walked.
            if (TEAM_JOBS.size() > 256 && (now - TEAM_CLEANUP_LAST_TICK) > 200L) {
                TEAM_CLEANUP_LAST_TICK = now;
                var it = TEAM_JOBS.entrySet().iterator();
                while (it.hasNext()) {
                    var e = it.next();
                    TeamJob j = e.getValue();
                    if (j == null) { it.remove(); continue; }
                    if ((now - j.lastTick) > 600L) it.remove();
                }
            }
        } catch (Throwable ignored) {}

        var dim = lvl.m_46472_();
        BlockPos threatBlockRaw = BlockPos.m_274446_(threatPos);
        // Bucketing applies only with perf enabled. A config failure or a value below 1 falls back
        // to 1, which leaves the threat block unchanged.
        int threatBucket = 1;
        try {
            if (TeamConfig.COMMON.perfEnabled.get()) {
                threatBucket = TeamConfig.COMMON.perfCoverThreatBucketBlocks.get();
            }
        } catch (Throwable ignored) { threatBucket = 1; }
        threatBucket = Math.max(1, threatBucket);

        BlockPos threatBlock = threatBlockRaw;
        if (threatBucket > 1) {
            // floorDiv snaps toward negative infinity. With bucket 4, x = 5 becomes 4 and x = -3
            // becomes -4.
            int bx = Math.floorDiv(threatBlockRaw.m_123341_(), threatBucket) * threatBucket;
            int by = Math.floorDiv(threatBlockRaw.m_123342_(), threatBucket) * threatBucket;
            int bz = Math.floorDiv(threatBlockRaw.m_123343_(), threatBucket) * threatBucket;
            threatBlock = new BlockPos(bx, by, bz);
        }
        // The radius bucket is a quarter block, at least 1. For example, radius 6.3 gives 25 and
        // radius 0.1 gives 1.
        int rb = (int) Math.max(1, Math.round(radius * 4.0));
        int ms = Math.max(1, maxSamples);
        TeamKey key = new TeamKey(dim, teamId, threatBlock, rb, minBlockingHeight, ms);

        // Optional server-tick TTL cache (keyed by quantized inputs).
        boolean doCache = false;
        int ttlTicks = 0;
        int maxEntries = 0;
        try {
            if (TeamConfig.COMMON.perfEnabled.get()
                && TeamConfig.COMMON.perfCoverCacheEnabled.get()) {
                // Caching is on only when both perf flags are set and the TTL is positive. Any
                // config exception turns it off.
                ttlTicks = TeamConfig.COMMON.perfCoverCacheTtlTicks.get();
                maxEntries = TeamConfig.COMMON.perfCoverCacheMaxEntries.get();
                doCache = ttlTicks > 0;
            }
        } catch (Throwable ignored) { doCache = false; }

        TeamJob job = TEAM_JOBS.get(key);
        boolean reset = false;
        if (job == null) {
            reset = true;
        } else {
            // Squared distance between the current threat and the job's smoothed threat, not the
            // first threat it was built from.
            double dt = job.threat == null ? Double.MAX_VALUE : job.threat.m_82557_(threatPos);
            // Reset when the threat has clearly moved (in raw units), not just the bucket size.
            double dtThresh = 9.0; // 3 blocks
            // With bucketing the reset threshold widens to 2·bucket². For example, bucket 4 gives
            // 32, about 5.7 blocks.
            if (threatBucket > 1) dtThresh = Math.max(dtThresh, (double) threatBucket * (double) threatBucket * 2.0);
            // The radius is compared as the raw double, so any change in radius resets the job
            // even when the bucket is the same. More than 80 idle ticks also resets it.
            if (dt > dtThresh || job.radius != radius || job.minH != minBlockingHeight || job.maxSamples != ms || (now - job.lastTick) > 80L) {
                reset = true;
            }
        }

        String cacheKey = null;
        if (reset && doCache) {
            try {
                // The text key is built from the same quantized fields as TeamKey, so cache
                // entries line up with job identity.
                cacheKey = dim.m_135782_()
                    + ":" + teamId
                    + ":" + threatBlock.m_123341_() + "," + threatBlock.m_123342_() + "," + threatBlock.m_123343_()
                    + ":" + rb
                    + ":" + minBlockingHeight
                    + ":" + ms;
                Vec3 cached = Perf.cacheGet("cover_best_team", cacheKey, ttlTicks, maxEntries, () -> null);
                // A cache hit returns early with score Integer.MIN_VALUE and stores no job, so the
                // next call finds no job and asks the cache again.
                if (cached != null) return new CoverResult(cached, Integer.MIN_VALUE);
            } catch (Throwable ignored) { cacheKey = null; }
        }

        // The job is built only after the cache was consulted, so a cache hit skips sampling
        // completely.
        if (reset) {
            job = new TeamJob();
            job.center = searchCenter;
            job.threat = threatPos;
            job.radius = radius;
            job.minH = minBlockingHeight;
            job.maxSamples = ms;
            job.i = 0;
            job.best = null;
            job.bestScore = Integer.MIN_VALUE;
            job.bestDist = Double.MAX_VALUE;
            // Deterministic per-team seed derived from the quantized inputs.
            long seed = 1469598103934665603L;
            // Each quantized input is multiplied by the same constant and XORed into the seed.
            // Equal keys therefore always sample the same radii, whichever member starts the job.
            seed ^= (long) teamId * 0x100000001b3L;
            seed ^= (long) threatBlock.m_123341_() * 0x100000001b3L;
            seed ^= (long) threatBlock.m_123342_() * 0x100000001b3L;
            seed ^= (long) threatBlock.m_123343_() * 0x100000001b3L;
            seed ^= (long) rb * 0x100000001b3L;
            seed ^= (long) minBlockingHeight * 0x100000001b3L;
            seed ^= (long) ms * 0x100000001b3L;
            job.seed = seed;
            // The job is published to the shared map right away, so other members' calls continue
            // it.
            TEAM_JOBS.put(key, job);
        }

        // If inputs moved but within tolerance, update center/threat and continue.
        if (job.center == null) {
            // Right after a reset the job centre already equals searchCenter, so the blend below
            // has no effect on that call.
            job.center = searchCenter;
        } else if (searchCenter != null) {
            // Each call moves the stored centre a quarter of the way toward the new one. For
            // example, an old x of 0 and a new x of 8 give 2. Later samples therefore use a
            // drifting centre while i keeps counting.
            job.center = new Vec3(
                job.center.f_82479_ * 0.75 + searchCenter.f_82479_ * 0.25,
                job.center.f_82480_ * 0.75 + searchCenter.f_82480_ * 0.25,
                job.center.f_82481_ * 0.75 + searchCenter.f_82481_ * 0.25
            );
        }
        if (job.threat == null) {
            // The threat is smoothed the same way, which is why the reset check compares against
            // the smoothed value.
            job.threat = threatPos;
        } else if (threatPos != null) {
            job.threat = new Vec3(
                job.threat.f_82479_ * 0.75 + threatPos.f_82479_ * 0.25,
                job.threat.f_82480_ * 0.75 + threatPos.f_82480_ * 0.25,
                job.threat.f_82481_ * 0.75 + threatPos.f_82481_ * 0.25
            );
        }

        int budget = Math.max(1, TeamConfig.COMMON.coverSamplesPerTick.get());
        int processed = 0;
        int rejBorder = 0, rejNoGround = 0, rejNotPath = 0, rejNoWall = 0, rejNotOccluded = 0, accepted = 0;
        while (processed < budget && job.i < job.maxSamples) {
            int i = job.i++;
            processed++;
            double ang = (double) i / (double) job.maxSamples * Math.PI * 2.0;
            // The radius comes from a hash of the seed and the index, so sample i always lands at
            // the same fraction of the radius for a given key.
            double u = tm_hash01(job.seed, i);
            double r = job.radius * Math.sqrt(u);
            double sx = job.center.f_82479_ + Math.cos(ang) * r;
            double sz = job.center.f_82481_ + Math.sin(ang) * r;

            // Border safety: skip candidate positions outside the world border.
            // Use center sample plus a small buffer to avoid treating on-the-line as safe.
            try {
                if (lvl instanceof ServerLevel sl) {
                    var border = sl.m_6857_();
                    if (border != null) {
                        double size = border.m_61959_();
                        // Unlike the per-mob search, there is no shrinking-border exception here:
                        // anything within 0.75 of the line, or beyond it, is dropped.
                        if (size < 5.9999967E07 && size > 0.0) {
                            if (WorldBorderHelper.computeSignedDistance(border, sx, sz, 0.75) < 0.0) { rejBorder++; continue; }
                        }
                    }
                }
            } catch (Throwable ignored) {}

            BlockPos base = BlockPos.m_274561_(sx, job.center.f_82480_, sz);
            BlockPos gp = findGround(lvl, base);
            // The counters only tally why samples were rejected during this call.
            if (gp == null) { rejNoGround++; continue; }
            Vec3 center = Vec3.m_82512_(gp.m_7494_());
            if (!NodeRouter.isWalkable(mob, center)) { rejNotPath++; continue; }

            double dx = job.threat.f_82479_ - center.f_82479_;
            double dz = job.threat.f_82481_ - center.f_82481_;
            Direction primary = (Math.abs(dx) >= Math.abs(dz))
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            Direction[] dirs = new Direction[] { primary, primary.m_122427_(), primary.m_122428_(), primary.m_122424_() };

            int localBestScore = Integer.MIN_VALUE;
            Vec3 localBestPos = null;
            int dirWallCount = 0; int dirOcclCount = 0;
            for (Direction dir : dirs) {
                BlockPos front = gp.m_7494_().m_121945_(dir);
                boolean frontSolid = !lvl.m_8055_(front).m_60795_();
                boolean frontHeadSolid = !lvl.m_8055_(front.m_7494_()).m_60795_();
                // A direction counts as a wall if either the foot-level or the head-level block
                // in front is non-air.
                if (!(frontSolid || frontHeadSolid)) continue; dirWallCount++;

                // Same hide-point offset as the per-mob search: 0.35 back from the wall and half a
                // block down.
                double offX = dir.m_122429_() * 0.35; double offZ = dir.m_122431_() * 0.35;
                double hx = center.f_82479_ - offX; double hy = center.f_82480_ - 0.5; double hz = center.f_82481_ - offZ;
                Vec3 hideAt = new Vec3(hx, hy, hz);
                // Stricter than the per-mob search: all three heights must be occluded, so partial
                // cover is never scored here.
                if (!occludedAllHeights(mob, lvl, hideAt, job.threat)) continue; dirOcclCount++;

                int score = 0;
                // Only fully occluded hide points are scored.
                score += 9;
                // Three separate conditional additions on one line, each guarded on its own.
                if (frontSolid) score += 2; if (frontHeadSolid) score += 2; if (dir == primary) score += 2;

                // Multi-angle check: count blocked angles (expensive, use sparingly)
                if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
                    int blockedAngles = countBlockedAngles(lvl, hideAt, job.threat, mob);
                    score += blockedAngles * 3; // Bonus for each blocked angle
                }

                // Prefer enclosed corners
                if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
                    int enclosedSides = countEnclosedSides(lvl, gp);
                    if (enclosedSides >= 3) {
                        score += 4; // Bonus for corner positions
                    } else if (enclosedSides == 2) {
                        score += 2; // Bonus for simple L-shape
                    }
                }

                if (TeamConfig.COMMON.enableMalice.get()) {
                    double mal = MaliceHeatmap.penaltyAt(lvl, hideAt);
                    score -= (int)Math.round(mal * 4.0);
                }
                if (score > localBestScore) { localBestScore = score; localBestPos = hideAt; }
            }
            // Classifies each ground-checked, walkable candidate as having no wall, walls without
            // full occlusion, or accepted.
            if (dirWallCount == 0) rejNoWall++; else if (dirOcclCount == 0) rejNotOccluded++; else accepted++;

            // Ties are broken by distance to the current, smoothed centre, which can differ from
            // the centre used for earlier samples.
            if (localBestPos != null) {
                double d = localBestPos.m_82554_(job.center);
                if (localBestScore > job.bestScore || (localBestScore == job.bestScore && d < job.bestDist)) {
                    job.bestScore = localBestScore;
                    job.bestDist = d;
                    job.best = localBestPos;
                }
            }
        }

        job.lastTick = now;
        Vec3 out = job.best;
        int score = job.bestScore;
        // Only a finished job with a best point is cached, so partial results never enter the
        // cache.
        if (doCache && out != null && job.i >= job.maxSamples) {
            try {
                // The key was built above only when a reset happened on this call, so it is
                // rebuilt here otherwise.
                if (cacheKey == null) {
                    cacheKey = dim.m_135782_()
                        + ":" + teamId
                        + ":" + threatBlock.m_123341_() + "," + threatBlock.m_123342_() + "," + threatBlock.m_123343_()
                        + ":" + rb
                        + ":" + minBlockingHeight
                        + ":" + ms;
                }
                Perf.cachePut("cover_best_team", cacheKey, ttlTicks, maxEntries, out);
            } catch (Throwable ignored) {}
        }
        // The returned best can come from samples processed in earlier calls.
        return out != null ? new CoverResult(out, score) : null;
    }

    /**
     * Mixes the seed plus i times a constant through shift, XOR and multiply steps, giving a
     * repeatable value in [0, 1) for each index.
     */
    private static double tm_hash01(long seed, int i) {
        long x = seed + (long) i * (-7046029254386353131L); // 0x9E3779B97F4A7C15
        x ^= (x >>> 30);
        x *= (-4658895280553007687L); // 0xBF58476D1CE4E5B9
        x ^= (x >>> 27);
        x *= (-7723592293110705685L); // 0x94D049BB133111EB
        x ^= (x >>> 31);
        // Keeping the top 53 bits fills a double's significand exactly. A mantissa of 0 gives 0.0
        // and the largest gives 1 − 2⁻⁵³, so the result never reaches 1.
        long mantissa = (x >>> 11) & ((1L << 53) - 1);
        return (double) mantissa / (double) (1L << 53);
    }

    /** Expose central ground probing for sensors like edge detection. */
    public static BlockPos findGroundForSensors(Level lvl, BlockPos start) {
        // Uses the same ground rules as the cover search, so sensors and cover agree on what
        // counts as ground.
        return findGround(lvl, start);
    }

    /**
     * Looks first downward from start, up to 15 blocks below, then upward up to 15 blocks above,
     * and then falls back to the surface scan. A hit is a non-air block with air directly above
     * it. It returns null if none of the three passes finds one.
     */
    private static BlockPos findGround(Level lvl, BlockPos start) {

        // One mutable cursor is reused for every probe in this method.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
        int yMin = lvl.m_141937_();
        int yMax = lvl.m_151558_();
        for (int dy = 0; dy < 16; dy++) {
            int yDown = start.m_123342_() - dy;
            // The loop breaks rather than skipping a step, because each later step only moves
            // farther past the build limit. Both limits are excluded.
            if (yDown <= yMin || yDown >= yMax) break;
            mp.m_142448_(yDown);
            if (!lvl.m_8055_(mp).m_60795_() && lvl.m_8055_(mp.m_7494_()).m_60795_()) {
                return mp.m_7949_();
            }
        }
        // The upward pass starts at 1 because the start height was already tested.
        for (int dy = 1; dy < 16; dy++) {
            int yUp = start.m_123342_() + dy;
            if (yUp <= yMin || yUp >= yMax) break;
            mp.m_142448_(yUp);
            if (!lvl.m_8055_(mp).m_60795_() && lvl.m_8055_(mp.m_7494_()).m_60795_()) {
                return mp.m_7949_();
            }
        }

        // The surface result is accepted only if it passes the same non-air-with-air-above test.
        int surfaceY = findSurfaceY(lvl, start.m_123341_(), start.m_123343_(), start.m_123342_(), yMin, yMax);
        if (surfaceY != Integer.MIN_VALUE) {
            mp.m_142448_(surfaceY);
            if (!lvl.m_8055_(mp).m_60795_() && lvl.m_8055_(mp.m_7494_()).m_60795_()) {
                return mp.m_7949_();
            }
        }
        return null;
    }

    private static int findSurfaceY(Level lvl, int x, int z, int startY, int yMin, int yMax) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(x, 0, z);
        // Starts 8 above startY, clamped to yMin+1..yMax-2. For example, startY 60 starts the scan
        // at 68.
        int searchStart = Math.min(yMax - 2, Math.max(yMin + 1, startY + 8));
        for (int y = searchStart; y >= yMin; y--) {
            mp.m_142448_(y);
            // Returns the first non-air height found going down. Integer.MIN_VALUE marks that none
            // was found.
            if (!lvl.m_8055_(mp).m_60795_()) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** True when the line to the target is blocked at feet, body-center and eye height. */
    private static boolean occludedAllHeights(Mob mob, Level lvl, Vec3 from, Vec3 to) {
        // Eye height is at least 0.2. The body-centre height is half the height plus 0.1, clamped
        // to 0.6..1.2; a height of 1.95 gives 1.075. The && short-circuits, so an open height
        // skips the remaining rays.
        double eye = Math.max(0.2, mob.m_20192_());
        double center = Math.max(0.6, Math.min(1.2, mob.m_20206_() * 0.5 + 0.1));
        double feet = 0.2;
        return blockedAtHeight(lvl, from, to, feet) && blockedAtHeight(lvl, from, to, center)
            && blockedAtHeight(lvl, from, to, eye);
    }

    /** True when the line to the target is blocked at feet or eye height. */
    private static boolean occludedLowOrHigh(Mob mob, Level lvl, Vec3 from, Vec3 to) {
        // Passes if either ray is blocked. The body-centre height is not tested.
        double eye = Math.max(0.2, mob.m_20192_());
        double feet = 0.2;
        return blockedAtHeight(lvl, from, to, feet) || blockedAtHeight(lvl, from, to, eye);
    }

    /**
     * Both endpoints are raised by the same h, so the ray stays parallel to the original line. The
     * clip uses collider shapes, ignores fluids and passes no entity.
     */
    private static boolean blockedAtHeight(Level lvl, Vec3 from, Vec3 to, double h) {
        Vec3 f = from.m_82520_(0.0, h, 0.0);
        Vec3 t = to.m_82520_(0.0, h, 0.0);
        BlockHitResult hit = lvl.m_45547_(new ClipContext(f, t, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Counts how many angles around hidePos are blocked (occluded) relative to the threat.
     * Tests 5 angles: toward the threat (0°), 45° left/right, and 90° left/right.
     * More blocked angles = better ambush position = safer from multiple attack directions.
     */
    private static int countBlockedAngles(Level lvl, Vec3 hidePos, Vec3 threatPos, Mob mob) {
        // The probe points sit 3 blocks from hidePos, at the threat's height, not at the threat's
        // real distance. The count, 0 to 5, therefore reflects walls within about 3 blocks around
        // the bearing toward the threat.
        int blockedCount = 0;
        double[] angleOffsets = {0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2};
        double offsetDist = 3.0; // Distance to test rays (adjust based on typical combat range)

        for (double angleOffset : angleOffsets) {
            // Calculate rotated threat position
            double dx = threatPos.f_82479_ - hidePos.f_82479_;
            double dz = threatPos.f_82481_ - hidePos.f_82481_;
            // The base bearing is recomputed for each offset, with the same result each time.
            double baseAngle = Math.atan2(dz, dx);
            double testAngle = baseAngle + angleOffset;

            Vec3 testThreatPos = new Vec3(
                hidePos.f_82479_ + Math.cos(testAngle) * offsetDist,
                threatPos.f_82480_, // Keep same Y to avoid elevation influence
                hidePos.f_82481_ + Math.sin(testAngle) * offsetDist
            );

            if (occludedAllHeights(mob, lvl, hidePos, testThreatPos)) {
                blockedCount++;
            }
        }
        return blockedCount;
    }

    /**
     * Public version of countEnclosedSides for pathfinding integration.
     */
    public static int countEnclosedSidesPublic(Level lvl, BlockPos ground) {
        // Delegates unchanged, so callers get the same 0..4 count the scoring uses.
        return countEnclosedSides(lvl, ground);
    }

    /**
     * Counts how many sides (N/S/E/W) of the position are enclosed by solid walls.
     * Used to identify corner and alcove spots that provide natural protection.
     */
    private static int countEnclosedSides(Level lvl, BlockPos ground) {
        // Checks the foot and head blocks on each of the four sides of the block above ground, the
        // same blocks the facing checks use, and returns 0..4.
        int enclosedCount = 0;
        Direction[] horizontalDirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

        for (Direction dir : horizontalDirs) {
            BlockPos adjacent = ground.m_7494_().m_121945_(dir);
            // Check if either the block at foot level or one level up is solid
            boolean wallAtGroundLevel = !lvl.m_8055_(adjacent).m_60795_();
            boolean wallAtHeadLevel = !lvl.m_8055_(adjacent.m_7494_()).m_60795_();

            if (wallAtGroundLevel || wallAtHeadLevel) {
                enclosedCount++;
            }
        }
        return enclosedCount;
    }

    /** Computes a small ray-based penalty based on how much solid geometry blocks the line of sight/movement path. */
    private static double rayPenalty(Mob mob, Vec3 from, Vec3 to) {
        // Casts from the from x/z at the mob's own m_20188_ height to the target raised
        // 0.6×height, clamped to 1.2..1.6. No hit gives 0. A hit within the first 15% of the
        // segment gives 60. Otherwise the result is 10×(1−fraction), so a hit at 40% costs 6. Any
        // exception gives 0.
        try {
            Level lvl = mob.m_9236_();
            if (lvl == null) return 0.0;
            Vec3 s = new Vec3(from.f_82479_, mob.m_20188_(), from.f_82481_);
            double eyeTo = Math.min(1.6, Math.max(1.2, mob.m_20206_() * 0.6));
            Vec3 e = new Vec3(to.f_82479_, to.f_82480_ + eyeTo, to.f_82481_);
            HitResult res = lvl.m_45547_(new ClipContext(s, e, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (res == null || res.m_6662_() == HitResult.Type.MISS) return 0.0;
            double seg = s.m_82554_(e);
            // Very short segments return 0 to avoid dividing by almost zero.
            if (seg < 0.001) return 0.0;
            double hit = res.m_82450_().m_82554_(s);
            double frac = hit / seg;
            if (frac <= 0.15) return 60.0;
            double slack = Math.max(0.0, 1.0 - frac);
            return 10.0 * slack;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /** Returns a bonus when the line from the mob's eye level to the target is unobstructed or only blocked late. */
    private static double visibilityBonus(Mob mob, Vec3 from, Vec3 to) {
        // Casts from the mob's eye height above from to the target's raised point. A clear line
        // returns 10. A blocked line returns (1−fraction)×6, so a hit at 25% gives 4.5 and a hit
        // at 90% gives 0.6. Any exception gives 0.
        try {
            Level lvl = mob.m_9236_();
            if (lvl == null) return 0.0;
            Vec3 s = new Vec3(from.f_82479_, from.f_82480_ + mob.m_20192_(), from.f_82481_);
            double eyeTo = Math.min(1.6, Math.max(1.2, mob.m_20206_() * 0.6));
            Vec3 e = new Vec3(to.f_82479_, to.f_82480_ + eyeTo, to.f_82481_);
            HitResult res = lvl.m_45547_(new ClipContext(s, e, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (res == null || res.m_6662_() == HitResult.Type.MISS) return 10.0;
            double seg = s.m_82554_(e);
            if (seg < 0.001) return 0.0;
            double hit = res.m_82450_().m_82554_(s);
            double frac = hit / seg;
            return Math.max(0.0, (1.0 - frac) * 6.0);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }
}
