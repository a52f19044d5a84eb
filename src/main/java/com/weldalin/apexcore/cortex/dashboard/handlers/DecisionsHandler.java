package com.weldalin.apexcore.cortex.dashboard.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.weldalin.apexcore.cortex.CortexSharedState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET [?limit=N]: the newest Cortex decisions (default 50, at most 1000) and the team directive
 * diagnostics.
 */
public class DecisionsHandler implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
    private static final int DEFAULT_LIMIT = 50;
    private static final int MAX_LIMIT = 1000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StaticFileHandler.send(exchange, 405, "application/json", "{\"status\":\"error\",\"message\":\"GET only\"}");
            return;
        }
        List<Map<String, Object>> recent = new ArrayList<>();
        for (CortexSharedState.DecisionRecord record : CortexSharedState.getRecentDecisions(limit(exchange.getRequestURI().getQuery()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("timestamp", record.timestamp);
            row.put("mobId", String.valueOf(record.mobId));
            row.put("mobName", record.mobName);
            row.put("action", record.action.name());
            row.put("reward", record.reward);
            row.put("wasRandom", record.wasRandom);
            row.put("inArena", record.inArena);
            row.put("stateHash", record.state.hashCode());
            row.put("health", record.state.healthPercent);
            row.put("enemyDistance", record.state.enemyDistance);
            row.put("position", String.valueOf(record.state.strategicPositionType));
            recent.add(row);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("decisions", recent);
        body.put("directives", CortexSharedState.getDirectiveDiagnostics());
        StaticFileHandler.send(exchange, 200, "application/json", GSON.toJson(body));
    }

    /** Reads limit=N from the query; anything unreadable gives the default. */
    static int limit(String query) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("limit=")) {
                    try {
                        return Math.max(0, Math.min(MAX_LIMIT, Integer.parseInt(part.substring(6))));
                    } catch (NumberFormatException ignored) {
                        return DEFAULT_LIMIT;
                    }
                }
            }
        }
        return DEFAULT_LIMIT;
    }
}
