package com.weldalin.apexcore.client;

import com.weldalin.apexcore.network.msg.S2CDownedCoverPos;
import com.weldalin.apexcore.network.msg.S2CReviveProgress;
import com.weldalin.apexcore.network.msg.S2CSyncTeamState;
import com.weldalin.apexcore.network.msg.S2CTeamDeltaState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Client cache for the last provided team snapshot.
 */
public final class ClientState {

    /**
     * Latest team snapshot, full or merged from deltas. It is null until the first sync and after
     * clear(). Readers share this object, so updateDelta replaces it instead of editing it.
     */
    private static S2CSyncTeamState last = null;

    /**
     * Newest revive payload for any target. getReviveProgress judges its age by lastReviveTick.
     */
    private static S2CReviveProgress lastRevive = null;
    private static long lastReviveTick = 0L;

    // Cache progress per target and refresh a timestamp so the HUD can render
    // for a short grace window even if there are no new packets.
    private static final Map<Integer, ReviveProg> REVIVE_PROGRESS = new HashMap<>();

    /**
     * One mutable record per target id, overwritten in place by each update.
     */
    private static final class ReviveProg {

        int progress;
        int required;
        long lastTick;
    }

    // Short-lived position-only cache for downed entities.
    private static final Map<Integer, CoverPos> DOWNED_COVER_POS = new HashMap<>();

    /**
     * Stored entries always have hasPos true, because a message without a position removes the
     * entry instead.
     */
    private static final class CoverPos {

        boolean hasPos;
        double x;
        double y;
        double z;
        long lastTick;
    }

    private ClientState() {
    }

    public static synchronized void updateSync(S2CSyncTeamState msg) {
        last = msg;
        // Roster composition changed; drop any cached team-state derived for the overview HUD.
        TeamManagementHUD.invalidateTeamStateCache();
    }

    /**
     * Apply a small team delta on top of the current snapshot. This keeps the client cache in sync
     * without resending the entire team list.
     */
    public static synchronized void updateDelta(S2CTeamDeltaState msg) {
        if (msg == null) {
            return;
        }
        // A delta that arrives before any full sync starts from an empty roster, so upserts alone
        // can build the list.
        if (last == null) {
            last = new S2CSyncTeamState(new ArrayList<>());
        }
        // Work on a copy; the previous snapshot may still be held by callers of get().
        List<S2CSyncTeamState.Team> base = new ArrayList<>(last.teams);
        Map<Integer, S2CSyncTeamState.Team> byId = new HashMap<>();
        for (S2CSyncTeamState.Team t : base) {
            if (t == null) {
                continue;
            }
            byId.put(t.id, t);
        }

        // Removals run before upserts, so an id in both lists is kept with the upserted data.
        if (msg.removedTeamIds != null) {
            for (Integer id : msg.removedTeamIds) {
                if (id == null) {
                    continue;
                }
                byId.remove(id);
            }
        }
        if (msg.upserts != null) {
            for (S2CSyncTeamState.Team t : msg.upserts) {
                if (t == null) {
                    continue;
                }
                byId.put(t.id, t);
            }
        }

        // HashMap order is unspecified, so sort by id for a stable order; ids 3, 1, 2 become 1, 2,
        // 3.
        List<S2CSyncTeamState.Team> merged = new ArrayList<>(byId.values());
        merged.sort(Comparator.comparingInt(team -> team == null ? 0 : team.id));
        last = new S2CSyncTeamState(merged);
        TeamManagementHUD.invalidateTeamStateCache();
    }

    public static synchronized S2CSyncTeamState get() {
        return last;
    }

    /**
     * now must come from the same tick clock the getters receive, or the 14-tick windows are
     * measured wrongly.
     */
    public static synchronized void updateReviveProgress(S2CReviveProgress msg, long now) {
        lastRevive = msg;
        lastReviveTick = now;

        // A null message makes getReviveProgress return null, but per-target entries stay until
        // they go stale.
        if (msg != null) {
            ReviveProg rp = REVIVE_PROGRESS.get(msg.targetEntityId);
            if (rp == null) {
                rp = new ReviveProg();
                REVIVE_PROGRESS.put(msg.targetEntityId, rp);
            }
            rp.progress = msg.progress;
            rp.required = msg.required;
            rp.lastTick = now;
        }
    }

    /**
     * Returns the last revive progress payload if it is fresh.
     */
    public static synchronized S2CReviveProgress getReviveProgress(long now) {
        if (lastRevive == null) {
            return null;
        }
        // Rough freshness window.
        if ((now - lastReviveTick) > 14L) {
            return null;
        }
        return lastRevive;
    }

    /**
     * Returns [progress, required] for the given target if fresh, else null.
     */
    public static synchronized int[] getReviveProgressFor(int targetEntityId, long now) {
        ReviveProg rp = REVIVE_PROGRESS.get(targetEntityId);
        if (rp == null) {
            return null;
        }
        // Grace window: lets the revive bar stay pinned even if no new server packet arrives.
        if ((now - rp.lastTick) > 14L) {
            // Reading a stale entry also removes it, so lookups prune the cache.
            REVIVE_PROGRESS.remove(targetEntityId);
            return null;
        }
        // A new array on every call, so callers can change it without touching the cache.
        return new int[]{rp.progress, rp.required};
    }

    /**
     * Snapshot of all currently-fresh revive progress entries keyed by target entity id.
     * Values are [progress, required].
     */
    public static synchronized Map<Integer, int[]> getReviveProgressSnapshot(long now) {
        // The empty result is immutable; callers must not add to it. A non-empty result is a new
        // HashMap.
        if (REVIVE_PROGRESS.isEmpty()) {
            return Collections.emptyMap();
        }

        // Prune stale entries.
        Iterator<Map.Entry<Integer, ReviveProg>> it = REVIVE_PROGRESS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ReviveProg> e = it.next();
            ReviveProg rp = e.getValue();
            if (rp == null || (now - rp.lastTick) > 14L) {
                it.remove();
            }
        }

        if (REVIVE_PROGRESS.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, int[]> out = new HashMap<>();
        for (Map.Entry<Integer, ReviveProg> e : REVIVE_PROGRESS.entrySet()) {
            ReviveProg rp = e.getValue();
            if (rp == null) {
                continue;
            }
            out.put(e.getKey(), new int[]{rp.progress, rp.required});
        }
        return out;
    }

    /**
     * Update server-authored cover-position targets.
     */
    public static synchronized void updateDownedCoverPos(S2CDownedCoverPos msg, long now) {
        if (msg == null) {
            return;
        }
        if (!msg.hasPos) {
            DOWNED_COVER_POS.remove(msg.entityId);
            return;
        }
        CoverPos cp = DOWNED_COVER_POS.get(msg.entityId);
        if (cp == null) {
            cp = new CoverPos();
            DOWNED_COVER_POS.put(msg.entityId, cp);
        }
        cp.hasPos = true;
        cp.x = msg.x;
        cp.y = msg.y;
        cp.z = msg.z;
        cp.lastTick = now;
    }

    /**
     * Snapshot of all currently-fresh downed cover-position entries keyed by downed entity id.
     * Values are [x, y, z].
     */
    public static synchronized Map<Integer, double[]> getDownedCoverPosSnapshot(long now) {
        if (DOWNED_COVER_POS.isEmpty()) {
            return Collections.emptyMap();
        }

        // Prune stale entries.
        final long staleAfter = 200L; // 10 seconds
        Iterator<Map.Entry<Integer, CoverPos>> it = DOWNED_COVER_POS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, CoverPos> e = it.next();
            CoverPos cp = e.getValue();
            if (cp == null || !cp.hasPos || (now - cp.lastTick) > staleAfter) {
                it.remove();
            }
        }

        if (DOWNED_COVER_POS.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, double[]> out = new HashMap<>();
        for (Map.Entry<Integer, CoverPos> e : DOWNED_COVER_POS.entrySet()) {
            CoverPos cp = e.getValue();
            if (cp == null || !cp.hasPos) {
                continue;
            }
            out.put(e.getKey(), new double[]{cp.x, cp.y, cp.z});
        }
        return out;
    }

    /**
     * Also resets the TeamManagementHUD cache, so no derived HUD state outlives the cleared data.
     */
    public static synchronized void clear() {
        last = null;
        lastRevive = null;
        lastReviveTick = 0L;
        REVIVE_PROGRESS.clear();
        DOWNED_COVER_POS.clear();
        TeamManagementHUD.resetCache();
    }
}
