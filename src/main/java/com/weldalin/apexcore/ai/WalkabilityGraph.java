package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.intent.GapCandidate;
import com.weldalin.apexcore.ai.intent.GapDetector;
import com.weldalin.apexcore.ai.intent.WindowCandidate;
import com.weldalin.apexcore.ai.intent.WindowDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Grid-cell adjacency for walks, discrete jumps, climbs, falls, and windows.
 */
public final class WalkabilityGraph {

    public enum EdgeKind { WALK, CLIMB_UP, FALL_DOWN, GAP_JUMP, WINDOW }

    public static final class GraphEdge {
        public final EdgeKind kind;
        public final BlockPos to;
        /** Relative traversal cost used by graph fallback search (scaled cell-step units). */
        public final double cost;

        public GraphEdge(EdgeKind kind, BlockPos to, double cost) {
            this.kind = kind;
            this.to = to;
            this.cost = cost;
        }
    }

    private static final int[][] CARDINAL = {
            { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }
    };

    private static final double WALK_FLAT = 1.0;
    private static final double WALK_STEP = 1.4;

    /** Per wall block cost for wall-climb traversal. */
    private static final double CLIMB_COST_PER_BLOCK = 0.1;
    /** Maximum drop height for FALL_DOWN edges. */
    private static final int MAX_FALL_BLOCKS = 3;
    /** Per fall cost in scaled cell-step units. */
    private static final double FALL_COST_PER_BLOCK = 0.8;

    private WalkabilityGraph() {
    }

    /**
     * @param mob for walkability checks
     * @param pos center block
     */
    public static List<GraphEdge> neighbors(Mob mob, BlockPos pos) {
        // Builds a fresh context per call, so cached results are shared only within this one call.
        return neighbors(mob, pos, new TraversalQueryContext(mob));
    }

    static List<GraphEdge> neighbors(Mob mob, BlockPos pos, TraversalQueryContext query) {
        List<GraphEdge> out = new ArrayList<>(8);
        for (int[] d : CARDINAL) {
            // Tries the same level first, then one lower, and keeps only the first walkable cell:
            // flat costs 1.0, stepping down 1.4.
            for (int dy = 0; dy >= -1; dy--) {
                BlockPos cand = pos.m_7918_(d[0], dy, d[1]);
                // A step down needs head room above the lower cell, as a step up does.
                if (isWalkable(mob, cand, query) && (dy == 0 || !isSolid(mob, cand.m_6630_(2), query))) {
                    out.add(new GraphEdge(EdgeKind.WALK, cand, dy == 0 ? WALK_FLAT : WALK_STEP));
                    break;
                }
            }
            BlockPos stepUp = pos.m_7918_(d[0], 1, d[1]);
            // A step-up edge can be added alongside the walk edge above, so one direction may
            // yield two WALK edges.
            if (isWalkable(mob, stepUp, query) && pos.m_123342_() < stepUp.m_123342_()
                    && !isSolid(mob, pos.m_6630_(2), query)) {
                out.add(new GraphEdge(EdgeKind.WALK, stepUp, WALK_STEP));
            }

            BlockPos forward = pos.m_7918_(d[0], 0, d[1]);
            // Climbs are considered only against a solid forward cell, or always when there is no
            // context. findClimbCandidate reads the level directly, bypassing the cache.
            if (query == null || query.isSolid(forward)) {
                ClimbCandidate cc = findClimbCandidate(mob, pos, d[0], d[1]);
                if (cc != null && isWalkable(mob, cc.landingCell, query)) {
                    out.add(new GraphEdge(
                            EdgeKind.CLIMB_UP,
                            cc.landingCell,
                            cc.wallHeight * CLIMB_COST_PER_BLOCK));
                }
            }

            // Runs in every direction; findFallCandidate rejects blocked neighbors itself.
            FallCandidate fc = findFallCandidate(mob, pos, d[0], d[1], query);
            if (fc != null && isWalkable(mob, fc.landingCell, query)) {
                out.add(new GraphEdge(
                        EdgeKind.FALL_DOWN,
                        fc.landingCell,
                        fc.dropHeight * FALL_COST_PER_BLOCK));
            }

            // Gap search is skipped unless the forward cell and the cells above and below it are
            // all non-solid.
            if (couldBeGap(query, forward)) {
                GapCandidate gc = findGapCandidate(mob, pos, d[0], d[1], query);
                // Landing cells from the detectors are rechecked through the same context before
                // an edge is added.
                if (gc != null && isWalkable(mob, gc.landingCell(), query)) {
                    out.add(new GraphEdge(EdgeKind.GAP_JUMP, gc.landingCell(), gc.cost()));
                }
            }

            WindowCandidate wc = findWindowCandidate(mob, pos, d[0], d[1], query);
            if (wc != null && isWalkable(mob, wc.landingCell(), query)) {
                out.add(new GraphEdge(EdgeKind.WINDOW, wc.landingCell(), wc.cost()));
            }
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // FALL_DOWN candidate
    // -------------------------------------------------------------------------

    /** A validated downward step: landing is walkable; drop is [1..MAX_FALL_BLOCKS]. */
    public static final class FallCandidate {
        public final BlockPos landingCell;
        /** Blocks dropped (1 = 1-block ledge, etc). */
        public final int dropHeight;

        public FallCandidate(BlockPos landingCell, int dropHeight) {
            this.landingCell = landingCell;
            this.dropHeight = dropHeight;
        }
    }

    /**
     * Looks in direction (dirX, dirZ) from {@code from} for a FALL_DOWN edge.
     *
     * <p>Returns the first walkable landing within [1..{@link #MAX_FALL_BLOCKS}] blocks
     * below the neighbor cell. Returns {@code null} if no cell qualifies.</p>
     *
     * @param from  source grid cell (ground level)
     * @param dirX  -1, 0, or +1
     * @param dirZ  -1, 0, or +1
     */
    private static FallCandidate findFallCandidate(Mob mob, BlockPos from,
                                                   int dirX, int dirZ,
                                                   TraversalQueryContext query) {
        if (mob == null || mob.m_9236_() == null) return null;

        BlockPos neighbor = from.m_7918_(dirX, 0, dirZ);
        // The neighbor and the cell beneath it must both be non-solid, or there is nothing to fall
        // into.
        if (isSolid(mob, neighbor, query) || isSolid(mob, neighbor.m_7495_(), query)) return null;

        // Returns the shallowest walkable landing; anything deeper than MAX_FALL_BLOCKS gives no
        // edge.
        for (int drop = 1; drop <= MAX_FALL_BLOCKS; drop++) {
            BlockPos landing = neighbor.m_6625_(drop);
            if (isWalkable(mob, landing, query)) {
                return new FallCandidate(landing, drop);
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // CLIMB_UP candidate
    // -------------------------------------------------------------------------

    /** A validated upward wall-climb: landing is the cell above the wall top. */
    public static final class ClimbCandidate {
        public final BlockPos landingCell;
        /** Number of wall blocks to climb (for cost calculation). */
        public final int wallHeight;

        public ClimbCandidate(BlockPos landingCell, int wallHeight) {
            this.landingCell = landingCell;
            this.wallHeight = wallHeight;
        }
    }

    /**
     * Looks one block in direction (dirX, dirZ) from {@code from} for a climbable wall,
     * measures its continuous height upward, and returns a candidate landing above
     * the wall top if the climb is feasible, or {@code null} otherwise.
     *
     * @param from  source grid cell (ground level)
     * @param dirX  -1, 0, or +1
     * @param dirZ  -1, 0, or +1
     */
    private static ClimbCandidate findClimbCandidate(Mob mob, BlockPos from, int dirX, int dirZ) {
        if (mob == null || mob.m_9236_() == null) return null;

        // One-block ray from the cell center toward the neighbor cell.
        Vec3 walkFrom = new Vec3(
                from.m_123341_() + 0.5,
                from.m_123342_() + 0.5,
                from.m_123343_() + 0.5
        );
        // The ray stays at the source cell's center height and spans exactly one block
        // horizontally.
        Vec3 walkTo = new Vec3(
                walkFrom.f_82479_ + dirX,
                walkFrom.f_82480_,
                walkFrom.f_82481_ + dirZ
        );

        // Reuse DdaVoxelLos to find climbable walls in the forward direction.
        Optional<BlockPos> wallOpt =
                DdaVoxelLos.firstClimbableWallBase(mob.m_9236_(), walkFrom, walkTo, mob);
        if (wallOpt.isEmpty()) return null;

        // Determine the wall's vertical extent (how many blocks tall it is).
        BlockPos wallTop = wallOpt.get();
        int wallTopY = wallTop.m_123342_();
        int wallBaseY = wallTopY;
        // Extends the wall upward while the block above has a non-empty shape; cells outside
        // the level have an empty shape, so the scan always ends.
        while (true) {
            BlockPos above = new BlockPos(wallTop.m_123341_(), wallTopY + 1, wallTop.m_123343_());
            if (mob.m_9236_().m_8055_(above).m_60812_(mob.m_9236_(), above).m_83281_()) {
                break; // air above = top of continuous wall
            }
            wallTopY++;
        }
        // Counts both ends. Example: top at 70, base at 68 gives height 3.
        int height = wallTopY - wallBaseY + 1;

        // Validate feasibility via ClimbFeasibilityChecker.
        BlockPos wallBase = new BlockPos(wallTop.m_123341_(), wallBaseY, wallTop.m_123343_());
        if (!ClimbFeasibilityChecker.isClimbFeasible(mob, wallBase, height)) return null;

        // Landing cell is one block above the wall top.
        BlockPos landing = new BlockPos(wallTop.m_123341_(), wallTopY + 1, wallTop.m_123343_());
        return new ClimbCandidate(landing, height);
    }

    static boolean isWalkable(Mob mob, BlockPos pos) {
        return isWalkable(mob, pos, null);
    }

    private static boolean isWalkable(Mob mob, BlockPos pos, TraversalQueryContext query) {
        if (mob == null || mob.m_9236_() == null) return false;
        if (query != null) return query.isWalkable(pos);
        return NodeRouter.isWalkable(mob, Vec3.m_82539_(pos));
    }

    /**
     * Unlike isWalkable, this has no null check on mob or level; callers check first.
     */
    private static boolean isSolid(Mob mob, BlockPos pos, TraversalQueryContext query) {
        if (query != null) return query.isSolid(pos);
        return !mob.m_9236_().m_8055_(pos).m_60812_(mob.m_9236_(), pos).m_83281_();
    }

    private static boolean couldBeGap(TraversalQueryContext query, BlockPos forward) {
        // Fast reject: if any forward cell is solid, skip gap work.
        return query == null
                || (!query.isSolid(forward)
                && !query.isSolid(forward.m_7494_())
                && !query.isSolid(forward.m_7495_()));
    }

    private static GapCandidate findGapCandidate(Mob mob, BlockPos from, int dirX, int dirZ,
                                                 TraversalQueryContext query) {
        return GapDetector.findGapJumpCandidate(mob, from, dirX, dirZ, query);
    }

    private static WindowCandidate findWindowCandidate(Mob mob, BlockPos from, int dirX, int dirZ,
                                                       TraversalQueryContext query) {
        return WindowDetector.findWindowCandidate(mob, from, dirX, dirZ, query);
    }
}
