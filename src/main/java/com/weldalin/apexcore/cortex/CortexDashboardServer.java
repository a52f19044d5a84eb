/*
 * Runs an HTTP server for the dashboard and studio, sending API paths to their own handlers and
 * all other paths to static file handlers. start and stop are synchronized on the class, and start
 * does nothing while a server exists. The server, its thread pool, and the bound address and port
 * are static state shared by all callers. The address and port reported by boundAddress and
 * boundPort change only after a successful start.
 */
package com.weldalin.apexcore.cortex;

import com.sun.net.httpserver.HttpServer;
import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.dashboard.handlers.ConfigHandler;
import com.weldalin.apexcore.cortex.dashboard.handlers.DecisionsHandler;
import com.weldalin.apexcore.cortex.dashboard.handlers.MetricsHandler;
import com.weldalin.apexcore.cortex.dashboard.handlers.PlaybookApiHandler;
import com.weldalin.apexcore.cortex.dashboard.handlers.StaticFileHandler;
import com.weldalin.apexcore.cortex.dashboard.handlers.StatsHandler;
import com.weldalin.apexcore.cortex.dashboard.handlers.StudioStaticFileHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CortexDashboardServer {
    private static HttpServer server;
    private static ExecutorService executor;
    private static final int DEFAULT_PORT = 25688;
    private static final String DEFAULT_BIND_ADDRESS = "127.0.0.1";
    /**
     * These keep the last successfully bound values: a failed start leaves them unchanged, and
     * they still hold after stop.
     */
    private static String boundAddress = DEFAULT_BIND_ADDRESS;
    private static int boundPort = DEFAULT_PORT;

    public static synchronized void start(int port) {
        String bindAddress = DEFAULT_BIND_ADDRESS;
        try { 
            // Any failure reading the config falls back to the loopback default.
            bindAddress = TeamConfig.COMMON.tacticalCortexDashboardBindAddress.get(); 
        } catch (Throwable ignored) {}
        start(bindAddress, port);
    }

    public static synchronized void start(String bindAddress, int port) {
        if (server != null) return;

        String requestedAddress = (bindAddress == null || bindAddress.isBlank())
                ? DEFAULT_BIND_ADDRESS : bindAddress.trim();
        int requestedPort = port > 0 ? port : DEFAULT_PORT;

        ExecutorService createdExecutor = null;

        try {
            // A backlog of 0 lets the system choose its default.
            HttpServer created = HttpServer.create(new InetSocketAddress(requestedAddress, requestedPort), 0);
            created.createContext("/api/metrics",  new MetricsHandler());
            created.createContext("/api/decisions", new DecisionsHandler());
            created.createContext("/api/stats",    new StatsHandler());
            created.createContext("/api/config",   new ConfigHandler());
            created.createContext("/api/playbooks",new PlaybookApiHandler());
            created.createContext("/studio/",      new StudioStaticFileHandler());
            // HttpServer picks the longest matching prefix, so "/" receives only paths not claimed
            // by the contexts above.
            created.createContext("/",             new StaticFileHandler());
            createdExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "team-management-dashboard-http");
                // Daemon threads keep the pool from holding the JVM open if stop is never called.
                t.setDaemon(true);
                return t;
            });
            created.setExecutor(createdExecutor);
            created.start();

            // The fields are set only after start succeeds, so isRunning stays false after a bind
            // failure.
            server = created;
            executor = createdExecutor;
            boundAddress = requestedAddress;
            boundPort = requestedPort;
            ApexCoreMod.LOGGER.info("[Cortex Dashboard] Dashboard and Studio started on http://{}:{}", boundAddress, boundPort);
        } catch (IOException e) {
            if (createdExecutor != null) {
                createdExecutor.shutdownNow();
            }
            server = null;
            ApexCoreMod.LOGGER.error("[Cortex Dashboard] Failed to bind {}:{}", requestedAddress, requestedPort, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops without waiting for exchanges in progress, and shutdownNow then
            // interrupts the pool's threads.
            server.stop(0);
            server = null;
            if (executor != null) {
                executor.shutdownNow();
            }
            executor = null;
            ApexCoreMod.LOGGER.info("[Cortex Dashboard] Server stopped");
        }
    }

    public static boolean isRunning() {
        return server != null;
    }

    public static String boundAddress() {
        return boundAddress;
    }

    public static int boundPort() {
        return boundPort;
    }
}
