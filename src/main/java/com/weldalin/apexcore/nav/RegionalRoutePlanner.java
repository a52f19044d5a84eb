package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Registered regional graphs per dimension and routing over them. Graphs within the CCH caps are
 * routed through a RegionalCchIndex built on first use; larger ones by a plain Dijkstra search.
 */
public final class RegionalRoutePlanner {
    /** Start and target must lie within 8 blocks of a graph node. */
    private static final double MAX_SNAP_DISTANCE_SQ = 8.0D * 8.0D;
    private static final int MAX_EXPANSIONS = 40_000;
    private static final Map<String, Map<UUID, Registered>> GRAPHS = new LinkedHashMap<>();

    private RegionalRoutePlanner() {
    }

    /** A new graph for a region replaces the old one and its index. */
    public static synchronized void registerGraph(String dimensionKey, RegionalNavGraph graph) {
        if (dimensionKey == null || graph == null) return;
        GRAPHS.computeIfAbsent(dimensionKey, ignored -> new LinkedHashMap<>()).put(graph.regionId(), new Registered(graph));
    }

    public static synchronized Optional<RegionalNavGraph> graphForRegion(String dimensionKey, UUID regionId) {
        Registered entry = GRAPHS.getOrDefault(dimensionKey, Map.of()).get(regionId);
        return entry == null ? Optional.empty() : Optional.of(entry.graph);
    }

    public static synchronized Collection<RegionalNavGraph> graphsForDimension(String dimensionKey) {
        List<RegionalNavGraph> out = new ArrayList<>();
        GRAPHS.getOrDefault(dimensionKey, Map.of()).values().forEach(entry -> out.add(entry.graph));
        return Collections.unmodifiableList(out);
    }

    static synchronized void clear() {
        GRAPHS.clear();
    }

    /**
     * Straight distance between the edge's nodes, at least 0.001, plus any positive hazard
     * penalty, the same cost MacroPathPlanner gives the resulting segment.
     */
    public static double edgeCost(RegionalNavGraph graph, NavEdge edge) {
        NavNode from = graph.node(edge.fromNodeId());
        NavNode to = graph.node(edge.toNodeId());
        double dx = from.x() - to.x();
        double dy = from.y() - to.y();
        double dz = from.z() - to.z();
        return Math.max(0.001D, Math.sqrt(dx * dx + dy * dy + dz * dz)) + Math.max(0.0D, edge.hazardPenalty());
    }

    /**
     * Routes inside the first graph of the dimension (in registration order) that has nodes near
     * both ends and a path the profile allows. Routes never cross from one region into another.
     */
    public static Optional<RegionalRoute> routeRegisteredGraph(String dimensionKey, Vec3 from, Vec3 to,
                                                               MobTraversalProfile profile) {
        if (dimensionKey == null || from == null || to == null || profile == null) return Optional.empty();
        List<Registered> candidates;
        synchronized (RegionalRoutePlanner.class) {
            candidates = new ArrayList<>(GRAPHS.getOrDefault(dimensionKey, Map.of()).values());
        }
        for (Registered entry : candidates) {
            NavNode start = nearest(entry.graph, from);
            NavNode goal = start == null ? null : nearest(entry.graph, to);
            if (goal == null) continue;
            RegionalCchIndex index = entry.index();
            Optional<RegionalRoute> route = index != null
                    ? index.route(start.id(), goal.id(), profile)
                    : search(entry.graph, start.id(), goal.id(), profile);
            if (route.isPresent()) return route;
        }
        return Optional.empty();
    }

    private static NavNode nearest(RegionalNavGraph graph, Vec3 pos) {
        NavNode best = null;
        double bestDistance = MAX_SNAP_DISTANCE_SQ;
        for (NavNode node : graph.nodes()) {
            double dx = node.x() + 0.5D - pos.f_82479_;
            double dy = node.y() - pos.f_82480_;
            double dz = node.z() + 0.5D - pos.f_82481_;
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance <= bestDistance) {
                best = node;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Dijkstra over the graph's own edges for graphs too large for a CCH index. */
    private static Optional<RegionalRoute> search(RegionalNavGraph graph, int start, int goal, MobTraversalProfile profile) {
        Map<Integer, Double> best = new HashMap<>();
        Map<Integer, NavEdge> via = new HashMap<>();
        PriorityQueue<double[]> open = new PriorityQueue<>(Comparator.comparingDouble((double[] state) -> state[1]));
        best.put(start, 0.0D);
        open.add(new double[]{start, 0.0D});
        int expansions = 0;
        while (!open.isEmpty()) {
            double[] current = open.poll();
            int node = (int) current[0];
            if (current[1] > best.getOrDefault(node, Double.POSITIVE_INFINITY)) continue;
            if (node == goal) break;
            if (++expansions > MAX_EXPANSIONS) return Optional.empty();
            for (NavEdge edge : graph.edgesFrom(node)) {
                if (!profile.allows(edge)) continue;
                double cost = current[1] + edgeCost(graph, edge);
                if (cost < best.getOrDefault(edge.toNodeId(), Double.POSITIVE_INFINITY)) {
                    best.put(edge.toNodeId(), cost);
                    via.put(edge.toNodeId(), edge);
                    open.add(new double[]{edge.toNodeId(), cost});
                }
            }
        }
        Double total = best.get(goal);
        if (total == null) return Optional.empty();
        List<NavEdge> edges = new ArrayList<>();
        for (int cursor = goal; cursor != start; cursor = via.get(cursor).fromNodeId()) edges.add(via.get(cursor));
        Collections.reverse(edges);
        List<NavNode> nodes = new ArrayList<>();
        nodes.add(graph.node(start));
        edges.forEach(edge -> nodes.add(graph.node(edge.toNodeId())));
        return Optional.of(new RegionalRoute(graph.regionId(), nodes, edges, total));
    }

    private static final class Registered {
        private final RegionalNavGraph graph;
        private RegionalCchIndex index;
        private boolean indexTried;

        private Registered(RegionalNavGraph graph) {
            this.graph = graph;
        }

        /** Built once, on the first route through this graph; null when the graph is over the caps. */
        private synchronized RegionalCchIndex index() {
            if (!indexTried) {
                indexTried = true;
                if (RegionalCchIndex.canBuild(graph)) index = RegionalCchIndex.build(graph);
            }
            return index;
        }
    }
}
