package com.weldalin.apexcore.cortex.dashboard.handlers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.weldalin.apexcore.playbook.TacticalPlaybookImporter;
import com.weldalin.apexcore.playbook.TacticalPlaybookRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Playbooks of the running world: GET /api/playbooks lists them, GET /api/playbooks/{id} returns
 * the stored JSON, POST /api/playbooks stores the JSON body through TacticalPlaybookRepository,
 * which parses, compiles and palette-checks it first (400 with the reason when it fails).
 */
public class PlaybookApiHandler implements HttpHandler {
    private static final Gson GSON = new Gson();
    private static final String PREFIX = "/api/playbooks";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        String id = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (id.startsWith("/")) id = id.substring(1);
        try {
            if (server == null) {
                error(exchange, 503, "No server is running");
            } else if ("POST".equals(exchange.getRequestMethod()) && id.isEmpty()) {
                byte[] raw = readLimited(exchange.getRequestBody(), TacticalPlaybookImporter.MAX_JSON_CHARS * 4 + 1);
                if (raw == null) {
                    error(exchange, 413, "Playbook too large");
                    return;
                }
                TacticalPlaybookRepository.StoredPlaybook stored = TacticalPlaybookRepository.save(server, new String(raw, StandardCharsets.UTF_8));
                JsonObject json = describe(stored);
                json.addProperty("status", "ok");
                StaticFileHandler.send(exchange, 200, "application/json", GSON.toJson(json));
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "Use GET or POST " + PREFIX);
            } else if (id.isEmpty()) {
                JsonArray list = new JsonArray();
                TacticalPlaybookRepository.list(server).forEach(item -> list.add(describe(item)));
                StaticFileHandler.send(exchange, 200, "application/json", GSON.toJson(list));
            } else {
                Optional<TacticalPlaybookRepository.LoadedPlaybook> loaded = TacticalPlaybookRepository.load(server, id);
                if (loaded.isPresent()) StaticFileHandler.send(exchange, 200, "application/json", loaded.get().json());
                else error(exchange, 404, "Unknown playbook: " + id);
            }
        } catch (IOException e) {
            error(exchange, 500, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            // Parse, compile, palette and id errors of the repository are the client's to fix.
            error(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static JsonObject describe(TacticalPlaybookRepository.StoredPlaybook item) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item.id());
        json.addProperty("name", item.name());
        json.addProperty("floors", item.floors());
        return json;
    }

    /** Null when the body is longer than max bytes. */
    private static byte[] readLimited(InputStream in, int max) throws IOException {
        byte[] data = in.readNBytes(max);
        return data.length >= max ? null : data;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("status", "error");
        json.addProperty("message", message);
        StaticFileHandler.send(exchange, status, "application/json", GSON.toJson(json));
    }
}
