package com.weldalin.apexcore.ai;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Team-shared flow fields: one breadth-first distance map over walkable ground around a team's
 * destination, built once and read by every member moving there. A member asks for its next step
 * and gets the direction down the distance gradient, or null when it stands outside the field.
 */
public final class FlowFieldManager {
    static final int FIELD_RADIUS = 32;
    static final int MAX_CELLS = 6000;
    static final int FIELD_TTL_TICKS = 60;
    /** Cells followed down the gradient before aiming, so the direction is smooth. */
    static final int LOOKAHEAD_STEPS = 3;
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private record Field(ResourceKey<Level> dimension, BlockPos goal, Long2IntOpenHashMap dist, long builtTick) {}

    private static final Map<Integer, Field> FIELDS = new HashMap<>();

    private FlowFieldManager() {}

    /** Unit x/z direction for the mob's next step toward destination, or null. */
    public static Vec3 getNextStep(Mob mob, int teamId, Vec3 destination) {
        if (mob == null || destination == null || teamId <= 0 || mob.m_9236_() == null) return null;
        Level level = mob.m_9236_();
        BlockPos goal = NodeRouter.groundCell(mob, BlockPos.m_274446_(destination), 3);
        if (goal == null) return null;
        long now = level.m_46467_();
        Field field = FIELDS.get(teamId);
        if (field == null || field.dimension() != level.m_46472_() || field.goal().m_123331_(goal) > 4.0
                || now - field.builtTick() > FIELD_TTL_TICKS) {
            // The field walks cells with this mob's body size; members of one team are alike.
            field = new Field(level.m_46472_(), goal, build(mob, goal), now);
            FIELDS.put(teamId, field);
        }
        BlockPos cell = NodeRouter.standingCell(mob);
        if (cell == null || !field.dist().containsKey(cell.m_121878_())) return null;
        BlockPos aim = cell;
        for (int i = 0; i < LOOKAHEAD_STEPS; i++) {
            BlockPos next = downhill(field.dist(), aim);
            if (next == null) break;
            aim = next;
        }
        if (aim.equals(cell)) return null;
        double dx = aim.m_123341_() + 0.5 - mob.m_20185_(), dz = aim.m_123343_() + 0.5 - mob.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        return len < 1.0e-6 ? null : new Vec3(dx / len, 0.0, dz / len);
    }

    /** Neighbour with a strictly smaller distance, or null at the goal or a local minimum. */
    private static BlockPos downhill(Long2IntOpenHashMap dist, BlockPos cell) {
        int here = dist.get(cell.m_121878_());
        BlockPos best = null;
        for (int[] d : DIRS) {
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos n = cell.m_7918_(d[0], dy, d[1]);
                long key = n.m_121878_();
                if (dist.containsKey(key) && dist.get(key) < here) {
                    here = dist.get(key);
                    best = n;
                }
            }
        }
        return best;
    }

    /** Breadth-first distances from the goal over walkable cells, stepping at most one block up or down. */
    static Long2IntOpenHashMap build(Mob mob, BlockPos goal) {
        TraversalQueryContext query = new TraversalQueryContext(mob);
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        dist.put(goal.m_121878_(), 0);
        queue.enqueue(goal.m_121878_());
        while (!queue.isEmpty() && dist.size() < MAX_CELLS) {
            BlockPos cell = BlockPos.m_122022_(queue.dequeueLong());
            int d = dist.get(cell.m_121878_());
            for (int[] dir : DIRS) {
                for (int dy : new int[] {0, -1, 1}) {
                    BlockPos n = cell.m_7918_(dir[0], dy, dir[1]);
                    if (Math.abs(n.m_123341_() - goal.m_123341_()) > FIELD_RADIUS
                            || Math.abs(n.m_123343_() - goal.m_123343_()) > FIELD_RADIUS) break;
                    long key = n.m_121878_();
                    if (dist.containsKey(key)) break;
                    // A step up needs head room above the lower cell.
                    if (query.isWalkable(n) && (dy == 0 || !query.isSolid((dy > 0 ? cell : n).m_6630_(2)))) {
                        dist.put(key, d + 1);
                        queue.enqueue(key);
                        break;
                    }
                }
            }
        }
        return dist;
    }
}
