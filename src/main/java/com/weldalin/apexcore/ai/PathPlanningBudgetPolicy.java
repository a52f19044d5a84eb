package com.weldalin.apexcore.ai;

/**
 * Pure scaling of the per-tick path-planning budget by the server's average tick time (MSPT).
 */
public final class PathPlanningBudgetPolicy {
  private PathPlanningBudgetPolicy() {}

  /** A scaled slice of the configured per-dimension path-planning budget. */
  public record Budget(long nanosPerTick, int nodesPerTick) {}

  /**
   * For example, 750 µs and 256 nodes at 60 ms MSPT scale by 0.25 to 187500 ns and 64 nodes.
   */
  public static Budget scale(int configuredMicros, int configuredNodes, double averageTickTimeMs) {
    long baseNanos = Math.max(0, configuredMicros) * 1_000L;
    int baseNodes = Math.max(0, configuredNodes);
    // A zero or negative setting for either value disables planning.
    if (baseNanos == 0L || baseNodes == 0) return new Budget(0L, 0);

    // Non-finite or low samples get the full budget. Otherwise use MSPT bands:
    // full up to 45 ms, then 80/50/25/10% through the severe-lag band.
    final double factor;
    if (!Double.isFinite(averageTickTimeMs) || averageTickTimeMs <= 45.0) factor = 1.0;
    else if (averageTickTimeMs <= 50.0) factor = 0.80;
    else if (averageTickTimeMs <= 55.0) factor = 0.50;
    else if (averageTickTimeMs <= 65.0) factor = 0.25;
    else factor = 0.10;

    // Minimums keep some planning alive; the result is still capped at the configured base.
    long nanos = Math.min(baseNanos, Math.max(50_000L, Math.round(baseNanos * factor)));
    // The floors of 50 µs and 8 nodes never exceed the base, so a 5-node base stays 5.
    int nodes = Math.min(baseNodes, Math.max(8, (int) Math.floor(baseNodes * factor)));
    return new Budget(nanos, nodes);
  }
}
