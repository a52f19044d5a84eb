/*
 * Ties player demo data to the server lifecycle, using the world's data/team_management folder.
 * Demo data is loaded at server start and saved from the Level.f_46428_ level on each world save,
 * on a timed autosave, and at shutdown. Live PlayerSession objects are committed as DISCONNECTED
 * on logout and at shutdown. The static fields lastAutosaveMs and tickCounter drive the autosave
 * timer, and onServerStarted resets that timer, so the first autosave comes a full interval after
 * the load.
 */
package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.player.DemoPersistence;
import com.weldalin.apexcore.cortex.player.EpisodeOutcome;
import com.weldalin.apexcore.cortex.player.PlayerSession;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Wires {@link PlayerSession} commits and {@link DemoPersistence} save/load
 * into the MC lifecycle.
 */
@Mod.EventBusSubscriber(modid = "apexcore")
public final class PlayerDemoPersistenceEvents {

    private PlayerDemoPersistenceEvents() {}

    /**
     * Wall-clock time of the last load or autosave. While it is still 0, the first interval check
     * on a tick always passes.
     */
    private static long lastAutosaveMs = 0L;
    /**
     * Counts END-phase server ticks and is never reset, so the 200-tick schedule carries on from
     * its previous value.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld == null) return;
        DemoPersistence.load(demoDir(overworld));
        lastAutosaveMs = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        DemoPersistence.save(demoDir(level));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Commit any live sessions before the final save.
        for (var session : PlayerSession.all()) {
            // The loop commits each session but never calls PlayerSession.remove, so the sessions
            // stay registered.
            session.commit(EpisodeOutcome.DISCONNECTED);
        }
        // Only the first level whose m_46472_() equals Level.f_46428_ is saved, the same single
        // level that onWorldSave accepts.
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_46472_() == Level.f_46428_) {
                DemoPersistence.save(demoDir(level));
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // remove hands back the session, or null if the player had none, so a session is committed
        // once and dropped in one step.
        PlayerSession session = PlayerSession.remove(player.m_20148_());
        if (session != null) {
            session.commit(EpisodeOutcome.DISCONNECTED);
        }
    }

    /** Autosave every N minutes + prune stale sessions every 200 ticks. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tickCounter++;
        // At Minecraft's 20 ticks per second, 200 ticks is 10 seconds, so pruning and the autosave
        // check run about every 10 seconds.
        if (tickCounter % 200 != 0) return;

        PlayerSession.pruneStale();

        long now = System.currentTimeMillis();
        int intervalMinutes = safeInt(() -> TeamConfig.COMMON.playerDemoAutosaveIntervalMinutes.get(), 5);
        // A config read that throws falls back to 5 minutes. Example: 5 * 60_000 = 300_000 ms. The
        // long cast keeps large minute values from overflowing int.
        long intervalMs = (long) intervalMinutes * 60_000L;
        if (now - lastAutosaveMs < intervalMs) return;
        // The timestamp moves forward before the save is tried, so a skipped or failed save still
        // waits a full interval before the next attempt.
        lastAutosaveMs = now;
        try {
            // ServerTickEvent doesn't carry a ServerLevel, so grab the overworld
            // via the server lifecycle hooks.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            ServerLevel overworld = server.m_129783_();
            if (overworld == null) return;
            DemoPersistence.save(demoDir(overworld));
        } catch (Throwable t) {
            // Any Throwable from the save is logged rather than escaping the tick handler.
            ApexCoreMod.LOGGER.error("Player demo autosave failed", t);
        }
    }

    private static Path demoDir(ServerLevel level) {
        // Resolves data/team_management under worldRoot. TrainingPersistenceEvents writes
        // training_arenas.dat to the same folder.
        Path worldRoot = level.m_7654_().m_129843_(LevelResource.f_78182_);
        return worldRoot.resolve("data/team_management");
    }

    private static int safeInt(IntSupplier s, int fallback) {
        // Any Throwable from the supplier, not just an exception, yields the fallback.
        try { return s.get(); } catch (Throwable ignored) { return fallback; }
    }

    @FunctionalInterface
    private interface IntSupplier { int get(); }
}
