/*
 * Builds and queries a shortcut-augmented routing index over one RegionalNavGraph. build turns
 * every graph edge into an original arc. It then visits nodes in contractionOrder and adds a
 * shortcut arc for each incoming/outgoing pair of original arcs through that node, within the
 * fan-out and total caps. route runs a best-first search from the start over all arcs, pricing
 * each arc lazily for the given MobTraversalProfile. reconstruct then walks the predecessor arcs
 * back, and expandArc unpacks shortcuts into original edges for the returned RegionalRoute. The
 * index cannot change after build; route keeps only per-call state.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;

public final class RegionalCchIndex {
    /**
     * Size caps: canBuild rejects graphs above the node and edge caps, and build stops creating
     * shortcuts once MAX_CCH_SHORTCUTS have been added.
     */
    public static final int MAX_CCH_NODES = 2048;
    public static final int MAX_CCH_EDGES = 16384;
    public static final int MAX_CCH_SHORTCUTS = 32768;

    private final RegionalNavGraph graph;
    /**
     * Arcs indexed by arc id. Ids 0 to edges-1 are the original edges in graph edge order, so an
     * original arc's id equals its edge index; shortcut ids follow after them.
     */
    private final List<Arc> arcs;
    /**
     * Outgoing arc ids per source node, with originals and shortcuts mixed; a node with no
     * outgoing arcs has no key.
     */
    private final Map<Integer, List<Integer>> outgoingArcIds;

    /**
     * Copies the arc list and every per-node list into unmodifiable ones, so the built index is
     * fixed.
     */
    private RegionalCchIndex(RegionalNavGraph graph, List<Arc> arcs, Map<Integer, List<Integer>> outgoingArcIds) {
        this.graph = graph;
        this.arcs = Collections.unmodifiableList(new ArrayList<>(arcs));
        Map<Integer, List<Integer>> immutableOutgoing = new HashMap<>();
        for (Map.Entry<Integer, List<Integer>> entry : outgoingArcIds.entrySet()) {
            immutableOutgoing.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.outgoingArcIds = Collections.unmodifiableMap(immutableOutgoing);
    }

    /**
     * A null graph returns false rather than throwing, and a graph with no nodes is rejected too.
     */
    public static boolean canBuild(RegionalNavGraph graph) {
        return graph != null
            && !graph.nodes().isEmpty()
            && graph.nodes().size() <= MAX_CCH_NODES
            && graph.edges().size() <= MAX_CCH_EDGES;
    }

    public static RegionalCchIndex build(RegionalNavGraph graph) {
        if (!canBuild(graph)) {
            throw new IllegalArgumentException("Regional graph is not suitable for CCH indexing");
        }
        // incomingOriginal and outgoingOriginal only ever receive original arc ids; shortcuts go
        // into outgoing alone. So every shortcut joins exactly two original arcs and unpacks in a
        // single level.
        List<Arc> arcs = new ArrayList<>();
        Map<Integer, List<Integer>> outgoing = new HashMap<>();
        Map<Integer, List<Integer>> incomingOriginal = new HashMap<>();
        Map<Integer, List<Integer>> outgoingOriginal = new HashMap<>();
        for (int edgeIndex = 0; edgeIndex < graph.edges().size(); edgeIndex++) {
            NavEdge edge = graph.edges().get(edgeIndex);
            int arcId = arcs.size();
            arcs.add(Arc.original(edge.fromNodeId(), edge.toNodeId(), edgeIndex));
            outgoing.computeIfAbsent(edge.fromNodeId(), ignored -> new ArrayList<>()).add(arcId);
            outgoingOriginal.computeIfAbsent(edge.fromNodeId(), ignored -> new ArrayList<>()).add(arcId);
            incomingOriginal.computeIfAbsent(edge.toNodeId(), ignored -> new ArrayList<>()).add(arcId);
        }
        int shortcutCount = 0;
        // Contracted nodes are not removed; shortcuts are only added on top. Each shortcut costs
        // the sum of its two arcs, so searching with them yields the same best costs as searching
        // the original edges alone.
        for (NavNode contracted : contractionOrder(graph, incomingOriginal, outgoingOriginal)) {
            List<Integer> incoming = incomingOriginal.getOrDefault(contracted.id(), List.of());
            List<Integer> out = outgoingOriginal.getOrDefault(contracted.id(), List.of());
            // Fan-out guard: 8 incoming and 8 outgoing arcs (64) are combined, while 8 incoming
            // and 9 outgoing (72) leave the node without shortcuts.
            if (incoming.size() * out.size() > 64) {
                continue;
            }
            for (int inId : incoming) {
                Arc in = arcs.get(inId);
                for (int outId : out) {
                    Arc next = arcs.get(outId);
                    // Skips u->v->u pairs, which would only produce an arc from a node back to
                    // itself.
                    if (in.fromNodeId() == next.toNodeId()) {
                        continue;
                    }
                    // When the cap is reached, build returns at once with the shortcuts made so
                    // far; all original arcs are already in place.
                    if (shortcutCount >= MAX_CCH_SHORTCUTS) {
                        return new RegionalCchIndex(graph, arcs, outgoing);
                    }
                    int arcId = arcs.size();
                    arcs.add(Arc.shortcut(in.fromNodeId(), next.toNodeId(), inId, outId));
                    // There is no check for an existing arc between the same two nodes, so
                    // parallel arcs can appear; the search keeps whichever is cheaper.
                    outgoing.computeIfAbsent(in.fromNodeId(), ignored -> new ArrayList<>()).add(arcId);
                    shortcutCount++;
                }
            }
        }
        return new RegionalCchIndex(graph, arcs, outgoing);
    }

    /**
     * Returns empty in four cases: a null profile, an unknown start or target id, an unreachable
     * target, or more than 40,000 expansions.
     */
    public Optional<RegionalRoute> route(int startNodeId, int targetNodeId, MobTraversalProfile profile) {
        if (profile == null) {
            return Optional.empty();
        }
        try {
            graph.node(startNodeId);
            graph.node(targetNodeId);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        if (startNodeId == targetNodeId) {
            return Optional.of(new RegionalRoute(graph.regionId(), List.of(graph.node(startNodeId)), List.of(), 0.0D));
        }
        Map<Integer, Double> bestCost = new HashMap<>();
        Map<Integer, Integer> previousArc = new HashMap<>();
        PriorityQueue<SearchState> open = new PriorityQueue<>(Comparator.comparingDouble(SearchState::cost));
        // Per-query memo, with NaN meaning not yet computed, because arc costs depend on the
        // profile passed to this call.
        double[] costMemo = new double[arcs.size()];
        Arrays.fill(costMemo, Double.NaN);
        bestCost.put(startNodeId, 0.0D);
        open.add(new SearchState(startNodeId, 0.0D));
        int expansions = 0;
        while (!open.isEmpty()) {
            SearchState current = open.poll();
            double known = bestCost.getOrDefault(current.nodeId(), Double.POSITIVE_INFINITY);
            // Lazy deletion: a node can be queued several times, and entries costlier than its
            // current best are stale and skipped.
            if (current.cost() > known) {
                continue;
            }
            // Stops once the target is polled; bestCost still holds the cost it was polled with.
            if (current.nodeId() == targetNodeId) {
                break;
            }
            // Only non-stale entries count; past 40,000 the query gives up and returns empty even
            // if a route exists.
            if (++expansions > 40_000) {
                return Optional.empty();
            }
            for (int arcId : outgoingArcIds.getOrDefault(current.nodeId(), List.of())) {
                Arc arc = arcs.get(arcId);
                double arcCost = arcCost(arcId, profile, costMemo);
                if (!Double.isFinite(arcCost)) {
                    continue;
                }
                double nextCost = current.cost() + arcCost;
                // Strict less-than, so on equal costs the first arc that reached a node stays its
                // predecessor.
                if (nextCost < bestCost.getOrDefault(arc.toNodeId(), Double.POSITIVE_INFINITY)) {
                    bestCost.put(arc.toNodeId(), nextCost);
                    previousArc.put(arc.toNodeId(), arcId);
                    open.add(new SearchState(arc.toNodeId(), nextCost));
                }
            }
        }
        // null means no arc ever reached the target.
        Double totalCost = bestCost.get(targetNodeId);
        if (totalCost == null) {
            return Optional.empty();
        }
        return Optional.of(reconstruct(startNodeId, targetNodeId, previousArc, totalCost));
    }

    /**
     * Shortcuts are the arcs whose originalEdgeIndex is negative.
     */
    int shortcutCountForTest() {
        int count = 0;
        for (Arc arc : arcs) {
            if (arc.originalEdgeIndex() < 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Follows previousArc from the target back to the start, reverses the arc ids, and unpacks
     * shortcuts into original edge indexes. Example: arc start->A (edge 3) then a shortcut A->T
     * over edges 5 and 7 give edges [3, 5, 7] and nodes start, to(3), to(5), to(7).
     */
    private RegionalRoute reconstruct(int startNodeId, int targetNodeId, Map<Integer, Integer> previousArc, double totalCost) {
        List<Integer> routeArcIds = new ArrayList<>();
        for (int cursor = targetNodeId; cursor != startNodeId;) {
            Integer arcId = previousArc.get(cursor);
            // A broken predecessor chain throws instead of producing a partial route.
            if (arcId == null) {
                throw new IllegalStateException("Missing predecessor for CCH route");
            }
            routeArcIds.add(arcId);
            cursor = arcs.get(arcId).fromNodeId();
        }
        Collections.reverse(routeArcIds);
        List<Integer> originalEdgeIndexes = new ArrayList<>();
        for (int arcId : routeArcIds) {
            expandArc(arcId, originalEdgeIndexes);
        }
        List<NavEdge> routeEdges = new ArrayList<>();
        List<NavNode> routeNodes = new ArrayList<>();
        routeNodes.add(graph.node(startNodeId));
        for (int edgeIndex : originalEdgeIndexes) {
            NavEdge edge = graph.edges().get(edgeIndex);
            routeEdges.add(edge);
            routeNodes.add(graph.node(edge.toNodeId()));
        }
        return new RegionalRoute(graph.regionId(), routeNodes, routeEdges, totalCost);
    }

    /**
     * Expanding the left child before the right keeps edges in travel order; recursion ends at an
     * original arc.
     */
    private void expandArc(int arcId, List<Integer> originalEdgeIndexes) {
        Arc arc = arcs.get(arcId);
        if (arc.originalEdgeIndex() >= 0) {
            originalEdgeIndexes.add(arc.originalEdgeIndex());
            return;
        }
        expandArc(arc.leftChildArcId(), originalEdgeIndexes);
        expandArc(arc.rightChildArcId(), originalEdgeIndexes);
    }

    /**
     * An original arc costs RegionalRoutePlanner.edgeCost when the profile allows its edge, else
     * positive infinity. A shortcut costs the sum of its children, or infinity if either child is
     * infinite, so one forbidden edge blocks the whole shortcut. Infinite results are memoized as
     * well, so a forbidden edge is checked once per query.
     */
    private double arcCost(int arcId, MobTraversalProfile profile, double[] memo) {
        double cached = memo[arcId];
        if (!Double.isNaN(cached)) {
            return cached;
        }
        Arc arc = arcs.get(arcId);
        double cost;
        if (arc.originalEdgeIndex() >= 0) {
            NavEdge edge = graph.edges().get(arc.originalEdgeIndex());
            cost = profile.allows(edge) ? RegionalRoutePlanner.edgeCost(graph, edge) : Double.POSITIVE_INFINITY;
        } else {
            double left = arcCost(arc.leftChildArcId(), profile, memo);
            double right = arcCost(arc.rightChildArcId(), profile, memo);
            cost = Double.isFinite(left) && Double.isFinite(right) ? left + right : Double.POSITIVE_INFINITY;
        }
        memo[arcId] = cost;
        return cost;
    }

    /**
     * Sorts by original in-degree plus out-degree, lowest first, with ties broken by the smaller
     * id. For example, a node with 1 in and 1 out (2) precedes one with 3. Degrees are taken
     * before any shortcut exists and are not updated.
     */
    private static List<NavNode> contractionOrder(
        RegionalNavGraph graph,
        Map<Integer, List<Integer>> incoming,
        Map<Integer, List<Integer>> outgoing
    ) {
        List<NavNode> nodes = new ArrayList<>(graph.nodes());
        nodes.sort(Comparator
            .comparingInt((NavNode node) -> incoming.getOrDefault(node.id(), List.of()).size()
                + outgoing.getOrDefault(node.id(), List.of()).size())
            .thenComparingInt(NavNode::id));
        return nodes;
    }

    /**
     * Queue entry holding a node and the cost it was reached with; it becomes stale once a cheaper
     * cost is recorded.
     */
    private record SearchState(int nodeId, double cost) {
    }

    /**
     * An original arc has a non-negative originalEdgeIndex and children of -1. A shortcut has
     * originalEdgeIndex -1 and the ids of the two arcs whose path it stands for.
     */
    private record Arc(int fromNodeId, int toNodeId, int originalEdgeIndex, int leftChildArcId, int rightChildArcId) {
        private static Arc original(int fromNodeId, int toNodeId, int originalEdgeIndex) {
            return new Arc(fromNodeId, toNodeId, originalEdgeIndex, -1, -1);
        }

        private static Arc shortcut(int fromNodeId, int toNodeId, int leftChildArcId, int rightChildArcId) {
            return new Arc(fromNodeId, toNodeId, -1, leftChildArcId, rightChildArcId);
        }
    }
}
