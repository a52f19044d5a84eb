/*
 * Finds a path over WalkabilityGraph edges with A*, limited to a cube around the start, a cap on
 * expanded nodes and a cap on CLIMB_UP edges per path. A SearchSession holds the open queue and
 * the best node per packed position, so one search can be advanced over several calls, each with a
 * node budget and an optional nanoTime deadline. The static search methods run a session to
 * completion in a single call and return the edge list only when the status is FOUND, otherwise an
 * empty list. A CostModifier can reweight each edge, and a NodePredicate can confine nodes to a
 * corridor.
 */
package com.weldalin.apexcore.ai;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class MacroAStar {

    /**
     * Half the side of the search cube, checked per axis against the start in outOfBounds.
     */
    static final int RADIUS_BLOCKS = 32;
    static final int MAX_NODES_EXPANDED = 512;
    /**
     * The limit on CLIMB_UP edges along any one path, tracked in each Node's climbCount.
     */
    static final int MAX_CLIMB_SEGMENTS = 4;
    /**
     * The literal 2.25 used in isGoal and in the constructor's start check equals this value
     * squared.
     */
    static final double GOAL_ARRIVE_DIST = 1.5;

    private MacroAStar() {}

    @FunctionalInterface
    public interface CostModifier {
        double modify(WalkabilityGraph.GraphEdge edge, BlockPos fromPos);
    }

    @FunctionalInterface
    public interface NodePredicate {
        boolean accept(BlockPos pos);
    }

    public enum SearchStatus {
        PENDING,
        FOUND,
        EXHAUSTED
    }

    public record SearchProgress(SearchStatus status, List<WalkabilityGraph.GraphEdge> edges, int expandedThisStep,
            int expandedTotal) {}

    public static List<WalkabilityGraph.GraphEdge> search(Mob mob, BlockPos start, BlockPos goal) {
        return search(mob, start, goal, RADIUS_BLOCKS, MAX_NODES_EXPANDED, MAX_CLIMB_SEGMENTS);
    }

    public static List<WalkabilityGraph.GraphEdge> search(Mob mob, BlockPos start, BlockPos goal, int radius,
            int maxNodes, int maxClimbs) {
        return search(mob, start, goal, radius, maxNodes, maxClimbs, null, null);
    }

    public static List<WalkabilityGraph.GraphEdge> search(Mob mob, BlockPos start, BlockPos goal, int radius,
            int maxNodes, int maxClimbs, CostModifier costMod, NodePredicate corridor) {
        SearchSession session = new SearchSession(mob, start, goal, radius, maxNodes, maxClimbs, costMod, corridor);
        // The budget equals the session's node cap and there is no deadline, so one advance ends
        // FOUND or EXHAUSTED and never PENDING.
        SearchProgress progress = session.advance(Math.max(1, maxNodes), Long.MAX_VALUE);
        return progress.status() == SearchStatus.FOUND ? progress.edges() : List.of();
    }

    public static final class SearchSession {
        private final Mob mob;
        private final BlockPos start;
        private final Vec3 goalCenter;
        private final int radius;
        private final int maxNodes;
        private final int maxClimbs;
        private final CostModifier costMod;
        private final NodePredicate corridor;
        private final TraversalQueryContext query;
        /**
         * Ordered by f only, so ties between equal f values have no fixed order.
         */
        private final PriorityQueue<Node> open = new PriorityQueue<>(java.util.Comparator.comparingDouble((Node n) -> n.f));
        /**
         * Maps a packed position to its cheapest known node. Queue entries that are no longer the
         * mapped node are stale and are skipped on poll.
         */
        private final Long2ObjectOpenHashMap<Node> bestByPos = new Long2ObjectOpenHashMap<>();
        private int expanded;
        private SearchStatus status = SearchStatus.PENDING;
        private List<WalkabilityGraph.GraphEdge> result = List.of();

        public SearchSession(Mob mob, BlockPos start, BlockPos goal, int radius, int maxNodes, int maxClimbs) {
            this(mob, start, goal, radius, maxNodes, maxClimbs, null, null);
        }

        public SearchSession(Mob mob, BlockPos start, BlockPos goal, int radius, int maxNodes, int maxClimbs,
                CostModifier costMod, NodePredicate corridor) {
            this.mob = mob;
            this.start = start;
            goalCenter = Vec3.m_82539_(goal);
            this.radius = Math.max(1, radius);
            this.maxNodes = Math.max(1, maxNodes);
            this.maxClimbs = Math.max(0, maxClimbs);
            this.costMod = costMod;
            this.corridor = corridor;
            query = new TraversalQueryContext(mob);
            // A start equal to or within 1.5 of the goal, or a goal outside the cube, ends the
            // search as EXHAUSTED with an empty result, so the static search returns an empty list
            // for it.
            if (start.equals(goal) || start.m_123331_(goal) < 2.25 || outOfBounds(goal, start, this.radius)) {
                status = SearchStatus.EXHAUSTED;
                return;
            }
            Node startNode = new Node(start, null, null, 0.0, heuristic(start, goalCenter), 0);
            open.add(startNode);
            bestByPos.put(start.m_121878_(), startNode);
        }

        public SearchProgress advance(int nodeBudget, long deadlineNanos) {
            if (status != SearchStatus.PENDING) {
                return new SearchProgress(status, result, 0, expanded);
            }
            // Called once at the start of each advance, so a session resumed on a later call
            // refreshes its query context before expanding.
            query.refreshForCurrentTick();
            int expandedThisStep = 0;
            int allowed = Math.max(0, nodeBudget);
            while (!open.isEmpty() && expanded < maxNodes && expandedThisStep < allowed
                    && (deadlineNanos == Long.MAX_VALUE || System.nanoTime() < deadlineNanos)) {
                Node current = open.poll();
                // Lazy deletion: a node replaced by a cheaper one for the same position is dropped
                // here, and it does not count toward expanded.
                if (bestByPos.get(current.pos.m_121878_()) != current) {
                    continue;
                }
                expanded++;
                expandedThisStep++;
                if (isGoal(current.pos, goalCenter)) {
                    result = List.copyOf(reconstructPath(current));
                    status = SearchStatus.FOUND;
                    break;
                }
                for (WalkabilityGraph.GraphEdge edge : WalkabilityGraph.neighbors(mob, current.pos, query)) {
                    int nextClimbs = current.climbCount + (edge.kind == WalkabilityGraph.EdgeKind.CLIMB_UP ? 1 : 0);
                    // Edges that would exceed the climb cap, leave the cube or fall outside the
                    // corridor are dropped before any cost is computed.
                    if (nextClimbs > maxClimbs || outOfBounds(edge.to, start, radius)
                            || (corridor != null && !corridor.accept(edge.to))) {
                        continue;
                    }
                    double modifiedCost = costMod == null ? edge.cost : costMod.modify(edge, current.pos);
                    double g = current.g + modifiedCost;
                    long nextKey = edge.to.m_121878_();
                    Node existing = bestByPos.get(nextKey);
                    // An equal cost does not replace the existing node, and a NaN cost fails the
                    // test and is dropped. For example, with existing.g = 5.0, a new g of 5.0 is
                    // rejected and 4.5 is accepted.
                    if (existing != null && !(g < existing.g)) {
                        continue;
                    }
                    Node next = new Node(edge.to, current, edge, g, heuristic(edge.to, goalCenter), nextClimbs);
                    open.add(next);
                    // Replacing the map entry makes the older queued node stale, so it is skipped
                    // when polled.
                    bestByPos.put(nextKey, next);
                }
            }
            // Running out of budget or time leaves the status PENDING. Only an empty queue or the
            // node cap makes it EXHAUSTED.
            if (status == SearchStatus.PENDING && (open.isEmpty() || expanded >= maxNodes)) {
                status = SearchStatus.EXHAUSTED;
            }
            return new SearchProgress(status, result, expandedThisStep, expanded);
        }

        public SearchStatus status() {
            return status;
        }

        public int expanded() {
            return expanded;
        }

        // Package-private accessor to the session's query context, for tests.
        TraversalQueryContext queryForTest() {
            return query;
        }
    }

    private static boolean isGoal(BlockPos pos, Vec3 goalCenter) {
        // Uses the same m_203193_ measure as heuristic, so a node counts as arrived once that
        // value is at most 2.25.
        return pos.m_203193_(goalCenter) <= 2.25;
    }

    private static boolean outOfBounds(BlockPos pos, BlockPos start, int radius) {
        return Math.abs(pos.m_123341_() - start.m_123341_()) > radius
                || Math.abs(pos.m_123342_() - start.m_123342_()) > radius
                || Math.abs(pos.m_123343_() - start.m_123343_()) > radius;
    }

    private static double heuristic(BlockPos pos, Vec3 goalCenter) {
        return pos.m_203193_(goalCenter);
    }

    private static List<WalkabilityGraph.GraphEdge> reconstructPath(Node node) {
        List<WalkabilityGraph.GraphEdge> path = new ArrayList<>();
        Node current = node;
        while (current != null && current.parent != null) {
            // Inserting at the front puts the edges in start-to-goal order. The loop stops at the
            // start node, whose edge and parent are null.
            path.add(0, current.edge);
            current = current.parent;
        }
        return path;
    }

    private static final class Node {
        final BlockPos pos;
        final Node parent;
        final WalkabilityGraph.GraphEdge edge;
        final double g;
        /**
         * Fixed at creation as g plus the heuristic, so a cheaper path to a position needs a new
         * Node rather than an update.
         */
        final double f;
        final int climbCount;

        Node(BlockPos pos, Node parent, WalkabilityGraph.GraphEdge edge, double g, double h, int climbCount) {
            this.pos = pos;
            this.parent = parent;
            this.edge = edge;
            this.g = g;
            this.f = g + h;
            this.climbCount = climbCount;
        }
    }
}
