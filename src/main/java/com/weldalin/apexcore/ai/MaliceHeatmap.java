package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Simple per-dimension heatmap that stores "malice"/threat penalties.
 * Data structure: sectionKey -> List<Entry>
 */
public final class MaliceHeatmap {
    private MaliceHeatmap() {}

    /**
     * One marker: a world-space point whose penalty is weight at the centre, falling linearly to
     * zero at radius; it stops counting once game time passes expiresAt.
     */
    private static final class Entry {
        double x, y, z;
        double weight;
        double radius;
        long expiresAt; // game time when entry becomes invalid
    }

    /**
     * Keyed by dimension, then by the packed section key of each marker's own position, so a
     * lookup only has to scan neighbouring sections.
     */
    private static final Map<ResourceKey<Level>, Long2ObjectMap<List<Entry>>> DATA = new HashMap<>();

    /** Game time of the last expiry sweep per dimension. */
    private static final Map<ResourceKey<Level>, Long> LAST_SWEEP = new HashMap<>();

    /** Add an explicit malice marker. */
    public static void add(Level level, double x, double y, double z, double weight, double radius, long expiresAt) {
        if (level == null) return;
        var dimMap = DATA.computeIfAbsent(level.m_46472_(), k -> new Long2ObjectOpenHashMap<>());
        long now = level.m_46467_();
        Long last = LAST_SWEEP.put(level.m_46472_(), now);
        if (last == null || last != now) {
            dimMap.values().removeIf(lst -> { lst.removeIf(en -> en.expiresAt < now); return lst.isEmpty(); });
        }
        // Only the marker's centre picks the bucket; radius plays no part, so a marker is seen
        // only by queries whose section is the same as, or adjacent to, this one.
        long sectionKey = SectionPos.m_123209_(SectionPos.m_235865_(x), SectionPos.m_235865_(y), SectionPos.m_235865_(z));
        var list = dimMap.computeIfAbsent(sectionKey, k -> new ArrayList<>());
        Entry e = new Entry();
        e.x = x; e.y = y; e.z = z; e.weight = weight; e.radius = radius; e.expiresAt = expiresAt;
        // Nothing merges duplicates: repeated calls for the same spot add separate entries whose
        // penalties sum.
        list.add(e);
    }

    /** Mark that a specific enemy entity is dangerous (used to avoid areas near that enemy). */
    public static void markEnemy(Level level, LivingEntity enemy) {
        if (level == null || enemy == null) return;
        if (!TeamConfig.COMMON.enableMalice.get()) return;
        if (!enemy.m_6084_()) return;
        double w = TeamConfig.COMMON.maliceEnemyWeight.get();
        double r = TeamConfig.COMMON.maliceEnemyRadius.get();
        long ttl = 40L; // ~2s at 20 TPS, short-lived markers
        // Called every tick for the same enemy, this stacks up to ttl+1 live markers around it,
        // each with the full weight.
        add(level, enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_(), w, r, level.m_46467_() + ttl);
    }

    /** Remove marks by entity id; currently a no-op, entries expire by TTL. */
    public static void remove(Level level, UUID id) {
    }

    /**
     * Return a summed malice penalty at the point. Performs a small neighborhood search (3x3x3 sections)
     * and applies linear falloff based on radius. Expired entries are removed opportunistically.
     */
    public static double penaltyAt(Level level, Vec3 pos) {
        if (level == null || pos == null) return 0.0;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0.0;
        var dimMap = DATA.get(level.m_46472_());
        if (dimMap == null || dimMap.isEmpty()) return 0.0;
        double sum = 0.0;
        long now = level.m_46467_();

        // lookup nearby 3x3x3 sections (cells)
        int centerX = SectionPos.m_235865_(pos.f_82479_);
        int centerY = SectionPos.m_235865_(pos.f_82480_);
        int centerZ = SectionPos.m_235865_(pos.f_82481_);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long key = SectionPos.m_123209_(centerX + dx, centerY + dy, centerZ + dz);
                    var lst = dimMap.get(key);
                    if (lst == null) continue;
                    Iterator<Entry> it = lst.iterator();
                    while (it.hasNext()) {
                        var e = it.next();
                        // Expiry is strict, so an entry still counts on the tick equal to
                        // expiresAt; removal goes through the iterator to avoid
                        // concurrent-modification errors.
                        if (e.expiresAt < now) { it.remove(); continue; }
                        double distSq = (pos.f_82479_ - e.x)*(pos.f_82479_ - e.x) + (pos.f_82480_ - e.y)*(pos.f_82480_ - e.y) + (pos.f_82481_ - e.z)*(pos.f_82481_ - e.z);
                        // Example: weight 10, radius 4, distance 1 gives t = 0.75 and adds 7.5;
                        // points at or beyond the radius add nothing, and near-zero radii are
                        // skipped to avoid dividing by them.
                        if (distSq < e.radius * e.radius) {
                            if (e.radius > 0.0001) {
                                double d = Math.sqrt(distSq);
                                double t = 1.0 - (d / e.radius);
                                sum += e.weight * t;
                            }
                        }
                    }
                }
            }
        }
        // Overlapping markers add up with no cap, and negative weights lower the total.
        return sum;
    }
}
