package com.weldalin.apexcore.ai.intent;

import com.weldalin.apexcore.ai.PehkuiScale;
import com.weldalin.apexcore.ai.TraversalQueryContext;
import com.weldalin.apexcore.config.TeamConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WindowDetector
 *
 * Detector for a horizontal window-like opening:
 * an air pocket with solid blocks at both ends, and a supported landing space
 * past the far side where the mob can fit its height.
 *
 * Public API: findWindowCandidate(mob, fromCell, dirX, dirZ) -> WindowCandidate or null
 */
public final class WindowDetector {
  private static final Logger LOGGER = LoggerFactory.getLogger(WindowDetector.class);

  // costs (conservative)
  public static final double WINDOW_BASE_COST = 2.0;
  public static final double WINDOW_PER_HEIGHT_COST = 1.5;

  private static final double DEFAULT_WIDTH = 1.0;  // width in blocks
  private static final double DEFAULT_HEIGHT = 2.0; // blocks (interior)

  // Holder for the optional oracle
  @FunctionalInterface
  public interface VolumeOracle {
    boolean isSolid(Level lvl, BlockPos pos);
  }
  private static volatile VolumeOracle oracle = null;

  private WindowDetector() {}

  /**
   * Find a conservative window candidate in the given horizontal cardinal direction.
   *
   * @param mob target mob using window
   * @param fromCell cell before the candidate opening (where the agent stands)
   * @param dirX -1, 0, or +1
   * @param dirZ -1, 0, or +1
   * @return WindowCandidate or null if none
   */
  public static WindowCandidate findWindowCandidate(Mob mob,
                                                    BlockPos fromCell,
                                                    int dirX, int dirZ) {
    // Scan forward and return the first candidate.
    return findWindowCandidate(mob, fromCell, dirX, dirZ, null);
  }

  public static WindowCandidate findWindowCandidate(Mob mob,
                                                    BlockPos fromCell,
                                                    int dirX, int dirZ,
                                                    TraversalQueryContext query) {
    if (fromCell == null) return null;
    Level lvl = (mob != null) ? mob.m_9236_() : null;
    if (mob == null) return null;

    // Scale comes from the query context when one is given, so every check in one query uses the
    // same size; otherwise it is read from the mob. Both sizes round up: scale 1.3 gives width
    // ceil(1.3) = 2 and height ceil(2.6) = 3.
    float scale = (query == null) ? PehkuiScale.getScale(mob) : query.scale();
    int width = (int) Math.ceil(1.0 * scale);
    int height = (int) Math.ceil(2.0 * scale);

    int scanRange = getWindowScanRange();

    // Distance starts at 1, so fromCell itself is never tested as the opening. The first position
    // that passes every check is returned, so nearer openings win.
    for (int dist = 1; dist <= scanRange; dist++) {
      BlockPos checkPos = fromCell.m_7918_(dirX * dist, 0, dirZ * dist);

      // Check for air pocket (foot + head)
      if (!airPocketFits(lvl, checkPos, dirX, dirZ, width, height, query)) continue;

      // Check for solid blocks on both ends
      BlockPos behind = checkPos.m_7918_(-dirX, 0, -dirZ);
      if (!isSolid(lvl, behind, query)) continue;

      // "ahead" is the first cell past the pocket's full width. It passes if either that cell or
      // the cell under it is solid.
      BlockPos ahead = checkPos.m_7918_(dirX * width, 0, dirZ * width);
      if (!isSolid(lvl, ahead, query) && !isSolid(lvl, ahead.m_7495_(), query)) continue;

      // Check for landing space past the window
      BlockPos landing = checkPos.m_7918_(dirX * (width + 1), 0, dirZ * (width + 1));

      // Landing must be passable
      if (isSolid(lvl, landing, query)) continue;
      // The landing needs only two open cells, whatever the scaled height is.
      if (isSolid(lvl, landing.m_7494_(), query)) continue;

      // Ground support must exist
      if (!isSolid(lvl, landing.m_7495_(), query)) continue;

      // This compares the rounded-up pocket height with the scaled mob height.
      if (!canFitThrough(mob, height, scale)) continue;

      // Cost grows with the scaled height: at scale 1.0, height 2 gives 2.0 + 1.5 * 2 = 5.0.
      double cost = WINDOW_BASE_COST + WINDOW_PER_HEIGHT_COST * height;

      if (isDebugEnabled()) {
        LOGGER.debug("[WindowDetector] {} found window at {} (height={}, cost={})",
            mob.m_7755_().getString(), landing, height, String.format("%.2f", cost));
      }

      // The candidate records the landing cell, not the opening cell.
      return new WindowCandidate(landing, height, cost);
    }

    return null;
  }

  /**
   * Check if mob can physically pass through opening of given height.
   */
  private static boolean canFitThrough(Mob mob, int windowHeight, float scale) {
    if (mob == null) return true;  // can't check, assume OK
    double mobHeight = mob.m_20206_() * scale;
    // A mob 1.8 tall at scale 1.3 needs 2.34, which a height of ceil(2.6) = 3 covers.
    return windowHeight >= mobHeight;
  }

  private static int getWindowScanRange() {
    try {
      return TeamConfig.COMMON.windowScanRange.get();
    } catch (Throwable t) {
      // Any failure reading the config, including config that is not loaded yet, gives a range of
      // 3.
      return 3;  // fallback
    }
  }

  /**
   * Check that the horizontal air pocket of size [width x height] exists starting at start.
   */
  private static boolean airPocketFits(Level lvl, BlockPos start, int dirX, int dirZ, int width, int height,
      TraversalQueryContext query) {
    // The pocket spans width cells along the direction and height cells upward from each of them.
    // One solid cell rejects the whole position.
    for (int w = 0; w < width; w++) {
      BlockPos base = start.m_7918_(dirX * w, 0, dirZ * w);
      for (int h = 0; h < height; h++) {
        BlockPos p = base.m_6630_(h);
        if (isSolid(lvl, p, query)) return false;
      }
    }
    return true;
  }

  private static boolean isSolid(Level lvl, BlockPos pos) {
    return isSolid(lvl, pos, null);
  }

  /**
   * Solidity is looked up in this order: query context, then test oracle, then block state. With
   * none of these and no level, every cell counts as solid, so no pocket fits and the scan returns
   * null.
   */
  private static boolean isSolid(Level lvl, BlockPos pos, TraversalQueryContext query) {
    if (query != null) {
      return query.isSolid(pos);
    }
    // The volatile field is read once, so a concurrent clear cannot null it between the check and
    // the call.
    VolumeOracle localOracle = oracle;
    if (localOracle != null) {
      return localOracle.isSolid(lvl, pos);
    }
    if (lvl == null) return true; // conservative
    // use block state check as fallback
    return !lvl.m_8055_(pos).m_60812_(lvl, pos).m_83281_();
  }

  /* ---- TEST-ONLY helpers ---- */
  public static void setVolumeOracleForTest(VolumeOracle o) {
    oracle = o;
  }
  public static void clearVolumeOracleForTest() {
    oracle = null;
  }

  private static boolean isDebugEnabled() {
    try {
      return TeamConfig.COMMON.sensorDebugLogging.get();
    } catch (Throwable t) {
      return false;
    }
  }
}
