/*
 * Holds the result of a regional path search: the nodes in travel order, the edges between
 * consecutive nodes, and the total cost. The canonical constructor copies both lists into
 * unmodifiable ones and enforces the node/edge count rule.
 */
package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public record RegionalRoute(
    UUID regionId,
    List<NavNode> nodes,
    List<NavEdge> edges,
    double totalCost
) {
    public RegionalRoute(List<NavNode> nodes, List<NavEdge> edges, double totalCost) {
        // Leaves regionId null for routes not tied to a region.
        this(null, nodes, edges, totalCost);
    }

    public RegionalRoute {
        nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        edges = Collections.unmodifiableList(new ArrayList<>(edges));
        // Negative costs are clamped, so -2.5 becomes 0.0.
        totalCost = Math.max(0.0D, totalCost);
        // A route with edges needs exactly one more node than edges. A route with no edges, such
        // as the one-node route for start equal to target, skips the check.
        if (!edges.isEmpty() && nodes.size() != edges.size() + 1) {
            throw new IllegalArgumentException("Route nodes must contain one more entry than route edges");
        }
    }
}
