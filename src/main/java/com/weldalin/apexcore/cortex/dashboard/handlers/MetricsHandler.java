package com.weldalin.apexcore.cortex.dashboard.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.weldalin.apexcore.cortex.CortexSharedState;

import java.io.IOException;

/** GET: the Cortex's global metrics (decision counters, action mix, rewards, learning progress). */
public class MetricsHandler implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StaticFileHandler.send(exchange, 405, "application/json", "{\"status\":\"error\",\"message\":\"GET only\"}");
            return;
        }
        StaticFileHandler.send(exchange, 200, "application/json", GSON.toJson(CortexSharedState.getGlobalMetrics()));
    }
}
