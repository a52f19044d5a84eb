/*
 * Limits how many expensive AI recomputes each team may run per game tick in each level, returning
 * false once the configured count is used up. Counters live in a shared map keyed by level and
 * team, and reset lazily when a new tick is seen.
 */
package com.weldalin.apexcore.perf;

import com.weldalin.apexcore.config.TeamConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;

/**
 * Tiny, deterministic helper that enforces an optional per-team-per-tick budget for expensive AI recompute work.
 *
 * <p>When perf tooling or the expensive-AI budget is disabled, this always returns true.
 */
public final class TeamTickBudget {
    private TeamTickBudget() {
    }

    private static final class Budget {
        long lastTick;
        int used;
    }

    private static final Map<Long, Budget> budgets = new ConcurrentHashMap<>();

    private static long key(Level lvl, int teamId) {
        int dim = 0;
        try {
            dim = lvl.m_46472_().m_135782_().hashCode();
        } catch (Throwable ignored) {
            dim = 0;
        }
        // Puts the level key's hash in the high 32 bits and the team id in the low 32; masking
        // with 0xffffffffL keeps a negative id from sign-extending over the hash.
        return (((long) dim) << 32) ^ (teamId & 0xffffffffL);
    }

    public static boolean tryConsume(Level lvl, int teamId) {
        if (lvl == null || teamId <= 0) {
            return true;
        }

        // If perf tooling is disabled, do not restrict anything.
        boolean enabled = true;
        int perTeam = 0;
        try {
            enabled = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfExpensiveAiBudgetEnabled.get();
            perTeam = Math.max(0, TeamConfig.COMMON.perfExpensiveAiBudgetPerTeamPerTick.get());
        } catch (Throwable ignored) {
            enabled = false;
            perTeam = 0;
        }
        if (!enabled) {
            return true;
        }
        if (perTeam <= 0) {
            return true;
        }

        long now = 0;
        try {
            now = lvl.m_46467_();
        } catch (Throwable ignored) {
            now = 0;
        }

        long k = key(lvl, teamId);
        Budget b = budgets.computeIfAbsent(k, kk -> new Budget());
        // The first call in a new tick resets the count; with a limit of 2, the third call within
        // the same tick returns false.
        if (b.lastTick != now) {
            b.lastTick = now;
            b.used = 0;
        }

        if (b.used >= perTeam) {
            return false;
        }
        b.used++;
        return true;
    }
}
