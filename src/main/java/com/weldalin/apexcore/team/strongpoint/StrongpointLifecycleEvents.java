/*
 * Connects strongpoint systems to Forge server events. Runtime-only state is cleared when a server
 * starts and after it stops, observation data is prewarmed once it has started, and each server
 * level tick drives dwell tracking and then the tactical runtime.
 */
package com.weldalin.apexcore.team.strongpoint;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointTacticalRuntime;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "apexcore")
public final class StrongpointLifecycleEvents {
    private StrongpointLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) { clearRuntimeOnlyState(); }

    /**
     * LOWEST priority runs prewarm after the higher-priority handlers of ServerStartedEvent.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarted(ServerStartedEvent event) { StrongpointObservationService.prewarm(event.getServer()); }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { clearRuntimeOnlyState(); }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Acts only in the END phase on server levels, so each server level is handled once per
        // tick.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            StrongpointObservationService.tickDwell(level);
            StrongpointTacticalRuntime.tick(level);
        }
    }

    /**
     * Clearing at both start and stop keeps state from one server session from carrying into the
     * next in the same process.
     */
    private static void clearRuntimeOnlyState() {
        TeamBattlefieldMemory.clearStrongpoints();
        StrongpointObservationService.clear();
        StrongpointLeaseManager.clear();
        StrongpointTacticalRuntime.clear();
    }
}
