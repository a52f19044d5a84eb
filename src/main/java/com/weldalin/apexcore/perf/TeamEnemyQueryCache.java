/*
 * Returns the entities near a point that count as enemies of a team, and stores each result for
 * the current server tick. The cache key combines dimension, team, grid cell, cell size, rounded
 * radius and the passive-targeting flag. Candidates come from TickEntityQueryCache.getLiving and
 * pass through the same filter, which appears in three places. Once the map holds the entry limit,
 * caching stops for the rest of the tick and every call filters a fresh list. All state is static
 * and shared by every caller, and none of it is locked.
 */
package com.weldalin.apexcore.perf;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Small per-tick cache of enemy lookups, keyed by dimension, team and cell,
 * to avoid repeated neighbourhood scans during the same server tick.
 */
public final class TeamEnemyQueryCache {

    private TeamEnemyQueryCache() {}

    /**
     * equals and hashCode cover all eight fields, so queries that differ in cell size, radius or
     * the flag never share an entry.
     */
    private static final class Key {
        private final ResourceKey<Level> dim;
        private final int teamId;
        private final int cx;
        private final int cy;
        private final int cz;
        private final int cell;
        private final int r;
        private final boolean preventPassive;

        private Key(ResourceKey<Level> dim, int teamId, int cx, int cy, int cz, int cell, int r, boolean preventPassive) {
            this.dim = dim;
            this.teamId = teamId;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.cell = cell;
            this.r = r;
            this.preventPassive = preventPassive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return teamId == k.teamId
                    && cx == k.cx
                    && cy == k.cy
                    && cz == k.cz
                    && cell == k.cell
                    && r == k.r
                    && preventPassive == k.preventPassive
                    && dim.equals(k.dim);
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + teamId;
            h = 31 * h + cx;
            h = 31 * h + cy;
            h = 31 * h + cz;
            h = 31 * h + cell;
            h = 31 * h + r;
            h = 31 * h + (preventPassive ? 1 : 0);
            return h;
        }
    }

    /**
     * Long.MIN_VALUE marks that no tick has been seen, so the first positive tick always resets
     * the cache.
     */
    private static long lastTick = Long.MIN_VALUE;
    /**
     * The stored lists are returned to callers directly, so every caller in a tick receives the
     * same list object.
     */
    private static final HashMap<Key, List<LivingEntity>> enemiesByCell = new HashMap<>();
    /**
     * Once set, this stays set until the tick changes or clear runs.
     */
    private static boolean cacheDisabledThisTick = false;

    public static void clear() {
        lastTick = Long.MIN_VALUE;
        enemiesByCell.clear();
        cacheDisabledThisTick = false;
    }

    /**
     * The cache is reset only when the tick changes; repeated calls within one tick keep their
     * entries.
     */
    private static void beginTick(long tick) {
        if (tick != lastTick) {
            lastTick = tick;
            enemiesByCell.clear();
            cacheDisabledThisTick = false;
        }
    }

    public static List<LivingEntity> getEnemies(ServerLevel level, int teamId, Vec3 center, double radius, int cellSize, int maxEntries) {
        // A null level or center, or a team id of zero or below, gives an immutable empty list.
        if (level == null || teamId <= 0 || center == null) return List.of();

        boolean enabled = false;
        try {
            // Any Throwable while reading the config counts as disabled.
            enabled = TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
        } catch (Throwable ignored) {
            enabled = false;
        }
        if (!enabled) return List.of();

        // A negative argument becomes 0, which the size check below treats as no cap; a positive
        // config value replaces the argument.
        int effectiveMaxEntries = Math.max(0, maxEntries);
        try {
            int cfgMax = TeamConfig.COMMON.perfTickEnemyCacheMaxEntries.get();
            if (cfgMax > 0) effectiveMaxEntries = cfgMax;
        } catch (Throwable ignored) {
        }

        boolean preventPassive = false;
        try {
            preventPassive = TeamConfig.COMMON.preventPassiveTargeting.get();
        } catch (Throwable ignored) {
            preventPassive = false;
        }

        long tick = 0L;
        try {
            if (level.m_7654_() != null) {
                tick = level.m_7654_().m_129921_();
            }
        } catch (Throwable ignored) {
            // If the tick cannot be read it stays 0, beginTick is skipped and entries from the
            // last positive tick persist.
            tick = 0L;
        }

        if (tick > 0L) {
            beginTick(tick);
        }
        // The map already filled up this tick, so this call filters without looking up or storing.
        if (cacheDisabledThisTick) {
            try {
                List<LivingEntity> living = TickEntityQueryCache.getLiving(level, center, radius, Math.max(1, cellSize), effectiveMaxEntries);
                if (living.isEmpty()) return List.of();

                List<LivingEntity> enemies = new ArrayList<>();
                for (LivingEntity e : living) {
                    if (e == null || !e.m_6084_()) continue;
                    if (e instanceof ArmorStand) continue;
                    if (SuppressionDummyUtil.isSuppressionDummy(e)) continue;
                    int et = 0;
                    try {
                        // A failed lookup treats the entity as teamless.
                        et = TeamManager.getTeamId(e.m_20148_());
                    } catch (Throwable ignored) {
                        et = 0;
                    }
                    if (et == teamId) {
                        continue;
                    }
                    // Also skips the id -(teamId + 1); for teamId 3 that is -4.
                    if (et == -(teamId + 1)) {
                        continue;
                    }
                    if (et != 0) {
                        // Allied teams are skipped unless they are marked secretly hostile.
                        if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) continue;
                    } else {
                        // Teamless entities are kept only when passive targeting is allowed.
                        if (preventPassive) continue;
                    }
                    enemies.add(e);
                }
                return enemies;
            } catch (Throwable t) {
                return List.of();
            }
        }

        int cell = Math.max(1, cellSize);
        // The radius is rounded up with a floor of 1, so 2.3 gives 3 and 0.5 gives 1. floor keeps
        // negative coordinates in the lower cell: -0.5 with cell 16 gives -1, not 0.
        int r = (int) Math.ceil(Math.max(1.0, radius));
        int cx = (int) Math.floor(center.f_82479_ / cell);
        int cy = (int) Math.floor(center.f_82480_ / cell);
        int cz = (int) Math.floor(center.f_82481_ / cell);
        // The key holds only the cell, not the exact center, so every point in the same cell
        // shares the list computed around the first caller's center.
        Key key = new Key(level.m_46472_(), teamId, cx, cy, cz, cell, r, preventPassive);

        List<LivingEntity> cached = enemiesByCell.get(key);
        if (cached != null) return cached;

        // With a cap of 64 and 64 keys stored, a 65th distinct key sets the flag and is served
        // without caching.
        if (effectiveMaxEntries > 0 && enemiesByCell.size() >= effectiveMaxEntries) {
            cacheDisabledThisTick = true;
            try {
                List<LivingEntity> living = TickEntityQueryCache.getLiving(level, center, radius, cell, effectiveMaxEntries);
                if (living.isEmpty()) return List.of();

                List<LivingEntity> enemies = new ArrayList<>();
                for (LivingEntity e : living) {
                    if (e == null || !e.m_6084_()) continue;
                    if (e instanceof ArmorStand) continue;
                    if (SuppressionDummyUtil.isSuppressionDummy(e)) continue;
                    int et = 0;
                    try {
                        et = TeamManager.getTeamId(e.m_20148_());
                    } catch (Throwable ignored) {
                        et = 0;
                    }
                    if (et == teamId) {
                        continue;
                    }
                    if (et == -(teamId + 1)) {
                        continue;
                    }
                    if (et != 0) {
                        if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) continue;
                    } else {
                        if (preventPassive) continue;
                    }
                    enemies.add(e);
                }
                return enemies;
            } catch (Throwable t) {
                return List.of();
            }
        }

        List<LivingEntity> living;
        try {
            living = TickEntityQueryCache.getLiving(level, center, radius, cell, effectiveMaxEntries);
        } catch (Throwable t) {
            // A failed query yields an empty list, and that empty result is still cached for the
            // tick.
            living = new ArrayList<>();
        }

        List<LivingEntity> enemies = new ArrayList<>();
        for (LivingEntity e : living) {
            if (e == null || !e.m_6084_()) continue;
            if (e instanceof ArmorStand) continue;
            if (SuppressionDummyUtil.isSuppressionDummy(e)) continue;
            int et = 0;
            try {
                et = TeamManager.getTeamId(e.m_20148_());
            } catch (Throwable ignored) {
                et = 0;
            }
            if (et == teamId) {
                continue;
            }
            if (et == -(teamId + 1)) {
                continue;
            }
            if (et != 0) {
                if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) continue;
            } else {
                if (preventPassive) continue;
            }
            enemies.add(e);
        }
        // Only this path stores; the two uncached paths above return their lists without saving
        // them.
        enemiesByCell.put(key, enemies);
        return enemies;
    }
}
