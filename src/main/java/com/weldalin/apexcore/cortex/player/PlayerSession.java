package com.weldalin.apexcore.cortex.player;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.CoverFinder;
import com.weldalin.apexcore.ai.WorldBorderHelper;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexSensors;
import com.weldalin.apexcore.cortex.TacticalCortex.CortexAction;
import com.weldalin.apexcore.cortex.terrain.StrategicClassifier;
import com.weldalin.apexcore.cortex.terrain.StrategicPositionType;
import com.weldalin.apexcore.cortex.terrain.VolumetricData;
import com.weldalin.apexcore.cortex.terrain.VolumetricScanner;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.training.TrainingArenaInstance;
import com.weldalin.apexcore.training.TrainingArenaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Records what one player does in a training arena. Every Cortex interval it senses the player's
 * situation as a CortexSensors.State, as a mob would see its own, and names the move the player
 * made since the previous sample as a CortexAction. Samples wait here until the episode ends and
 * commit() hands them to the DemoStore, weighted by the outcome.
 */
public class PlayerSession {
    private static final Map<UUID, PlayerSession> SESSIONS = new ConcurrentHashMap<>();
    private static final int MAX_PENDING = 4000;
    private static final long STALE_MS = 60_000L;
    private static final double ENEMY_RANGE = 32.0;
    /** Less horizontal movement than this between two samples counts as holding position. */
    private static final double MIN_MOVE = 0.3;
    private static final double CLIMB_HEIGHT = 1.5;

    public final String scenarioId;
    private final List<Sample> pending = new ArrayList<>();
    private int ticks;
    private int shots;
    private long lastTickMs = System.currentTimeMillis();
    private CortexSensors.State lastState;
    private Vec3 lastPos;
    private Vec3 lastEnemyPos;

    private record Sample(int stateHash, CortexAction action, double weight) {}

    private PlayerSession(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public static Collection<PlayerSession> all() {
        return List.copyOf(SESSIONS.values());
    }

    public static PlayerSession get(UUID playerId) {
        return playerId == null ? null : SESSIONS.get(playerId);
    }

    public static PlayerSession getOrCreate(ServerPlayer player, String scenarioId) {
        return SESSIONS.computeIfAbsent(player.m_20148_(), id -> new PlayerSession(scenarioId));
    }

    public static PlayerSession remove(UUID playerId) {
        return playerId == null ? null : SESSIONS.remove(playerId);
    }

    /** Sessions whose player stopped ticking (gone without a logout event) end as TIMEOUT. */
    public static void pruneStale() {
        long now = System.currentTimeMillis();
        SESSIONS.forEach((id, session) -> {
            if (now - session.lastTickMs > STALE_MS && SESSIONS.remove(id, session)) {
                session.commit(EpisodeOutcome.TIMEOUT);
            }
        });
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    public synchronized void onShotFired() {
        shots++;
    }

    public synchronized void tick(ServerPlayer player) {
        lastTickMs = System.currentTimeMillis();
        int interval = 5;
        try { interval = Math.max(1, TeamConfig.COMMON.tacticalCortexTickInterval.get()); } catch (Throwable ignored) {}
        if (ticks++ % interval != 0) return;

        LivingEntity enemy = null;
        int enemies = 0;
        Level level = player.m_9236_();
        TrainingArenaInstance arena = TrainingArenaManager.findArenaContaining(level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
        int team = TeamManager.getTeamId(player.m_20148_());
        // Only the player's own arena's fighters count, so a neighbouring arena's fight is not an enemy.
        // By participant, not by position: spawns may lie on the grass ring outside the structure bounds.
        Set<UUID> fighters = new HashSet<>();
        if (arena != null) {
            fighters.addAll(arena.participantsA());
            fighters.addAll(arena.participantsB());
        }
        for (LivingEntity e : level.m_45976_(LivingEntity.class, player.m_20191_().m_82400_(ENEMY_RANGE))) {
            if (e == player || !e.m_6084_() || e instanceof Player) continue;
            if (team != 0 && TeamManager.getTeamId(e.m_20148_()) == team) continue;
            if (arena != null && !fighters.contains(e.m_20148_())) continue;
            enemies++;
            if (enemy == null || player.m_20280_(e) < player.m_20280_(enemy)) enemy = e;
        }

        Vec3 pos = player.m_20182_();
        if (lastState != null && pending.size() < MAX_PENDING) {
            // Shots fired during the interval make the sample count more: the player was engaged.
            pending.add(new Sample(lastState.hashCode(), inferAction(lastPos, pos, lastEnemyPos), 1.0 + 0.2 * Math.min(shots, 5)));
        }
        shots = 0;
        lastState = enemy != null ? sense(player, enemy, enemies) : null;
        lastPos = pos;
        lastEnemyPos = enemy != null ? enemy.m_20182_() : null;
    }

    /** The move from prev to now, seen against where the enemy stood at prev. */
    static CortexAction inferAction(Vec3 prev, Vec3 now, Vec3 enemy) {
        double dx = now.f_82479_ - prev.f_82479_;
        double dz = now.f_82481_ - prev.f_82481_;
        if (now.f_82480_ - prev.f_82480_ >= CLIMB_HEIGHT) return CortexAction.CLIMB_HIGH;
        double ex = enemy.f_82479_ - prev.f_82479_;
        double ez = enemy.f_82481_ - prev.f_82481_;
        double len = Math.sqrt(ex * ex + ez * ez);
        if (Math.sqrt(dx * dx + dz * dz) < MIN_MOVE || len < 1e-6) return CortexAction.HOLD_POSITION;
        double toward = (dx * ex + dz * ez) / len;
        // Facing (ex, ez) with y up, the right-hand side is (-ez, ex).
        double right = (dx * -ez + dz * ex) / len;
        if (Math.abs(toward) >= Math.abs(right)) return toward > 0 ? CortexAction.RUSH : CortexAction.BACKPEDAL;
        return right > 0 ? CortexAction.STRAFE_RIGHT : CortexAction.STRAFE_LEFT;
    }

    /** The State fields CortexSensors.sense fills for a mob, read from the player's side. */
    private static CortexSensors.State sense(ServerPlayer player, LivingEntity enemy, int enemies) {
        CortexSensors.State s = new CortexSensors.State();
        s.healthPercent = player.m_21223_() / player.m_21233_();
        CompoundTag data = player.getPersistentData();
        float max = data.m_128457_("battery_shield:max");
        s.shieldPercent = data.m_128441_("battery_shield:value") && max > 0 ? data.m_128457_("battery_shield:value") / max : 0;
        s.hasAmmo = true;
        s.enemyDistance = Math.sqrt(player.m_20280_(enemy));
        Vec3 delta = player.m_20182_().m_82546_(enemy.m_20182_());
        s.enemyLookingAtMe = delta.m_82556_() <= 1e-6 || enemy.m_20154_().m_82541_().m_82526_(delta.m_82541_()) > 0.8;
        s.hasHighGround = player.m_20186_() > enemy.m_20186_() + 1.5;
        s.enemyShielded = enemy.getPersistentData().m_128457_("battery_shield:value") > 0;
        // The player has no allies in the arena, so two enemies already outnumber them.
        s.isOutnumbered = enemies > 1;
        s.isTouchingWater = player.m_20069_();
        s.isNearBorder = WorldBorderHelper.computeSignedDistance(player.m_9236_().m_6857_(), player.m_20185_(), player.m_20189_()) < 3.0;
        BlockPos ground = CoverFinder.findGroundForSensors(player.m_9236_(), player.m_20183_());
        if (ground != null) s.enclosureLevel = CoverFinder.countEnclosedSidesPublic(player.m_9236_(), ground);
        VolumetricData volume = VolumetricScanner.scan(player, enemy);
        s.strategicPositionType = StrategicClassifier.classify(volume);
        s.coverDirections = volume.coverDirections;
        s.enclosedSides = volume.enclosedSides;
        s.hasCeiling = volume.hasCeiling;
        s.nearestCoverDistance = volume.nearestCoverDistance;
        s.isInSniperPosition = s.strategicPositionType == StrategicPositionType.SNIPER_NEST;
        return s;
    }

    /**
     * Hands the pending samples to the DemoStore and empties the buffer, so a second commit adds
     * nothing. Nothing is stored while demos are disabled or training is frozen.
     */
    public void commit(EpisodeOutcome outcome) {
        List<Sample> samples;
        synchronized (this) {
            samples = List.copyOf(pending);
            pending.clear();
            lastState = null;
        }
        if (samples.isEmpty() || outcome == null) return;
        boolean enabled = true;
        boolean frozen = false;
        try {
            enabled = TeamConfig.COMMON.playerDemoEnabled.get();
            frozen = TeamConfig.COMMON.trainingFrozen.get();
        } catch (Throwable ignored) {}
        if (!enabled || frozen) return;
        DemoStore store = DemoStore.get();
        for (Sample sample : samples) {
            store.record(scenarioId, sample.stateHash(), sample.action(), sample.weight() * outcome.weight);
        }
        ApexCoreMod.LOGGER.info("[PlayerDemo] Committed {} samples in scenario {} ({})", samples.size(), scenarioId, outcome);
    }
}
