package com.weldalin.apexcore.ai.intent;

import com.weldalin.apexcore.ai.JumpPointSearch;
import com.weldalin.apexcore.ai.MacroAStar;
import com.weldalin.apexcore.ai.WalkabilityGraph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Thin wrapper around JumpPointSearch / MacroAStar for intent-driven pathfinding.
 *
 * <p>Routes through JPS for open-terrain efficiency, falls back to corridor-constrained
 * MacroAStar for complex terrain. Role-aware cost modifiers applied via MacroAStar.CostModifier.
 */
public final class IntentAStar {

    /** Search radius for "close" targets (within this box, full A* is fine). */
    public static final int CLOSE_RADIUS = 32;
    /** Upper bound on the adaptive search radius. */
    public static final int MAX_RADIUS = 128;
    /** Max nodes expanded before terminating the search. */
    public static final int MAX_NODES = 512;
    /** Max portals allowed in the MacroAStar search. */
    public static final int MAX_PORTALS = 8;
    /** Half-width of the straight-line corridor for far targets. */
    public static final int CORRIDOR_HALF_WIDTH = 3;

    private IntentAStar() {}

    /** Funnel-style predicate: returns true to allow expansion to a node. */
    @FunctionalInterface
    public interface NodePredicate extends MacroAStar.NodePredicate {}

    /**
     * Search for a path from {@code start} to {@code goal} using JPS first,
     * falling back to corridor-constrained MacroAStar for complex terrain.
     *
     * @return edges in order from start to goal; null or empty means no path found
     */
    public static List<WalkabilityGraph.GraphEdge> search(Mob mob,
            BlockPos start,
            BlockPos goal,
            RoleAwareCostModel.Role role,
            IntentContext ctx) {
        // Compute adaptive radius based on straight-line distance
        int radius = adaptiveRadius(Vec3.m_82539_(start), Vec3.m_82539_(goal));

        // Try JPS first (efficient for open terrain)
        JumpPointSearch.JpsResult jpsResult = JumpPointSearch.search(mob, start, goal, radius);
        // Any non-empty JPS path is used as-is. MacroAStar runs only when JPS returns nothing.
        if (!jpsResult.path().isEmpty()) {
            // JPS succeeded — convert path to edges
            return pathToEdges(jpsResult.path());
        }

        // Fall back to MacroAStar with corridor constraint for complex terrain
        MacroAStar.NodePredicate corridor = (radius > CLOSE_RADIUS)
                ? buildCorridorPredicate(Vec3.m_82539_(start), Vec3.m_82539_(goal), CORRIDOR_HALF_WIDTH)
                : null;

        // The corridor applies only when the radius exceeds CLOSE_RADIUS. That happens for any
        // distance of 32 or more, which gives a radius of at least 40. A null corridor means no
        // pruning.
        MacroAStar.CostModifier costMod = (edge, from) -> RoleAwareCostModel.modifyCost(edge, mob, from, role, ctx);

        // Role cost modifiers affect only this path; JPS edges keep their plain costs.
        return MacroAStar.search(mob, start, goal, radius, MAX_NODES, MAX_PORTALS, costMod, corridor);
    }

    /**
     * A path of n positions yields n-1 edges. A path of 0 or 1 positions yields an empty list,
     * which selectPlanner treats as failure.
     */
    private static List<WalkabilityGraph.GraphEdge> pathToEdges(List<BlockPos> path) {
        List<WalkabilityGraph.GraphEdge> edges = new ArrayList<>();
        for (int i = 0; i < path.size() - 1; i++) {
            BlockPos from = path.get(i);
            BlockPos to = path.get(i + 1);
            int dy = to.m_123342_() - from.m_123342_();
            // Every segment is emitted as a WALK edge, whatever its height change
            WalkabilityGraph.EdgeKind kind = dy > 0 ? WalkabilityGraph.EdgeKind.WALK
                    : dy < 0 ? WalkabilityGraph.EdgeKind.WALK : WalkabilityGraph.EdgeKind.WALK;
            // Edge cost is never below 1.0.
            double cost = Math.max(1.0, Math.sqrt(from.m_123331_(to)));
            edges.add(new WalkabilityGraph.GraphEdge(kind, to, cost));
        }
        return edges;
    }

    /**
     * Adaptive radius based on straight-line distance between start and goal.
     * Short-to-medium distances use CLOSE_RADIUS, longer ones scale up to MAX_RADIUS.
     */
    public static int adaptiveRadius(Vec3 from, Vec3 to) {
        // Only X and Z count, so a height difference does not widen the radius.
        double dist = Math.hypot(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_);
        if (dist < CLOSE_RADIUS) {
            return CLOSE_RADIUS;
        }
        // The radius is the distance plus 8, rounded up and capped: 50 gives 58, 200 gives 128.
        return (int) Math.min(MAX_RADIUS, Math.ceil(dist + 8.0));
    }

    /**
     * Build a straight-line corridor predicate that accepts nodes within
     * {@code halfWidth} blocks of the start-to-goal line. Nodes outside the
     * corridor are pruned in MacroAStar.search via the NodePredicate hook.
     */
    public static MacroAStar.NodePredicate buildCorridorPredicate(Vec3 from, Vec3 to, int halfWidth) {
        // Direction vector from start to goal
        double lx = to.f_82479_ - from.f_82479_;
        double lz = to.f_82481_ - from.f_82481_;
        double lenSq = lx * lx + lz * lz;
        // A start and goal at the same X/Z spot give no line to measure against.
        if (lenSq < 1e-6) {
            // Zero-length corridor — accept everything
            return pos -> true;
        }
        // Compared squared to avoid a square root per node: a half-width of 3 gives 9.
        double halfWidthSq = (double) halfWidth * halfWidth;

        // Return predicate: node is OK if perpendicular distance from line <= halfWidth
        return pos -> {
            // Project pos onto the line from -> to
            double px = pos.m_123341_() + 0.5 - from.f_82479_;
            // The cell is measured at its X/Z centre (+0.5) relative to the start; Y is ignored.
            double pz = pos.m_123343_() + 0.5 - from.f_82481_;
            double t = (px * lx + pz * lz) / lenSq;
            // Clamp t to [0, 1] so we're projecting onto the segment, not the infinite line
            t = Math.max(0.0, Math.min(1.0, t));
            // Closest point on the segment
            double closestX = t * lx;
            double closestZ = t * lz;
            // Perpendicular distance squared
            double dx = px - closestX;
            double dz = pz - closestZ;
            // Example: with a line from (0,0) to (10,0) and a cell offset of (15,0), t clamps to 1
            // and the distance is 5. Its square, 25, exceeds 9, so the cell is pruned.
            return (dx * dx + dz * dz) <= halfWidthSq;
        };
    }
}
