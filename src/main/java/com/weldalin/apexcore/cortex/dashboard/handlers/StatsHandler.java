package com.weldalin.apexcore.cortex.dashboard.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.weldalin.apexcore.cortex.CortexSharedState;
import com.weldalin.apexcore.cortex.WarRoom;
import com.weldalin.apexcore.cortex.close.CloseCombatLongTermMemory;
import com.weldalin.apexcore.cortex.player.DemoStore;
import com.weldalin.apexcore.cortex.player.PlayerSession;
import com.weldalin.apexcore.training.TrainingArenaManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** GET: WarRoom table figures, the training runtime's status and last episodes, and the demo store sizes. */
public class StatsHandler implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
    private static final int RECENT_EPISODES = 20;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StaticFileHandler.send(exchange, 405, "application/json", "{\"status\":\"error\",\"message\":\"GET only\"}");
            return;
        }
        Map<String, Object> warRoom = new LinkedHashMap<>();
        warRoom.put("states", WarRoom.getStateCount());
        warRoom.put("championSnapshot", WarRoom.hasChampionSnapshot());
        warRoom.put("qTableUpdates", CortexSharedState.getQTableUpdates());
        warRoom.put("closeCombatStates", CloseCombatLongTermMemory.getStateCount());

        Map<String, Object> training = new LinkedHashMap<>();
        training.put("status", TrainingArenaManager.getStatus());
        training.put("startBlocker", TrainingArenaManager.getStartReadinessBlocker());
        training.put("lastBuildError", TrainingArenaManager.getLastBuildError());
        training.put("lastRuntimeError", TrainingArenaManager.getLastRuntimeError());
        training.put("evaluationQueued", TrainingArenaManager.isEvaluationQueued());
        List<TrainingArenaManager.ArenaEpisodeRecord> episodes = TrainingArenaManager.getCompletedEpisodes();
        training.put("completedEpisodes", episodes.size());
        training.put("recentEpisodes", episodes.subList(Math.max(0, episodes.size() - RECENT_EPISODES), episodes.size()));

        DemoStore store = DemoStore.get();
        Map<String, Object> demos = new LinkedHashMap<>();
        demos.put("globalStates", store.globalSize());
        demos.put("scopedStates", store.scopedSize());
        demos.put("scenarios", store.scenarioCount());
        demos.put("activeSessions", PlayerSession.all().size());

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("warRoom", warRoom);
        body.put("training", training);
        body.put("demos", demos);
        StaticFileHandler.send(exchange, 200, "application/json", GSON.toJson(body));
    }
}
