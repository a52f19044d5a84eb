/*
 * Starts the dashboard server on the configured port, but only when the dashboardEnabled flag is
 * true. ServerStartupEvents calls it once per server start. The bound address and port are logged
 * only if the server reports running afterwards.
 */
package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexDashboardServer;

/**
 * Starts the dashboard when a server is ready, if the config enables it.
 */
final class DashboardStartup {

    private DashboardStartup() {}

    static void startIfEnabled() {
        if (!TeamConfig.COMMON.dashboardEnabled.get()) return;
        int port = TeamConfig.COMMON.tacticalCortexDashboardPort.get();
        CortexDashboardServer.start(port);
        if (CortexDashboardServer.isRunning()) {
            ApexCoreMod.LOGGER.info("[Dashboard] Auto-started on {}:{}",
                    CortexDashboardServer.boundAddress(), CortexDashboardServer.boundPort());
        }
    }
}
