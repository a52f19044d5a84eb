package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.player.EpisodeOutcome;
import com.weldalin.apexcore.cortex.player.PlayerSession;
import com.weldalin.apexcore.training.TrainingArenaInstance;
import com.weldalin.apexcore.training.TrainingArenaManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks PlayerTick to capture player actions in training arenas.
 *
 * <p>Per-tick:
 * <ol>
 *   <li>Check if player is in an active training arena (via scenario lookup)</li>
 *   <li>If not in arena, do nothing (no transitions recorded)</li>
 *   <li>If in arena, get or create a {@link PlayerSession} for the player</li>
 *   <li>Session records the player's action</li>
 * </ol>
 *
 * <p>Episode lifecycle:
 * <ul>
 *   <li>Committed when player dies</li>
 *   <li>Committed when player leaves the arena area or the scenario changes</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "apexcore")
public final class PlayerDemoTickHandler {

    private PlayerDemoTickHandler() {}

    /**
     * Called every player tick. Captures player actions for demo training.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires on both sides and in both phases; only the server-side END tick
        // records.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // If reading the config throws, capture stays on because the fallback is true.
        if (!safeBool(() -> TeamConfig.COMMON.playerDemoEnabled.get(), true)) {
            ApexCoreMod.LOGGER.debug("[PlayerDemo] Disabled - skipping tick for {}", player.m_6302_());
            return;
        }

        // Find if player is in an active training arena
        TrainingArenaInstance arena = TrainingArenaManager.findArenaContaining(
            player.m_9236_().m_46472_(),
            player.m_20185_(), player.m_20186_(), player.m_20189_()
        );

        // Get current scenario ID (null if not in arena)
        String currentScenarioId = arena != null && arena.scenario() != null
            ? arena.scenario().scenarioId()
            : null;

        // Get existing session
        PlayerSession existing = PlayerSession.get(player.m_20148_());

        // If not in arena: commit any dangling session as TIMEOUT
        if (currentScenarioId == null) {
            if (existing != null) {
                ApexCoreMod.LOGGER.info("[PlayerDemo] Player {} left arena, committing TIMEOUT (had {} pending transitions)",
                    player.m_6302_(), existing.pendingCount());
                existing.commit(EpisodeOutcome.TIMEOUT);
                // Removing after the commit means the next in-arena tick starts a fresh session
                // rather than resuming this one.
                PlayerSession.remove(player.m_20148_());
            }
            return;
        }

        // If in arena but scenario changed: commit old session, start new one
        if (existing != null && !existing.scenarioId.equals(currentScenarioId)) {
            ApexCoreMod.LOGGER.info("[PlayerDemo] Scenario changed for {} ({} -> {}), committing TIMEOUT",
                player.m_6302_(), existing.scenarioId, currentScenarioId);
            existing.commit(EpisodeOutcome.TIMEOUT);
            PlayerSession.remove(player.m_20148_());
            // Clearing existing makes the code below create a new session and log its creation.
            existing = null;
        }

        // Get or create session
        PlayerSession session = existing != null
            ? existing
            : PlayerSession.getOrCreate(player, currentScenarioId);

        // existing is null when no session was found or after a scenario change, so this logs once
        // per new session.
        if (existing == null) {
            ApexCoreMod.LOGGER.info("[PlayerDemo] Created new session for {} in scenario {}",
                player.m_6302_(), currentScenarioId);
        }

        // Record the player's action this tick
        int pendingBefore = session.pendingCount();
        session.tick(player);
        int pendingAfter = session.pendingCount();

        // Log whenever a new transition was recorded
        if (pendingAfter > pendingBefore) {
            ApexCoreMod.LOGGER.debug("[PlayerDemo] {} recorded action ({} pending)",
                player.m_6302_(), pendingAfter);
        }
    }

    /**
     * Called when player dies. Commits episode as PLAYER_DIED.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Any death of a player with a session commits PLAYER_DIED, whether or not the arena
        // manager also handles that death. Removing first keeps a later logout from committing it
        // again.
        PlayerSession session = PlayerSession.remove(player.m_20148_());
        if (session != null) {
            session.commit(EpisodeOutcome.PLAYER_DIED);
        }
    }

    // PlayerLoggedOutEvent is handled in PlayerDemoPersistenceEvents

    private static boolean safeBool(BoolSupplier s, boolean fallback) {
        // Any Throwable yields the fallback, so a config error never stops the tick handler.
        try { return s.get(); } catch (Throwable ignored) { return fallback; }
    }

    @FunctionalInterface
    private interface BoolSupplier { boolean get(); }
}
