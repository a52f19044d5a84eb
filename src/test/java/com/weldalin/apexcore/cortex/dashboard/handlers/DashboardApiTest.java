package com.weldalin.apexcore.cortex.dashboard.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldalin.apexcore.cortex.CortexDashboardServer;
import com.weldalin.apexcore.cortex.CortexSharedState;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

class DashboardApiTest {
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

    private HttpResponse<String> send(String path, String postBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + CortexDashboardServer.boundPort() + path));
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void studioUploadIsListedAndApiServesLiveMetrics(@TempDir Path run) throws Exception {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            String studio = game.command("/tmplaybook studio");
            assertTrue(studio.contains("http://localhost:" + CortexDashboardServer.boundPort() + "/studio/"), studio);

            HttpResponse<String> upload = send("/api/playbooks", PLAYBOOK);
            assertEquals(200, upload.statusCode(), upload.body());
            assertTrue(game.command("/tmplaybook list").contains("test-room — Test room (1 floors)"));

            // The repository's validation is the API's: a document without a format is refused.
            HttpResponse<String> refused = send("/api/playbooks", "{\"schemaVersion\":2}");
            assertEquals(400, refused.statusCode(), refused.body());

            JsonObject metrics = JsonParser.parseString(send("/api/metrics", null).body()).getAsJsonObject();
            assertEquals(((Number) CortexSharedState.getGlobalMetrics().get("totalDecisions")).longValue(),
                    metrics.get("totalDecisions").getAsLong());
            assertTrue(send("/", null).body().contains("/api/metrics"));
        } finally {
            game.stop();
            CortexDashboardServer.stop();
        }
    }
}
