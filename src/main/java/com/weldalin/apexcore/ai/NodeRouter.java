package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ai.intent.IntentState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Local waypoint routing under MacroPathPlanner: turns a destination into the next point a mob can
 * walk straight to. Close, clear destinations are returned as they are; otherwise a bounded A*
 * over WalkabilityGraph (MacroAStar) is cached per mob and the farthest path cell within reach of a
 * straight walk is handed to the mob's PathNavigation.
 */
public final class NodeRouter {
    static final double DIRECT_RANGE = 16.0;
    static final double LOOKAHEAD = 8.0;
    static final int SEARCH_RADIUS = 32;
    static final int SEARCH_NODES = 384;
    static final int SEARCH_CLIMBS = 2;
    static final int ROUTE_TTL_TICKS = 60;
    /** A cached route is kept while the mob stays this close (squared) to one of its cells. */
    private static final double OFF_ROUTE_SQR = 3.0 * 3.0;
    /** How far up or down a destination may be grounded. */
    private static final int GROUND_SEARCH = 3;

    private record Route(BlockPos goal, List<BlockPos> cells, List<WalkabilityGraph.EdgeKind> kinds, long createdTick) {}
    private record Reach(BlockPos goal, boolean reachable, long tick) {}

    private static final Map<Mob, Route> ROUTES = new WeakHashMap<>();
    private static final Map<Mob, Reach> REACH = new WeakHashMap<>();

    private NodeRouter() {}

    /** A mob can stand with its feet at pos: floor below collides, feet and head room do not. */
    public static boolean isWalkable(Mob mob, Vec3 pos) {
        if (mob == null || pos == null) return false;
        Level level = mob.m_9236_();
        if (level == null) return false;
        BlockPos feet = BlockPos.m_274446_(pos);
        if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() >= level.m_151558_()) return false;
        if (!solid(level, feet.m_7495_())) return false;
        int height = Math.max(2, (int) Math.ceil(mob.m_20206_() * PehkuiScale.getScale(mob)));
        for (int h = 0; h < height; h++) {
            if (solid(level, feet.m_6630_(h))) return false;
        }
        return true;
    }

    /**
     * Walkable and reachable from where the mob stands: a straight walk, a graph route within
     * SEARCH_RADIUS, or failing those the mob's own navigation reaching it.
     */
    public static boolean isPathable(Mob mob, Vec3 pos) {
        if (mob == null || pos == null || mob.m_9236_() == null) return false;
        BlockPos goal = groundCell(mob, BlockPos.m_274446_(pos), 1);
        if (goal == null) return false;
        BlockPos start = standingCell(mob);
        if (start == null) return false;
        if (start.equals(goal) || hasWalkLine(mob, start, goal)) return true;
        long now = mob.m_9236_().m_46467_();
        Reach cached = REACH.get(mob);
        if (cached != null && cached.goal().equals(goal) && now - cached.tick() < ROUTE_TTL_TICKS) return cached.reachable();
        boolean reachable = false;
        if (withinSearch(start, goal)) {
            reachable = !walkingRoute(mob, start, goal).isEmpty();
        }
        if (!reachable) {
            try {
                Path p = mob.m_21573_().m_7864_(goal, 0);
                reachable = p != null && p.m_77403_();
            } catch (Throwable ignored) {}
        }
        REACH.put(mob, new Reach(goal, reachable, now));
        return reachable;
    }

    /** Never null: the router's waypoint, or the destination itself when there is none. */
    public static Vec3 getWaypointOrFallback(Mob mob, Vec3 destination) {
        Vec3 wp = getWaypoint(mob, destination);
        return wp != null ? wp : destination;
    }

    /**
     * Next point to walk straight to on the way to destination, or null when the destination has
     * no standable ground or the graph search finds no route.
     */
    public static Vec3 getWaypoint(Mob mob, Vec3 destination) {
        if (mob == null || destination == null || mob.m_9236_() == null) return null;
        Level level = mob.m_9236_();
        BlockPos goal = groundCell(mob, BlockPos.m_274446_(destination), GROUND_SEARCH);
        if (goal == null) return null;
        Vec3 goalVec = isWalkable(mob, destination) ? destination : Vec3.m_82539_(goal);
        BlockPos start = standingCell(mob);
        if (start == null) return goalVec;
        Vec3 pos = mob.m_20182_();
        double hd = horizontal(pos, goalVec);
        if (hd <= 1.5 && Math.abs(goalVec.f_82480_ - pos.f_82480_) <= 1.5) return goalVec;
        if (hd <= DIRECT_RANGE && hasWalkLine(mob, start, goal)) return goalVec;

        long now = level.m_46467_();
        Route route = ROUTES.get(mob);
        if (route != null && !routeUsable(route, goal, pos, now)) {
            ROUTES.remove(mob);
            route = null;
        }
        if (route == null) {
            BlockPos searchGoal = withinSearch(start, goal) ? goal : intermediateGoal(mob, start, goal);
            if (searchGoal == null) return goalVec;
            // Out of planning budget this tick: head straight for the goal and search later.
            if (!PathTaskScheduler.tryConsumePathAttempt(level)) return goalVec;
            List<WalkabilityGraph.GraphEdge> edges = walkingRoute(mob, start, searchGoal);
            if (edges.isEmpty()) {
                IntentState.recordGroundAStarFail(mob, now);
                return null;
            }
            List<BlockPos> cells = new ArrayList<>(edges.size() + 1);
            List<WalkabilityGraph.EdgeKind> kinds = new ArrayList<>(edges.size() + 1);
            cells.add(start);
            kinds.add(WalkabilityGraph.EdgeKind.WALK);
            for (WalkabilityGraph.GraphEdge e : edges) {
                cells.add(e.to);
                kinds.add(e.kind);
            }
            route = new Route(goal, cells, kinds, now);
            ROUTES.put(mob, route);
        }
        return pickWaypoint(mob, route, start, goal, goalVec);
    }

    /**
     * MacroAStar over walks, falls and climbs only. Gap jumps and windows are MacroPathPlanner's
     * own segments, so here they cost infinity (searched last) and a route needing one counts as
     * none.
     */
    private static List<WalkabilityGraph.GraphEdge> walkingRoute(Mob mob, BlockPos start, BlockPos goal) {
        List<WalkabilityGraph.GraphEdge> edges = MacroAStar.search(mob, start, goal, SEARCH_RADIUS, SEARCH_NODES, SEARCH_CLIMBS,
                (edge, from) -> special(edge.kind) ? Double.POSITIVE_INFINITY : edge.cost, null);
        for (WalkabilityGraph.GraphEdge e : edges) {
            if (special(e.kind)) return List.of();
        }
        return edges;
    }

    private static boolean special(WalkabilityGraph.EdgeKind kind) {
        return kind == WalkabilityGraph.EdgeKind.GAP_JUMP || kind == WalkabilityGraph.EdgeKind.WINDOW;
    }

    /**
     * The farthest WALK cell ahead of the mob's nearest path cell that it can walk straight to
     * within LOOKAHEAD; a climb next on the path is handed to StrategicClimbManager.
     */
    private static Vec3 pickWaypoint(Mob mob, Route route, BlockPos start, BlockPos goal, Vec3 goalVec) {
        List<BlockPos> cells = route.cells();
        Vec3 pos = mob.m_20182_();
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < cells.size(); i++) {
            double d = Vec3.m_82539_(cells.get(i)).m_82557_(pos);
            if (d < best) { best = d; nearest = i; }
        }
        int next = Math.min(nearest + 1, cells.size() - 1);
        if (route.kinds().get(next) == WalkabilityGraph.EdgeKind.CLIMB_UP) {
            Vec3 top = Vec3.m_82539_(cells.get(next));
            StrategicClimbManager.maybeRequestClimbForMove(mob, top, IntentState.getStuckTicks(mob));
            return top;
        }
        int chosen = next;
        for (int j = next + 1; j < cells.size(); j++) {
            if (route.kinds().get(j) != WalkabilityGraph.EdgeKind.WALK) break;
            if (horizontal(pos, Vec3.m_82539_(cells.get(j))) > LOOKAHEAD) break;
            if (!hasWalkLine(mob, start, cells.get(j))) break;
            chosen = j;
        }
        BlockPos cell = cells.get(chosen);
        return cell.equals(goal) ? goalVec : Vec3.m_82539_(cell);
    }

    private static boolean routeUsable(Route route, BlockPos goal, Vec3 pos, long now) {
        if (now - route.createdTick() > ROUTE_TTL_TICKS) return false;
        if (route.goal().m_123331_(goal) > 2.0) return false;
        // At the end of a partial route (toward a far goal): plan the next leg.
        BlockPos last = route.cells().get(route.cells().size() - 1);
        if (last.m_123331_(route.goal()) > 4.0 && Vec3.m_82539_(last).m_82557_(pos) <= 2.25) return false;
        for (BlockPos c : route.cells()) {
            if (Vec3.m_82539_(c).m_82557_(pos) <= OFF_ROUTE_SQR) return true;
        }
        return false;
    }

    /**
     * Nearest grounded cell to the anchor (same column first, then up to 3 blocks around, 3 up or
     * down) for which isGrounded(floor, feet) holds; its bottom centre, or null.
     */
    public static Vec3 groundedWaypoint(ServerLevel level, Vec3 anchor, BiPredicate<BlockPos, BlockPos> isGrounded) {
        if (level == null || anchor == null || isGrounded == null) return null;
        BlockPos base = BlockPos.m_274446_(anchor);
        BlockPos bestCell = null;
        double best = Double.MAX_VALUE;
        for (int r = 0; r <= 3 && bestCell == null; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -3; dy <= 3; dy++) {
                        BlockPos feet = base.m_7918_(dx, dy, dz);
                        if (!isGrounded.test(feet.m_7495_(), feet)) continue;
                        double d = Vec3.m_82539_(feet).m_82557_(anchor);
                        if (d < best) { best = d; bestCell = feet; }
                    }
                }
            }
        }
        return bestCell == null ? null : Vec3.m_82539_(bestCell);
    }

    /**
     * True when walking the straight x/z line from one cell to the other keeps the mob on
     * walkable ground, stepping at most one block up or down between samples.
     */
    static boolean hasWalkLine(Mob mob, BlockPos from, BlockPos to) {
        double fx = from.m_123341_() + 0.5, fz = from.m_123343_() + 0.5;
        double dx = to.m_123341_() + 0.5 - fx, dz = to.m_123343_() + 0.5 - fz;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.5);
        int y = from.m_123342_();
        int lastX = from.m_123341_(), lastZ = from.m_123343_();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            int cx = (int) Math.floor(fx + dx * t), cz = (int) Math.floor(fz + dz * t);
            if (cx == lastX && cz == lastZ) continue;
            Integer ny = stepY(mob, cx, y, cz);
            if (ny == null) return false;
            y = ny;
            lastX = cx;
            lastZ = cz;
        }
        return Math.abs(y - to.m_123342_()) <= 1;
    }

    /** Walkable feet height in column (x, z) reachable from height y: same, one down, one up. */
    private static Integer stepY(Mob mob, int x, int y, int z) {
        for (int dy : new int[] {0, -1, 1}) {
            if (isWalkable(mob, Vec3.m_82539_(new BlockPos(x, y + dy, z)))) return y + dy;
        }
        return null;
    }

    /** The walkable cell the mob stands in, looking a few blocks down when it is in the air. */
    static BlockPos standingCell(Mob mob) {
        BlockPos feet = mob.m_20183_();
        for (int dy = 0; dy >= -GROUND_SEARCH; dy--) {
            BlockPos c = feet.m_6630_(dy);
            if (isWalkable(mob, Vec3.m_82539_(c))) return c;
        }
        return isWalkable(mob, Vec3.m_82539_(feet.m_7494_())) ? feet.m_7494_() : null;
    }

    /** Nearest walkable cell in the column of cell, searching down first, then up, up to range. */
    static BlockPos groundCell(Mob mob, BlockPos cell, int range) {
        if (isWalkable(mob, Vec3.m_82539_(cell))) return cell;
        for (int d = 1; d <= range; d++) {
            if (isWalkable(mob, Vec3.m_82539_(cell.m_6625_(d)))) return cell.m_6625_(d);
            if (isWalkable(mob, Vec3.m_82539_(cell.m_6630_(d)))) return cell.m_6630_(d);
        }
        return null;
    }

    private static boolean withinSearch(BlockPos start, BlockPos goal) {
        return Math.abs(goal.m_123341_() - start.m_123341_()) <= SEARCH_RADIUS - 2
                && Math.abs(goal.m_123342_() - start.m_123342_()) <= SEARCH_RADIUS - 2
                && Math.abs(goal.m_123343_() - start.m_123343_()) <= SEARCH_RADIUS - 2;
    }

    /** A grounded cell on the line toward a far goal, inside the search cube. */
    private static BlockPos intermediateGoal(Mob mob, BlockPos start, BlockPos goal) {
        double dx = goal.m_123341_() - start.m_123341_(), dz = goal.m_123343_() - start.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0) return null;
        for (double reach = SEARCH_RADIUS - 6; reach >= 8; reach -= 4) {
            BlockPos c = new BlockPos((int) Math.floor(start.m_123341_() + dx / len * reach), start.m_123342_(),
                    (int) Math.floor(start.m_123343_() + dz / len * reach));
            BlockPos g = groundCell(mob, c, 4);
            if (g != null) return g;
        }
        return null;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
