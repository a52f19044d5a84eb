package com.weldalin.apexcore.events;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs once per server start: logs the mixin verification summary and brings
 * up the dashboard if configured to auto-start.
 */
@Mod.EventBusSubscriber(modid = "apexcore")
public final class ServerStartupEvents {

    private ServerStartupEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The banner is logged before the dashboard starts, so it precedes any dashboard log line
        // for this start.
        MixinVerificationReporter.logVerified();
        DashboardStartup.startIfEnabled();
    }
}
