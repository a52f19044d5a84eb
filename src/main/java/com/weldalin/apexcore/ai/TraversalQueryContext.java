/*
 * Memoises per-position solid and walkable answers for a mob within one game tick. Each map is
 * keyed by the packed long from m_121878_ and stores a byte, where 0 means absent. Callers must
 * invoke refreshForCurrentTick for answers to be dropped on a new tick; without it, cached results
 * stay valid across ticks. Hit and miss counters are exposed to tests only.
 */
package com.weldalin.apexcore.ai;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick traversal cache shared by WalkabilityGraph, GapDetector, and WindowDetector.
 */
public final class TraversalQueryContext {
    private final Mob mob;
    private final Level level;
    private float scale;
    private long cacheTick;

    // 0 = not cached, 1 = false, 2 = true
    private final Long2ByteOpenHashMap solidByPos = new Long2ByteOpenHashMap();
    private final Long2ByteOpenHashMap walkableByPos = new Long2ByteOpenHashMap();

    private long solidHits;
    private long solidMisses;
    private long walkableHits;
    private long walkableMisses;

    public TraversalQueryContext(Mob mob) {
        this.mob = mob;
        this.level = mob == null ? null : mob.m_9236_();
        this.scale = PehkuiScale.getScale(mob);
        // With no level the tick is Long.MIN_VALUE, and refreshForCurrentTick returns early
        // anyway.
        this.cacheTick = level == null ? Long.MIN_VALUE : level.m_46467_();
    }

    public Mob mob() {
        return mob;
    }

    public Level level() {
        return level;
    }

    public float scale() {
        return scale;
    }

    public void refreshForCurrentTick() {
        if (level == null) return;
        long now = level.m_46467_();
        // Repeated calls within the same tick keep both caches and the scale; only a changed tick
        // clears them.
        if (now == cacheTick) return;
        cacheTick = now;
        solidByPos.clear();
        walkableByPos.clear();
        scale = PehkuiScale.getScale(mob);
    }

    public boolean isSolid(BlockPos pos) {
        // A missing level or position reports solid, while isWalkable reports false for the same
        // case.
        if (level == null || pos == null) return true;
        long key = pos.m_121878_();
        byte cached = solidByPos.get(key);
        // 0 is the fastutil map's default return for absent keys, which is why results are stored
        // as 1 or 2.
        if (cached != 0) {
            solidHits++;
            return cached == 2;
        }
        boolean solid = !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
        solidByPos.put(key, (byte) (solid ? 2 : 1));
        solidMisses++;
        return solid;
    }

    public boolean isWalkable(BlockPos pos) {
        if (mob == null || level == null || pos == null) return false;
        long key = pos.m_121878_();
        byte cached = walkableByPos.get(key);
        if (cached != 0) {
            walkableHits++;
            return cached == 2;
        }
        boolean walkable = NodeRouter.isWalkable(mob, Vec3.m_82539_(pos));
        walkableByPos.put(key, (byte) (walkable ? 2 : 1));
        walkableMisses++;
        return walkable;
    }

    /**
     * The counters are never reset by refreshForCurrentTick, so they accumulate over the context's
     * lifetime.
     */
    long solidHitsForTest() {
        return solidHits;
    }

    long solidMissesForTest() {
        return solidMisses;
    }

    long walkableHitsForTest() {
        return walkableHits;
    }

    long walkableMissesForTest() {
        return walkableMisses;
    }
}
