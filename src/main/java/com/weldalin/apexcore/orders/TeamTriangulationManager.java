package com.weldalin.apexcore.orders;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.team.TeamManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Players give themselves away when they issue orders or talk on voice chat. Each such signal
 * records where the player stood; a marching mob leader heads for a point near the average of an
 * enemy's recent signals, with a scatter that narrows as more signals come in.
 */
public final class TeamTriangulationManager {
    /** Signals older than this (60 s) are forgotten. */
    private static final long SIGNAL_TTL_TICKS = 1200L;
    /** Voice chat reports every audio packet; one signal a second per player is kept. */
    private static final long MIN_SIGNAL_GAP_TICKS = 20L;
    private static final int MAX_SIGNALS_PER_PLAYER = 8;
    /** Leaders only chase estimates within this many blocks. */
    private static final double MAX_RANGE = 160.0;
    /** Scatter radius of a single-signal estimate; n signals scatter BASE_SPREAD / sqrt(n). */
    private static final double BASE_SPREAD = 24.0;

    private TeamTriangulationManager() {}

    private record Signal(Vec3 pos, ResourceKey<Level> dimension, long tick) {}

    private static final Map<UUID, Deque<Signal>> SIGNALS = new ConcurrentHashMap<>();

    public static void recordDirectiveSignal(ServerPlayer player) {
        record(player);
    }

    public static void recordVoiceChatSignal(ServerPlayer player) {
        record(player);
    }

    private static void record(ServerPlayer player) {
        if (player == null) return;
        Level level = player.m_9236_();
        long now = level.m_46467_();
        Deque<Signal> q = SIGNALS.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>());
        synchronized (q) {
            Signal last = q.peekLast();
            if (last != null && now - last.tick() < MIN_SIGNAL_GAP_TICKS && last.tick() <= now) return;
            q.addLast(new Signal(player.m_20182_(), level.m_46472_(), now));
            while (q.size() > MAX_SIGNALS_PER_PLAYER) q.pollFirst();
        }
    }

    /**
     * The scattered estimate of the nearest signalling enemy of teamId (not the team itself nor
     * a non-hostile ally) in the mob's dimension, or null when none is recent and in range.
     */
    public static Vec3 findTriangulationTarget(ServerLevel level, Mob mob, int teamId, long now, RandomSource random) {
        if (level == null || mob == null || teamId <= 0) return null;
        Vec3 best = null;
        double bestD2 = MAX_RANGE * MAX_RANGE;
        int bestCount = 0;
        for (Map.Entry<UUID, Deque<Signal>> e : SIGNALS.entrySet()) {
            int team = TeamManager.getTeamId(e.getKey());
            if (team == teamId) continue;
            if (team > 0 && AllianceManager.isAllied(teamId, team) && !AllianceManager.isSecretHostile(teamId, team)) continue;
            double sx = 0, sy = 0, sz = 0;
            int n = 0;
            Deque<Signal> q = e.getValue();
            synchronized (q) {
                q.removeIf(s -> now - s.tick() > SIGNAL_TTL_TICKS || s.tick() > now);
                for (Signal s : q) {
                    if (!s.dimension().equals(level.m_46472_())) continue;
                    sx += s.pos().f_82479_; sy += s.pos().f_82480_; sz += s.pos().f_82481_;
                    n++;
                }
            }
            if (n == 0) continue;
            Vec3 est = new Vec3(sx / n, sy / n, sz / n);
            double d2 = mob.m_20182_().m_82557_(est);
            if (d2 <= bestD2) { bestD2 = d2; best = est; bestCount = n; }
        }
        if (best == null) return null;
        if (random == null) return best;
        double spread = BASE_SPREAD / Math.sqrt(bestCount);
        double angle = random.m_188500_() * Math.PI * 2.0;
        double r = random.m_188500_() * spread;
        return best.m_82520_(Math.cos(angle) * r, 0.0, Math.sin(angle) * r);
    }
}
