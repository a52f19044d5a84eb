package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Spreads mobs over regional routes: each mob holds one route reservation for a limited time, and a
 * route is refused while any of its edges already carries EDGE_CAPACITY other mobs.
 */
public final class RegionalTrafficCoordinator {
    private static final int EDGE_CAPACITY = 6;
    private static final Map<UUID, Held> HELD = new LinkedHashMap<>();
    private static final Map<EdgeKey, Integer> LOAD = new HashMap<>();

    private RegionalTrafficCoordinator() {
    }

    /**
     * Replaces the owner's earlier reservation. Expired reservations are dropped first. A route
     * without edges reserves nothing and is accepted.
     */
    public static synchronized Reservation tryReserve(UUID owner, RegionalRoute route, long now, int ttlTicks) {
        if (owner == null || route == null) return new Reservation(false, now);
        expire(now);
        release(owner);
        List<EdgeKey> keys = new ArrayList<>();
        for (NavEdge edge : route.edges()) {
            EdgeKey key = new EdgeKey(route.regionId(), edge.fromNodeId(), edge.toNodeId());
            if (LOAD.getOrDefault(key, 0) >= EDGE_CAPACITY) return new Reservation(false, now);
            keys.add(key);
        }
        long expiresAt = now + Math.max(1, ttlTicks);
        keys.forEach(key -> LOAD.merge(key, 1, Integer::sum));
        HELD.put(owner, new Held(keys, expiresAt));
        return new Reservation(true, expiresAt);
    }

    public static synchronized void release(UUID owner) {
        Held held = owner == null ? null : HELD.remove(owner);
        if (held != null) unload(held);
    }

    private static void expire(long now) {
        Iterator<Held> it = HELD.values().iterator();
        while (it.hasNext()) {
            Held held = it.next();
            if (held.expiresAt() <= now) {
                it.remove();
                unload(held);
            }
        }
    }

    private static void unload(Held held) {
        // Counts that reach zero are removed so the map only holds edges in use.
        for (EdgeKey key : held.edges()) LOAD.computeIfPresent(key, (ignored, count) -> count > 1 ? count - 1 : null);
    }

    public record Reservation(boolean accepted, long expiresAtTick) {
    }

    private record Held(List<EdgeKey> edges, long expiresAt) {
    }

    private record EdgeKey(UUID regionId, int fromNodeId, int toNodeId) {
    }
}
