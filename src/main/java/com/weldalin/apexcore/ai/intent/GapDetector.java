package com.weldalin.apexcore.ai.intent;

import com.weldalin.apexcore.ai.PehkuiScale;
import com.weldalin.apexcore.ai.TraversalQueryContext;
import com.weldalin.apexcore.ai.gap.GapJumpContext;
import com.weldalin.apexcore.config.TeamConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects gap-jump targets ahead of the current traversal cell for intent-driven pathfinding.
 */
public final class GapDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(GapDetector.class);

    /**
     * Cost per block of scan distance: a landing found at distance 2 costs 3.0.
     */
    public static final double GAP_JUMP_COST = 1.5;
    /**
     * Test hook that reports solid or air for each position in place of world lookups.
     */
    @FunctionalInterface
    public interface BlockQueryOracle { boolean isSolid(Level lvl, BlockPos pos); }

    /**
     * Volatile so an oracle set from a test thread is seen by the scanning thread; null means the
     * world is queried.
     */
    private static volatile BlockQueryOracle oracle = null;

    private GapDetector() {}

    /**
     * Find a gap-jump candidate ahead of the current cell in direction (dx, dz).
     * Scans up to the configured gap scan range for a gap with a valid landing
     * cell directly beyond it.
     *
     * @param mob       the entity
     * @param fromCell  current traversal cell (e.g., feet position)
     * @param dx        normalized direction x component (-1, 0, +1)
     * @param dz        normalized direction z component (-1, 0, +1)
     * @return GapCandidate or null if no gap found within scan range
     */
    public static GapCandidate findGapJumpCandidate(Mob mob, BlockPos fromCell, int dx, int dz) {
        // With no query context, solidity comes from the test oracle or the world, and headroom
        // uses the mob's Pehkui scale.
        return findGapJumpCandidate(mob, fromCell, dx, dz, null);
    }

    /**
     * Returns the first gap that qualifies, so the nearest wins. The landing is one step past the
     * gap, so with range 3 the scan reads cells up to 4 away. Both dx and dz may be nonzero for a
     * diagonal scan. A null mob, cell or level returns null.
     */
    public static GapCandidate findGapJumpCandidate(Mob mob,
            BlockPos fromCell,
            int dx,
            int dz,
            TraversalQueryContext query) {
        if (fromCell == null || mob == null) {
            return null;
        }

        Level lvl = mob.m_9236_();
        if (lvl == null) {
            return null;
        }

        int scanRange = getGapScanRange();

        // Scan for gap: look for air at dist, air below it, valid landing at dist+1
        for (int dist = 1; dist <= scanRange; dist++) {
            BlockPos gap = fromCell.m_7918_(dx * dist, 0, dz * dist);
            BlockPos landing = fromCell.m_7918_(dx * (dist + 1), 0, dz * (dist + 1));

            // Gap cell must be air at mob's feet and head level
            if (isSolid(lvl, gap, query) || isSolid(lvl, gap.m_7494_(), query)) {
                // A blocked gap cell does not end the scan; farther distances are still tried.
                continue;
            }

            // Gap must be non-trivial (deeper than 1 block)
            if (isSolid(lvl, gap.m_7495_(), query)) {
                // A solid floor under the gap means plain walkable ground, so this is not a gap.
                continue;
            }

            // Landing cell: solid floor with headroom for mob height
            if (isValidLanding(lvl, landing, mob, query)) {
                // Cost grows linearly with distance: dist 1 gives 1.5, dist 3 gives 4.5.
                double cost = GAP_JUMP_COST * dist;
                // Guarded so the name lookup and number formatting run only when debug logging is
                // on.
                if (isDebugEnabled()) {
                    LOGGER.debug("[GapDetector] {} found gap jump at {} (dist={}, cost={})",
                            mob.m_7755_().getString(), landing, dist, String.format("%.2f", cost));
                }
                return new GapCandidate(landing, cost);
            }
        }

        return null;
    }

    /**
     * True when the landing has air at feet and head, a solid floor, and no solid cell within the
     * mob's scaled height rounded up. The feet and head checks overlap h=0 and h=1 of the loop.
     */
    private static boolean isValidLanding(Level lvl,
            BlockPos landing,
            Mob mob,
            TraversalQueryContext query) {
        if (lvl == null || landing == null) {
            return false;
        }

        // Landing must be air at feet
        if (isSolid(lvl, landing, query)) {
            return false;
        }

        // Landing must be air at head
        if (isSolid(lvl, landing.m_7494_(), query)) {
            return false;
        }

        // Landing must be solid floor
        if (!isSolid(lvl, landing.m_7495_(), query)) {
            return false;
        }

        // Check headroom for the mob's scaled height
        float scale = query == null ? PehkuiScale.getScale(mob) : query.scale();
        // Example: height 1.95 at scale 2.0 gives ceil(3.9) = 4 cells; at scale 0.5 it gives 1.
        int requiredHeight = (int) Math.ceil(mob.m_20206_() * scale);
        for (int h = 0; h < requiredHeight; h++) {
            if (isSolid(lvl, landing.m_6630_(h), query)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Any failure to read config, including config not yet loaded, falls back to 3 cells.
     */
    private static int getGapScanRange() {
        try {
            return TeamConfig.COMMON.gapScanRange.get();
        } catch (Throwable t) {
            return 3;  // default
        }
    }

    private static boolean isSolid(Level lvl, BlockPos pos) {
        return isSolid(lvl, pos, null);
    }

    /**
     * Lookups go to the query context first, then the test oracle, then the world. With none of
     * these and no level, the cell counts as solid, so scans reject it.
     */
    private static boolean isSolid(Level lvl,
            BlockPos pos,
            TraversalQueryContext query) {
        if (query != null) {
            return query.isSolid(pos);
        }
        BlockQueryOracle o = oracle;
        if (o != null) {
            return o.isSolid(lvl, pos);
        }
        if (lvl == null)
            return true;
        return !lvl.m_8055_(pos).m_60812_(lvl, pos).m_83281_();
    }

    /** TEST-ONLY: install an air/solid oracle. */
    public static void setBlockQueryOracleForTest(BlockQueryOracle o) { oracle = o; }
    public static void clearBlockQueryOracleForTest() { oracle = null; }

    /**
     * Debug logging stays off if config cannot be read.
     */
    private static boolean isDebugEnabled() {
        try {
            return TeamConfig.COMMON.sensorDebugLogging.get();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Scans for complex gap patterns: elevated gaps (platform at Y+1 or Y+2) or gaps to building walls.
     * This extends basic gap detection to handle indoor environments.
     */
    public static GapJumpContext scanForComplexGap(Mob mob,
                                                    BlockPos from,
                                                    Vec3 direction,
                                                    int maxDistance) {
        // The mob must be non-null because it is dereferenced before any check.
        Level lvl = mob.m_9236_();
        if (lvl == null) return null;

        // Determine primary direction (snap to axis)
        int dx = (int) Math.signum(direction.f_82479_);
        // Signum snaps each axis on its own, so a slanted direction gives a diagonal scan: (0.7,
        // 0, -0.2) becomes (1, -1).
        int dz = (int) Math.signum(direction.f_82481_);

        // Check for elevated gap (landing at Y+1 or Y+2)
        for (int up = 1; up <= 2; up++) {
            // Elevated gaps are tried before walls, and a one-block rise before a two-block rise,
            // so the lowest platform wins.
            GapJumpContext ctx = checkElevatedGap(mob, from, dx, dz, up, maxDistance);
            if (ctx != null) return ctx;
        }

        // Check for gap to wall (indoor wall climb landing)
        GapJumpContext wallCtx = checkGapToWall(mob, from, dx, dz, maxDistance);
        if (wallCtx != null) return wallCtx;

        return null;
    }

    private static GapJumpContext checkElevatedGap(Mob mob,
                                                    BlockPos from,
                                                    int dx,
                                                    int dz,
                                                    int upBlocks,
                                                    int maxDist) {
        Level lvl = mob.m_9236_();
        if (lvl == null) return null;

        // Unlike the flat scan, this loop does not check the cell below the gap.
        for (int dist = 1; dist <= maxDist; dist++) {
            BlockPos gap = from.m_7918_(dx * dist, 0, dz * dist);
            BlockPos landing = from.m_7918_(dx * (dist + 1), upBlocks, dz * (dist + 1));

            // Gap must be air
            if (isSolid(lvl, gap) || isSolid(lvl, gap.m_7494_())) continue;

            // Landing must be solid at the top
            if (!isSolid(lvl, landing.m_7495_()) || isSolid(lvl, landing)) continue;

            // Normalised, so a diagonal (1, 0, 1) becomes about (0.707, 0, 0.707).
            Vec3 dir = new Vec3(dx, 0, dz).m_82541_();
            // Capped at 5: a landing found at dist 6 reports 5.
            int gapDist = Math.min(dist + 1, 5);  // distance to landing

            return GapJumpContext.elevated(landing, gapDist, upBlocks, dir);
        }
        return null;
    }

    private static GapJumpContext checkGapToWall(Mob mob,
                                                  BlockPos from,
                                                  int dx,
                                                  int dz,
                                                  int maxDist) {
        Level lvl = mob.m_9236_();
        if (lvl == null) return null;

        for (int dist = 1; dist <= maxDist; dist++) {
            BlockPos gap = from.m_7918_(dx * dist, 0, dz * dist);
            BlockPos landing = from.m_7918_(dx * (dist + 1), 0, dz * (dist + 1));

            // Gap must be air
            if (isSolid(lvl, gap) || isSolid(lvl, gap.m_7494_())) continue;

            // Landing must be air at feet
            if (isSolid(lvl, landing)) continue;

            // Check if there's a wall at head level
            boolean wallAtHead = isSolid(lvl, landing.m_7494_());
            boolean wallAbove = isSolid(lvl, landing.m_6630_(2));

            // Needs solid cells both one and two above the landing, which itself must be air.
            if (!wallAtHead || !wallAbove) continue;

            // Measure wall height
            double wallHeight = measureWallHeight(lvl, landing.m_7494_());

            Vec3 dir = new Vec3(dx, 0, dz).m_82541_();
            int gapDist = Math.min(dist + 1, 5);

            // The landing cell is passed both as the landing and as the wall position.
            return GapJumpContext.wall(landing, gapDist, landing, wallHeight, dir);
        }
        return null;
    }

    /**
     * Counts contiguous solid cells upward from base and stops at the first non-solid one, up to
     * 10.
     */
    private static double measureWallHeight(Level lvl, BlockPos base) {
        double height = 0;
        int maxHeight = 10;  // Max climb for wall detection
        for (int i = 0; i < maxHeight; i++) {
            if (!isSolid(lvl, base.m_6630_(i))) break;
            height = i + 1;
        }
        return height;
    }
}
