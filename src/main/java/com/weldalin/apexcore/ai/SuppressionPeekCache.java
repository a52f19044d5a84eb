package com.weldalin.apexcore.ai;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Mob;

/**
 * Small perf cache for suppression-peek logic.
 *
 * We cache the "peekUntil" time and refresh it from persistent data at most every
 * REFRESH_INTERVAL_TICKS.
 */
public final class SuppressionPeekCache {
    private SuppressionPeekCache() {}

    private static final class Entry {
        long nextRefreshTick;
        long peekUntil;
    }

    /**
     * Keyed by UUID and cleared only by clear(), so entries for removed mobs stay until then.
     */
    private static final ConcurrentHashMap<UUID, Entry> CACHE = new ConcurrentHashMap<>();

    private static final long REFRESH_INTERVAL_TICKS = 20L; // 1 second

    /** Drops all cached entries. */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Set the cached peek-until value (non-persistent). Caller provides the absolute
     * game time when peeking should end.
     */
    public static void set(Mob mob, long peekUntil) {
        if (mob == null) return;
        long now = 0L;
        // A time of 0 is used both when the level is missing and when the read fails. It disables
        // caching for that entry.
        try { now = (mob.m_9236_() == null) ? 0L : mob.m_9236_().m_46467_(); } catch (Throwable ignored) { now = 0L; }
        UUID id = mob.m_20148_();
        Entry e = CACHE.get(id);
        if (e == null) {
            e = new Entry();
            CACHE.put(id, e);
        }
        // Only the cache is written. Once the refresh time passes, get() replaces this value with
        // the persisted one.
        e.peekUntil = peekUntil;
        // schedule next refresh relative to now
        e.nextRefreshTick = (now <= 0L) ? 0L : now + REFRESH_INTERVAL_TICKS;
    }

    /**
     * Get cached suppression-peek-until value. If missing or stale, will read persistent data once.
     */
    public static long get(Mob mob) {
        if (mob == null) return 0L;
        long now = 0L;
        try { now = (mob.m_9236_() == null) ? 0L : mob.m_9236_().m_46467_(); } catch (Throwable ignored) { now = 0L; }
        UUID id = mob.m_20148_();
        Entry e = CACHE.get(id);
        // A cached value is served only inside the 20-tick window and only with a positive time.
        // Otherwise every call rereads.
        if (e != null && now > 0L && now < e.nextRefreshTick) {
            return e.peekUntil;
        }
        long peekUntil = 0L;
        // A missing or failing read yields 0, which is cached like any other value.
        try { peekUntil = mob.getPersistentData().m_128454_("TM_SuppressPeekUntil"); } catch (Throwable ignored) { peekUntil = 0L; }
        if (e == null) {
            e = new Entry();
            CACHE.put(id, e);
        }
        e.peekUntil = peekUntil;
        e.nextRefreshTick = (now <= 0L) ? 0L : now + REFRESH_INTERVAL_TICKS;
        return peekUntil;
    }
}
