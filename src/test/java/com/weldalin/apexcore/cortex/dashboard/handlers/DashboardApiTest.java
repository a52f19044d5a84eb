/*
 * Checks the Cortex dashboard's HTTP server against a running game. A playbook posted to
 * /api/playbooks must show up in /tmplaybook, a document without a format must be refused, the
 * metrics must match CortexSharedState, and a config POST must change both the live TeamConfig
 * value and the file. send always targets the port the server reports as bound.
 */
package com.weldalin.apexcore.cortex.dashboard.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldalin.apexcore.cortex.CortexDashboardServer;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexSharedState;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

class DashboardApiTest {
    /**
     * A minimal schema-2 playbook with one floor holding a single FLOOR cell, no actors or routes,
     * and an empty evaluation criteria list. validate is expected to warn no_terminal_criterion
     * yet still accept it.
     */
    private static final String PLAYBOOK = """
        {"format":"apexcore:tactical_playbook","schemaVersion":2,
         "metadata":{"id":"test-room","name":"Test room","description":"","createdAt":"","updatedAt":""},
         "map":{"width":8,"height":8,"cellSizeBlocks":1,"origin":{"x":0,"y":0,"z":0}},
         "building":{"palette":{"floor":"minecraft:stone","wall":"minecraft:stone_bricks","ceiling":"minecraft:stone",
           "door":"minecraft:oak_door","window":"minecraft:stone","cover":"minecraft:stone","connectorSupport":"minecraft:stone"},
           "floors":[{"id":"ground","label":"Ground","baseY":0,"roomHeight":3,"ceiling":false,"cells":[{"x":1,"z":1,"type":"FLOOR"}]}]},
         "actors":[],"places":[],"routes":[],
         "advisory":{"readOnly":true,"preferredOption":"HOLD","allowedOptions":["HOLD"],"rationale":"","successCriteria":[]},
         "evaluation":{"maxDurationTicks":200,"criteria":[]}}
        """;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Sends postBody as a string POST when it is non-null and as a GET otherwise, and reads the
     * reply body as a string.
     */
    private HttpResponse<String> send(String path, String postBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + CortexDashboardServer.boundPort() + path));
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void studioUploadIsListedAndApiServesLiveMetrics(@TempDir Path run) throws Exception {
        // The world's config picks a free port (25688 may be taken by another game on this machine); an
        // earlier test's dashboard is stopped so the auto-start binds it.
        int port;
        // Port 0 lets the system pick a free port, and the probe socket closes before the game
        // starts so that the dashboard can bind that same number.
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        Path config = run.resolve("config/team_management/sat-team-common.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[dashboard]\nport = " + port + "\n");
        CortexDashboardServer.stop();
        Launcher.Handle game = Launcher.start(run, false);
        try {
            String studio = game.command("/tmplaybook studio");
            // After the studio command, the bound port must equal the configured one, and the
            // printed link must use it.
            assertEquals(port, CortexDashboardServer.boundPort());
            assertTrue(studio.contains("http://localhost:" + port + "/studio/"), studio);

            HttpResponse<String> upload = send("/api/playbooks", PLAYBOOK);
            assertEquals(200, upload.statusCode(), upload.body());
            assertTrue(game.command("/tmplaybook list").contains("test-room — Test room (1 floors)"));
            String validated = game.command("/tmplaybook validate test-room");
            assertTrue(validated.contains("WARNING no_terminal_criterion") && validated.contains("Valid executable playbook: test-room"), validated);

            // The repository's validation is the API's: a document without a format is refused.
            HttpResponse<String> refused = send("/api/playbooks", "{\"schemaVersion\":2}");
            assertEquals(400, refused.statusCode(), refused.body());

            JsonObject metrics = JsonParser.parseString(send("/api/metrics", null).body()).getAsJsonObject();
            // totalDecisions is read from CortexSharedState as a Number and compared as a long
            // with the JSON value.
            assertEquals(((Number) CortexSharedState.getGlobalMetrics().get("totalDecisions")).longValue(),
                    metrics.get("totalDecisions").getAsLong());
            assertTrue(send("/", null).body().contains("/api/metrics"));

            // The dashboard's config form: a POST changes the live value and the config file, a GET reads it back.
            assertEquals(200, send("/api/config", "{\"alpha\":0.25,\"rewards\":{\"reward_high_ground\":3.5}}").statusCode());
            JsonObject read = JsonParser.parseString(send("/api/config", null).body()).getAsJsonObject();
            assertEquals(0.25, read.get("learning_rate").getAsDouble());
            assertEquals(3.5, read.getAsJsonObject("rewards").get("reward_high_ground").getAsDouble());
            assertEquals(0.25, TeamConfig.COMMON.tacticalCortexAlpha.get());
            assertTrue(Files.readString(config).contains("alpha = 0.25"));
        } finally {
            game.stop();
            // Stopped again after the game so that the dashboard does not stay bound for later
            // tests.
            CortexDashboardServer.stop();
        }
    }
}
