package com.weldalin.apexcore.events;

import com.weldalin.apexcore.cortex.player.EpisodeOutcome;
import com.weldalin.apexcore.training.PlayerArenaManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks player arena lifecycle events:
 * - Deaths (forwarded to the arena manager)
 * - Logouts (removes from arenas/queues)
 * - Tick updates
 */
@Mod.EventBusSubscriber
public final class PlayerArenaLifecycleHandler {

    /**
     * Handles player death in arena.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Check if player is in an arena
        if (!PlayerArenaManager.isPlayerInArena(player)) return;

        // Only players the manager reports as in an arena are forwarded; other deaths, including
        // mobs, stop at the checks above.
        PlayerArenaManager.onPlayerDeath(player);
    }

    /**
     * Handles player logout - removes from arena or queue.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Remove from arena if in one, otherwise from the queue
        if (PlayerArenaManager.isPlayerInArena(player)) {
            // The queue is checked only when the player is not in an arena, so leaveQueue is never
            // called for an arena player.
            PlayerArenaManager.leaveArena(player, EpisodeOutcome.DISCONNECTED);
        } else if (PlayerArenaManager.isInQueue(player)) {
            PlayerArenaManager.leaveQueue(player);
        }
    }

    /**
     * Server tick - forwards to the arena manager.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires at START and END; filtering to END makes the manager tick once per
        // server tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.side.isClient()) return;

        PlayerArenaManager.onServerTick();
    }
}
