/*
 * Decides, for each mob, whether the server may run it with cheaper AI, based on whether a counted
 * (non-fake) player is within a TPS-widened radius and on TPS thresholds from TeamConfig.
 * isOffscreen is the core check; the gating methods shouldApplySaTpsGating,
 * shouldUseVanillaTargeting, shouldDisableCombatTactics and the directive methods build on it.
 * Results are memoized per mob UUID and per dimension for the current server tick, so repeated
 * queries within one tick cost one computation. tickCleanup should be called periodically to evict
 * stale per-mob entries; clear resets everything.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamDirectiveGatingPolicy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Offscreen/no-player utility for AI optimizations.
 *
 * <p>"Offscreen" is defined as: no real {@link ServerPlayer} within N chunks (+ margin in blocks) of the mob.
 */
public final class OffscreenAiUtil {
  private OffscreenAiUtil() {}

  /**
   * Per-dimension memo of the team-systems decision; tick makes recomputation happen at most once
   * per tick, while disabled deliberately survives across ticks so the hysteresis in
   * shouldDisableTeamSystems can see the previous state.
   */
  private static final class DisableTeamSystemsCache {
    long tick;
    boolean disabled;
    /** Start threshold (TPS) deduced for the dimension for the current tick. */
    double startThreshold;
  }

  private static final ConcurrentHashMap<ResourceKey<Level>, DisableTeamSystemsCache> DISABLE_TEAM_SYSTEMS_CACHE =
      new ConcurrentHashMap<>();

  /**
   * Converts the value read into mspt to TPS capped at 20, e.g. 80 ms gives 12.5 TPS and 25 ms
   * gives 40, capped to 20; a null server, a failing read or a non-positive value all yield 20.
   */
  private static double sampleServerTps(MinecraftServer server) {
    if (server == null) return 20.0;
    double mspt = 50.0;
    try { mspt = server.m_129903_(); } catch (Throwable ignored) {}
    return (mspt > 0.0) ? Math.min(20.0, 1000.0 / mspt) : 20.0;
  }

  /**
   * Compares the exact class name string, so the check works without that class being on the
   * classpath.
   */
  private static boolean isCurtainFakePlayer(ServerPlayer sp) {
    if (sp == null) return false;
    try {
      return "dev.dubhe.curtain.features.player.patches.EntityPlayerMPFake".equals(sp.getClass().getName());
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * dimension is stored so tickCleanup can find the level and confirm the mob still exists there.
   */
  private static final class CacheEntry {
    long tick;
    boolean offscreen;
    ResourceKey<Level> dimension;
  }

  /**
   * Keyed by mob UUID; entries are created once and then mutated in place on later ticks.
   */
  private static final ConcurrentHashMap<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();
  /**
   * 20 ticks times 120 gives 2400 ticks before an unrefreshed entry expires.
   */
  private static final long CACHE_TTL_TICKS = 20L * 120L; // 2 minutes
  private static final long CLEANUP_INTERVAL_TICKS = 40L;
  /**
   * Zero means cleanup has not run yet, so the first tickCleanup call always sweeps.
   */
  private static volatile long lastCleanupTick = 0L;

  /**
   * Returns false (treated as onscreen) whenever the optimization is disabled, the mob is not in a
   * ServerLevel, or no counted player is online, so with nobody online nothing gets the cheaper
   * AI.
   */
  public static boolean isOffscreen(Mob mob) {
    if (mob == null) return false;
    if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
    if (!isEnabled()) return false;

    MinecraftServer server = sl.m_7654_();
    if (server == null) return false;

    if (!hasRealPlayers(server)) return false;

    long now = server.m_129921_();
    UUID id = mob.m_20148_();

    CacheEntry ce = CACHE.get(id);
    // A hit only counts when stamped with the current tick; an entry from an earlier tick falls
    // through and is recomputed.
    if (ce != null && ce.tick == now) return ce.offscreen;

    boolean off = computeOffscreen(sl, mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
    if (ce == null) {
      ce = new CacheEntry();
      CACHE.put(id, ce);
    }
    ce.tick = now;
    ce.offscreen = off;
    try {
      // If the dimension cannot be read it is stored as null, which makes shouldRemoveEntry drop
      // the entry on the next sweep.
      ce.dimension = sl.m_46472_();
    } catch (Throwable ignored) {
      ce.dimension = null;
    }
    return off;
  }

    /**
     * TPS-gated fallback to vanilla targeting.
     *
     * <p>Returns true only when SA/TPS gating applies to the mob and the server TPS is at or
     * below the configured fallback tier.
     */
    public static boolean shouldUseVanillaTargeting(Mob mob) {
      if (mob == null) return false;
      if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
      if (!isEnabled()) return false;

      // Only mobs the gating applies to can fall back, so the bypass setting also widens this to
      // onscreen mobs.
      if (!shouldApplySaTpsGating(mob)) return false;

      MinecraftServer server = sl.m_7654_();
      if (server == null) return false;

      double tps = sampleServerTps(server);

    double fallback = 0.0;
    try { fallback = TeamConfig.COMMON.saOffscreenFallbackTierMaxTps.get(); } catch (Throwable ignored) { fallback = 0.0; }

      // A fallback of 0 or less turns the feature off; e.g. with fallback 10, TPS 8 returns true
      // and TPS 12 returns false.
      return fallback > 0.0 && tps <= fallback;
    }

  /**
   * Whether SA/TPS gating applies to the mob.
   *
   * <p>If the offscreen bypass is enabled, it applies to every mob in a server level;
   * otherwise only to mobs that are offscreen.
   */
  public static boolean shouldApplySaTpsGating(Mob mob) {
    if (mob == null) return false;
    if (!(mob.m_9236_() instanceof ServerLevel)) return false;
    if (!isEnabled()) return false;

    boolean bypass = false;
    // A failing config read counts as bypass off, leaving the offscreen test in charge.
    try { bypass = TeamConfig.COMMON.saBypassOffscreen.get(); } catch (Throwable ignored) { bypass = false; }
    if (bypass) return true;

    return isOffscreen(mob);
  }

  /** Use the combat tactics/aggro optimization only when offscreen. */
  public static boolean shouldDisableCombatTactics(Mob mob) {
    return isOffscreen(mob);
  }

  /** Disables heavy Directive goals only while a real player is online and team systems are disabled. */
  public static boolean shouldDisableDirectiveGoals(Mob mob) {
    if (mob == null) return false;
    if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;

    MinecraftServer server = sl.m_7654_();
    // The enabled-flag check happens inside shouldDisableTeamSystems, which returns false when the
    // optimization is off.
    if (!hasRealPlayers(server)) return false;

    return shouldDisableTeamSystems(mob);
  }

  /**
   * Like {@link #shouldDisableDirectiveGoals(Mob)}, but never disables the goals when the
   * order's march bypass of TPS gating applies.
   */
  public static boolean shouldDisableDirectiveGoals(Mob mob, TeamOrders.Order order) {
    boolean marchBypass = false;
    try { marchBypass = TeamConfig.COMMON.marchBypassesDirectiveTpsGating.get(); } catch (Throwable ignored) { marchBypass = false; }
    // When the policy reports that the order's march bypass applies, goals stay enabled without
    // consulting TPS or offscreen state.
    if (TeamDirectiveGatingPolicy.marchBypassesDirectiveDisable(order, marchBypass)) return false;
    return shouldDisableDirectiveGoals(mob);
  }

  /** Clears in-memory caches. */
  public static void clear() {
    CACHE.clear();
    DISABLE_TEAM_SYSTEMS_CACHE.clear();
    // Resetting to zero makes the next tickCleanup sweep immediately.
    lastCleanupTick = 0L;
  }

  /**
   * Stops at the first counted player; any exception while reading the list is treated as no
   * players.
   */
  public static boolean hasRealPlayers(MinecraftServer server) {
    if (server == null) return false;
    try {
      for (ServerPlayer sp : server.m_6846_().m_11314_()) {
        if (shouldCountPlayer(sp)) return true;
      }
      return false;
    } catch (Throwable ignored) {
      // Best-effort: do not crash server if player list access fails.
      return false;
    }
  }

  public static void tickCleanup(MinecraftServer server) {
    if (server == null) return;
    long now = server.m_129921_();
    long last = lastCleanupTick;
    // Skips when fewer than 40 ticks have passed, e.g. last 100 and now 130 skip while now 140
    // sweeps; if the tick counter went backwards (now < last) the sweep runs anyway.
    if (last > 0L && now >= last && (now - last) < CLEANUP_INTERVAL_TICKS) return;
    lastCleanupTick = now;

    // removeIf on the concurrent map's entry view evicts in place while other threads may still be
    // querying.
    CACHE.entrySet().removeIf(entry -> shouldRemoveEntry(entry, server, now));
  }

  /** Optional immediate invalidation hook (call when a mob despawns/dies). */
  public static void invalidate(Mob mob) {
    if (mob == null) return;
    invalidate(mob.m_20148_());
  }

  public static void invalidate(UUID id) {
    if (id == null) return;
    CACHE.remove(id);
  }

  /**
   * Any failure reading the config disables every optimization in this class.
   */
  private static boolean isEnabled() {
    try {
      return TeamConfig.COMMON.offscreenOptimizationEnabled.get();
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static boolean computeOffscreen(ServerLevel level, double x, double y, double z) {
    if (level == null) return false;
    MinecraftServer server = level.m_7654_();
    if (server == null) return false;

    int viewDistanceChunks = 10;
    try { viewDistanceChunks = server.m_6846_().m_11312_(); } catch (Throwable ignored) {}

    int marginBlocks = 16;
    // Negative configured margins are clamped to 0.
    try { marginBlocks = Math.max(0, TeamConfig.COMMON.offscreenOptimizationMarginBlocks.get()); } catch (Throwable ignored) {}

    // Layered TPS protection: if the server slows down, extend the "area of attention".
    TierBoost boost = computeTpsBoost(server);
    // Boosts may be negative, so the view distance is floored at 2 chunks and the margin at 0.
    viewDistanceChunks = Math.max(2, viewDistanceChunks + boost.viewChunks);
    marginBlocks = Math.max(0, marginBlocks + boost.marginBlocks);

    // Example: 10 chunks and 16 blocks give 176 blocks, compared squared (30976) to avoid a square
    // root; the distance is spherical, so height counts too.
    double range = (viewDistanceChunks * 16) + marginBlocks;
    double rangeSqr = range * range;

    // If ANY real player is within range of the mob, it's considered onscreen.
    for (ServerPlayer sp : server.m_6846_().m_11314_()) {
      if (!shouldCountPlayer(sp)) continue;
      // Players in other levels are skipped by reference comparison of the level.
      if (sp.m_9236_() != level) continue;
      double dx = sp.m_20185_() - x;
      double dy = sp.m_20186_() - y;
      double dz = sp.m_20189_() - z;
      if ((dx * dx + dy * dy + dz * dz) <= rangeSqr) return false;
    }
    return true;
  }

  /**
   * Repeats the sampleServerTps conversion so the tier lookup sees the same TPS scale.
   */
  private static TierBoost computeTpsBoost(MinecraftServer server) {
    if (server == null) return TierBoost.EMPTY;
    double mspt = 50.0;
    try { mspt = server.m_129903_(); } catch (Throwable ignored) {}
    double tps = (mspt > 0.0) ? Math.min(20.0, 1000.0 / mspt) : 20.0;

    int marginBonus = resolveTierMarginBoost(tps);
    int viewBonus = resolveTierViewBoost(tps);
    return new TierBoost(marginBonus, viewBonus);
  }

  /**
   * Tiers are checked from 5 down to 1 and the first one whose max TPS is positive and at least
   * the current TPS wins; e.g. tier5 max 8 and tier3 max 15 with TPS 12 picks tier3 unless tier4
   * matches first.
   */
  private static int resolveTierMarginBoost(double tps) {
    try {
      var cfg = TeamConfig.COMMON;
      if (cfg.offscreenTpsTier5MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier5MaxTps.get()) {
        return cfg.offscreenTpsTier5MarginBoostBlocks.get();
      }
      if (cfg.offscreenTpsTier4MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier4MaxTps.get()) {
        return cfg.offscreenTpsTier4MarginBoostBlocks.get();
      }
      if (cfg.offscreenTpsTier3MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier3MaxTps.get()) {
        return cfg.offscreenTpsTier3MarginBoostBlocks.get();
      }
      if (cfg.offscreenTpsTier2MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier2MaxTps.get()) {
        return cfg.offscreenTpsTier2MarginBoostBlocks.get();
      }
      if (cfg.offscreenTpsTier1MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier1MaxTps.get()) {
        return cfg.offscreenTpsTier1MarginBoostBlocks.get();
      }
    } catch (Throwable ignored) {
      return 0;
    }
    return 0;
  }

  /**
   * Uses the same tier order as the margin lookup so both boosts normally come from one tier; a
   * config failure zeroes only this boost.
   */
  private static int resolveTierViewBoost(double tps) {
    try {
      var cfg = TeamConfig.COMMON;
      if (cfg.offscreenTpsTier5MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier5MaxTps.get()) {
        return cfg.offscreenTpsTier5ViewBoostChunks.get();
      }
      if (cfg.offscreenTpsTier4MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier4MaxTps.get()) {
        return cfg.offscreenTpsTier4ViewBoostChunks.get();
      }
      if (cfg.offscreenTpsTier3MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier3MaxTps.get()) {
        return cfg.offscreenTpsTier3ViewBoostChunks.get();
      }
      if (cfg.offscreenTpsTier2MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier2MaxTps.get()) {
        return cfg.offscreenTpsTier2ViewBoostChunks.get();
      }
      if (cfg.offscreenTpsTier1MaxTps.get() > 0.0 && tps <= cfg.offscreenTpsTier1MaxTps.get()) {
        return cfg.offscreenTpsTier1ViewBoostChunks.get();
      }
    } catch (Throwable ignored) {
      return 0;
    }
    return 0;
  }

  /**
   * Immutable pair of additive adjustments; EMPTY is used when there is no server.
   */
  private static final class TierBoost {
    private static final TierBoost EMPTY = new TierBoost(0, 0);
    private final int marginBlocks;
    private final int viewChunks;

    private TierBoost(int marginBlocks, int viewChunks) {
      this.marginBlocks = marginBlocks;
      this.viewChunks = viewChunks;
    }
  }

  /**
   * Offscreen mobs are always disabled; onscreen mobs are disabled only with the bypass on and the
   * dimension's TPS state in disable mode.
   */
  private static boolean shouldDisableTeamSystems(Mob mob) {
    if (mob == null) return false;
    if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
    if (!isEnabled()) return false;

    // "Offscreen" always applies. Otherwise, with the bypass enabled, disable only when TPS is below the start threshold.
    if (isOffscreen(mob)) return true;

    boolean bypass = false;
    try { bypass = TeamConfig.COMMON.saBypassOffscreen.get(); } catch (Throwable ignored) { bypass = false; }
    if (!bypass) return false;

    MinecraftServer server = sl.m_7654_();
    if (server == null) return false;

    long now = server.m_129921_();
    ResourceKey<Level> dim;
    try { dim = sl.m_46472_(); } catch (Throwable ignored) { dim = null; }
    if (dim == null) return false;

    // Shared by all mobs in the dimension, so the first mob queried each tick refreshes the
    // decision and the rest reuse it.
    DisableTeamSystemsCache c = DISABLE_TEAM_SYSTEMS_CACHE.computeIfAbsent(dim, k -> new DisableTeamSystemsCache());
    if (c.tick != now) {
      c.tick = now;
      // Start threshold: the highest of the SA tier TPS limits.
      double distance = 0.0;
      double throttle = 0.0;
      double fallback = 0.0;
      try { distance = TeamConfig.COMMON.saOffscreenDistanceTierMaxTps.get(); } catch (Throwable ignored) { distance = 0.0; }
      try { throttle = TeamConfig.COMMON.saOffscreenThrottleTierMaxTps.get(); } catch (Throwable ignored) { throttle = 0.0; }
      try { fallback = TeamConfig.COMMON.saOffscreenFallbackTierMaxTps.get(); } catch (Throwable ignored) { fallback = 0.0; }
      // Example: distance 15, throttle 12 and fallback 8 give a start threshold of 15.
      c.startThreshold = Math.max(distance, Math.max(throttle, fallback));

      double tps = sampleServerTps(server);
      double hyst = 0.0;
      try { hyst = Math.max(0.0, TeamConfig.COMMON.offscreenTpsHysteresisTps.get()); } catch (Throwable ignored) { hyst = 0.0; }

      // A threshold of 0 or less, or NaN, clears disable mode outright.
      if (!(c.startThreshold > 0.0)) {
        c.disabled = false;
      } else if (c.disabled) {
        // Hysteresis: to exit "disable mode", TPS must be above the start threshold plus the hysteresis.
        c.disabled = !(tps > c.startThreshold + hyst);
      } else {
        // Enter "disable mode" just by dropping below the start threshold.
        c.disabled = tps <= c.startThreshold;
      }
    }
    return c.disabled;
  }

  /**
   * If the m_213877_ check throws, the player is still counted as long as the fake-player checks
   * pass.
   */
  private static boolean shouldCountPlayer(ServerPlayer sp) {
    if (sp == null) return false;
    try {
      if (sp.m_213877_()) return false;
    } catch (Throwable ignored) {}
    if (isFakePlayer(sp)) return false;
    return true;
  }

  /**
   * Checks run from most specific to most heuristic; any one match classifies the player as fake.
   */
  private static boolean isFakePlayer(ServerPlayer sp) {
    if (sp == null) return false;
    if (sp instanceof FakePlayer) return true;

    // Some fake player mods (e.g. Curtain) provide their own ServerPlayer subclass which
    // is not an instance of Forge's FakePlayer.
    if (isCurtainFakePlayer(sp)) return true;

    // Common naming convention (non-authoritative, but helpful).
    try {
      String name = sp.getClass().getName();
      if (name != null && name.toLowerCase(Locale.ROOT).contains("fakeplayer")) return true;
    } catch (Throwable ignored) {}

    // Additional heuristics: real players have a network listener.
    try {
      // A null f_8906_ marks the player as fake; if reading it fails the player is treated as
      // real.
      return sp.f_8906_ == null;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Returns true to evict, so any missing or unreadable piece of the entry leads to removal rather
   * than a retained entry.
   */
  private static boolean shouldRemoveEntry(
      Map.Entry<UUID, CacheEntry> entry,
      MinecraftServer server,
      long now) {
    if (entry == null) return true;
    CacheEntry ce = entry.getValue();
    if (ce == null) return true;
    // Example: now 5000 and tick 2500 differ by 2500, above 2400, so the entry is evicted.
    if ((now - ce.tick) > CACHE_TTL_TICKS) return true;
    if (ce.dimension == null) return true;

    ServerLevel level = server.m_129880_(ce.dimension);
    if (level == null) return true;

    UUID id = entry.getKey();
    if (id == null) return true;

    Entity entity = level.m_8791_(id);
    // Evicts when the UUID no longer resolves to a Mob in the recorded level, or when the mob
    // fails m_6084_ or reports m_213877_.
    if (!(entity instanceof Mob mob)) return true;
    return !mob.m_6084_() || mob.m_213877_();
  }
}
