/*
 * Bridges to the revive mod through reflection, so each call returns false, an empty set or a
 * default when its classes are missing. loadReflection resolves the bleeding capability, its
 * isBleeding method and the optional revivingPlayers method once. isPlayerBleeding, the helper
 * snapshot and tryRevivePlayer all rely on those handles, and tryRevivePlayer also needs the
 * separately loaded static revive method. ensureConfig reads the config values once and falls back
 * to fixed defaults. All handles and caches are static and shared, and every lookup swallows its
 * exceptions.
 */
package com.weldalin.apexcore.compat;

import com.weldalin.apexcore.compat.playerrevive.PlayerReviveDebugState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public final class PlayerReviveCompat {

    private PlayerReviveCompat() {}

    /**
     * Set on the first loadReflection call whether or not it succeeds, so the class lookup is
     * attempted at most once.
     */
    private static boolean triedLoad = false;

    private static Capability<?> bleedingCap;
    private static Method mIsBleeding; // IBleeding.isBleeding()
    /**
     * May stay null while the other handles load; recoveryHelperSnapshot then returns an empty
     * set.
     */
    private static Method mRevivingPlayers; // IBleeding.revivingPlayers(), optional

    /**
     * Cache key and value for recoveryHelperSnapshot: a repeat call with the same server instance
     * and tick returns helperSnapshot without rescanning, and Long.MIN_VALUE marks that no tick is
     * cached.
     */
    private static MinecraftServer helperServer;
    private static long helperTick = Long.MIN_VALUE;
    private static Set<UUID> helperSnapshot = Set.of();

    private static boolean triedRevive = false;
    private static Method mRevivePlayer; // static PlayerReviveServer.revive(Player)

    private static boolean triedConfig = false;
    /**
     * These defaults hold until ensureConfig runs and are restored when a read fails.
     */
    private static boolean cfgDisableMobDamage = true;
    private static int cfgBleedingHealth = 10;
    private static int cfgBleedTime = 1200;

    public static boolean isPresent() {
        return loadReflection();
    }

    /**
     * Returns true only when the player has the capability and its isBleeding call returns
     * Boolean.TRUE. A null player, missing reflection, an absent capability, a non-Boolean result
     * or any exception all give false.
     */
    public static boolean isPlayerBleeding(Player player) {
        if (player == null) return false;
        if (!loadReflection()) return false;

        try {
            final LazyOptional<?> opt = player.getCapability(bleedingCap);
            if (opt == null || !opt.isPresent()) return false;
            final Object inst = opt.orElse(null);
            if (inst == null) return false;

            final Object v = mIsBleeding.invoke(inst);
            return Boolean.TRUE.equals(v);

        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns early for non-bleeding players, so the config is read only once someone is bleeding;
     * otherwise gives the disableMobDamage setting, which defaults to true.
     */
    public static boolean shouldIgnoreBleedingPlayerAsMobTarget(Player player) {
        if (!isPlayerBleeding(player)) return false;
        ensureConfig();
        return cfgDisableMobDamage;
    }

    public static int getBleedingHealthConfig() {
        ensureConfig();
        return cfgBleedingHealth;
    }

    public static int getBleedTimeConfig() {
        ensureConfig();
        return cfgBleedTime;
    }

    /**
     * Bleeding is checked before the revive method is loaded, so a non-bleeding player never
     * triggers that lookup. The debug state records the attempt before the call and a success or
     * failure after it; success only means invoke returned without throwing.
     */
    public static boolean tryRevivePlayer(Player player) {
        if (player == null) return false;

        final boolean bleeding = isPlayerBleeding(player);
        if (!bleeding) {
            return false;
        }

        if (!loadReviveReflection()) {
            return false;
        }

        try {
            PlayerReviveDebugState.noteManualReviveAttempt(player, bleeding);
            // The method is static, so the receiver is null.
            mRevivePlayer.invoke(null, player);
            PlayerReviveDebugState.noteManualReviveResult(player, true, null);
            return true;

        } catch (Throwable t) {
            PlayerReviveDebugState.noteManualReviveResult(player, false, t);
            return false;
        }
    }

    /**
     * Collects into an unmodifiable set the UUIDs of every Player that revivingPlayers lists for
     * each bleeding ServerPlayer on the server's list. For example, two bleeding players helped by
     * the same player give a one-element set, because HashSet drops the duplicate.
     */
    public static Set<UUID> recoveryHelperSnapshot(MinecraftServer server, long tick) {
        // These early returns leave the cache untouched.
        if (server == null || !loadReflection() || mRevivingPlayers == null) {
            return Set.of();
        }
        // Cached per server and tick
        if (helperServer == server && helperTick == tick) {
            return helperSnapshot;
        }

        helperServer = server;
        helperTick = tick;
        Set<UUID> result = new HashSet<>();

        for (ServerPlayer downed : server.m_6846_().m_11314_()) {
            // A downed player whose lookup throws is skipped, and the scan goes on to the rest.
            try {
                LazyOptional<?> opt = downed.getCapability(bleedingCap);
                Object inst = opt == null ? null : opt.orElse(null);
                if (inst == null) continue;
                if (!Boolean.TRUE.equals(mIsBleeding.invoke(inst))) continue;

                Object helpers = mRevivingPlayers.invoke(inst);
                // A result that is not Iterable and elements that are not Players are ignored.
                if (helpers instanceof Iterable<?> iterable) {
                    for (Object helper : iterable) {
                        if (helper instanceof Player p) {
                            result.add(p.m_20148_());
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        helperSnapshot = Collections.unmodifiableSet(result);
        return helperSnapshot;
    }

    /**
     * Resets to the initial state, so the next snapshot call rescans even for the same server and
     * tick.
     */
    public static void clearRecoveryHelperSnapshot() {
        helperServer = null;
        helperTick = Long.MIN_VALUE;
        helperSnapshot = Set.of();
    }

    /**
     * The body runs once, because triedConfig is set first and a failed read is never retried.
     * Each setting falls back to its own default when its field is missing, and the outer catch
     * restores all three when the config chain cannot be reached.
     */
    private static void ensureConfig() {
        if (triedConfig) return;
        triedConfig = true;

        try {
            final Class<?> pr = Class.forName("team.creative.playerrevive.PlayerRevive");
            final Field fCfg = pr.getDeclaredField("CONFIG");
            final Object cfg = fCfg.get(null);
            // A null config or bleeding section returns early and keeps the current values.
            if (cfg == null) return;

            final Field fBleeding = cfg.getClass().getDeclaredField("bleeding");
            final Object bleeding = fBleeding.get(cfg);
            if (bleeding == null) return;

            try {
                final Field fDisableMobDamage = bleeding.getClass().getDeclaredField("disableMobDamage");
                cfgDisableMobDamage = fDisableMobDamage.getBoolean(bleeding);
            } catch (Throwable ignored) {
                cfgDisableMobDamage = true;
            }

            try {
                final Field fBleedingHealth = bleeding.getClass().getDeclaredField("bleedingHealth");
                cfgBleedingHealth = fBleedingHealth.getInt(bleeding);
            } catch (Throwable ignored) {
                cfgBleedingHealth = 10;
            }

            try {
                final Field fBleedTime = bleeding.getClass().getDeclaredField("bleedTime");
                cfgBleedTime = fBleedTime.getInt(bleeding);
            } catch (Throwable ignored) {
                cfgBleedTime = 1200;
            }
        } catch (Throwable ignored) {
            cfgDisableMobDamage = true;
            cfgBleedingHealth = 10;
            cfgBleedTime = 1200;
        }
    }

    /**
     * After the first call this reports success only if both required handles were set, so a null
     * capability on that first attempt disables the bridge from then on.
     */
    private static boolean loadReflection() {
        if (triedLoad) return bleedingCap != null && mIsBleeding != null;
        triedLoad = true;

        try {
            final Class<?> pr = Class.forName("team.creative.playerrevive.PlayerRevive");
            // getField finds only public fields, unlike the getDeclaredField lookups used for the
            // config.
            final Field fCap = pr.getField("BLEEDING"); // public static Capability
            bleedingCap = (Capability<?>) fCap.get(null);
            if (bleedingCap == null) return false;

            final Class<?> iBleeding = Class.forName("team.creative.playerrevive.api.IBleeding");
            mIsBleeding = iBleeding.getMethod("isBleeding");
            try {
                mRevivingPlayers = iBleeding.getMethod("revivingPlayers");
            } catch (Throwable ignored) {
                mRevivingPlayers = null;
            }

            return true;
        } catch (Throwable ignored) {
            bleedingCap = null;
            mIsBleeding = null;
            mRevivingPlayers = null;
            return false;
        }
    }

    /**
     * Uses the same load-once pattern as loadReflection but is kept separate, so a missing revive
     * method does not affect bleeding checks.
     */
    private static boolean loadReviveReflection() {
        if (triedRevive) return mRevivePlayer != null;
        triedRevive = true;

        try {
            final Class<?> srv = Class.forName("team.creative.playerrevive.server.PlayerReviveServer");
            mRevivePlayer = srv.getMethod("revive", Player.class);
            return mRevivePlayer != null;
        } catch (Throwable ignored) {
            mRevivePlayer = null;
            return false;
        }
    }
}
