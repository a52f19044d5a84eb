package com.weldalin.apexcore.orders;

import com.weldalin.apexcore.compat.pingwheel.PingWheelPacketBridge;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * The team's focus target: set by a player's ping (Ping Wheel) or by a member mob reporting a
 * threat. TeamFocusTargetGoal steers the squad onto it and PINCER anchors on it.
 */
public final class TeamPingManager {
    /** A ping lapses this long (15 s) after it was made or its target was last seen. */
    private static final long PING_TTL_TICKS = 300L;
    private static final AtomicInteger MARKER_SEQUENCE = new AtomicInteger();

    private TeamPingManager() {}

    private static final class ActivePing {
        final WeakReference<LivingEntity> target;
        final UUID targetId;
        final boolean fromPlayer;
        volatile long lastSeenTick;

        ActivePing(LivingEntity target, boolean fromPlayer, long now) {
            this.target = new WeakReference<>(target);
            this.targetId = target.m_20148_();
            this.fromPlayer = fromPlayer;
            this.lastSeenTick = now;
        }
    }

    private static final Map<Integer, ActivePing> ACTIVE = new ConcurrentHashMap<>();

    public static void playerPing(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || target == player) return;
        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return;
        ACTIVE.put(teamId, new ActivePing(target, true, target.m_9236_().m_46467_()));
    }

    /** A mob's threat report: replaces a mob focus, but never a live player ping on another target. */
    public static void mobPing(Mob mob, LivingEntity target) {
        if (mob == null || target == null || target == mob) return;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;
        long now = target.m_9236_().m_46467_();
        ActivePing cur = live(teamId);
        if (cur != null && cur.targetId.equals(target.m_20148_())) {
            cur.lastSeenTick = Math.max(cur.lastSeenTick, now);
            return;
        }
        if (cur != null && cur.fromPlayer) return;
        ACTIVE.put(teamId, new ActivePing(target, false, now));
        showMarker(teamId, mob, target);
    }

    /** A member's newly acquired target becomes the focus only when the team has none. */
    public static void mobPingSmart(Mob mob, LivingEntity target) {
        if (mob == null || target == null) return;
        ActivePing cur = live(TeamManager.getTeamId(mob.m_20148_()));
        if (cur != null && !cur.targetId.equals(target.m_20148_())) return;
        mobPing(mob, target);
    }

    public static LivingEntity getActiveTargetEntity(int teamId) {
        ActivePing p = live(teamId);
        return p == null ? null : p.target.get();
    }

    public static boolean isActiveTargetFromPlayer(int teamId) {
        ActivePing p = live(teamId);
        return p != null && p.fromPlayer;
    }

    public static void noteActiveTargetSeen(int teamId, LivingEntity target, long gameTime) {
        ActivePing p = ACTIVE.get(teamId);
        if (p != null && target != null && p.targetId.equals(target.m_20148_())) {
            p.lastSeenTick = Math.max(p.lastSeenTick, gameTime);
        }
    }

    public static void clear(int teamId) {
        ACTIVE.remove(teamId);
    }

    /** The team's ping if its target is still alive, loaded and seen recently; drops it otherwise. */
    private static ActivePing live(int teamId) {
        ActivePing p = ACTIVE.get(teamId);
        if (p == null) return null;
        LivingEntity e = p.target.get();
        if (e == null || !e.m_6084_() || e.m_213877_() || e.m_9236_().m_46467_() - p.lastSeenTick > PING_TTL_TICKS) {
            ACTIVE.remove(teamId, p);
            return null;
        }
        return p;
    }

    /** Shows a mob's ping to the team's players as a Ping Wheel marker, when Ping Wheel is present. */
    private static void showMarker(int teamId, Mob mob, LivingEntity target) {
        try {
            if (!TeamConfig.COMMON.enablePingWheelIntegration.get() || !PingWheelPacketBridge.isAvailable()) return;
            MinecraftServer server = mob.m_20194_();
            if (server == null) return;
            Object packet = PingWheelPacketBridge.createLocationPacket("", PingWheelPacketBridge.staticMarkerPosition(target),
                    null, MARKER_SEQUENCE.incrementAndGet(), target.m_9236_().m_46472_().m_135782_().hashCode(), mob.m_20148_());
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                if (TeamManager.getTeamId(sp.m_20148_()) == teamId) PingWheelPacketBridge.sendToClient(packet, sp);
            }
        } catch (Throwable ignored) {
        }
    }
}
