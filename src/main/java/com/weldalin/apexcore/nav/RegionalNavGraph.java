/*
 * Holds one region's navigation graph as unmodifiable node and edge lists, built through Builder.
 * The constructor checks that node ids are unique and that every edge's endpoints exist. It then
 * indexes nodes by id and edges by source node, so node() and edgesFrom() are map lookups.
 * Insertion order is kept throughout, so nodes(), edges() and each edgesFrom() list follow the
 * order items were added.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RegionalNavGraph {
    private final UUID regionId;
    private final List<NavNode> nodes;
    private final List<NavEdge> edges;
    /**
     * Insertion-ordered, so iteration follows the order in which nodes were added.
     */
    private final Map<Integer, NavNode> nodesById;
    /**
     * Edges grouped by source node, each group in the order the edges were added; a node with no
     * outgoing edges has no key.
     */
    private final Map<Integer, List<NavEdge>> edgesByFromNode;

    private RegionalNavGraph(UUID regionId, List<NavNode> nodes, List<NavEdge> edges) {
        this.regionId = regionId;
        this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        this.edges = Collections.unmodifiableList(new ArrayList<>(edges));
        Map<Integer, NavNode> byId = new LinkedHashMap<>();
        for (NavNode node : nodes) {
            // put returns the earlier node when an id repeats, which aborts construction.
            if (byId.put(node.id(), node) != null) {
                throw new IllegalArgumentException("Duplicate nav node id: " + node.id());
            }
        }
        this.nodesById = Collections.unmodifiableMap(byId);
        Map<Integer, List<NavEdge>> byFrom = new LinkedHashMap<>();
        for (NavEdge edge : edges) {
            // An edge naming a node outside this graph aborts construction, so every edge endpoint
            // later resolves through node().
            if (!byId.containsKey(edge.fromNodeId())) {
                throw new IllegalArgumentException("Unknown nav edge source node id: " + edge.fromNodeId());
            }
            if (!byId.containsKey(edge.toNodeId())) {
                throw new IllegalArgumentException("Unknown nav edge target node id: " + edge.toNodeId());
            }
            byFrom.computeIfAbsent(edge.fromNodeId(), ignored -> new ArrayList<>()).add(edge);
        }
        Map<Integer, List<NavEdge>> immutableByFrom = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<NavEdge>> entry : byFrom.entrySet()) {
            immutableByFrom.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.edgesByFromNode = Collections.unmodifiableMap(immutableByFrom);
    }

    public static Builder builder(UUID regionId) {
        return new Builder(regionId);
    }

    public UUID regionId() {
        return regionId;
    }

    public List<NavNode> nodes() {
        return nodes;
    }

    public List<NavEdge> edges() {
        return edges;
    }

    /**
     * An unknown id and a node with no outgoing edges both give an empty list rather than an
     * exception.
     */
    public List<NavEdge> edgesFrom(int nodeId) {
        return edgesByFromNode.getOrDefault(nodeId, List.of());
    }

    /**
     * Throws IllegalArgumentException for an unknown id; RegionalCchIndex.route catches this to
     * reject bad start or target ids.
     */
    public NavNode node(int nodeId) {
        NavNode node = nodesById.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("Unknown nav node id: " + nodeId);
        }
        return node;
    }

    /**
     * Linear scan in node order that builds a new list on every call.
     */
    public List<NavNode> nodesOfKind(NavNode.Kind kind) {
        List<NavNode> matches = new ArrayList<>();
        for (NavNode node : nodes) {
            if (node.kind() == kind) {
                matches.add(node);
            }
        }
        return Collections.unmodifiableList(matches);
    }

    /**
     * Collects nodes and edges without checking them; duplicate ids and dangling edges surface
     * only in build(). A null region id is rejected as soon as the builder is created.
     */
    public static final class Builder {
        private final UUID regionId;
        private final List<NavNode> nodes = new ArrayList<>();
        private final List<NavEdge> edges = new ArrayList<>();

        private Builder(UUID regionId) {
            if (regionId == null) {
                throw new IllegalArgumentException("Region id is required");
            }
            this.regionId = regionId;
        }

        public Builder addNode(NavNode node) {
            this.nodes.add(node);
            return this;
        }

        public Builder addEdge(NavEdge edge) {
            this.edges.add(edge);
            return this;
        }

        public RegionalNavGraph build() {
            return new RegionalNavGraph(regionId, nodes, edges);
        }
    }
}
