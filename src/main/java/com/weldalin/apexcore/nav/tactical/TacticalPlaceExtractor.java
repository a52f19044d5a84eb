/*
 * Finds sniper nests, chokepoints and defensible rooms in one region by scoring each walkable nav
 * node against block data from the semantic snapshot and the links between nodes. The walkable
 * nodes are first sorted and capped, and an adjacency map is built over just those nodes, because
 * every later step reads it. Each node is scored for all three types in turn, and each failed
 * check adds to a count keyed by its reason. The accepted nodes are grouped into connected
 * clusters, and each cluster becomes a TacticalPlace with bounds, centroid, entrances and
 * evidence. All helpers are static and keep no state between calls.
 */
package com.weldalin.apexcore.nav.tactical;

import com.weldalin.apexcore.nav.NavEdge;
import com.weldalin.apexcore.nav.NavNode;
import com.weldalin.apexcore.nav.NavRegion;
import com.weldalin.apexcore.nav.RegionalNavGraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Deterministic, stateless doctrine extractor.  Candidate order, clustering,
 * and ties all use total orders over persisted graph identifiers.
 */
public final class TacticalPlaceExtractor {

    /**
     * Rays are spread evenly at 22.5 degree steps, and a run of four of them forms the quarter arc
     * used to pick a firing direction.
     */
    private static final int SIGHT_RAYS = 16;
    /**
     * Each sight ray probes at most this many cells, and every sight ray is measured against it
     * when normalised.
     */
    private static final int SIGHT_DISTANCE = 48;
    /**
     * The cap applies after sorting by x, then y, then z, so the nodes beyond it in that order are
     * dropped from every later step.
     */
    private static final int MAX_CANDIDATE_NODES = 65_536;

    /**
     * Checks the inputs, scores every kept node, clusters the accepted nodes into places and packs
     * them with their diagnostics into an atlas.
     */
    public TacticalPlaceAtlas extract(NavRegion region,
                                      RegionalSemanticSnapshot snapshot,
                                      RegionalNavGraph graph) {
        if (region == null || snapshot == null || graph == null) {
            throw new IllegalArgumentException("Region, semantic snapshot, and graph are required");
        }
        // The region id must match across all three inputs, because node coordinates are tested
        // against the snapshot's blocks.
        if (!region.id().equals(snapshot.regionId()) || !region.id().equals(graph.regionId())) {
            throw new IllegalArgumentException("Tactical extraction inputs belong to different regions");
        }
        List<NavNode> nodes = graph.nodes().stream()
                .filter(node -> node.kind() == NavNode.Kind.WALKABLE_SAMPLE)
                .sorted(Comparator.comparingInt(NavNode::x).thenComparingInt(NavNode::y).thenComparingInt(NavNode::z))
                .limit(MAX_CANDIDATE_NODES)
                .toList();
        Map<Integer, NavNode> byId = new LinkedHashMap<>();
        nodes.forEach(node -> byId.put(node.id(), node));
        // Only edges whose two ends are both kept walkable nodes appear here, so a link to any
        // other node kind or to a node past the cap adds no degree.
        Map<Integer, Set<Integer>> adjacency = adjacency(graph, byId.keySet());

        // Rejection counts are keyed by type and reason, such as "sniper.short_sight", and keep
        // the order in which each key first appeared.
        Map<String, Integer> rejected = new LinkedHashMap<>();
        List<ScoredNode> sniper = new ArrayList<>();
        List<ScoredNode> choke = new ArrayList<>();
        Set<Integer> roomCandidates = new LinkedHashSet<>();
        // Each node is judged on its own for all three types, so one node can count toward a
        // sniper nest, a chokepoint and a room all at once.
        for (NavNode node : nodes) {
            SniperScore sniperScore = sniperScore(node, nodes, adjacency, snapshot);
            if (sniperScore.accepted()) {
                sniper.add(new ScoredNode(node.id(), sniperScore.score(), Map.of(
                        "sight", sniperScore.sight(),
                        "elevation", sniperScore.elevation(),
                        "cover", sniperScore.cover(),
                        "egress", sniperScore.egress())));
            } else {
                increment(rejected, "sniper." + sniperScore.rejection());
            }
            ChokeScore chokeScore = chokeScore(node, byId, adjacency);
            if (chokeScore.accepted()) {
                choke.add(new ScoredNode(node.id(), chokeScore.score(), Map.of(
                        "width", 1.0,
                        "routeConcentration", chokeScore.routeConcentration(),
                        "connectivityLoss", chokeScore.connectivityLoss())));
            } else {
                increment(rejected, "choke." + chokeScore.rejection());
            }
            // Room nodes are only collected at this stage; size, entrances and score are judged
            // per cluster in extractRooms.
            if (roomCandidate(node, snapshot)) roomCandidates.add(node.id());
            else increment(rejected, "room.not_enclosed");
        }

        List<TacticalPlace> places = new ArrayList<>();
        places.addAll(clusterScored(region, TacticalPlaceType.SNIPER_NEST, sniper, byId, adjacency));
        places.addAll(clusterScored(region, TacticalPlaceType.CHOKEPOINT, choke, byId, adjacency));
        places.addAll(extractRooms(region, roomCandidates, byId, adjacency, snapshot, rejected));
        // Places are sorted by type name and then by id string, so the list order does not depend
        // on the order in which the clusters were found.
        places.sort(Comparator.comparing((TacticalPlace place) -> place.type().name())
                .thenComparing(place -> place.id().toString()));
        // Three evaluations are counted per node, so 100 kept nodes report 300 examined.
        int examined = nodes.size() * 3;
        return new TacticalPlaceAtlas(1,
                region.id(), snapshot.contentHash(), places,
                new TacticalExtractionDiagnostics(examined, places.size(), rejected));
    }

    /**
     * Returns a rejection at the first failed gate in this order: sight arc, overall sight, cover,
     * egress and final score.
     */
    private static SniperScore sniperScore(NavNode node, List<NavNode> nodes,
                                           Map<Integer, Set<Integer>> adjacency,
                                           RegionalSemanticSnapshot snapshot) {
        double[] distances = new double[SIGHT_RAYS];
        for (int ray = 0; ray < SIGHT_RAYS; ray++) {
            double angle = 2.0 * Math.PI * ray / SIGHT_RAYS;
            // Rays start at y + 1, one cell above the node.
            distances[ray] = clearDistance(snapshot, node.x(), node.y() + 1, node.z(), angle, SIGHT_DISTANCE);
        }
        int bestArc = 0;
        double bestArcMean = -1.0;
        // The window wraps with modulo, so start 14 covers rays 14, 15, 0 and 1. The strict
        // comparison keeps the earliest start when two arcs tie.
        for (int start = 0; start < SIGHT_RAYS; start++) {
            double total = 0.0;
            for (int offset = 0; offset < SIGHT_RAYS / 4; offset++) {
                total += distances[(start + offset) % SIGHT_RAYS];
            }
            double mean = total / (SIGHT_RAYS / 4);
            if (mean > bestArcMean) {
                bestArcMean = mean;
                bestArc = start;
            }
        }
        // The best arc must average at least half of SIGHT_DISTANCE, which is 24 of 48 cells.
        if (bestArcMean < 24.0) return SniperScore.rejected("short_sight");
        double sight = 0.0;
        // Sight is the mean of the normalised ray lengths, so rays that all reach 24 cells give
        // 0.5.
        for (double distance : distances) sight += Math.min(distance, SIGHT_DISTANCE) / SIGHT_DISTANCE;
        sight /= SIGHT_RAYS;
        if (sight < 0.45) return SniperScore.rejected("low_sight");

        // The square covers 16 cells on x and z and includes the node itself, so its own height is
        // always in the sample.
        List<Integer> nearbyY = nodes.stream()
                .filter(other -> Math.abs(other.x() - node.x()) <= 16 && Math.abs(other.z() - node.z()) <= 16)
                .map(NavNode::y)
                .sorted()
                .toList();
        // For an even count, index size/2 takes the upper of the two middle heights.
        double medianY = nearbyY.isEmpty() ? node.y() : nearbyY.get(nearbyY.size() / 2);
        // A node 4 blocks above the median scores 0.5, one 8 or more above scores 1.0, and one at
        // or below it scores 0.
        double elevation = clamp01((node.y() - medianY) / 8.0);

        // Centre of the best four-ray arc.
        double firingAngle = 2.0 * Math.PI * (bestArc + 1.5) / SIGHT_RAYS;
        // Cover probes behind and to both sides of the firing direction, each two cells out, and
        // each blocked side adds one third.
        double cover = 0.0;
        for (double angle : new double[]{firingAngle + Math.PI, firingAngle + Math.PI / 2, firingAngle - Math.PI / 2}) {
            // A result below 2.0 means the first or the second cell on that side was opaque or
            // outside the snapshot.
            if (clearDistance(snapshot, node.x(), node.y() + 1, node.z(), angle, 2) < 2.0) cover += 1.0 / 3.0;
        }
        // The epsilon stops rounding in the thirds from rejecting a node that has exactly one
        // covered side.
        if (cover + 1.0e-9 < 1.0 / 3.0) return SniperScore.rejected("no_cover");

        int degree = adjacency.getOrDefault(node.id(), Set.of()).size();
        // Degree 1 gives 0.5 and degree 2 or more gives 1.0, so only isolated nodes are rejected.
        double egress = Math.min(1.0, degree / 2.0);
        if (egress < 0.5) return SniperScore.rejected("no_egress");
        // The weights sum to 1. Sight 0.6, elevation 0.5, cover 2/3 and egress 1 give 0.21 + 0.125
        // + 0.167 + 0.15 = 0.65, which passes.
        double score = 0.35 * sight + 0.25 * elevation + 0.25 * cover + 0.15 * egress;
        if (score < 0.55) return SniperScore.rejected("low_score");
        return new SniperScore(true, score, sight, elevation, cover, egress, "");
    }

    /**
     * Accepts only nodes with exactly two links, where each link leads on to at least eight
     * further nodes.
     */
    private static ChokeScore chokeScore(NavNode node,
                                         Map<Integer, NavNode> byId,
                                         Map<Integer, Set<Integer>> adjacency) {
        Set<Integer> neighbors = adjacency.getOrDefault(node.id(), Set.of());
        if (neighbors.size() != 2) return ChokeScore.rejected("degree");
        // Branch order follows the order in which the edges were added to the adjacency set.
        List<Integer> branches = new ArrayList<>(neighbors);
        // Each search treats this node as blocked, so it counts only what can be reached through
        // one neighbour without passing back through here.
        int firstReach = boundedBranchSize(branches.get(0), node.id(), adjacency, 8);
        int secondReach = boundedBranchSize(branches.get(1), node.id(), adjacency, 8);
        if (firstReach < 8 || secondReach < 8) return ChokeScore.rejected("dead_end");
        NavNode first = byId.get(branches.get(0));
        NavNode second = byId.get(branches.get(1));
        if (first == null || second == null) return ChokeScore.rejected("missing_neighbor");
        // This is the horizontal dot product of the two neighbour offsets. A negative value means
        // the neighbours lie on opposite sides, as in a straight passage.
        int dot = (first.x() - node.x()) * (second.x() - node.x())
                + (first.z() - node.z()) * (second.z() - node.z());
        double routeConcentration = dot < 0 ? 1.0 : 0.5;
        double connectivityLoss = 1.0;
        // With connectivityLoss fixed at 1.0, the score is 1.0 for a straight passage and 0.80
        // otherwise, so both clear the 0.55 threshold.
        double score = 0.35 + 0.40 * routeConcentration + 0.25 * connectivityLoss;
        if (routeConcentration < 0.4 || connectivityLoss < 0.25 || score < 0.55) {
            return ChokeScore.rejected("low_score");
        }
        return new ChokeScore(true, score, routeConcentration, connectivityLoss, "");
    }

    /**
     * A room cell needs an opaque block two to four cells overhead, and walls within six cells on
     * at least three of the four cardinal directions.
     */
    private static boolean roomCandidate(NavNode node, RegionalSemanticSnapshot snapshot) {
        boolean ceiling = false;
        for (int dy = 2; dy <= 4; dy++) {
            int y = node.y() + dy;
            if (snapshot.contains(node.x(), y, node.z()) && snapshot.isOpaque(node.x(), y, node.z())) {
                ceiling = true;
                break;
            }
        }
        if (!ceiling) return false;
        int walls = 0;
        for (double angle : new double[]{0.0, Math.PI / 2, Math.PI, Math.PI * 1.5}) {
            // A result below 6.0 means an opaque block or the snapshot edge came before the sixth
            // step.
            if (clearDistance(snapshot, node.x(), node.y() + 1, node.z(), angle, 6) < 6.0) walls++;
        }
        return walls >= 3;
    }

    /**
     * Clusters of connected room candidates are filtered by size and entrance count, then scored.
     * Each failure is counted under its own room reason.
     */
    private static List<TacticalPlace> extractRooms(NavRegion region,
                                                    Set<Integer> candidates,
                                                    Map<Integer, NavNode> byId,
                                                    Map<Integer, Set<Integer>> adjacency,
                                                    RegionalSemanticSnapshot snapshot,
                                                    Map<String, Integer> rejected) {
        List<TacticalPlace> out = new ArrayList<>();
        for (Set<Integer> cluster : clusters(candidates, adjacency)) {
            if (cluster.size() < 6 || cluster.size() > 64) {
                increment(rejected, "room.size");
                continue;
            }
            // Entrances are the kept nodes next to the cluster that are not in it, so they are
            // nodes that failed the room test.
            Set<Integer> entrances = boundaryNeighbors(cluster, adjacency);
            if (entrances.isEmpty() || entrances.size() > 3) {
                increment(rejected, "room.entrances");
                continue;
            }
            // Every member already passed the three-wall test, and wallFraction uses the same
            // probes, so each member adds 0.75 or 1.0.
            double enclosure = cluster.stream()
                    .map(byId::get).filter(Objects::nonNull)
                    .mapToDouble(node -> wallFraction(node, snapshot))
                    .average().orElse(0.0);
            // One entrance gives 1.0, two give about 0.67, and three give about 0.33.
            double entranceControl = 1.0 - clamp01((entrances.size() - 1.0) / 3.0);
            // A 6-node cluster scores 0, and one with 30 or more nodes scores 1.0.
            double usableArea = clamp01((cluster.size() - 6.0) / 24.0);
            // Because entranceCover equals enclosure, the two weights act as 0.45 on enclosure.
            double entranceCover = enclosure;
            double egress = Math.min(1.0, entrances.size() / 2.0);
            // For enclosure 0.75, two entrances and 18 nodes: 0.225 + 0.167 + 0.10 + 0.1125 + 0.10
            // = 0.70.
            double score = 0.30 * enclosure + 0.25 * entranceControl + 0.20 * usableArea
                    + 0.15 * entranceCover + 0.10 * egress;
            if (enclosure < 0.55 || entranceCover < 0.20 || score < 0.55) {
                increment(rejected, "room.low_score");
                continue;
            }
            out.add(toPlace(region, TacticalPlaceType.DEFENSIBLE_ROOM, cluster,
                    entrances, byId, score, Map.of(
                            "enclosure", enclosure,
                            "entranceControl", entranceControl,
                            "usableArea", usableArea,
                            "entranceCover", entranceCover,
                            "egress", egress)));
        }
        return out;
    }

    /**
     * Groups accepted nodes into connected clusters and turns each cluster into one place of the
     * given type.
     */
    private static List<TacticalPlace> clusterScored(NavRegion region,
                                                     TacticalPlaceType type,
                                                     List<ScoredNode> scored,
                                                     Map<Integer, NavNode> byId,
                                                     Map<Integer, Set<Integer>> adjacency) {
        Map<Integer, ScoredNode> scores = new HashMap<>();
        scored.forEach(value -> scores.put(value.nodeId(), value));
        List<TacticalPlace> out = new ArrayList<>();
        // Only accepted nodes join a cluster, so two accepted nodes split by a rejected one become
        // separate places.
        for (Set<Integer> cluster : clusters(scores.keySet(), adjacency)) {
            double max = cluster.stream().map(scores::get).mapToDouble(ScoredNode::score).max().orElse(0.0);
            double mean = cluster.stream().map(scores::get).mapToDouble(ScoredNode::score).average().orElse(0.0);
            // Scores of 0.8 and 0.6 give 0.6 * 0.8 + 0.4 * 0.7 = 0.76.
            double suitability = 0.60 * max + 0.40 * mean;
            Map<String, Double> evidence = new LinkedHashMap<>();
            for (Integer id : cluster) {
                // The evidence for each key is the highest value any member holds for it.
                scores.get(id).evidence().forEach((key, value) -> evidence.merge(key, value, Math::max));
            }
            out.add(toPlace(region, type, cluster, boundaryNeighbors(cluster, adjacency),
                    byId, suitability, evidence));
        }
        return out;
    }

    /**
     * Builds a place from its member nodes, which are sorted by coordinates so that the anchors,
     * and the stable id made from them, depend only on where the members are.
     */
    private static TacticalPlace toPlace(NavRegion region,
                                         TacticalPlaceType type,
                                         Set<Integer> members,
                                         Set<Integer> entrances,
                                         Map<Integer, NavNode> byId,
                                         double score,
                                         Map<String, Double> evidence) {
        List<NavNode> nodes = members.stream().map(byId::get).filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(NavNode::x).thenComparingInt(NavNode::y).thenComparingInt(NavNode::z))
                .toList();
        // The member list is never empty here, because clusters are never empty and every id in
        // them is a kept node.
        int minX = nodes.stream().mapToInt(NavNode::x).min().orElseThrow();
        int minY = nodes.stream().mapToInt(NavNode::y).min().orElseThrow();
        int minZ = nodes.stream().mapToInt(NavNode::z).min().orElseThrow();
        int maxX = nodes.stream().mapToInt(NavNode::x).max().orElseThrow();
        int maxY = nodes.stream().mapToInt(NavNode::y).max().orElseThrow();
        int maxZ = nodes.stream().mapToInt(NavNode::z).max().orElseThrow();
        List<String> anchors = nodes.stream().map(node -> node.x() + "," + node.y() + "," + node.z()).toList();
        return new TacticalPlace(
                TacticalPlace.stableId(type, anchors),
                region.id(),
                type,
                new TacticalBounds(minX, minY, minZ, maxX, maxY, maxZ),
                nodes.stream().mapToInt(NavNode::x).average().orElse(0.0),
                nodes.stream().mapToInt(NavNode::y).average().orElse(0.0),
                nodes.stream().mapToInt(NavNode::z).average().orElse(0.0),
                nodes.stream().map(NavNode::id).toList(),
                entrances.stream().sorted().toList(),
                score,
                TacticalPlaceEvidence.of(evidence));
    }

    /**
     * Builds an undirected map in which every allowed id has an entry, even one with no links, and
     * each edge is recorded in both directions.
     */
    private static Map<Integer, Set<Integer>> adjacency(RegionalNavGraph graph, Set<Integer> allowed) {
        Map<Integer, Set<Integer>> out = new LinkedHashMap<>();
        allowed.forEach(id -> out.put(id, new LinkedHashSet<>()));
        for (NavEdge edge : graph.edges()) {
            if (allowed.contains(edge.fromNodeId()) && allowed.contains(edge.toNodeId())) {
                out.get(edge.fromNodeId()).add(edge.toNodeId());
                out.get(edge.toNodeId()).add(edge.fromNodeId());
            }
        }
        return out;
    }

    /**
     * Finds connected groups with a breadth-first search that moves only through candidate ids.
     */
    private static List<Set<Integer>> clusters(Set<Integer> candidates, Map<Integer, Set<Integer>> adjacency) {
        Set<Integer> remaining = new LinkedHashSet<>(candidates);
        List<Set<Integer>> out = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Integer start = remaining.iterator().next();
            remaining.remove(start);
            Set<Integer> cluster = new LinkedHashSet<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                int current = queue.removeFirst();
                cluster.add(current);
                for (Integer next : adjacency.getOrDefault(current, Set.of())) {
                    // A node is removed from remaining when it is queued, so each candidate is
                    // queued at most once and ends up in exactly one cluster.
                    if (remaining.remove(next)) queue.addLast(next);
                }
            }
            out.add(Set.copyOf(cluster));
        }
        return out;
    }

    /**
     * Collects every node that is linked to a cluster member but is not itself in the cluster.
     */
    private static Set<Integer> boundaryNeighbors(Set<Integer> cluster, Map<Integer, Set<Integer>> adjacency) {
        Set<Integer> boundary = new LinkedHashSet<>();
        for (Integer member : cluster) {
            for (Integer neighbor : adjacency.getOrDefault(member, Set.of())) {
                if (!cluster.contains(neighbor)) boundary.add(neighbor);
            }
        }
        return Set.copyOf(boundary);
    }

    /**
     * Counts the distinct nodes that can be reached from start without passing through blocked,
     * stopping once limit is reached.
     */
    private static int boundedBranchSize(int start,
                                         int blocked,
                                         Map<Integer, Set<Integer>> adjacency,
                                         int limit) {
        Set<Integer> seen = new HashSet<>();
        // Seeding with blocked keeps the search from crossing it, and the minus one leaves it out
        // of the count.
        seen.add(blocked);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        // Each pass adds at most one node, so the result never goes above limit. Start plus three
        // nodes beyond it returns 4.
        while (!queue.isEmpty() && seen.size() - 1 < limit) {
            int current = queue.removeFirst();
            if (!seen.add(current)) continue;
            for (Integer next : adjacency.getOrDefault(current, Set.of())) {
                if (!seen.contains(next)) queue.addLast(next);
            }
        }
        return seen.size() - 1;
    }

    /**
     * Steps outward on the grid along the angle at a fixed height, and returns how many whole
     * steps were clear before the first opaque or out-of-snapshot cell.
     */
    private static double clearDistance(RegionalSemanticSnapshot snapshot,
                                        int x, int y, int z,
                                        double angle,
                                        int maxDistance) {
        int previousX = x;
        int previousZ = z;
        for (int distance = 1; distance <= maxDistance; distance++) {
            int sampleX = x + (int) Math.round(Math.cos(angle) * distance);
            int sampleZ = z + (int) Math.round(Math.sin(angle) * distance);
            // At some angles, rounding makes two steps land on the same cell, so the repeat is
            // skipped and not tested twice.
            if (sampleX == previousX && sampleZ == previousZ) continue;
            previousX = sampleX;
            previousZ = sampleZ;
            // Hitting the first sample returns 0, and a clear path returns maxDistance.
            if (!snapshot.contains(sampleX, y, sampleZ) || snapshot.isOpaque(sampleX, y, sampleZ)) return distance - 1.0;
        }
        return maxDistance;
    }

    /**
     * Gives the share of the four cardinal probes, up to six cells at y + 1, that hit a wall, in
     * steps of 0.25.
     */
    private static double wallFraction(NavNode node, RegionalSemanticSnapshot snapshot) {
        int walls = 0;
        for (double angle : new double[]{0.0, Math.PI / 2, Math.PI, Math.PI * 1.5}) {
            if (clearDistance(snapshot, node.x(), node.y() + 1, node.z(), angle, 6) < 6.0) walls++;
        }
        return walls / 4.0;
    }

    private static void increment(Map<String, Integer> counts, String key) {
        counts.merge(key, 1, Integer::sum);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private record ScoredNode(int nodeId, double score, Map<String, Double> evidence) {}

    private record SniperScore(boolean accepted, double score, double sight, double elevation,
                               double cover, double egress, String rejection) {
        /**
         * A rejected result carries only its reason, with all numbers set to zero.
         */
        private static SniperScore rejected(String reason) {
            return new SniperScore(false, 0.0, 0.0, 0.0, 0.0, 0.0, reason);
        }
    }

    private record ChokeScore(boolean accepted, double score, double routeConcentration,
                              double connectivityLoss, String rejection) {
        private static ChokeScore rejected(String reason) {
            return new ChokeScore(false, 0.0, 0.0, 0.0, reason);
        }
    }
}
