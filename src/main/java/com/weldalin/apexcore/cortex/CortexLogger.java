package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.config.TeamConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.world.entity.Mob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CortexLogger: Dedicated, asynchronous logging system for high-frequency AI telemetry.
 * Supports Validation, Tuning, Tactics, and Verbose logs.
 */
public class CortexLogger {
    
    private static final Logger LOG_VAL = LogManager.getLogger("CortexValidation");
    private static final Logger LOG_TUNING = LogManager.getLogger("CortexTuning");
    private static final Logger LOG_TACTICS = LogManager.getLogger("CortexTactics");
    private static final Logger LOG_VERBOSE = LogManager.getLogger("CortexVerbose");

    /**
     * One thread writes entries in submission order and is the only code that touches
     * totalLogCount, so the counter needs no locking.
     */
    private static final ExecutorService ASYNC_WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Cortex-Logger-Thread");
        t.setDaemon(true);
        return t;
    });

    private static long totalLogCount = 0;

    static {
        // Announce the loggers when debug is enabled
        if (TeamConfig.COMMON.debug.get()) {
            LOG_VAL.info("[CORTEX] Validation Logger Initialized");
            LOG_TUNING.info("[CORTEX] Tuning Logger Initialized");
            LOG_TACTICS.info("[CORTEX] Tactics Logger Initialized");
            LOG_VERBOSE.info("[CORTEX] Verbose Logger Initialized");
        }
    }

    /**
     * Log an AI decision asynchronously.
     */
    public static void logAsync(Mob mob, CortexSensors.State state, TacticalCortex.CortexAction action, double reward) {
        // Debug is checked on every call, so toggling it takes effect at once; when it is off
        // nothing is queued.
        if (mob == null || state == null || action == null) return;
        if (!TeamConfig.COMMON.debug.get()) return;

        ASYNC_WRITER.submit(() -> {
            // The name is read when the task runs on the writer thread, not when logAsync was
            // called.
            String mobName = mob.m_7755_().getString();
            String timestamp = String.valueOf(System.currentTimeMillis());

            // Format as JSON-like string for easy parsing
            String entry = String.format("{\"ts\":%s, \"mob\":\"%s\", \"action\":\"%s\", \"reward\":%.2f, \"state_hash\":%d}",
                    timestamp, mobName, action.name(), reward, state.hashCode());

            // 1. Verbose - Full decision stream
            LOG_VERBOSE.info(entry);

            // 2. Tactics - Only significant rewards or penalties
            if (reward > 5.0 || reward < -2.0) {
                // Only rewards above 5.0 or below -2.0 reach this log; the rest appear only in the
                // verbose log.
                LOG_TACTICS.info("[Tactics] High reward/penalty: " + entry);
            }

            // 3. Tuning - Periodic snapshot (first entry, then every 100 logs)
            if (totalLogCount++ % 100 == 0) {
                LOG_TUNING.info("[Tuning] Periodic Snapshot: " + entry);
            }

            // 4. Validation - Per-action summary
            LOG_VAL.info(String.format("[%s] Action: %s | Reward: %.2f | State: %d", mobName, action.name(), reward, state.hashCode()));
        });
    }
}
