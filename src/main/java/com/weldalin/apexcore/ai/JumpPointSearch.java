package com.weldalin.apexcore.ai;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Jump point search (4-connected) over walkable ground cells, the fast path of IntentAStar on open
 * terrain. A move steps to the neighbouring column at the same height, one down or one up; any
 * height change ends a jump and is expanded in all directions. An empty path means "no result,
 * fall back to MacroAStar".
 */
public final class JumpPointSearch {
    static final int MAX_EXPANSIONS = 512;
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    public record JpsResult(List<BlockPos> path) {
        static JpsResult none() { return new JpsResult(List.of()); }
    }

    private record Node(BlockPos pos, int dx, int dz, double g, double f) {}

    private JumpPointSearch() {}

    /** Jump points from start to the goal (both included), or an empty path. */
    public static JpsResult search(Mob mob, BlockPos start, BlockPos goal, int radius) {
        if (mob == null || start == null || goal == null || mob.m_9236_() == null) return JpsResult.none();
        Search s = new Search(mob, start, goal, Math.max(1, radius));
        if (!s.query.isWalkable(start) || s.outOfBounds(goal)) return JpsResult.none();
        return new JpsResult(s.run());
    }

    private static final class Search {
        final Mob mob;
        final BlockPos start, goal;
        final Vec3 goalCenter;
        final int radius;
        final TraversalQueryContext query;
        final Long2ObjectOpenHashMap<BlockPos> parent = new Long2ObjectOpenHashMap<>();
        final Long2DoubleOpenHashMap bestG = new Long2DoubleOpenHashMap();

        Search(Mob mob, BlockPos start, BlockPos goal, int radius) {
            this.mob = mob;
            this.start = start;
            this.goal = goal;
            this.goalCenter = Vec3.m_82539_(goal);
            this.radius = radius;
            this.query = new TraversalQueryContext(mob);
        }

        List<BlockPos> run() {
            PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::f));
            open.add(new Node(start, 0, 0, 0.0, h(start)));
            bestG.put(start.m_121878_(), 0.0);
            int expansions = 0;
            while (!open.isEmpty() && expansions < MAX_EXPANSIONS) {
                Node n = open.poll();
                if (n.g() > bestG.getOrDefault(n.pos().m_121878_(), Double.MAX_VALUE)) continue;
                expansions++;
                if (isGoal(n.pos())) return reconstruct(n.pos());
                for (int[] d : directions(n)) {
                    BlockPos jp = jump(n.pos(), d[0], d[1]);
                    if (jp == null) continue;
                    double g = n.g() + manhattan(jp, n.pos());
                    long key = jp.m_121878_();
                    if (g >= bestG.getOrDefault(key, Double.MAX_VALUE)) continue;
                    bestG.put(key, g);
                    parent.put(key, n.pos());
                    open.add(new Node(jp, d[0], d[1], g, g + h(jp)));
                }
            }
            return List.of();
        }

        /** Pruned directions: forward plus the two sides, or all four at the start and after a height change. */
        private List<int[]> directions(Node n) {
            if (n.dx() == 0 && n.dz() == 0) return List.of(DIRS);
            BlockPos p = parent.get(n.pos().m_121878_());
            if (p != null && p.m_123342_() != n.pos().m_123342_()) return List.of(DIRS);
            List<int[]> out = new ArrayList<>(3);
            out.add(new int[] {n.dx(), n.dz()});
            if (n.dx() != 0) { out.add(new int[] {0, 1}); out.add(new int[] {0, -1}); }
            else { out.add(new int[] {1, 0}); out.add(new int[] {-1, 0}); }
            return out;
        }

        /**
         * Walks from cur in (dx, dz) until the goal, a forced neighbour, a height change or a
         * dead end. Moving along z also probes sideways along x for jump points.
         */
        private BlockPos jump(BlockPos cur, int dx, int dz) {
            for (int i = 0; i < radius * 2; i++) {
                BlockPos next = step(cur, dx, dz);
                if (next == null || outOfBounds(next)) return null;
                if (isGoal(next) || next.m_123342_() != cur.m_123342_()) return next;
                if (forced(next, dx, dz)) return next;
                if (dz != 0 && (probe(next, 1) || probe(next, -1))) return next;
                cur = next;
            }
            return null;
        }

        /** Sideways x-run from cur: true when it meets the goal, a height change or a forced neighbour. */
        private boolean probe(BlockPos cur, int dx) {
            for (int i = 0; i < radius * 2; i++) {
                BlockPos next = step(cur, dx, 0);
                if (next == null || outOfBounds(next)) return false;
                if (isGoal(next) || next.m_123342_() != cur.m_123342_() || forced(next, dx, 0)) return true;
                cur = next;
            }
            return false;
        }

        /** Classic 4-connected rule: a side is open here but was closed one step back. */
        private boolean forced(BlockPos p, int dx, int dz) {
            if (dx != 0) {
                return (open(p, 0, 1) && !open(p.m_7918_(-dx, 0, 0), 0, 1))
                        || (open(p, 0, -1) && !open(p.m_7918_(-dx, 0, 0), 0, -1));
            }
            return (open(p, 1, 0) && !open(p.m_7918_(0, 0, -dz), 1, 0))
                    || (open(p, -1, 0) && !open(p.m_7918_(0, 0, -dz), -1, 0));
        }

        private boolean open(BlockPos p, int dx, int dz) {
            return step(p, dx, dz) != null;
        }

        /** Neighbour column cell at the same height, one lower or one higher, if walkable. */
        private BlockPos step(BlockPos p, int dx, int dz) {
            BlockPos same = p.m_7918_(dx, 0, dz);
            if (query.isWalkable(same)) return same;
            if (query.isWalkable(same.m_7495_())) return same.m_7495_();
            if (query.isWalkable(same.m_7494_()) && !query.isSolid(p.m_6630_(2))) return same.m_7494_();
            return null;
        }

        boolean outOfBounds(BlockPos p) {
            return Math.abs(p.m_123341_() - start.m_123341_()) > radius
                    || Math.abs(p.m_123342_() - start.m_123342_()) > radius
                    || Math.abs(p.m_123343_() - start.m_123343_()) > radius;
        }

        /** Same arrival rule as MacroAStar: within 1.5 blocks of the goal's bottom centre. */
        private boolean isGoal(BlockPos p) {
            return p.m_203193_(goalCenter) <= 2.25;
        }

        private double h(BlockPos p) {
            return manhattan(p, goal);
        }

        /** Jump points share an axis, so the walked length between them is the Manhattan distance. */
        private static double manhattan(BlockPos a, BlockPos b) {
            return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123342_() - b.m_123342_())
                    + Math.abs(a.m_123343_() - b.m_123343_());
        }

        private List<BlockPos> reconstruct(BlockPos end) {
            List<BlockPos> path = new ArrayList<>();
            for (BlockPos p = end; p != null; p = parent.get(p.m_121878_())) path.add(p);
            Collections.reverse(path);
            return path;
        }
    }
}
