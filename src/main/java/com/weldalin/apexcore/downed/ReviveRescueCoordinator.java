/*
 * Pairs a downed same-team target, whose reviver is already claimed through ReviveManager, with at
 * most one other mob as support, and keeps that pairing in SESSIONS keyed by target id. A would-be
 * support calls findAssignment. It scans living entities near itself, keeps or rebuilds the
 * session for each valid target, and gets an Assignment only when the chosen support is the
 * requester itself. isAssigned then re-checks the pairing and refreshes the session.
 * releaseSupport, clearTarget, clear and tick (through prune) remove sessions. Every change to
 * SESSIONS happens under SESSION_LOCK, so each check, choice and insert runs as one step.
 */
package com.weldalin.apexcore.downed;

import com.weldalin.apexcore.ai.OffscreenAiUtil;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.Perf;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side rescue-rotation planner. The reviver is the one claimed in
 * ReviveManager; this coordinator chooses at most one same-team support mob
 * to move. Sessions are short-lived and are dropped once they go stale or the
 * reviver claim, target or assigned support stops being valid.
 */
public final class ReviveRescueCoordinator {

    /**
     * Used as the half-size of every box query and, squared to 1024, as the limit for the squared
     * distances from m_20280_.
     */
    private static final double SUPPORT_RADIUS = 32.0;
    /**
     * A session not refreshed for more than 12 ticks is expired: with lastTick 100 it still holds
     * at now 112 and expires at 113.
     */
    private static final long SESSION_TTL_TICKS = 12L;
    /**
     * A session that has no support yet runs chooseSupport again at most once every 4 ticks.
     */
    private static final long RESCAN_TICKS = 4L;
    /**
     * A cached support choice for one target and reviver pair lives 4 ticks, in a Perf cache named
     * SUPPORT_CACHE_NAME that holds at most 2048 entries.
     */
    private static final long SUPPORT_CACHE_TTL_TICKS = 4L;
    private static final int SUPPORT_CACHE_MAX_ENTRIES = 2048;
    private static final String SUPPORT_CACHE_NAME = "revive_rescue_support";
    /**
     * Keyed by target id, so each downed target has at most one session and so at most one
     * support.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * A separate lock is needed because prune, lookup, validation and put must act together, which
     * the concurrent map alone does not give.
     */
    private static final Object SESSION_LOCK = new Object();

    private ReviveRescueCoordinator() {}

    /**
     * The result given to the chosen support: which target to help and which claimed reviver it is
     * helping. Only this class can create one.
     */
    public static final class Assignment {
        public final UUID targetId;
        public final UUID reviverId;

        private Assignment(UUID targetId, UUID reviverId) {
            this.targetId = targetId;
            this.reviverId = reviverId;
        }
    }

    /**
     * Mutable per-target state. A null supportId means no support was found yet, and the slot is
     * still held so that rescans are throttled. lastTick drives expiry. lastScanTick drives
     * rescans.
     */
    private static final class Session {
        private final UUID targetId;
        private UUID reviverId;
        private UUID supportId;
        private long lastTick;
        private long lastScanTick;

        /**
         * Both stamps start at now, so a new session neither expires nor rescans at once.
         */
        private Session(UUID targetId, UUID reviverId, UUID supportId, long now) {
            this.targetId = targetId;
            this.reviverId = reviverId;
            this.supportId = supportId;
            this.lastTick = now;
            this.lastScanTick = now;
        }
    }

    public static void clear() {
        synchronized (SESSION_LOCK) { SESSIONS.clear(); }
    }

    /**
     * Walks nearby targets in query order and returns the first one whose session names the
     * requester as support. Otherwise it returns null. The cheap eligibility and team checks run
     * before the lock, so ineligible mobs never contend for it.
     */
    public static Assignment findAssignment(ServerLevel level, Mob requester, long now) {
        if (!isEligibleRequester(level, requester)) return null;
        int teamId = TeamManager.getTeamId(requester.m_20148_());
        if (!isRescueAllowed(requester, teamId)) return null;

        synchronized (SESSION_LOCK) {
            // Pruning first keeps expired sessions, and sessions whose claim changed, from being
            // reused below.
            prune(now);
            List<LivingEntity> nearby = living(level, requester.m_20182_(), SUPPORT_RADIUS);
            for (LivingEntity candidate : nearby) {
                // The query returns a cube, so entities in its corners, up to about 55 blocks
                // away, are dropped here by the true radius.
                if (candidate == null || requester.m_20280_(candidate) > SUPPORT_RADIUS * SUPPORT_RADIUS) continue;
                if (!isReviveTarget(requester, candidate, teamId)) continue;
                UUID reviverId = ReviveManager.getClaimedReviver(candidate.m_20148_(), now);
                // A requester that is itself the claimed reviver for this target cannot also be
                // its support.
                if (reviverId == null || reviverId.equals(requester.m_20148_())) continue;
                if (!(level.m_8791_(reviverId) instanceof Mob reviver) || !isValidReviver(requester, reviver, teamId)) continue;

                Session session = SESSIONS.get(candidate.m_20148_());
                // The two-argument remove drops the entry only if it still maps to this session.
                if (session != null && !isSessionValid(level, requester, session, reviver, teamId, now)) {
                    SESSIONS.remove(candidate.m_20148_(), session);
                    session = null;
                }
                if (session == null) {
                    // When the team's tick budget is spent, the whole call returns null. Later
                    // targets in the list wait for a later tick as well.
                    if (!com.weldalin.apexcore.perf.TeamTickBudget.tryConsume(level, teamId)) return null;
                    List<LivingEntity> candidates = living(level, candidate.m_20182_(), SUPPORT_RADIUS);
                    // The reviver is passed as the requester argument. Support checks therefore
                    // exclude the reviver itself and test arena isolation from the reviver's side.
                    // The session is stored even when no support is found.
                    UUID supportId = chooseSupportCached(level, reviver, candidate, reviver, candidates, teamId, now);
                    session = new Session(candidate.m_20148_(), reviverId, supportId, now);
                    SESSIONS.put(candidate.m_20148_(), session);
                } else if (now - session.lastScanTick >= RESCAN_TICKS && session.supportId == null) {
                    if (!com.weldalin.apexcore.perf.TeamTickBudget.tryConsume(level, teamId)) return null;
                    session.supportId = chooseSupportCached(level, reviver, candidate, reviver, living(level, candidate.m_20182_(), SUPPORT_RADIUS), teamId, now);
                    session.lastScanTick = now;
                }
                // Only the chosen support refreshes lastTick. If it stops asking and never
                // confirms through isAssigned, the session expires after SESSION_TTL_TICKS.
                if (session.supportId != null && session.supportId.equals(requester.m_20148_())) {
                    session.lastTick = now;
                    return new Assignment(session.targetId, session.reviverId);
                }
            }
            return null;
        }
    }

    /**
     * Re-checks every condition of the pairing against live state and refreshes lastTick on
     * success. A failed check only returns false. Removing the session is left to prune or
     * findAssignment.
     */
    public static boolean isAssigned(ServerLevel level, Mob support, UUID targetId, UUID reviverId, long now) {
        if (!isEligibleRequester(level, support) || targetId == null || reviverId == null) return false;
        synchronized (SESSION_LOCK) {
            Session session = SESSIONS.get(targetId);
            if (session == null || session.supportId == null || session.reviverId == null) return false;
            if (!support.m_20148_().equals(session.supportId) || !reviverId.equals(session.reviverId)) return false;
            int teamId = TeamManager.getTeamId(support.m_20148_());
            if (!isRescueAllowed(support, teamId)) return false;
            if (!(level.m_8791_(reviverId) instanceof Mob reviver) || !isValidReviver(support, reviver, teamId)) return false;
            LivingEntity target = level.m_8791_(targetId) instanceof LivingEntity living ? living : null;
            if (!isReviveTarget(support, target, teamId)) return false;
            if (!reviverId.equals(ReviveManager.getClaimedReviver(targetId, now))) return false;
            // Expiry is tested before the refresh, so a support that stayed silent for more than
            // 12 ticks cannot revive its session here.
            if (isExpired(now, session.lastTick, SESSION_TTL_TICKS)) return false;
            session.lastTick = now;
            return true;
        }
    }

    /**
     * The session is removed only when this mob is still its support, so a stale caller cannot
     * drop a session that now belongs to another support.
     */
    public static void releaseSupport(UUID targetId, UUID supportId) {
        if (targetId == null || supportId == null) return;
        synchronized (SESSION_LOCK) {
            Session session = SESSIONS.get(targetId);
            if (session != null && supportId.equals(session.supportId)) {
                SESSIONS.remove(targetId, session);
            }
        }
    }

    /**
     * Drops the session for the target whatever support it holds.
     */
    public static void clearTarget(UUID targetId) {
        if (targetId == null) return;
        synchronized (SESSION_LOCK) {
            SESSIONS.remove(targetId);
        }
    }

    /**
     * The isEmpty check skips the clock read and the lock when nothing is tracked. If reading the
     * time throws, this tick does no pruning.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || SESSIONS.isEmpty()) return;
        long now;
        try { now = server.m_129783_().m_46467_(); } catch (Throwable ignored) { return; }
        synchronized (SESSION_LOCK) { prune(now); }
    }

    // ---- eligibility ---------------------------------------------------

    private static boolean isEligibleRequester(ServerLevel level, Mob mob) {
        // Requesters and supports must pass the same participation checks. If the offscreen check
        // throws, the mob counts as eligible.
        if (level == null || mob == null || !mob.m_6084_() || mob.m_21525_()) return false;
        if (!DownedManager.isEnabled() || DownedManager.isDowned(mob)) return false;
        if (!TeamParticipationPolicy.canRevive(mob)) return false;
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return false;
        try {
            return !OffscreenAiUtil.shouldDisableDirectiveGoals(mob);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A team id of zero or less never rescues. Any team order other than NONE, or a current
     * strongpoint lease, blocks rescue. An exception from the order check is ignored, and one from
     * the lease check allows rescue.
     */
    private static boolean isRescueAllowed(Mob mob, int teamId) {
        if (mob == null || teamId <= 0) return false;
        try {
            if (TeamOrders.getOrder(teamId) != TeamOrders.Order.NONE) return false;
        } catch (Throwable ignored) {}
        try {
            return com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager.current(teamId) == null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Only teammates other than the observer qualify. A player counts while PlayerReviveCompat
     * reports bleeding. A mob must be both eligible and downed in DownedManager.
     */
    private static boolean isReviveTarget(Mob observer, LivingEntity candidate, int teamId) {
        if (observer == null || candidate == null || !candidate.m_6084_() || candidate == observer) return false;
        if (com.weldalin.apexcore.team.TeamManager.getTeamId(candidate.m_20148_()) != teamId) return false;
        if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(observer, candidate)) return false;
        if (!com.weldalin.apexcore.team.TeamParticipationPolicy.canBeRevived(candidate)) return false;
        if (candidate instanceof Player player) return PlayerReviveCompat.isPlayerBleeding(player);
        return candidate instanceof Mob && DownedManager.isEligible(candidate) && DownedManager.isDowned(candidate);
    }

    private static boolean isValidReviver(Mob observer, Mob reviver, int teamId) {
        if (reviver == null || !reviver.m_6084_() || reviver.m_21525_()) return false;
        if (com.weldalin.apexcore.team.TeamManager.getTeamId(reviver.m_20148_()) != teamId) return false;
        if (!com.weldalin.apexcore.team.TeamParticipationPolicy.canRevive(reviver)) return false;
        if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(observer, reviver)) return false;
        return true;
    }

    /**
     * A session with no support stays valid so it can be rescanned. A set support is checked with
     * isValidSupportEntity against the reviver, which tests neither its distance nor its current
     * target.
     */
    private static boolean isSessionValid(ServerLevel level, Mob observer, Session session, Mob reviver, int teamId, long now) {
        if (session == null || session.targetId == null || session.reviverId == null) return false;
        if (isExpired(now, session.lastTick, SESSION_TTL_TICKS)) return false;
        if (!session.reviverId.equals(reviver.m_20148_())) return false;
        LivingEntity target = level.m_8791_(session.targetId) instanceof LivingEntity living ? living : null;
        if (!isReviveTarget(observer, target, teamId)) return false;
        if (!session.reviverId.equals(ReviveManager.getClaimedReviver(session.targetId, now))) return false;
        if (session.supportId == null) return true;
        if (!(level.m_8791_(session.supportId) instanceof Mob support)) return false;
        return isValidSupportEntity(reviver, support, teamId, now);
    }

    // ---- candidate selection ------------------------------------------

    private static UUID chooseSupport(Mob requester, LivingEntity target, Mob reviver, List<LivingEntity> candidates, int teamId, long now) {
        if (requester == null || target == null || reviver == null || candidates == null) return null;
        UUID bestId = null;
        boolean bestRanged = false;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : candidates) {
            if (!(entity instanceof Mob candidate)) continue;
            if (!isPotentialSupport(requester, target, candidate, teamId, now)) continue;
            boolean ranged = candidate instanceof RangedAttackMob;
            double distance = candidate.m_20280_(target);
            if (bestId == null || (ranged && !bestRanged) || (ranged == bestRanged && distance < bestDistance)) {
                bestId = candidate.m_20148_();
                bestRanged = ranged;
                bestDistance = distance;
            }
        }
        return bestId;
    }

    /**
     * A cache miss yields null from the loader, which means compute afresh. A cached id is reused
     * only while it still resolves to a Mob that passes isPotentialSupport. Only non-null choices
     * are stored, and cache errors fall through to the direct choice.
     */
    private static UUID chooseSupportCached(ServerLevel level, Mob requester, LivingEntity target, Mob reviver, List<LivingEntity> candidates, int teamId, long now) {
        String key = supportCacheKey(level, target, reviver);
        if (useQuantifiedCache()) {
            try {
                UUID cached = Perf.cacheGet(SUPPORT_CACHE_NAME, key, SUPPORT_CACHE_TTL_TICKS, SUPPORT_CACHE_MAX_ENTRIES, () -> null);
                if (cached != null && level.m_8791_(cached) instanceof Mob support
                        && isPotentialSupport(requester, target, support, teamId, now)) {
                    return cached;
                }
            } catch (Throwable ignored) {}
        }
        UUID supportId = chooseSupport(requester, target, reviver, candidates, teamId, now);
        if (supportId != null && useQuantifiedCache()) {
            try { Perf.cachePut(SUPPORT_CACHE_NAME, key, SUPPORT_CACHE_TTL_TICKS, SUPPORT_CACHE_MAX_ENTRIES, supportId); } catch (Throwable ignored) {}
        }
        return supportId;
    }

    /**
     * Joins a value from the level with the target id and the reviver id, separated by colons.
     */
    private static String supportCacheKey(ServerLevel level, LivingEntity target, Mob reviver) {
        return level.m_46472_().m_135782_() + ":" + target.m_20148_() + ":" + reviver.m_20148_();
    }

    /**
     * Caching is used only when both config flags are on. If reading them throws, caching is off.
     */
    private static boolean useQuantifiedCache() {
        try {
            return com.weldalin.apexcore.config.TeamConfig.COMMON.perfEnabled.get()
                    && com.weldalin.apexcore.config.TeamConfig.COMMON.perfWaypointCacheUseQuantified.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Beyond isValidSupportEntity, the candidate must not be the target, must be within
     * SUPPORT_RADIUS of the target, and its m_5448_ result must be null or fail m_6084_.
     */
    private static boolean isPotentialSupport(Mob requester, LivingEntity target, Mob candidate, int teamId, long now) {
        if (!isValidSupportEntity(requester, candidate, teamId, now)) return false;
        if (candidate == target) return false;
        if (target == null || candidate.m_20280_(target) > SUPPORT_RADIUS * SUPPORT_RADIUS) return false;
        LivingEntity current = candidate.m_5448_();
        return current == null || !current.m_6084_();
    }

    /**
     * Excludes the requester, downed mobs, other teams, mobs whose m_19880_ holds
     * "tm_reviving_lock", and any mob already holding a revive claim of its own. Exceptions from
     * the offscreen check and the tag check are ignored.
     */
    private static boolean isValidSupportEntity(Mob requester, Mob candidate, int teamId, long now) {
        if (candidate == null || candidate == requester || !candidate.m_6084_() || candidate.m_21525_()) return false;
        if (DownedManager.isDowned(candidate)) return false;
        if (com.weldalin.apexcore.team.TeamManager.getTeamId(candidate.m_20148_()) != teamId) return false;
        if (!com.weldalin.apexcore.team.TeamParticipationPolicy.canRevive(candidate)) return false;
        if (!com.weldalin.apexcore.team.TeamParticipationPolicy.canReceiveSquadTask(candidate)) return false;
        if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(requester, candidate)) return false;
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(candidate)) return false; } catch (Throwable ignored) {}
        try { if (candidate.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        return ReviveManager.getClaimedTargetByReviver(candidate.m_20148_(), now) == null;
    }

    /**
     * Returns an empty list for a null level or center. Without the tick cache, it queries a cube
     * of half-size max(1, radius) and keeps only entities that pass m_6084_.
     */
    private static List<LivingEntity> living(ServerLevel level, net.minecraft.world.phys.Vec3 center, double radius) {
        if (level == null || center == null) return List.of();
        boolean useCache = false;
        try {
            useCache = com.weldalin.apexcore.config.TeamConfig.COMMON.perfEnabled.get()
                    && com.weldalin.apexcore.config.TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {}
        if (useCache) {
            return com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(level, center, radius, 16, 512);
        }
        double r = Math.max(1.0, radius);
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r,
                center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r);
        return level.m_6443_(LivingEntity.class, box, entity -> entity != null && entity.m_6084_());
    }

    /**
     * Removes sessions that are expired or missing ids, and sessions whose reviver is no longer
     * the one ReviveManager reports for the target.
     */
    private static void prune(long now) {
        SESSIONS.entrySet().removeIf(entry -> {
            Session session = entry.getValue();
            return session == null
                    || isExpired(now, session.lastTick, SESSION_TTL_TICKS)
                    || session.targetId == null
                    || session.reviverId == null
                    || !session.reviverId.equals(ReviveManager.getClaimedReviver(session.targetId, now));
        });
    }

    /**
     * If now is earlier than lastTick, nothing counts as expired. The limit is strict, so exactly
     * ttlTicks elapsed still holds.
     */
    private static boolean isExpired(long now, long lastTick, long ttlTicks) {
        return now >= lastTick && (now - lastTick) > ttlTicks;
    }
}
