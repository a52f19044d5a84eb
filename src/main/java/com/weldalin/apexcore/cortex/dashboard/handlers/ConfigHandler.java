/*
 * Serves the tactical cortex settings over HTTP. A GET returns the current values as
 * pretty-printed JSON, and a POST updates selected values from a JSON body and saves the config
 * spec. Any other method gets 405 with no body. Reward values are read through safeGet, so a
 * getter that throws yields a built-in fallback instead of failing the response. Any failure while
 * handling a POST is reported as a 400 JSON body carrying the exception message.
 */
package com.weldalin.apexcore.cortex.dashboard.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.weldalin.apexcore.config.TeamConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigHandler implements HttpHandler {
    /**
     * One pretty-printing Gson instance both parses request bodies and writes responses; Gson
     * instances are thread-safe, so concurrent requests can share it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Method names are matched exactly and case-sensitively, so anything other than GET or
        // POST falls to the 405 branch.
        if ("GET".equals(exchange.getRequestMethod())) {
            // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are
            // put.
            Map<String, Object> config = new LinkedHashMap<>();
            // The core settings are read directly without safeGet and the GET branch has no catch,
            // so an exception here escapes handle instead of becoming a fallback value.
            config.put("enabled", TeamConfig.COMMON.enableTacticalCortex.get());
            config.put("tick_interval", TeamConfig.COMMON.tacticalCortexTickInterval.get());
            config.put("learning_rate", TeamConfig.COMMON.tacticalCortexAlpha.get());
            config.put("initial_epsilon", TeamConfig.COMMON.tacticalCortexEpsilon.get());
            config.put("epsilon_decay", TeamConfig.COMMON.tacticalCortexEpsilonDecay.get());
            config.put("min_epsilon", TeamConfig.COMMON.tacticalCortexMinEpsilon.get());

            Map<String, Object> rewards = new LinkedHashMap<>();
            // Each fallback is used only when reading the value throws, and it is reported in
            // place of the config value; for example, a throwing high-ground getter reports 2.0.
            rewards.put("reward_high_ground", safeGet(TeamConfig.COMMON.cortexRewardHighGround::get, 2.0));
            rewards.put("penalty_enemy_looking", safeGet(TeamConfig.COMMON.cortexPenaltyEnemyLooking::get, -0.5));
            rewards.put("reward_shield_break", safeGet(TeamConfig.COMMON.cortexRewardShieldBreak::get, 25.0));
            rewards.put("penalty_health_lost_mult", safeGet(TeamConfig.COMMON.cortexPenaltyHealthLostMult::get, 100.0));
            rewards.put("reward_revive_success", safeGet(TeamConfig.COMMON.cortexRewardReviveSuccess::get, 15.0));
            rewards.put("reward_revive_progress", safeGet(TeamConfig.COMMON.cortexRewardReviveProgress::get, 2.0));
            rewards.put("penalty_revive_false", safeGet(TeamConfig.COMMON.cortexPenaltyReviveFalse::get, -5.0));
            rewards.put("reward_weapon_match", safeGet(TeamConfig.COMMON.cortexRewardWeaponMatch::get, 50.0));
            rewards.put("penalty_weapon_mismatch", safeGet(TeamConfig.COMMON.cortexPenaltyWeaponMismatch::get, -20.0));
            rewards.put("reward_range_fallback", safeGet(TeamConfig.COMMON.cortexRewardRangeFallback::get, 1.0));
            rewards.put("reward_floor_clip", safeGet(TeamConfig.COMMON.cortexRewardFloorClip::get, -50.0));
            rewards.put("penalty_time_pressure", safeGet(TeamConfig.COMMON.cortexPenaltyTimePressure::get, -0.05));
            rewards.put("reward_knockdown_enemy", safeGet(TeamConfig.COMMON.cortexRewardKnockdownEnemy::get, 35.0));
            rewards.put("penalty_being_knocked_down", safeGet(TeamConfig.COMMON.cortexPenaltyBeingKnockedDown::get, -35.0));
            rewards.put("real_world_kill_reward", safeGet(TeamConfig.COMMON.realWorldKillReward::get, 60.0));
            rewards.put("real_world_failed_kill_penalty_per_remaining_health", safeGet(TeamConfig.COMMON.realWorldFailedKillPenaltyPerRemainingHealth::get, 4.0));

            // Rewards are nested under one key, so the response has a rewards object inside the
            // top-level object.
            config.put("rewards", rewards);

            String response = GSON.toJson(config);
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length comes from the UTF-8 byte array rather than the string, because
            // sendResponseHeaders needs the exact byte count of the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } else if ("POST".equals(exchange.getRequestMethod())) {
            // Any exception during parsing, conversion, setting or saving lands in the catch below
            // and becomes a 400 reply; the reader is closed by try-with-resources either way.
            try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                // An empty body makes Gson return null here, so the following has call throws and
                // the request is answered with 400.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                // POST uses the keys alpha and decay for the values GET reports as learning_rate
                // and epsilon_decay; the other core settings are not changed by this handler.
                if (json.has("alpha")) TeamConfig.COMMON.tacticalCortexAlpha.set(json.get("alpha").getAsDouble());
                // Values are set one at a time, so if a later value fails to convert, earlier ones
                // from this request stay set while the save below is skipped.
                if (json.has("decay")) TeamConfig.COMMON.tacticalCortexEpsilonDecay.set(json.get("decay").getAsDouble());
                // Rewards are read only when that key holds a JSON object; any other type for it
                // is ignored without error.
                if (json.has("rewards") && json.get("rewards").isJsonObject()) {
                    JsonObject r = json.getAsJsonObject("rewards");
                    // Each reward key matches the name GET reports, so the rewards object from a
                    // GET response can be posted back as is.
                    if (r.has("reward_high_ground")) TeamConfig.COMMON.cortexRewardHighGround.set(r.get("reward_high_ground").getAsDouble());
                    if (r.has("penalty_enemy_looking")) TeamConfig.COMMON.cortexPenaltyEnemyLooking.set(r.get("penalty_enemy_looking").getAsDouble());
                    if (r.has("reward_shield_break")) TeamConfig.COMMON.cortexRewardShieldBreak.set(r.get("reward_shield_break").getAsDouble());
                    if (r.has("penalty_health_lost_mult")) TeamConfig.COMMON.cortexPenaltyHealthLostMult.set(r.get("penalty_health_lost_mult").getAsDouble());
                    if (r.has("reward_revive_success")) TeamConfig.COMMON.cortexRewardReviveSuccess.set(r.get("reward_revive_success").getAsDouble());
                    if (r.has("reward_revive_progress")) TeamConfig.COMMON.cortexRewardReviveProgress.set(r.get("reward_revive_progress").getAsDouble());
                    if (r.has("penalty_revive_false")) TeamConfig.COMMON.cortexPenaltyReviveFalse.set(r.get("penalty_revive_false").getAsDouble());
                    if (r.has("reward_weapon_match")) TeamConfig.COMMON.cortexRewardWeaponMatch.set(r.get("reward_weapon_match").getAsDouble());
                    if (r.has("penalty_weapon_mismatch")) TeamConfig.COMMON.cortexPenaltyWeaponMismatch.set(r.get("penalty_weapon_mismatch").getAsDouble());
                    if (r.has("reward_range_fallback")) TeamConfig.COMMON.cortexRewardRangeFallback.set(r.get("reward_range_fallback").getAsDouble());
                    if (r.has("reward_floor_clip")) TeamConfig.COMMON.cortexRewardFloorClip.set(r.get("reward_floor_clip").getAsDouble());
                    if (r.has("penalty_time_pressure")) TeamConfig.COMMON.cortexPenaltyTimePressure.set(r.get("penalty_time_pressure").getAsDouble());
                    if (r.has("reward_knockdown_enemy")) TeamConfig.COMMON.cortexRewardKnockdownEnemy.set(r.get("reward_knockdown_enemy").getAsDouble());
                    if (r.has("penalty_being_knocked_down")) TeamConfig.COMMON.cortexPenaltyBeingKnockedDown.set(r.get("penalty_being_knocked_down").getAsDouble());
                    if (r.has("real_world_kill_reward")) TeamConfig.COMMON.realWorldKillReward.set(r.get("real_world_kill_reward").getAsDouble());
                    if (r.has("real_world_failed_kill_penalty_per_remaining_health")) TeamConfig.COMMON.realWorldFailedKillPenaltyPerRemainingHealth.set(r.get("real_world_failed_kill_penalty_per_remaining_health").getAsDouble());
                }
                
                // Saving runs only after every present value has been set without throwing.
                TeamConfig.SPEC.save();
                
                // The success reply is a fixed JSON literal, so no Gson call is needed to build
                // it.
                String response = "{\"status\":\"ok\"}";
                byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            } catch (Exception e) {
                // Built through Gson so the exception message is escaped properly
                JsonObject errorJson = new JsonObject();
                errorJson.addProperty("status", "error");
                // String.valueOf turns a null exception message into the text null rather than
                // throwing.
                errorJson.addProperty("message", String.valueOf(e.getMessage()));
                String error = GSON.toJson(errorJson);
                byte[] bytes = error.getBytes(StandardCharsets.UTF_8);
                // Every caught failure gets status 400, including one thrown while saving the
                // spec.
                exchange.sendResponseHeaders(400, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        } else {
            // A response length of -1 tells the HTTP server that no body follows; close then ends
            // the exchange.
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
        }
    }
    
    /**
     * Lets each config value's get be passed as a method reference that yields a primitive double.
     */
    @FunctionalInterface
    private interface ConfigGetter {
        double get();
    }

    /**
     * Catches Throwable rather than only Exception, so errors as well as exceptions from a getter
     * produce the fallback.
     */
    private static double safeGet(ConfigGetter getter, double fallback) {
        try {
            return getter.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
