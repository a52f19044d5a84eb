package com.weldalin.apexcore.perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Purpose: per-server-tick cached entity queries.
 *
 * <p>This avoids repeated {@code getEntitiesOfClass()} calls in hot-path AI by caching query results per
 * coarse grid cell for the current tick.
 *
 * <p>Hard limits: we cap the number of cached cells; if exceeded, we fall back to uncached query for that tick.
 */
public final class TickEntityQueryCache {
    private TickEntityQueryCache() {
    }

    /**
     * Cell size and rounded radius are part of the key, so queries of different shape never share
     * a list.
     */
    private static final class Key {
        private final ResourceKey<Level> dim;
        private final int cx;
        private final int cy;
        private final int cz;
        private final int cell;
        private final int r;

        private Key(ResourceKey<Level> dim, int cx, int cy, int cz, int cell, int r) {
            this.dim = dim;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.cell = cell;
            this.r = r;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return cx == k.cx && cy == k.cy && cz == k.cz && cell == k.cell && r == k.r && dim.equals(k.dim);
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + cx;
            h = 31 * h + cy;
            h = 31 * h + cz;
            h = 31 * h + cell;
            h = 31 * h + r;
            return h;
        }
    }

    private static long lastTick = Long.MIN_VALUE;
    /**
     * Plain HashMap and static fields with no synchronization, so every caller must run on one
     * thread.
     */
    private static final HashMap<Key, List<LivingEntity>> livingByCell = new HashMap<>();
    private static boolean cacheDisabledThisTick = false;

    /** Clears the cache; useful for tests or server shutdown. */
    public static void clear() {
        lastTick = Long.MIN_VALUE;
        livingByCell.clear();
        cacheDisabledThisTick = false;
    }

    /**
     * Optional early hook; {@link #getLiving} also calls it implicitly.
     *
     * @param tick server tick
     */
    public static void beginTick(long tick) {
        // Any change of tick clears the cache, including a backwards one.
        if (tick != lastTick) {
            lastTick = tick;
            livingByCell.clear();
            cacheDisabledThisTick = false;
        }
    }

    /**
     * Queries living entities around center using a cached cell grid.
     *
     * @param level server level
     * @param center center position
     * @param radius query radius
     * @param cellSize cell size (blocks)
     * @param maxEntries cap on cached cells; values of 0 or less disable the cap
     * @return a list (cached list or newly computed list)
     */
    public static List<LivingEntity> getLiving(ServerLevel level, Vec3 center, double radius, int cellSize, int maxEntries) {
        if (level == null || center == null) return List.of();

        long tick = 0;
        try {
            if (level.m_7654_() != null) {
                tick = level.m_7654_().m_129921_();
            }
        } catch (Throwable ignored) {
            tick = 0;
        }
        // If the tick cannot be read, the previous tick's cache stays in use.
        if (tick > 0) {
            beginTick(tick);
        }

        // Once the cap has been hit, the rest of the tick queries an exact box around center,
        // uncached.
        if (cacheDisabledThisTick) {
            double r = Math.max(1.0, radius);
            AABB box = new AABB(center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r, center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r);
            try {
                return level.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
            } catch (Throwable t) {
                return new ArrayList<>();
            }
        }

        int cell = Math.max(1, cellSize);
        // Radius is rounded up with a minimum of 1; for example, 2.3 becomes 3.
        int r = (int) Math.ceil(Math.max(1.0, radius));

        // floor keeps negative coordinates in the right cell; x = -0.5 with cell 16 gives -1, not
        // 0.
        int cx = (int) Math.floor(center.f_82479_ / cell);
        int cy = (int) Math.floor(center.f_82480_ / cell);
        int cz = (int) Math.floor(center.f_82481_ / cell);

        Key key = new Key(level.m_46472_(), cx, cy, cz, cell, r);
        List<LivingEntity> cached = livingByCell.get(key);
        // The cached list is shared by every caller in this cell this tick and must not be
        // modified. It covers the whole padded cell, so callers must filter by distance.
        if (cached != null) return cached;

        // The query that hits the cap also disables caching for the rest of the tick.
        if (maxEntries > 0 && livingByCell.size() >= maxEntries) {
            cacheDisabledThisTick = true;
            double rr = Math.max(1.0, radius);
            AABB box = new AABB(center.f_82479_ - rr, center.f_82480_ - rr, center.f_82481_ - rr, center.f_82479_ + rr, center.f_82480_ + rr, center.f_82481_ + rr);
            try {
                return level.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
            } catch (Throwable t) {
                return new ArrayList<>();
            }
        }

        double baseX = (double) cx * cell;
        double baseY = (double) cy * cell;
        double baseZ = (double) cz * cell;
        // The cell is padded by r on each side; with cell 16, r 3 and cx 2, x spans 29 to 51.
        AABB query = new AABB(
            baseX - r,
            baseY - r,
            baseZ - r,
            baseX + cell + r,
            baseY + cell + r,
            baseZ + cell + r
        );

        List<LivingEntity> result;
        try {
            result = level.m_6443_(LivingEntity.class, query, e -> e != null && e.m_6084_());
        } catch (Throwable t) {
            // A failed query is cached as empty for the rest of the tick.
            result = new ArrayList<>();
        }

        livingByCell.put(key, result);
        return result;
    }
}
