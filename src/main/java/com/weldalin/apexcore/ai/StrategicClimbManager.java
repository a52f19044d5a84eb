/*
 * Lifts mobs up short walls by turning their gravity off and setting their vertical speed on every
 * tick, then turns gravity back on when the climb ends. A request passes validation, a wall scan
 * that probes blocks ahead of the mob and measures the wall, and startClimb, which stores a
 * ClimbState under the mob's UUID and sets a cooldown. tick is called from outside and advances
 * each active climb; abortClimb, cancelClimbForDowned and forceStopClimb can end a climb at any
 * time. All state lives in two static concurrent maps, and a persistent-data mark lets onMobJoin
 * undo gravity that a save left off.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.team.TeamManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StrategicClimbManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(StrategicClimbManager.class);

  /**
   * An entry whose completed flag is false is the mob's active climb. The abort paths remove
   * entries, and the cleanup pass drops completed or stale ones.
   */
  private static final Map<UUID, ClimbState> CLIMB_STATES = new ConcurrentHashMap<>();
  /**
   * Holds the game time until which a mob may not start a climb that checks the cooldown. Because
   * the mob is held by a WeakReference, an entry does not keep the mob alive.
   */
  private static final Map<UUID, CooldownEntry> CLIMB_COOLDOWNS = new ConcurrentHashMap<>();

  private record CooldownEntry(WeakReference<Mob> mobRef, long untilTick) {}

  /**
   * Counted in calls to tickClimbState; cleanupStaleEntries uses the same bound.
   */
  private static final int MAX_CLIMB_TICKS = 200;

  // NoGravity is saved with the mob but climb state is not, so this mark tells a reload to undo it.
  private static final String NO_GRAVITY_MARK = "tm_climb_no_gravity";

  /**
   * Counts tick calls; on every 100th call it resets and a cleanup pass runs.
   */
  private static int cleanupCounter = 0;

  private static final int DEFAULT_COOLDOWN_TICKS = 20;
  private static final double DEFAULT_MAX_BLOCKS = 3.0;
  /**
   * These are fractions of climb progress. Below 0.2 the phase is ACCEL, and a climb that loses
   * the wall is aborted. From 1 - 0.2 = 0.8 upward the phase is DECEL.
   */
  private static final double ACCEL_PHASE_PCT = 0.2;
  private static final double DECEL_PHASE_PCT = 0.2;

  private StrategicClimbManager() {}

  /**
   * If reading the config value throws, this counts as enabled, so climbing defaults to on.
   */
  private static boolean isEnabledByConfig() {
    try {
      return TeamConfig.COMMON.strategicClimbEnabled.get();
    } catch (Throwable t) {
      return true;
    }
  }

  public static boolean isStrategicClimbEnabled() {
    return isEnabledByConfig();
  }

  /**
   * The value is floored at 0.5 blocks, the same minimum below which startClimb refuses a climb.
   * On error it falls back to 3.0.
   */
  private static double cfgMaxBlocks() {
    try {
      return Math.max(0.5, TeamConfig.COMMON.strategicClimbMaxBlocks.get());
    } catch (Throwable t) {
      return DEFAULT_MAX_BLOCKS;
    }
  }

  /**
   * A negative configured value becomes 0, and markCooldown treats 0 as clearing any cooldown.
   */
  private static int cfgCooldownTicks() {
    try {
      return Math.max(0, TeamConfig.COMMON.strategicClimbCooldownTicks.get());
    } catch (Throwable t) {
      return DEFAULT_COOLDOWN_TICKS;
    }
  }

  private static boolean isDebugEnabled() {
    try {
      return TeamConfig.COMMON.climbDebugLogging.get();
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Lines are written only while climbDebugLogging is on; the mob is labelled by its m_7755_
   * string.
   */
  private static void logDebug(Mob mob, String message) {
    if (!isDebugEnabled()) return;
    if (mob == null) {
      LOGGER.debug("[GravityClimb] null: {}", message);
    } else {
      LOGGER.debug("[GravityClimb] {}: {}", mob.m_7755_().getString(), message);
    }
  }

  /**
   * Only the throwable's message is logged, not its stack trace, so t must be non-null.
   */
  private static void logError(Mob mob, String message, Throwable t) {
    LOGGER.error(
        "[GravityClimb] {}: {} - {}",
        mob != null ? mob.m_7755_().getString() : "null",
        message,
        t.getMessage());
  }

  /**
   * Only the height is tested; the mob is just null-checked. With a max of 3, a wall of 3.0 passes
   * and one of 3.1 fails.
   */
  public static boolean isClimbHeightFeasible(Mob mob, double wallHeightBlocks) {
    if (mob == null) return false;
    double maxBlocks = cfgMaxBlocks();
    return wallHeightBlocks <= maxBlocks;
  }

  /**
   * The mob must pass three checks: climbing is enabled, its team id is above 0, and it is not
   * downed. If TeamManager throws, the mob counts as not capable.
   */
  public static boolean isClimbCapableTeamMob(Mob mob) {
    if (mob == null || mob.m_9236_() == null) return false;
    if (!isEnabledByConfig()) return false;

    try {
      if (TeamManager.getTeamId(mob.m_20148_()) <= 0) return false;
    } catch (Throwable t) {
      return false;
    }

    if (isClimbSuppressed(mob)) return false;

    return true;
  }

  /**
   * A downed mob reports false here even while its state is still active, until tick cancels the
   * climb.
   */
  public static boolean isClimbing(Mob mob) {
    if (mob == null) return false;
    if (isClimbSuppressed(mob)) return false;
    ClimbState state = CLIMB_STATES.get(mob.m_20148_());
    return state != null && !state.completed;
  }

  public static boolean isClimbRequested(Mob mob) {
    return isClimbing(mob);
  }

  /**
   * The capability check repeats the level and config checks. It runs before the wallBase null
   * check, so a null wall still pays for the team lookup.
   */
  private static boolean validateClimbRequest(Mob mob, BlockPos wallBase) {
    if (mob == null) return false;
    if (!mob.m_6084_()) return false;
    if (mob.m_9236_() == null) return false;
    if (!isClimbCapableTeamMob(mob)) return false;
    if (wallBase == null) return false;
    return true;
  }

  /**
   * The caller supplies the wall, and startClimb clips maxHeight to the configured max.
   */
  public static boolean requestClimb(Mob mob, BlockPos wallBase, double maxHeight) {
    return startClimb(mob, wallBase, maxHeight, cfgCooldownTicks(), false);
  }

  /**
   * Returns true only when a new state is stored. The height is min(maxHeight, configured max): a
   * request of 5 with a max of 3 climbs 3, and a measured 0.3 is refused. bypassCooldown skips
   * only the cooldown check; a new cooldown is still marked.
   */
  private static boolean startClimb(
      Mob mob, BlockPos wallBase, double maxHeight, int cooldownTicks, boolean bypassCooldown) {
    if (!validateClimbRequest(mob, wallBase)) return false;

    double height = Math.min(maxHeight, cfgMaxBlocks());
    if (height < 0.5) return false;

    // A ConcurrentHashMap makes each call atomic, but not this get/check/put sequence. The lock
    // keeps two starters for one mob from both passing the check.
    synchronized (CLIMB_STATES) {
      ClimbState existing = CLIMB_STATES.get(mob.m_20148_());
      // An unfinished climb blocks a new one. A completed state left in the map is simply
      // overwritten.
      if (existing != null && !existing.completed) return false;

      if (!bypassCooldown && !isCooldownReady(mob)) return false;

      ClimbState state = new ClimbState(mob, wallBase, height);
      CLIMB_STATES.put(mob.m_20148_(), state);
      // The cooldown runs from the start of the climb, not its end. With 20 ticks, the mob cannot
      // start another checked climb within 20 game ticks of this one starting.
      markCooldown(mob, cooldownTicks);

      // Gravity is switched off here, so each path that ends the climb has to restore it.
      pushTowardWall(mob, state);

      logDebug(
          mob,
          "START: target=("
              + wallBase.m_123341_()
              + ","
              + wallBase.m_123342_()
              + ","
              + wallBase.m_123343_()
              + "), height="
              + String.format("%.2f", height));
    }
    return true;
  }

  /**
   * The wall is scanned along the body yaw. With no wall, or if startClimb refuses, nothing
   * happens and the caller is not told.
   */
  public static void requestClimb(Mob mob, int cooldownTicks) {
    if (!isClimbCapableTeamMob(mob)) return;
    WallScanResult result = findWallWithHeight(mob);
    if (result != null) {
      startClimb(mob, result.wallBase, result.measuredHeight, cooldownTicks, false);
    }
  }

  /**
   * The scan first looks toward the destination and falls back to the body yaw.
   */
  public static void requestClimb(Mob mob, Vec3 destination) {
    if (!isClimbCapableTeamMob(mob)) return;
    WallScanResult result = findWallWithHeight(mob, destination);
    if (result != null) {
      startClimb(mob, result.wallBase, result.measuredHeight, cfgCooldownTicks(), false);
    }
  }

  public static void requestClimb(Mob mob) {
    requestClimb(mob, cfgCooldownTicks());
  }

  /**
   * This skips the up-front capability check, but startClimb's validation still calls
   * isClimbCapableTeamMob. In practice only the cooldown check is bypassed.
   */
  public static void forceRequestClimb(Mob mob) {
    if (mob == null || mob.m_9236_() == null) return;
    WallScanResult result = findWallWithHeight(mob);
    if (result != null) {
      startClimb(mob, result.wallBase, result.measuredHeight, cfgCooldownTicks(), true);
    }
  }

  public static void maybeRequestClimbForMove(Mob mob, Vec3 desired, int stuckTicks) {
    if (!isClimbCapableTeamMob(mob)) return;
    if (desired == null) return;

    boolean blocked = false;
    try {
      if (mob.f_19862_) blocked = true;
    } catch (Throwable ignored) {
    }

    if (!blocked) {
      try {
        boolean navDone = mob.m_21573_().m_26571_();
        if (navDone && stuckTicks >= 8) blocked = true;
      } catch (Throwable ignored) {
      }
    }
    if (!blocked) return;

    // Past this point f_19862_ must be true, whatever stuckTicks is.
    boolean hasWall = false;
    try {
      if (mob.f_19862_) hasWall = true;
    } catch (Throwable ignored) {
    }
    if (!hasWall) return;

    // Only the horizontal direction to the destination matters; the vertical gap is checked
    // separately below.
    Vec3 toDesired = desired.m_82546_(mob.m_20182_());
    double horizLen = Math.hypot(toDesired.f_82479_, toDesired.f_82481_);
    // A horizontal distance under 0.001 means the destination is straight above or below, so there
    // is no direction to compare.
    if (horizLen < 0.001) return;
    Vec3 desiredDirXZ =
        new Vec3(toDesired.f_82479_ / horizLen, 0.0, toDesired.f_82481_ / horizLen);

    Vec3 motion = mob.m_20184_();
    double motionLen = Math.hypot(motion.f_82479_, motion.f_82481_);
    Vec3 motionDirXZ;
    // Above 0.02 of horizontal motion the direction of movement is used. Otherwise the body yaw
    // f_20883_ is turned into a direction with -sin and cos.
    if (motionLen > 0.02) {
      motionDirXZ = new Vec3(motion.f_82479_ / motionLen, 0.0, motion.f_82481_ / motionLen);
    } else {
      float yaw = mob.f_20883_;
      double rx = -Math.sin(Math.toRadians(yaw));
      double rz = Math.cos(Math.toRadians(yaw));
      motionDirXZ = new Vec3(rx, 0.0, rz);
    }

    // Both vectors are unit length, so dot is the cosine of the angle between them, and 0.30
    // allows up to about 72 degrees. Heading (1,0) toward (0.707,0.707) gives 0.707, which passes.
    double dot =
        motionDirXZ.f_82479_ * desiredDirXZ.f_82479_ + motionDirXZ.f_82481_ * desiredDirXZ.f_82481_;
    if (dot < 0.30) return;

    // The destination must be at least half a block above m_20186_.
    if (desired.f_82480_ - mob.m_20186_() < 0.5) return;
    // The open space above the mob's own block is checked before scanning for a wall.
    if (!hasBasicVerticalClearance(mob)) return;

    WallScanResult result = findWallWithHeight(mob);
    if (result == null) return;

    startClimb(mob, result.wallBase, result.measuredHeight, cfgCooldownTicks(), false);
  }

  public static void abortClimb(Mob mob, ClimbState.AbortReason reason) {
    if (mob == null) return;
    // The state is removed first, so a second abort for the same mob finds nothing and does
    // nothing. The state is still marked completed for any code holding it, such as tick's loop.
    ClimbState state = CLIMB_STATES.remove(mob.m_20148_());
    if (state != null) {
      state.completed = true;
      state.phase = ClimbState.Phase.IDLE;
      // Any abort above 70% of the target lands the mob on top, e.g. startY 64, height 3, y 66.2
      // gives 0.73. Completion also comes through here with progress >= 1 and is not nudged again,
      // since tickClimbState has already nudged it.
      double progress = (mob.m_20186_() - state.startY) / state.targetHeight;
      if (progress > 0.7 && progress < 1.0) {
        nudgeOntoWallTop(mob, state);
      }
      restoreGravity(mob);
      logDebug(
          mob, "ABORT: reason=" + reason + ", final_y=" + String.format("%.2f", mob.m_20186_()));
    }
  }

  /**
   * Unlike abortClimb, this never nudges the mob onto the top, even near the target height.
   */
  public static void cancelClimbForDowned(Mob mob) {
    if (mob == null) return;
    ClimbState state = CLIMB_STATES.remove(mob.m_20148_());
    if (state == null) return;

    state.completed = true;
    state.phase = ClimbState.Phase.IDLE;
    restoreGravity(mob);
    logDebug(mob, "CANCEL_DOWNED");
  }

  /**
   * The velocity is set from the configured upward and forward amounts along targetYaw. m_6478_
   * then moves the mob by it at once. If reading the config or moving throws, the nudge is
   * silently skipped.
   */
  private static void nudgeOntoWallTop(Mob mob, ClimbState state) {
    if (mob == null || mob.m_9236_() == null) return;
    try {
      float yawRad = (float) Math.toRadians(state.targetYaw);
      double dx = -Math.sin(yawRad);
      double dz = Math.cos(yawRad);
      double upward = TeamConfig.COMMON.climbNudgeUpward.get();
      double forward = TeamConfig.COMMON.climbNudgeForward.get();
      Vec3 nudge = new Vec3(dx * forward, upward, dz * forward);
      mob.m_20256_(nudge);
      mob.m_6478_(MoverType.SELF, mob.m_20184_());
      logDebug(
          mob, "NUDGE: pushing onto wall top, vel=" + String.format("%.3f", nudge.m_82553_()));
    } catch (Throwable ignored) {
    }
  }

  /**
   * The gravity flag and the persistent mark are set together, so restoreGravity and onMobJoin can
   * clear both. The first push is 0.25 horizontally toward targetYaw and 0.05 up.
   */
  private static void pushTowardWall(Mob mob, ClimbState state) {
    if (mob == null) return;
    try {
      mob.m_20242_(true);
      mob.getPersistentData().m_128379_(NO_GRAVITY_MARK, true);
      float yawRad = (float) Math.toRadians(state.targetYaw);
      double dx = -Math.sin(yawRad) * 0.25;
      double dz = Math.cos(yawRad) * 0.25;
      Vec3 push = new Vec3(dx, 0.05, dz);
      mob.m_20256_(push);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns zero unless a climb is active. Otherwise the vertical part is the state's maxSpeed and
   * the horizontal part is 0.08 along targetYaw: yaw 0 gives (0, speed, 0.08) and yaw 90 gives
   * (-0.08, speed, about 0).
   */
  public static Vec3 getClimbVelocity(Mob mob) {
    if (mob == null) return Vec3.f_82478_;
    if (isClimbSuppressed(mob)) return Vec3.f_82478_;

    ClimbState state = CLIMB_STATES.get(mob.m_20148_());
    if (state == null || state.completed) return Vec3.f_82478_;

    double speed = state.maxSpeed;

    float yawRad = (float) Math.toRadians(state.targetYaw);
    double dx = -Math.sin(yawRad) * 0.08;
    double dz = Math.cos(yawRad) * 0.08;

    return new Vec3(dx, speed, dz);
  }

  /**
   * Each call moves the yaw by a smoothstep fraction of the remaining gap and stops once
   * rotationProgress reaches rotationTicks. The delta is wrapped to the short way round: target 10
   * and current 350 give (200 % 360) - 180 = 20. The same yaw is also written to f_19859_.
   */
  public static void updateClimbRotation(Mob mob) {
    if (mob == null) return;
    if (isClimbSuppressed(mob)) return;

    ClimbState state = CLIMB_STATES.get(mob.m_20148_());
    if (state == null || state.completed) return;

    if (state.rotationProgress < state.rotationTicks) {
      float pct = (float) state.rotationProgress / state.rotationTicks;
      float smoothed = pct * pct * (3.0f - 2.0f * pct);
      float currentYaw = mob.m_146908_();
      float delta = (state.targetYaw - currentYaw + 540) % 360 - 180;
      float newYaw = currentYaw + delta * smoothed;
      mob.m_146922_(newYaw);
      mob.f_19859_ = newYaw;
      state.rotationProgress++;
    }
  }

  /**
   * On every 200th tick call, a heartbeat debug line is logged.
   */
  private static int heartbeatCounter = 0;

  public static void tick() {
    heartbeatCounter++;
    if (isDebugEnabled() && heartbeatCounter % 200 == 0) {
      LOGGER.debug(
          "[GravityClimb] TICK-HEARTBEAT: activeClimbs={}, cleanupTick={}",
          CLIMB_STATES.size(),
          cleanupCounter);
    }

    cleanupCounter++;
    if (cleanupCounter >= 100) {
      cleanupCounter = 0;
      cleanupStaleEntries();
    }

    // Iteration over a ConcurrentHashMap is weakly consistent, so abortClimb removing entries
    // inside tickClimbState does not break this loop.
    for (Map.Entry<UUID, ClimbState> entry : CLIMB_STATES.entrySet()) {
      Mob mob = entry.getValue().mobRef.get();
      if (mob == null || !mob.m_6084_()) {
        // Dead or unloaded mobs are dropped without restoreGravity; a saved mob gets it back from
        // onMobJoin. Removing during iteration is allowed on a ConcurrentHashMap.
        CLIMB_STATES.remove(entry.getKey());
        continue;
      }

      // A downed mob is cancelled without a nudge and gets its gravity back.
      if (isClimbSuppressed(mob)) {
        cancelClimbForDowned(mob);
        continue;
      }

      tickClimbState(mob, entry.getValue());
    }
  }

  private static void tickClimbState(Mob mob, ClimbState state) {
    if (state.completed) return;

    // ticksElapsed is incremented before the check, so a climb is aborted on its 201st tick.
    state.ticksElapsed++;

    if (state.ticksElapsed > MAX_CLIMB_TICKS) {
      abortClimb(mob, ClimbState.AbortReason.MAX_HEIGHT);
      return;
    }

    // progress is the fraction of targetHeight climbed so far: startY 64, height 3 and y 64.3 give
    // 0.1.
    double progress = (mob.m_20186_() - state.startY) / state.targetHeight;

    // Losing wall contact for 10 ticks in a row aborts the climb only below 20% progress. Above
    // that, the climb carries on until the top or the timeout.
    if (!mob.f_19862_) {
      state.ticksWithoutCollision++;
      if (state.ticksWithoutCollision >= 10 && progress < ACCEL_PHASE_PCT) {
        abortClimb(mob, ClimbState.AbortReason.WALL_END);
        return;
      }
    } else {
      state.ticksWithoutCollision = 0;
    }

    if (progress >= 1.0) {
      logDebug(
          mob, "COMPLETE: reached target height, duration=" + state.ticksElapsed + "ticks");
      nudgeOntoWallTop(mob, state);
      abortClimb(mob, ClimbState.AbortReason.MANUAL);
      return;
    }

    Vec3 currentVel = mob.m_20184_();
    // The vertical velocity is overwritten with maxSpeed on every tick, because gravity is off.
    // The horizontal velocity is kept.
    mob.m_20334_(currentVel.f_82479_, state.maxSpeed, currentVel.f_82481_);

    // The phase is only recorded on the state: progress 0.1 is ACCEL, 0.5 is CRUISE and 0.85 is
    // DECEL.
    ClimbState.Phase newPhase;
    if (progress < ACCEL_PHASE_PCT) {
      newPhase = ClimbState.Phase.ACCEL;
    } else if (progress < (1.0 - DECEL_PHASE_PCT)) {
      newPhase = ClimbState.Phase.CRUISE;
    } else {
      newPhase = ClimbState.Phase.DECEL;
    }

    if (newPhase != state.phase) {
      state.phase = newPhase;
    }
  }

  /**
   * Maps 0..1 onto 0..1, slow at both ends: t 0.25 gives 0.125 and t 0.75 gives 1 - 0.25/2 =
   * 0.875.
   */
  private static double easeInOutQuad(double t) {
    return t < 0.5 ? 2.0 * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 2.0) / 2.0;
  }

  /** A mob saved mid-climb would float forever, since climbs are not resumed after a reload. */
  public static void onMobJoin(Mob mob) {
    // Only mobs that carry the mark are touched, so gravity turned off by anything else stays off.
    if (mob.getPersistentData().m_128471_(NO_GRAVITY_MARK)) restoreGravity(mob);
  }

  /**
   * A small upward drift between 0 and 0.1 becomes -0.1, so the mob starts falling rather than
   * floating: 0.05 becomes -0.1, while 0.2 is kept.
   */
  private static void restoreGravity(Mob mob) {
    if (mob == null) return;
    mob.m_20242_(false);
    mob.getPersistentData().m_128473_(NO_GRAVITY_MARK);
    Vec3 motion = mob.m_20184_();
    if (motion.f_82480_ > 0 && motion.f_82480_ < 0.1) {
      mob.m_20334_(motion.f_82479_, -0.1, motion.f_82481_);
    }
  }

  private record WallScanResult(BlockPos wallBase, double measuredHeight) {}

  private static WallScanResult findWallWithHeight(Mob mob) {
    return findWallWithHeight(mob, null);
  }

  /**
   * atan2(z, x) - 90 is turned into yaw: a target along +z gives 90 - 90 = 0, and yaw 0 points to
   * (-sin 0, cos 0) = (0, 1). If anything throws, the result is null.
   */
  private static WallScanResult findWallWithHeight(Mob mob, Vec3 targetPos) {
    if (mob == null || mob.m_9236_() == null) return null;

    try {
      Vec3 pos = mob.m_20182_();
      float targetYaw = mob.f_20883_;

      if (targetPos != null) {
        Vec3 toTarget = targetPos.m_82546_(pos);
        if (toTarget.m_82556_() > 0.000001) {
          targetYaw =
              (float) (Math.toDegrees(Math.atan2(toTarget.f_82481_, toTarget.f_82479_)) - 90);
        }
      }

      WallScanResult result = scanWallWithHeight(mob, pos, targetYaw);
      if (result == null && targetPos != null) {
        result = scanWallWithHeight(mob, pos, mob.f_20883_);
      }
      return result;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Probes run from the nearest distance first, across five angles from -15 to 15 degrees, torso
   * before head; the first hit wins. A block counts as wall when its m_60812_ shape is not
   * m_83281_. With m_20206_ of 1.95, the torso probe is at +0.975 and the head probe at +1.85.
   */
  private static WallScanResult scanWallWithHeight(Mob mob, Vec3 pos, float yaw) {
    double mobFeetY = mob.m_20186_();
    double yTorso = mob.m_20186_() + Math.max(0.3, mob.m_20206_() * 0.5);
    double yHead = mob.m_20186_() + Math.max(0.6, mob.m_20206_() - 0.10);

    double[] distances = {0.30, 0.50, 0.70};
    double[] angles = {-15.0, -7.5, 0.0, 7.5, 15.0};

    for (double dist : distances) {
      for (double angleOffset : angles) {
        double checkYaw = yaw + angleOffset;
        double rad = Math.toRadians(checkYaw);
        double dx = -Math.sin(rad);
        double dz = Math.cos(rad);
        double x = pos.f_82479_ + dx * dist;
        double z = pos.f_82481_ + dz * dist;

        BlockPos pTorso = BlockPos.m_274561_(x, yTorso, z);
        if (!mob.m_9236_()
            .m_8055_(pTorso)
            .m_60812_(mob.m_9236_(), pTorso)
            .m_83281_()) {
          BlockPos wallBase = pTorso.m_7495_();
          // The wall base is the block below the hit. It is rejected when its top sits more than
          // half a block below the feet.
          if (wallBase.m_123342_() + 1 >= mobFeetY - 0.5) {
            double height = measureWallHeight(mob, wallBase, x, z);
            return new WallScanResult(wallBase, height);
          }
        }

        BlockPos pHead = BlockPos.m_274561_(x, yHead, z);
        if (!mob.m_9236_()
            .m_8055_(pHead)
            .m_60812_(mob.m_9236_(), pHead)
            .m_83281_()) {
          // Same floor rule as the torso probe; a head hit puts the base one block below the head
          // probe.
          BlockPos wallBase = pHead.m_7495_();
          if (wallBase.m_123342_() + 1 >= mobFeetY - 0.5) {
            double height = measureWallHeight(mob, wallBase, x, z);
            return new WallScanResult(wallBase, height);
          }
        }
      }
    }

    return null;
  }

  private static double measureWallHeight(Mob mob, BlockPos wallBase, double x, double z) {
    double maxHeight = cfgMaxBlocks();
    // Declared outside the loop because its value after the loop becomes the result. The int is
    // compared against a double bound, so a max of 3.5 still checks offsets 1 to 5.
    int blocksChecked = 1;

    // Offset 1 is the probed hit block itself. With a max of 3, offsets 1..5 are checked. The
    // result is the wall top less the feet, so the climb ends on the top: feet 64 on wallBase 64,
    // first open offset 3 (a 3-high wall) gives 64 + 3 - 64 = 3; no open offset gives 5, capped to 3.
    for (; blocksChecked <= maxHeight + 2.0; blocksChecked++) {
      BlockPos checkPos = wallBase.m_6630_(blocksChecked);
      if (mob.m_9236_()
          .m_8055_(checkPos)
          .m_60812_(mob.m_9236_(), checkPos)
          .m_83281_()) {
        break;
      }
    }

    return Math.min(wallBase.m_123342_() + blocksChecked - mob.m_20186_(), maxHeight);
  }

  private static BlockPos findWallBase(Mob mob) {
    WallScanResult result = findWallWithHeight(mob);
    return result != null ? result.wallBase : null;
  }

  private static BlockPos findWallBase(Mob mob, Vec3 targetPos) {
    WallScanResult result = findWallWithHeight(mob, targetPos);
    return result != null ? result.wallBase : null;
  }

  /**
   * Dropping states here does not restore gravity. A cooldown is dropped once it expires or its
   * mob is gone, dead or out of a level.
   */
  private static void cleanupStaleEntries() {
    CLIMB_STATES
        .entrySet()
        .removeIf(
            entry -> {
              ClimbState state = entry.getValue();
              Mob mob = state.mobRef.get();
              return mob == null
                  || !mob.m_6084_()
                  || state.completed
                  || state.ticksElapsed > MAX_CLIMB_TICKS;
            });

    CLIMB_COOLDOWNS
        .entrySet()
        .removeIf(
            entry -> {
              Mob mob = entry.getValue().mobRef.get();
              return mob == null
                  || !mob.m_6084_()
                  || mob.m_9236_() == null
                  || mob.m_9236_().m_46467_() >= entry.getValue().untilTick;
            });
  }

  /**
   * A cooldown blocks only while its owner is still alive in a level and the time is short of
   * untilTick: now 1000 with until 1020 gives false. The remove(key, entry) form deletes only the
   * entry that was read, so a newer one put in the meantime survives.
   */
  private static boolean isCooldownReady(Mob mob) {
    long now = mob.m_9236_().m_46467_();
    CooldownEntry entry = CLIMB_COOLDOWNS.get(mob.m_20148_());
    Mob owner = entry == null ? null : entry.mobRef.get();
    if (entry != null
        && owner != null
        && owner.m_6084_()
        && owner.m_9236_() != null
        && now < entry.untilTick) {
      return false;
    }
    if (entry != null) {
      CLIMB_COOLDOWNS.remove(mob.m_20148_(), entry);
    }
    return true;
  }

  /**
   * untilTick is the level's m_46467_ plus cooldownTicks. Zero or less clears the entry instead.
   */
  private static void markCooldown(Mob mob, int cooldownTicks) {
    if (cooldownTicks <= 0) {
      CLIMB_COOLDOWNS.remove(mob.m_20148_());
      return;
    }
    CLIMB_COOLDOWNS.put(
        mob.m_20148_(),
        new CooldownEntry(new WeakReference<>(mob), mob.m_9236_().m_46467_() + cooldownTicks));
  }

  /**
   * Checks blocks 1 to h above m_20183_, where h = max(2, ceil(m_20206_ + 0.5)): 1.95 gives
   * ceil(2.45) = 3. If anything throws, this returns true, so an error does not block a climb.
   */
  private static boolean hasBasicVerticalClearance(Mob mob) {
    try {
      Level lvl = mob.m_9236_();
      BlockPos base = mob.m_20183_();
      int h = Math.max(2, (int) Math.ceil(mob.m_20206_() + 0.5));
      for (int i = 1; i <= h; i++) {
        BlockPos p = base.m_6630_(i);
        if (!lvl.m_8055_(p).m_60812_(lvl, p).m_83281_()) return false;
      }
      return true;
    } catch (Throwable t) {
      return true;
    }
  }

  /**
   * A mob counts as downed only while DownedManager is enabled; if that lookup throws, it counts
   * as not downed.
   */
  private static boolean isDownedMob(Mob mob) {
    if (mob == null) return false;
    try {
      return DownedManager.isEnabled() && DownedManager.isDowned(mob);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static boolean isClimbSuppressed(Mob mob) {
    return isDownedMob(mob);
  }

  /**
   * Clips from eye to eye against block colliders, ignoring fluids. A MISS means nothing blocked
   * the line; an error gives false.
   */
  private static boolean hasLineOfSight(Mob mob, LivingEntity target) {
    if (mob == null || target == null || mob.m_9236_() == null) return false;
    try {
      Vec3 eye = mob.m_20299_(1.0f);
      Vec3 targetEye = target.m_20299_(1.0f);
      BlockHitResult result =
          mob.m_9236_()
              .m_45547_(
                  new ClipContext(
                      eye,
                      targetEye,
                      ClipContext.Block.COLLIDER,
                      ClipContext.Fluid.NONE,
                      mob));
      return result.m_6662_() == HitResult.Type.MISS;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Returns wantClimb unchanged; the mob is not looked at.
   */
  public static boolean applyAntiStall(Mob mob, boolean wantClimb) {
    return wantClimb;
  }

  public static void tickCapAndSpeed(Mob mob) {}

  /**
   * Ends with reason MANUAL, the same as a finished climb, so progress between 70% and 100% still
   * gets the nudge onto the top.
   */
  public static void forceStopClimb(Mob mob) {
    abortClimb(mob, ClimbState.AbortReason.MANUAL);
  }

}
