package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Per-tick, per-dimension scheduler for pathfinding attempts.
 *
 * 1) maxPathAttemptsPerTick => maximum attempts per tick (per dimension)
 * 2) pathPlanningBudgetMicrosPerTick / pathPlanningNodeBudgetPerTick => time and node budget, scaled by MSPT.
 */
public final class PathTaskScheduler {
  private PathTaskScheduler() {}

  private static final class TickBudget {
    long lastTick;
    int attempts;
    long deadlineNanos;
    int nodeBudget;
    int nodesReserved;
  }

  /**
   * A reserved slice of the per-tick planning budget.
   *
   * <p>{@code deadlineNanos} is absolute in {@link System#nanoTime()} space.
   */
  public record PlanningSlice(long deadlineNanos, int nodeBudget) {}

  /**
   * One budget per dimension. The attempt counter is shared by both acquire methods.
   */
  private static final Map<ResourceKey<Level>, TickBudget> budgets = new ConcurrentHashMap<>();

  /** Returns {@code true} when an attempt is allowed for this level this tick. */
  public static boolean tryConsumePathAttempt(Level lvl) {
    // A null level is never throttled here, while tryAcquirePlanningSlice rejects it.
    if (lvl == null) return true;
    ResourceKey<Level> dim = lvl.m_46472_();
    TickBudget b = budgets.computeIfAbsent(dim, k -> new TickBudget());
    refresh(lvl, b);
    int max = Math.max(0, configInt(() -> TeamConfig.COMMON.maxPathAttemptsPerTick.get(), 32));
    // The deadline is checked as well, so a zero time budget rejects every attempt.
    if (b.attempts >= max || System.nanoTime() >= b.deadlineNanos) {
      PFStats.pathAttemptsRejected++;
      return false;
    }
    b.attempts++;
    PFStats.pathAttemptsConsumed++;
    return true;
  }

  /**
   * Reserves one path attempt and one planner-node slice for the current server tick.
   *
   * <p>Attempt, deadline, and node budgets are checked as one decision. Returns {@code null}
   * when any of them is exhausted.
   */
  public static PlanningSlice tryAcquirePlanningSlice(Level level) {
    if (level == null) return null;
    TickBudget budget = budgets.computeIfAbsent(level.m_46472_(), ignored -> new TickBudget());
    refresh(level, budget);
    int maxAttempts = Math.max(0, configInt(() -> TeamConfig.COMMON.maxPathAttemptsPerTick.get(), 32));
    int perSlice = Math.max(1, configInt(() -> TeamConfig.COMMON.pathPlanningNodesPerSlice.get(), 64));
    long nowNanos = System.nanoTime();
    int remainingNodes = budget.nodeBudget - budget.nodesReserved;
    // All three limits are checked before anything is counted, so a rejection consumes nothing.
    if (budget.attempts >= maxAttempts || remainingNodes <= 0 || nowNanos >= budget.deadlineNanos) {
      PFStats.pathAttemptsRejected++;
      return null;
    }
    // For example, 256 nodes at 64 per slice gives four slices, and a smaller remainder makes the
    // last slice smaller.
    int reserved = Math.min(perSlice, remainingNodes);
    budget.attempts++;
    budget.nodesReserved += reserved;
    PFStats.pathAttemptsConsumed++;
    return new PlanningSlice(budget.deadlineNanos, reserved);
  }

  /** Resets all budgets for tests. */
  static void clearForTest() {
    budgets.clear();
  }

  private static void refresh(Level level, TickBudget budget) {
    long tick = level.m_46467_();
    // Resets once per game-time tick. The deadline check makes a brand-new budget initialise even
    // at tick 0.
    if (budget.lastTick == tick && budget.deadlineNanos != 0L) return;

    double averageTickTimeMs = 50.0;
    if (level instanceof ServerLevel serverLevel && serverLevel.m_7654_() != null) {
      try { averageTickTimeMs = serverLevel.m_7654_().m_129903_(); }
      catch (Throwable ignored) {}
    }
    int micros = configInt(() -> TeamConfig.COMMON.pathPlanningBudgetMicrosPerTick.get(), 750);
    int nodes = configInt(() -> TeamConfig.COMMON.pathPlanningNodeBudgetPerTick.get(), 256);
    PathPlanningBudgetPolicy.Budget scaled = PathPlanningBudgetPolicy.scale(micros, nodes, averageTickTimeMs);

    budget.lastTick = tick;
    budget.attempts = 0;
    budget.nodesReserved = 0;
    budget.nodeBudget = scaled.nodesPerTick();
    // The deadline counts from the first request in the tick, not from the tick's start.
    budget.deadlineNanos = System.nanoTime() + scaled.nanosPerTick();
  }

  @FunctionalInterface
  private interface IntSupplier {
    int getAsInt();
  }

  /**
   * Any failure reading config, including config that is not yet loaded, returns the fallback.
   */
  private static int configInt(IntSupplier supplier, int fallback) {
    try { return supplier.getAsInt(); } catch (Throwable ignored) { return fallback; }
  }
}
