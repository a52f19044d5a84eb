/*
 * Caches one layout per dimension and place, and rebuilds it when its refresh age has run out or
 * when any of four stamps changes: source revision, world revision, exit stamp and flow bucket.
 * resolve() derives these stamps from the observation service's layout source and the world
 * revision tracker, then passes them with a build lambda to getOrRebuild(). The cache map is
 * touched only inside synchronized methods; resolve() itself is not synchronized and takes the
 * lock only through getOrRebuild().
 */
package com.weldalin.apexcore.cortex.strongpoint;

import com.weldalin.apexcore.nav.TacticalWorldRevisionTracker;
import com.weldalin.apexcore.team.strongpoint.StrongpointObservationService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;

public final class StrongpointLayoutService {
    /**
     * Entries are removed only by invalidate() or clear(), so the map holds one entry for every
     * distinct dimension and place seen.
     */
    private final Map<Key, Entry> cache = new LinkedHashMap<>();
    private final long refreshTicks;

    public StrongpointLayoutService(long refreshTicks) {
        // Refresh interval is at least 20 ticks; a request for 5 gives 20.
        this.refreshTicks = Math.max(20L, refreshTicks);
    }

    public synchronized StrongpointLayout getOrRebuild(
            String dimension,
            UUID placeId,
            long sourceRevision,
            long worldRevision,
            long reachableExitStamp,
            long flowBucket,
            long now,
            Supplier<StrongpointLayout> builder) {
        Key key = new Key(dimension, placeId);
        Entry current = cache.get(key);
        // Age is measured from the layout's own builtTick; with refreshTicks 100 and builtTick
        // 1000, a call at now 1100 rebuilds.
        boolean invalid = current == null
                || now - current.layout.builtTick() >= refreshTicks
                || current.sourceRevision != sourceRevision
                || current.worldRevision != worldRevision
                || current.reachableExitStamp != reachableExitStamp
                || current.flowBucket != flowBucket;
        if (!invalid) {
            return current.layout;
        }
        // The builder runs while the lock is held, so concurrent callers wait for it. A missing
        // builder or a null result caches a placeholder under the current stamps, which is then
        // served until a stamp changes or its age expires.
        StrongpointLayout next = builder == null
                ? StrongpointLayout.uncertain(placeId, dimension, now)
                : builder.get();
        if (next == null) {
            next = StrongpointLayout.uncertain(placeId, dimension, now);
        }
        cache.put(key, new Entry(next, sourceRevision, worldRevision, reachableExitStamp, flowBucket));
        return next;
    }

    public StrongpointLayout resolve(ServerLevel level, UUID placeId, long now, double flowConfidence) {
        StrongpointObservationService.LayoutSource source = StrongpointObservationService.layoutSource(level, placeId);
        // Without a layout source, a placeholder is returned and nothing is cached.
        if (source == null) {
            return StrongpointLayout.uncertain(placeId, level.m_46472_().m_135782_().toString(), now);
        }
        String dimension = level.m_46472_().m_135782_().toString();
        long worldRevision = TacticalWorldRevisionTracker.generation();
        // The exit stamp is the hash code of the entrance node ids, compared against the stored
        // stamp to detect changed entrances.
        long exitStamp = source.place().entranceNodeIds().hashCode();
        // Confidence is clamped and scaled to a bucket from 0 to 20, so small changes do not
        // rebuild: 0.52 maps to 10.4, giving 10, and 0.53 maps to 10.6, giving 11.
        long flowBucket = Math.round(Math.max(0.0, Math.min(1.0, flowConfidence)) * 20.0);
        return getOrRebuild(
                dimension,
                placeId,
                source.source().contentHash().hashCode(),
                worldRevision,
                exitStamp,
                flowBucket,
                now,
                () -> source.build(level, now, flowConfidence));
    }

    /**
     * Dropping the entry makes the next getOrRebuild for this key call its builder.
     */
    public synchronized void invalidate(String dimension, UUID placeId) {
        cache.remove(new Key(dimension, placeId));
    }

    public synchronized void clear() {
        cache.clear();
    }

    public synchronized int size() {
        return cache.size();
    }

    private record Key(String dimension, UUID placeId) {
    }

    private record Entry(
            StrongpointLayout layout,
            long sourceRevision,
            long worldRevision,
            long reachableExitStamp,
            long flowBucket) {
    }
}
