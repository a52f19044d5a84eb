/*
 * Answers two questions about a living entity: whether it is reloading and whether it is out of
 * ammo. Both flags are computed together and cached per entity UUID for a configurable number of
 * game ticks. Crossbows and bows are judged from the held stack and m_6117_(). For any other held
 * item, reloading is probed through methods looked up reflectively on the target's class and kept
 * in static fields. Every failure in computing or reflecting is swallowed and reads as false. The
 * cache is static and shared by all callers until clearCache empties it.
 */
package com.weldalin.apexcore.cortex.sensors;

import com.weldalin.apexcore.config.TeamConfig;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * Lightweight, cached state observer for hostile targets.
 *
 * <p>Reports whether a target is reloading or out of ammo. Returns false for unsupported weapons.</p>
 */
public final class EnemyWeaponObserver {

    /**
     * Used when the config value cannot be read. With ten ticks, a cached entry is reused while
     * fewer than ten ticks have passed since it was computed.
     */
    private static final int DEFAULT_TTL_TICKS = 10;
    /**
     * Shared by every caller and thread. Entries are only replaced by fresher ones and are removed
     * only by clearCache.
     */
    private static final ConcurrentHashMap<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();

    // Lazy and optional: if TACZ is absent, we just no-op.
    private static volatile Method TACZ_GET_RELOAD_STATE = null;
    private static volatile Method TACZ_GET_IS_BOLTING = null;
    private static volatile Method TACZ_GET_DRAW_COOLDOWN = null;
    /**
     * Set once a lookup has run, so a class lacking all three methods is not probed again.
     */
    private static volatile boolean TACZ_REFLECTION_TRIED = false;

    private EnemyWeaponObserver() {}

    public static boolean isReloading(LivingEntity target) {
        // A null target or one whose m_6084_() is false answers false without reading or filling
        // the cache.
        if (target == null || !target.m_6084_()) return false;
        CacheEntry entry = getEntry(target);
        return entry.reloading;
    }

    /** Conservative last-known-state helper. */
    public static boolean isOutOfAmmo(LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        CacheEntry entry = getEntry(target);
        return entry.outOfAmmo;
    }

    /** Clears all cached observations. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static CacheEntry getEntry(LivingEntity target) {
        // A target with no level uses time 0, so its entries are stamped and compared at tick 0.
        long now = target.m_9236_() != null ? target.m_9236_().m_46467_() : 0L;
        UUID id = target.m_20148_();
        int ttl = getTtlTicks();
        CacheEntry cached = CACHE.get(id);
        // Example with ttl 10: an entry from tick 100 is reused at tick 109 and recomputed at tick
        // 110. A clock that went backwards gives a negative difference, so the old entry is
        // reused.
        if (cached != null && (now - cached.tick) < ttl) {
            return cached;
        }
        CacheEntry fresh = new CacheEntry();
        fresh.tick = now;
        // Each flag has its own try, so a failure in one still records the other; a failed flag is
        // stored as false.
        try {
            fresh.reloading = computeReloading(target);
        } catch (Throwable ignored) {
            fresh.reloading = false;
        }
        try {
            fresh.outOfAmmo = computeOutOfAmmo(target);
        } catch (Throwable ignored) {
            fresh.outOfAmmo = false;
        }
        CACHE.put(id, fresh);
        return fresh;
    }

    private static boolean computeReloading(LivingEntity target) {
        ItemStack main = target.m_21205_();
        if (main == null || main.m_41619_()) return false;

        // A crossbow counts as reloading while m_6117_() is true and it is not yet charged.
        if (main.m_41720_() instanceof CrossbowItem) {
            boolean charged = CrossbowItem.m_40932_(main);
            boolean using = target.m_6117_();
            return using && !charged;
        }

        if (main.m_41720_() instanceof BowItem) {
            // A bow reports reloading whenever m_6117_() is true.
            return target.m_6117_();
        }

        return computeTaczReloading(target);
    }

    private static boolean computeOutOfAmmo(LivingEntity target) {
        ItemStack main = target.m_21205_();
        if (main == null || main.m_41619_()) return false;
        if (main.m_41720_() instanceof net.minecraft.world.item.CrossbowItem) {
            // An uncharged crossbow that is not in use reads as out of ammo. Every other item,
            // bows included, answers false.
            return !net.minecraft.world.item.CrossbowItem.m_40932_(main) && !target.m_6117_();
        }
        return false;
    }

    private static boolean computeTaczReloading(LivingEntity target) {
        // Lazy reflection init.
        if (!initTaczReflection(target)) return false;

        // The three probes run in order and the first positive one wins. Reload state is matched
        // by its toString text, so any value not containing NOT_RELOADING counts.
        try {
            // Any reload state other than NOT_RELOADING counts as reloading.
            if (TACZ_GET_RELOAD_STATE != null) {
                Object reloadState = TACZ_GET_RELOAD_STATE.invoke(target);
                if (reloadState != null) {
                    String n = reloadState.toString();
                    if (n != null && !n.contains("NOT_RELOADING")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) { }

        try {
            if (TACZ_GET_IS_BOLTING != null) {
                Object v = TACZ_GET_IS_BOLTING.invoke(target);
                if (v instanceof Boolean b && b) return true;
            }
        } catch (Throwable ignored) { }

        try {
            if (TACZ_GET_DRAW_COOLDOWN != null) {
                Object v = TACZ_GET_DRAW_COOLDOWN.invoke(target);
                if (v instanceof Number num) {
                    // When the cooldown probe returns a number, it decides the result: nonzero
                    // means reloading and zero means false.
                    return num.longValue() != 0L;
                }
            }
        } catch (Throwable ignored) { }

        return false;
    }

    private static boolean initTaczReflection(LivingEntity target) {
        // After one attempt that found none of the three methods, later calls return false at
        // once.
        if (TACZ_REFLECTION_TRIED && (TACZ_GET_RELOAD_STATE == null && TACZ_GET_IS_BOLTING == null && TACZ_GET_DRAW_COOLDOWN == null)) {
            return false;
        }
        if (TACZ_GET_RELOAD_STATE != null || TACZ_GET_IS_BOLTING != null || TACZ_GET_DRAW_COOLDOWN != null) return true;
        try {
            // Methods are looked up on the first probed target's runtime class and reused for
            // every later target.
            Class<?> cls = target.getClass();
            try { TACZ_GET_RELOAD_STATE = cls.getMethod("getSynReloadState"); } catch (Throwable ignored) { }
            try { TACZ_GET_IS_BOLTING = cls.getMethod("getSynIsBolting"); } catch (Throwable ignored) { }
            try { TACZ_GET_DRAW_COOLDOWN = cls.getMethod("getSynDrawCoolDown"); } catch (Throwable ignored) { }
        } catch (Throwable ignored) {
            // No-op: TACZ absent or class loading mismatch.
        } finally {
            TACZ_REFLECTION_TRIED = true;
        }
        return TACZ_GET_RELOAD_STATE != null || TACZ_GET_IS_BOLTING != null || TACZ_GET_DRAW_COOLDOWN != null;
    }

    private static int getTtlTicks() {
        try {
            // Read on every cache miss, so a changed config value applies to the next lookup. Any
            // throwable falls back to the default.
            return TeamConfig.COMMON.enemyReloadCacheTtlTicks.get();
        } catch (Throwable ignored) {
            return DEFAULT_TTL_TICKS;
        }
    }

    /**
     * Mutable holder whose fields are written only before the entry is put into the map.
     */
    private static final class CacheEntry {
        long tick;
        boolean reloading;
        boolean outOfAmmo;
    }
}
