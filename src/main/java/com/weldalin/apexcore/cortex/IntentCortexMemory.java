/*
 * Learns, per mob and per detected terrain, how often the aggressive and the other intent modes
 * succeed, and uses those rates to pick the next mode. detectTerrain reclassifies the surroundings
 * on every call. recordResult and selectMode both call it, so results and choices are filed under
 * the terrain found at that moment. Counts live in a static map keyed by mob UUID, and clear
 * removes a mob's counts.
 */
package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.ai.IntentPathfinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * IntentCortexMemory: lightweight memory per-entity+terrain to learn Aggressive vs Tactical success.
 * Simple, memory-friendly implementation using running counts.
 */
public final class IntentCortexMemory {
    public enum TerrainType { FLAT, UNEVEN, CLIFFS, URBAN, UNKNOWN }
    public enum IntentResult { SUCCESS, FAILED }

    /**
     * A counts AGGRESSIVE attempts and successes, and B counts every other mode.
     */
    private static class Stats {
        int attemptsA = 0, successA = 0;
        int attemptsB = 0, successB = 0;
    }

    private static final Map<UUID, Map<TerrainType, Stats>> MOB_STATS = new ConcurrentHashMap<>();

    private IntentCortexMemory() {}

    public static TerrainType detectTerrain(Mob mob) {
        // Simple heuristic: compare nearby surface heights to the mob's height
        try {
            // Any Throwable during sampling yields UNKNOWN, which then serves as an ordinary
            // terrain key for the stats.
            Level level = mob.m_9236_();
            BlockPos pos = mob.m_20183_();
            int heightVariations = 0;
            // Samples the 7 by 7 columns around the mob, 49 in all. It counts those whose
            // MOTION_BLOCKING surface lies more than 2 blocks above or below the mob's block y.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos p = pos.m_7918_(dx, 0, dz);
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, p.m_123341_(), p.m_123343_());
                    if (Math.abs(y - pos.m_123342_()) > 2) heightVariations++;
                }
            }
            // More than 20 of the 49 columns means CLIFFS and more than 10 means UNEVEN. The
            // checks run in that order, so cliffs win.
            if (heightVariations > 20) return TerrainType.CLIFFS;
            if (heightVariations > 10) return TerrainType.UNEVEN;
            // Urban heuristic: many solid blocks nearby
            int solidBlocks = 0;
            // Scans a 5 by 5 area three blocks high, 75 positions in all, counting those where
            // m_60795_ is false. More than 30 means URBAN, otherwise FLAT.
            for (int dy = 0; dy < 3; dy++)
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos p = pos.m_7918_(dx, dy, dz);
                        if (!level.m_8055_(p).m_60795_()) solidBlocks++;
                    }
            if (solidBlocks > 30) return TerrainType.URBAN;
            return TerrainType.FLAT;
        } catch (Throwable ignored) {
            return TerrainType.UNKNOWN;
        }
    }

    public static void recordResult(Mob mob, IntentPathfinder.IntentMode mode, IntentResult result) {
        TerrainType terrain = detectTerrain(mob);
        UUID mobId = mob.m_20148_();
        // The inner map and the Stats object are created on first use for each mob and terrain.
        Map<TerrainType, Stats> mobStats = MOB_STATS.computeIfAbsent(mobId, k -> new ConcurrentHashMap<>());
        Stats stats = mobStats.computeIfAbsent(terrain, k -> new Stats());

        // Any mode other than AGGRESSIVE, null included, is recorded under B.
        if (mode == IntentPathfinder.IntentMode.AGGRESSIVE) {
            stats.attemptsA++;
            if (result == IntentResult.SUCCESS) stats.successA++;
        } else {
            stats.attemptsB++;
            if (result == IntentResult.SUCCESS) stats.successB++;
        }
    }

    /** Called when the mob leaves the world, so the map holds only mobs that are still there. */
    public static void clear(UUID mobId) {
        MOB_STATS.remove(mobId);
    }

    public static double getSuccessRateA(Mob mob) { return getSuccessRate(mob, true); }
    public static double getSuccessRateB(Mob mob) { return getSuccessRate(mob, false); }

    private static double getSuccessRate(Mob mob, boolean modeA) {
        TerrainType terrain = detectTerrain(mob);
        Map<TerrainType, Stats> mobStats = MOB_STATS.get(mob.m_20148_());
        // 0.5 stands for no data at every level: no mob entry, no terrain entry, or zero attempts
        // for the mode.
        if (mobStats == null) return 0.5; // default neutral
        Stats stats = mobStats.get(terrain);
        if (stats == null) return 0.5;
        if (modeA) return stats.attemptsA > 0 ? (double) stats.successA / stats.attemptsA : 0.5;
        else return stats.attemptsB > 0 ? (double) stats.successB / stats.attemptsB : 0.5;
    }

    public static IntentPathfinder.IntentMode selectMode(Mob mob) {
        double rateA = getSuccessRateA(mob);
        double rateB = getSuccessRateB(mob);
        // both rates neutral: pick a mode at random
        if (rateA == 0.5 && rateB == 0.5) {
            return Math.random() < 0.5 ? IntentPathfinder.IntentMode.AGGRESSIVE : IntentPathfinder.IntentMode.TACTICAL;
        }
        // Any other tie goes to AGGRESSIVE. For example, 0.6 against 0.6 picks AGGRESSIVE, while
        // 0.4 against 0.7 picks TACTICAL.
        return rateA >= rateB ? IntentPathfinder.IntentMode.AGGRESSIVE : IntentPathfinder.IntentMode.TACTICAL;
    }
}
