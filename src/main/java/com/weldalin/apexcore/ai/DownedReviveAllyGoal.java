/*
 * Makes a team mob find a downed or bleeding teammate, walk up to it and stand still for a
 * configured number of ticks to revive it. m_8036_ picks a target, either through the
 * TacticalCortex REVIVE_ALLY decision or through a throttled findTarget scan. m_8045_ repeats the
 * team, danger-memory, threat and distance checks. m_8037_ runs an APPROACH/REVIVE state machine:
 * it claims the target through ReviveManager and broadcasts progress to nearby players. Danger
 * while reviving goes through abortAndRelocate, which records the interruption in
 * ReviveDangerMemory. Exit paths (abort, m_8041_, switchTarget) release any held claim and remove
 * the "tm_reviving" string through m_20137_.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.downed.ReviveApproachPolicy;
import com.weldalin.apexcore.downed.ReviveDangerMemory;
import com.weldalin.apexcore.downed.ReviveManager;
import com.weldalin.apexcore.downed.ReviveRescuePolicy;
import com.weldalin.apexcore.downed.ReviveRiskPolicy;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CReviveProgress;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.training.TrainingIsolation;
import com.weldalin.apexcore.util.NbtKeys;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownedReviveAllyGoal extends Goal {

  /**
   * Written to only by logReviveGate, which limits it to one line per DEBUG_INTERVAL_TICKS.
   */
  private static final Logger REVIVE_DEBUG_LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

  private final Mob mob;

  /**
   * Used only as the fallback when getScanIntervalTicks cannot read its config value.
   */
  private static final int SCAN_COOLDOWN_TICKS = 10;
  /**
   * Minimum gap between retargets in m_8037_, and the floor for findCooldown after the goal stops.
   */
  private static final int SWITCH_COOLDOWN_TICKS = 20;
  /**
   * The approach phase ends the goal once more than this many ticks pass since phaseStartTick
   * without a revive starting.
   */
  private static final int GIVE_UP_TICKS = 200;
  /**
   * How long a downed mob's cover must have been settled before isTargetAtSafeSpot and
   * isHotSpotBlocked accept it.
   */
  private static final int COVER_SETTLE_TICKS = 20;
  private static final double APPROACH_SPEED = 1.15;
  private static final int DEBUG_INTERVAL_TICKS = 20;

  /**
   * scanCooldown paces retarget scans during APPROACH; findCooldown paces full scans in m_8036_
   * and counts calls, not world ticks.
   */
  private int scanCooldown = 0;
  private int findCooldown = 0;

  private LivingEntity target;
  /**
   * Ticks of revive work on the current target; it is zeroed whenever the mob is not in REVIVE
   * range.
   */
  private int progress = 0;
  /**
   * Last value sent to clients; -1 means nothing has been sent yet, so the first resetProgress
   * still sends a zero.
   */
  private int lastSentProgress = -1;

  /**
   * UUID held through ReviveManager.tryClaim. Every exit path releases it, and it is renewed on
   * each REVIVE tick.
   */
  private UUID claimedTargetId = null;

  private enum Phase {
    APPROACH,
    REVIVE
  }

  private Phase phase = Phase.APPROACH;
  /**
   * phaseStartTick 0 disables the give-up timer, because both timeout checks require it to be
   * above zero.
   */
  private long phaseStartTick = 0L;
  /**
   * The -9999 sentinels let the first switch check and the first debug log pass at once.
   */
  private long lastTargetSwitchTick = -9999L;
  private long lastReviveDebugTick = -9999L;

  public DownedReviveAllyGoal(Mob mob) {
    this.mob = mob;
    // Takes MOVE, LOOK and JUMP for the whole run of the goal.
    this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
  }

  @Override
  public boolean m_8036_() {

    if (mob.m_9236_().m_5776_()) return false;

    if (mob.m_9236_().m_5776_()) return false;
    if (!DownedManager.isEnabled()) return false;
    if (!mob.m_6084_()) return false;

    if (!TeamParticipationPolicy.canRevive(mob)) return false;

    // Downed mobs must not act as reviver agents.
    if (DownedManager.isEligible(mob) && DownedManager.isDowned(mob)) return false;
    // If reading the game time throws, the cooldown check below runs with tick 0.
    long nowTick = 0L;
    try {
      nowTick = mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}
    if (ReviveDangerMemory.isReviverOnCooldown(mob.m_20148_(), nowTick)) return false;

    // A cortex REVIVE_ALLY decision skips the hurt check, the findCooldown throttle, the
    // firing-lane check and the threat check, but still needs a valid target. Any exception here
    // falls through to the normal scan path.
    try {
      TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(mob);
      if (decision == TacticalCortex.CortexAction.REVIVE_ALLY) {
        int tId = TeamManager.getTeamId(mob.m_20148_());
        if (tId > 0) {
          LivingEntity found = findTarget(tId);
          if (found != null && isValidReviveTarget(found, tId, nowTick)) {
            target = found;
            progress = 0;
            lastSentProgress = -1;
            claimedTargetId = null;
            phase = Phase.APPROACH;
            long now = mob.m_9236_().m_46467_();
            phaseStartTick = now;
            lastTargetSwitchTick = now;
            return true;
          }
        }
      }
    } catch (Throwable ignored) {}

    // A team id of 0 or below means no team, so there are no allies to revive.
    int teamId = TeamManager.getTeamId(mob.m_20148_());
    if (teamId <= 0) return false;

    long now = 0L;
    try {
      now = mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}
    if (ReviveDangerMemory.isReviverOnCooldown(mob.m_20148_(), now)) return false;

    // A mob hurt by a live hostile within the cooldown window does not start a revive. See
    // wasRecentlyHurtByThreat.
    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    if (wasRecentlyHurtByThreat(mob, teamId, hurtCooldown)) return false;

    // With interval 10, findCooldown is set to 10 after a scan. The next 10 calls only count it
    // down to 0, so a scan runs on every 11th call.
    if (findCooldown > 0) {
      findCooldown--;
      return false;
    }
    findCooldown = getScanIntervalTicks();

    LivingEntity found = findTarget(teamId);
    if (found == null) return false;
    if (!isValidReviveTarget(found, teamId, now)) return false;
    // An active firing lane between this mob and the target, or any enemy engaging the mob, vetoes
    // the start even when a target was found.
    if (ReviveDangerMemory.isFiringLaneActive(found.m_20148_(), mob.m_20182_(), now)) return false;
    if (findImmediateThreat(teamId) != null) return false;

    // Clears the mob's current attack target before it commits to reviving.
    mob.m_6710_(null);

    target = found;
    progress = 0;
    lastSentProgress = -1;
    claimedTargetId = null;
    phase = Phase.APPROACH;
    phaseStartTick = now;
    lastTargetSwitchTick = now;
    return true;
  }

  /**
   * Returns true when the target counts as recently hurt by a live threat, which disqualifies
   * field revives. A null target counts as hurt, and a cooldown of 0 disables the check.
   */
  private static boolean wasRecentlyHurtAsFieldTarget(LivingEntity t, int hurtCooldown) {
    if (t == null) return true;
    if (hurtCooldown <= 0) return false;
    boolean threatActive = false;
    try {
      // The attacker counts as a threat only while it is alive and either, as a Mob, has smart
      // line of sight to t, or its m_20280_ to t is at most 1024.
      LivingEntity attacker = t.m_21188_();
      threatActive = attacker != null && attacker.m_6084_();
      if (threatActive) {
        double ad2 = Double.MAX_VALUE;
        try {
          ad2 = attacker.m_20280_(t);
        } catch (Throwable ignored) {
          ad2 = Double.MAX_VALUE;
        }
        boolean los = false;
        try {
          if (attacker instanceof Mob am) {
            los = DetectionUtil.hasSmartLineOfSight(am, t);
          }
        } catch (Throwable ignored) {
          los = false;
        }
        if (!los && !(ad2 <= 1024.0)) {
          threatActive = false;
        }
      }
    } catch (Throwable ignored) {
      threatActive = false;
    }
    if (!threatActive) return false;
    try {
      // Example: cooldown 40, f_19797_ 500, m_21213_ 470 gives 30, which is at most 40, so t
      // counts as recently hurt.
      int last = t.m_21213_();
      return (t.f_19797_ - last) <= hurtCooldown;
    } catch (Throwable ignored) {
      return false;
    }
  }

  @Override
  public boolean m_8045_() {

    if (mob.m_9236_().m_5776_()) return false;
    if (!DownedManager.isEnabled()) return false;
    if (target == null || !target.m_6084_()) return false;

    if (!TeamParticipationPolicy.canRevive(mob)) return false;
    if (DownedManager.isEligible(mob) && DownedManager.isDowned(mob)) return false;

    int teamId = TeamManager.getTeamId(mob.m_20148_());
    if (teamId <= 0) return false;

    long now = 0L;
    try {
      now = mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}
    if (ReviveDangerMemory.isReviverOnCooldown(mob.m_20148_(), now)) return false;

    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    if (wasRecentlyHurtByThreat(mob, teamId, hurtCooldown)) return false;

    if (!isValidReviveTarget(target, teamId, now)) return false;
    if (ReviveDangerMemory.isFiringLaneActive(target.m_20148_(), mob.m_20182_(), now)) return false;
    if (findImmediateThreat(teamId) != null) return false;
    double d2 = mob.m_20280_(target);
    // During APPROACH, ReviveRescuePolicy decides from the seek and revive ranges. During REVIVE
    // the mob may drift to 2.5 times the squared revive range, so with range 3.5 the limit is
    // 12.25 × 2.5 = 30.625.
    if (phase == Phase.APPROACH) {
      if (!ReviveRescuePolicy.canContinueApproach(d2, getSeekRange(), getReviveRange())) {
        return false;
      }
    } else {
      double maxDist = getReviveRange();
      if (d2 > (maxDist * maxDist * 2.5)) return false;
    }

    // Same timeout as in m_8037_, repeated here so the goal also stops once it is past due.
    if (phase == Phase.APPROACH
        && phaseStartTick > 0L
        && now - phaseStartTick > GIVE_UP_TICKS) return false;

    return true;
  }

  @Override
  public void m_8056_() {

    scanCooldown = 0;
    findCooldown = 0;

    progress = 0;
    lastSentProgress = -1;

    claimedTargetId = null;

    phase = Phase.APPROACH;
    long now = 0L;
    try {
      now = mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}
    phaseStartTick = now;
    lastTargetSwitchTick = now;
    lastReviveDebugTick = -9999L;
    try {
      mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}

    // Mark as reviving.
    try {
      // The lock string stays on for the whole run. It is removed only in m_8041_, abort and after
      // a successful revive.
      mob.m_20049_("tm_reviving_lock");
    } catch (Throwable ignored) {}

    // Ensure no combat/aggro intent leaks into reviving.
    try {
      mob.m_6710_(null);
      mob.m_21561_(false);
    } catch (Throwable ignored) {}
    try {
      if (mob.m_6117_()) mob.m_5810_();
    } catch (Throwable ignored) {}
  }

  @Override
  public void m_8041_() {

    int teamId = 0;
    try {
      teamId = TeamManager.getTeamId(mob.m_20148_());
    } catch (Throwable ignored) {
      teamId = 0;
    }

    try {
      mob.m_20137_("tm_reviving");
    } catch (Throwable ignored) {}
    try {
      mob.m_20137_("tm_reviving_lock");
    } catch (Throwable ignored) {}

    if (teamId > 0 && target != null) {
      try {
        int required = getReviveTicks();
        // Only sends a reset when positive progress was shown, so clients are not left displaying
        // a partial bar.
        if (lastSentProgress > 0) {
          lastSentProgress = 0;
          sendReviveProgress(teamId, 0, required);
        }
      } catch (Throwable ignored) {}
    }

    try {
      if (claimedTargetId != null) {
        ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
      }
    } catch (Throwable ignored) {}

    target = null;
    claimedTargetId = null;
    progress = 0;
    lastSentProgress = -1;

    phase = Phase.APPROACH;
    phaseStartTick = 0L;
    lastTargetSwitchTick = -9999L;
    lastReviveDebugTick = -9999L;
    // Delays the next m_8036_ scan by at least SWITCH_COOLDOWN_TICKS calls, even when the scan
    // interval is shorter.
    findCooldown = Math.max(getScanIntervalTicks(), SWITCH_COOLDOWN_TICKS);

    try {
      mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}
  }

  @Override
  public void m_8037_() {

    if (target == null) return;

    int teamId = TeamManager.getTeamId(mob.m_20148_());
    if (teamId <= 0) return;

    if (!TeamParticipationPolicy.canRevive(mob)) {
      abort(teamId);
      return;
    }
    if (DownedManager.isEligible(mob) && DownedManager.isDowned(mob)) {
      abort(teamId);
      return;
    }

    long now = 0L;
    try {
      now = mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}

    if (ReviveDangerMemory.isReviverOnCooldown(mob.m_20148_(), now)) {
      abort(teamId);
      return;
    }

    if (target != null
        && ReviveDangerMemory.isFiringLaneActive(target.m_20148_(), mob.m_20182_(), now)) {
      abort(teamId);
      return;
    }

    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    // Being hurt or engaged goes through abortAndRelocate, which records danger memory. The plain
    // eligibility failures above only abort.
    if (wasRecentlyHurtByThreat(mob, teamId, hurtCooldown)) {
      abortAndRelocate(teamId, now, mob.m_21188_());
      return;
    }

    LivingEntity immediateThreat = findImmediateThreat(teamId);
    if (immediateThreat != null) {
      abortAndRelocate(teamId, now, immediateThreat);
      return;
    }

    // Clears aggression again on every tick, because other code may have set an attack target
    // since the last tick.
    try {
      mob.m_6710_(null);
      mob.m_21561_(false);
    } catch (Throwable ignored) {}
    try {
      if (mob.m_6117_()) mob.m_5810_();
    } catch (Throwable ignored) {}

    // Target validity also relies on bleed-out.
    if (!isValidReviveTarget(target, teamId, now)) {
      abort(teamId);
      return;
    }

    if (phase == Phase.APPROACH
        && phaseStartTick > 0L
        && now - phaseStartTick > GIVE_UP_TICKS) {
      abort(teamId);
      return;
    }
    // The pre-decrement means the first retarget scan runs on the first APPROACH tick after
    // m_8056_ zeroes scanCooldown. A switch also needs SWITCH_COOLDOWN_TICKS since the last
    // switch.
    if (phase == Phase.APPROACH && (--scanCooldown) <= 0) {
      scanCooldown = getScanIntervalTicks();
      if (now - lastTargetSwitchTick >= SWITCH_COOLDOWN_TICKS) {
        LivingEntity better = findTarget(teamId);
        if (better != null && better != target && isValidReviveTarget(better, teamId, now)) {
          switchTarget(teamId, better, now);
          return;
        }
      }
    }

    double maxDist = getReviveRange();
    double d2 = mob.m_20280_(target);
    double maxDist2 = maxDist * maxDist;
    boolean playerReviveTarget = isPlayerReviveTarget(target);
    boolean downedMobTarget = false;
    if (!playerReviveTarget) {
      try {
        downedMobTarget = com.weldalin.apexcore.downed.DownedManager.isDowned(target);
      } catch (Throwable ignored) {}
    }
    // Pit-safe relaxation for downed mob targets.
    boolean distCheck = d2 <= maxDist2;
    if (!distCheck && com.weldalin.apexcore.downed.DownedManager.isDowned(target)) {
      double dx = mob.m_20185_() - target.m_20185_();
      double dz = mob.m_20189_() - target.m_20189_();
      double dy = mob.m_20186_() - target.m_20186_();
      double h2 = dx * dx + dz * dz;
      if (h2 <= maxDist2 && Math.abs(dy) <= maxDist + 1.25) {
        distCheck = true;
      }
    }
    boolean hasLos = true;
    // Line of sight is recomputed only on ticks where f_19797_ is a multiple of 10 and stored in
    // the mob's persistent data. The other nine ticks reuse the stored flag.
    if ((mob.f_19797_ % 10) == 0) {
      try {
        // Downed and bleeding targets use the ray test to points just above the target's feet.
        // Other targets use DetectionUtil.
        if (com.weldalin.apexcore.downed.DownedManager.isDowned(target) || playerReviveTarget) {
          hasLos = hasReviveLineOfSight(target);
        } else {
          hasLos = DetectionUtil.hasSmartLineOfSight(mob, target);
        }
      } catch (Throwable ignored) {
        hasLos = false;
      }
      mob.getPersistentData().m_128379_("tm_revive_los_cache", hasLos);
    } else {
      hasLos = mob.getPersistentData().m_128471_("tm_revive_los_cache");
    }

    if (phase == Phase.APPROACH) {
      boolean canStartRevive =
          ReviveApproachPolicy.canStartRevive(
              distCheck,
              hasLos,
              playerReviveTarget || downedMobTarget,
              d2,
              getCloseContactRange(maxDist));
      // While the revive cannot start, the mob keeps walking to a point offset from the target and
      // progress is held at zero.
      if (!canStartRevive) {
        // Move to a point offset from the target.
        try {
          ReviveApproachPolicy.ApproachPoint approach =
              ReviveApproachPolicy.approachPoint(
                  mob.m_20185_(),
                  mob.m_20189_(),
                  target.m_20185_(),
                  target.m_20189_(),
                  getApproachOffset(maxDist));
          NavLimiter.maybeMoveTo(mob, approach.x(), target.m_20186_(), approach.z(), APPROACH_SPEED);
          logReviveGate(
              now,
              "approach",
              d2,
              distCheck,
              hasLos,
              playerReviveTarget,
              "dest="
                  + format2(approach.x())
                  + ","
                  + format2(target.m_20186_())
                  + ","
                  + format2(approach.z()));
        } catch (Throwable ignored) {}
        resetProgress(teamId);
        return;
      }

      // Navigation stops on the switch to REVIVE, and phaseStartTick restarts, so the APPROACH
      // give-up timer no longer applies.
      try {
        mob.m_21573_().m_26573_();
      } catch (Throwable ignored) {}
      phase = Phase.REVIVE;
      phaseStartTick = now;
      logReviveGate(now, "start-revive", d2, distCheck, hasLos, playerReviveTarget, "phase=REVIVE");
    }
    if (phase == Phase.REVIVE) {
      // Leaving range drops back to APPROACH and gives up the claim, but keeps the target, so the
      // mob walks back and claims it again.
      if (!distCheck) {
        try {
          mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {}
        try {
          mob.m_20137_("tm_reviving");
        } catch (Throwable ignored) {}
        try {
          if (claimedTargetId != null) {
            ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
          }
        } catch (Throwable ignored) {}
        claimedTargetId = null;
        phase = Phase.APPROACH;
        phaseStartTick = now;
        resetProgress(teamId);
        return;
      }

      try {
        mob.m_21563_().m_24950_(target.m_20185_(), target.m_20186_() + 0.25, target.m_20189_(), 30.0f, 90.0f);
      } catch (Throwable ignored) {}

      // A claim left over for another entity, for example after a switch, is released before a new
      // claim is made.
      if (claimedTargetId != null && !claimedTargetId.equals(target.m_20148_())) {
        try {
          ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
        } catch (Throwable ignored) {}
        claimedTargetId = null;
      }

      if (claimedTargetId == null) {
        if (!ReviveManager.tryClaim(mob.m_20148_(), target.m_20148_(), now)) {
          logReviveGate(now, "claim-denied", d2, distCheck, hasLos, playerReviveTarget, "new-claim");
          abort(teamId);
          return;
        }
        claimedTargetId = target.m_20148_();
      } else {

        // Calls tryClaim with the current tick on every REVIVE tick to renew the claim. Denial by
        // another reviver aborts the goal.
        if (!ReviveManager.tryClaim(mob.m_20148_(), claimedTargetId, now)) {
          logReviveGate(
              now, "claim-denied", d2, distCheck, hasLos, playerReviveTarget, "refresh-claim");
          abort(teamId);
          return;
        }
      }

      try {
        mob.m_21573_().m_26573_();
      } catch (Throwable ignored) {}
      try {
        mob.m_20049_("tm_reviving");
      } catch (Throwable ignored) {}

      progress = Math.min(progress + 1, Integer.MAX_VALUE);
      try {
        ReviveManager.noteActive(mob.m_20148_(), target.m_20148_(), now, progress);
      } catch (Throwable ignored) {}

      // With required 40, packets go out at 1, 4, 8, … 40. Once progress passes 40 the clamped
      // value stays 40 and equals lastSentProgress, so nothing more is sent.
      int required = getReviveTicks();
      int clamped = Math.min(progress, Math.max(1, required));
      if (clamped != lastSentProgress && (clamped <= 1 || (clamped % 4) == 0)) {
        lastSentProgress = clamped;
        sendReviveProgress(teamId, clamped, required);
      }

      if (progress >= required) {
        // A failed revive keeps the target but restarts from APPROACH with no claim and zero
        // progress.
        if (!doRevive()) {
          try {
            mob.m_20137_("tm_reviving");
          } catch (Throwable ignored) {}
          try {
            if (claimedTargetId != null)
              ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
          } catch (Throwable ignored) {}
          claimedTargetId = null;
          resetProgress(teamId);
          phase = Phase.APPROACH;
          phaseStartTick = now;
          return;
        }

        try {
          mob.m_20137_("tm_reviving");
        } catch (Throwable ignored) {}
        try {
          mob.m_20137_("tm_reviving_lock");
        } catch (Throwable ignored) {}
        try {
          ReviveManager.releaseClaim(mob.m_20148_(), target.m_20148_());
        } catch (Throwable ignored) {}
        claimedTargetId = null;

        // resetProgress runs before target is cleared so the zero packet can still reach clients.
        // The null target then ends the goal at the next m_8045_.
        resetProgress(teamId);
        target = null;
        phase = Phase.APPROACH;
        phaseStartTick = now;
      }
    }
  }

  /**
   * The lastSentProgress guard means approach ticks, which call this every tick, send at most one
   * zero packet until progress is shown again.
   */
  private void resetProgress(int teamId) {
    progress = 0;
    int required = getReviveTicks();
    if (lastSentProgress != 0) {
      lastSentProgress = 0;
      if (target != null) {
        sendReviveProgress(teamId, 0, required);
      }
    }
  }

  /**
   * Drops the target so the next m_8045_ returns false. Progress is reset first, while target is
   * still set, so the zero packet can be sent.
   */
  private void abort(int teamId) {

    resetProgress(teamId);
    try {
      mob.m_20137_("tm_reviving");
    } catch (Throwable ignored) {}
    try {
      mob.m_20137_("tm_reviving_lock");
    } catch (Throwable ignored) {}

    try {
      if (claimedTargetId != null) {
        ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
      }
    } catch (Throwable ignored) {}
    claimedTargetId = null;
    target = null;
    phase = Phase.APPROACH;
    phaseStartTick = 0L;
    lastTargetSwitchTick = -9999L;
    lastReviveDebugTick = -9999L;
    try {
      mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}
  }

  /**
   * Records the interruption in ReviveDangerMemory before aborting. The hot spot is the target's
   * position, or the threat's position when there is no target.
   */
  private void abortAndRelocate(
      int teamId, long now, @org.jetbrains.annotations.Nullable LivingEntity threat) {
    UUID targetId = null;
    Vec3 hotSpot = null;
    try {
      if (target != null) {
        targetId = target.m_20148_();
        hotSpot = target.m_20182_();
      }
    } catch (Throwable ignored) {}
    if (hotSpot == null && threat != null) {
      try {
        hotSpot = threat.m_20182_();
      } catch (Throwable ignored) {}
    }

    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    // The length of the reviver's cooldown comes from ReviveRiskPolicy, based on the field hurt
    // cooldown.
    int cooldown = ReviveRiskPolicy.interruptedCooldownTicks(hurtCooldown);
    try {
      ReviveDangerMemory.markInterrupted(mob.m_20148_(), targetId, hotSpot, now, cooldown);
    } catch (Throwable ignored) {}

    try {
      // These calls use target before abort() clears it, so the downed ally is asked to pick new
      // cover and its cover-stable time is set to 0.
      DownedCrawlToCoverGoal.requestCoverRepick(target);
    } catch (Throwable ignored) {}
    try {
      DownedManager.setDownedCoverStableSince(target, 0L);
    } catch (Throwable ignored) {}

    abort(teamId);
  }

  /**
   * Unlike abort, this keeps the goal running. The lock string is set again rather than removed,
   * and only the active-revive string is cleared.
   */
  private void switchTarget(int teamId, LivingEntity newTarget, long now) {

    resetProgress(teamId);
    try {
      mob.m_20137_("tm_reviving");
    } catch (Throwable ignored) {}
    try {
      mob.m_20049_("tm_reviving_lock");
    } catch (Throwable ignored) {}

    try {
      if (claimedTargetId != null) {
        ReviveManager.releaseClaim(mob.m_20148_(), claimedTargetId);
      }
    } catch (Throwable ignored) {}
    claimedTargetId = null;

    target = newTarget;
    phase = Phase.APPROACH;
    phaseStartTick = now;
    lastTargetSwitchTick = now;
    lastReviveDebugTick = -9999L;
    try {
      mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}
  }

  private boolean isPlayerReviveTarget(LivingEntity entity) {
    if (entity instanceof Player player) {
      try {
        return PlayerReviveCompat.isPlayerBleeding(player);
      } catch (Throwable ignored) {
        return false;
      }
    }
    return false;
  }

  /**
   * Tries a ray to 0.25 above the target's feet first, then to max(0.35, half of m_20206_). For a
   * height of 1.8 the second ray aims 0.9 up.
   */
  private boolean hasReviveLineOfSight(LivingEntity entity) {
    if (entity == null || mob.m_9236_() == null) return false;
    try {
      Vec3 eyePos = mob.m_146892_();
      if (hasRayToRevivePoint(eyePos, entity, entity.m_20186_() + 0.25)) {
        return true;
      }
      return hasRayToRevivePoint(
          eyePos, entity, entity.m_20186_() + Math.max(0.35, entity.m_20206_() * 0.5));
    } catch (Throwable ignored) {
      return false;
    }
  }

  private boolean hasRayToRevivePoint(Vec3 from, LivingEntity entity, double y) {
    Vec3 to = new Vec3(entity.m_20185_(), y, entity.m_20189_());
    // Only collider blocks stop the ray; fluids are ignored.
    ClipContext clipCtx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob);
    BlockHitResult hitResult = mob.m_9236_().m_45547_(clipCtx);
    // Counts as visible when the ray misses every block, or when the block it hits is at the
    // target's own m_20183_ position.
    return hitResult.m_6662_() == HitResult.Type.MISS
        || hitResult.m_82425_().equals(entity.m_20183_());
  }

  private void logReviveGate(
      long now,
      String reason,
      double distanceSqr,
      boolean distCheck,
      boolean hasLos,
      boolean playerReviveTarget,
      String detail) {
    // One timer covers every reason, so with a 20-tick interval a start-revive log right after an
    // approach log is dropped.
    if (now - lastReviveDebugTick < DEBUG_INTERVAL_TICKS) return;
    lastReviveDebugTick = now;
    REVIVE_DEBUG_LOGGER.warn(
        "[server] {} revive {} target={} phase={} d2={} dist={} los={} playerRevive={} {}",
        safeMobName(),
        reason,
        safeTargetName(),
        phase,
        format2(distanceSqr),
        distCheck,
        hasLos,
        playerReviveTarget,
        detail);
  }

  private String safeMobName() {
    try {
      return mob.m_7755_().getString() + "/" + mob.m_20148_();
    } catch (Throwable ignored) {
      return "unknown-mob";
    }
  }

  private String safeTargetName() {
    try {
      return target == null ? "none" : target.m_7755_().getString() + "/" + target.m_20148_();
    } catch (Throwable ignored) {
      return "unknown-target";
    }
  }

  private static String format2(double value) {
    try {
      // Locale.ROOT keeps a period as the decimal separator whatever the server's default locale
      // is.
      return String.format(Locale.ROOT, "%.2f", value);
    } catch (Throwable ignored) {
      return "unknown";
    }
  }

  /**
   * A target is valid when it is alive, in the same arena and on the same team, revivable, not
   * blocked by an unsettled hot spot, and either at a safe spot or acceptable as a field revive.
   */
  private boolean isValidReviveTarget(LivingEntity t, int teamId, long now) {
    if (t == null || !t.m_6084_()) return false;

    if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(mob, t))
      return false;

    try {
      if (TeamManager.getTeamId(t.m_20148_()) != teamId) return false;
    } catch (Throwable ignored) {
      return false;
    }

    if (!TeamParticipationPolicy.canBeRevived(t)) return false;

    if (t instanceof Player p) {
      try {
        // A player who is no longer bleeding stays valid only as the current target during REVIVE,
        // so the last revive ticks are not cut off.
        if (!PlayerReviveCompat.isPlayerBleeding(p)) {
          return phase == Phase.REVIVE && target != null && p.m_20148_().equals(target.m_20148_());
        }
      } catch (Throwable ignored) {
        return false;
      }
      if (isHotSpotBlocked(p)) return false;
      return isTargetAtSafeSpot(p) || isFieldReviveTarget(p, teamId);
    }

    try {
      if (!DownedManager.isEligible(t) || !DownedManager.isDowned(t)) return false;
    } catch (Throwable ignored) {
      return false;
    }

    if (isHotSpotBlocked(t)) return false;
    boolean safe = isTargetAtSafeSpot(t);
    boolean field = isFieldReviveTarget(t, teamId);
    return safe || field;
  }

  /**
   * Safe means standing within 3 blocks (squared 9) of the stored cover point. Players use the
   * bleed cover keys. Downed mobs use the downed cover keys and also need cover settled for
   * COVER_SETTLE_TICKS.
   */
  private boolean isTargetAtSafeSpot(LivingEntity t) {
    if (t == null) return false;
    try {
      CompoundTag tag = NbtKeys.persistent(t);
      if (t instanceof Player) {
        if (!tag.m_128471_("tm_bleed_cover_has")) return false;
        double x = tag.m_128459_("tm_bleed_cover_x");
        double y = tag.m_128459_("tm_bleed_cover_y");
        double z = tag.m_128459_("tm_bleed_cover_z");
        Vec3 p = new Vec3(x, y, z);
        return t.m_20182_().m_82557_(p) <= (3.0 * 3.0);
      }

      if (!tag.m_128471_("tm_downed_cover_has")) return false;
      double x = tag.m_128459_("tm_downed_cover_x");
      double y = tag.m_128459_("tm_downed_cover_y");
      double z = tag.m_128459_("tm_downed_cover_z");
      Vec3 p = new Vec3(x, y, z);
      if (t.m_20182_().m_82557_(p) > (3.0 * 3.0)) return false;

      if (DownedManager.hasSettledDownedCover(
          t, t.m_9236_().m_46467_(), COVER_SETTLE_TICKS)) return true;
      return false;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Progress is keyed by the target's m_19879_ id and sent to every living player whose m_20280_
   * to the target is within 64 × 64. If that distance throws, the player still receives it.
   */
  private void sendReviveProgress(int teamId, int progress, int required) {
    if (target == null) return;
    if (mob.m_9236_().m_5776_()) return;
    if (!(mob.m_9236_() instanceof ServerLevel level)) return;

    int targetId = target.m_19879_();
    S2CReviveProgress msg = new S2CReviveProgress(targetId, progress, required);

    for (ServerPlayer sp : level.m_6907_()) {
      if (sp == null || !sp.m_6084_()) continue;

      try {
        if (sp.m_20280_(target) > (64.0 * 64.0)) continue;
      } catch (Throwable ignored) {}
      NetworkHandler.sendTo(sp, msg);
    }
  }

  private boolean doRevive() {
    if (target == null) return false;

    if (target instanceof Player p) {
      // For a player, success is either the compat call reporting that it ran or the player no
      // longer bleeding afterwards.
      boolean invoked = PlayerReviveCompat.tryRevivePlayer(p);

      try {
        int tid = 0;
        try {
          tid = TeamManager.getTeamId(p.m_20148_());
        } catch (Throwable ignored) {
          tid = 0;
        }
        if (tid > 0) TeamManager.requestDeltaSyncForTeam(tid);
        else TeamManager.broadcastSync();
      } catch (Throwable ignored) {}

      return invoked || !PlayerReviveCompat.isPlayerBleeding(p);
    }

    LivingEntity le = target;
    // A downed mob is cleared and then healed to half its maximum, at least 1. Max 20 gives 10,
    // and max 1.5 gives 1.
    DownedManager.clearDowned(le);

    try {
      float max = le.m_21233_();
      float heal = Math.max(1.0f, max * 0.5f);
      le.m_21153_(heal);
    } catch (Throwable ignored) {
      try {
        le.m_21153_(1.0f);
      } catch (Throwable ignored2) {}
    }

    try {
      int tid = 0;
      try {
        tid = TeamManager.getTeamId(le.m_20148_());
      } catch (Throwable ignored) {
        tid = 0;
      }
      // Syncs only the revived entity's team when it has one, otherwise broadcasts a full sync.
      if (tid > 0) {

        TeamManager.requestDeltaSyncForTeam(tid);
      } else {

        TeamManager.broadcastSync();
      }
    } catch (Throwable ignored) {}

    return true;
  }

  /**
   * Returns the nearest candidate by m_20280_ across mobs and players. A candidate qualifies if it
   * is at a safe spot or is a field revive: within acquire range, not freshly hit by a live
   * threat, and with no closer eligible teammate.
   */
  private LivingEntity findTarget(int teamId) {
    if (!(mob.m_9236_() instanceof ServerLevel level)) return null;

    double scan = 64.0;
    try {
      scan = TeamConfig.COMMON.downedAllyReviveSeekRange.get();
    } catch (Throwable ignored) {}
    // Values that are non-positive, NaN or infinite fall back to the defaults, 64 and 10.
    if (!(scan > 0.0) || Double.isNaN(scan) || Double.isInfinite(scan)) scan = 64.0;

    double acquire = 10.0;
    try {

      acquire = TeamConfig.COMMON.downedFieldReviveAcquireRange.get();
    } catch (Throwable ignored) {}
    if (!(acquire > 0.0) || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0;

    int hurtCooldown = 40;
    try {
      hurtCooldown = TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get();
    } catch (Throwable ignored) {}
    if (hurtCooldown < 0) hurtCooldown = 0;

    AABB box = mob.m_20191_().m_82400_(scan);

    LivingEntity best = null;
    double bestD2 = Double.MAX_VALUE;

    boolean useTickCache = false;
    try {
      useTickCache =
          TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
    } catch (Throwable ignored) {
      useTickCache = false;
    }
    List<LivingEntity> cachedLiving = null;
    Iterable<Mob> mobIter;
    // When the tick cache is used, mobIter is empty, so only one of the two mob loops runs. Cached
    // entities must also intersect the scan box.
    if (useTickCache) {
      cachedLiving = TickEntityQueryCache.getLiving(level, mob.m_20182_(), scan, 16, 512);
      mobIter = Collections.emptyList();
    } else {
      mobIter =
          level.m_6443_(
              Mob.class, box, e -> e != null && e.m_6084_() && e != mob);
    }
    if (useTickCache) {
      for (LivingEntity le : cachedLiving) {
        if (!(le instanceof Mob m)
            || m == mob
            || !m.m_6084_()
            || TrainingIsolation.shouldDenyCrossArenaInteraction(mob, m)
            || !m.m_20191_().m_82381_(box)) continue;

        if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;
        if (!TeamParticipationPolicy.canBeRevived(m)) continue;
        if (!DownedManager.isEligible(m)) continue;
        if (!DownedManager.isDowned(m)) continue;

        double d2 = mob.m_20280_(m);
        boolean safe = isTargetAtSafeSpot(m);
        // For mobs a safe spot overrides an active hot spot. The player loop below skips any
        // player whose hot spot blocks, whether safe or not.
        if (!safe && isHotSpotBlocked(m)) continue;
        boolean field = false;
        if (!safe && d2 <= (acquire * acquire)) {
          boolean threatActive = false;
          try {
            LivingEntity attacker = m.m_21188_();
            threatActive = attacker != null && attacker.m_6084_();
            if (threatActive) {
              double ad2 = Double.MAX_VALUE;
              try {
                ad2 = attacker.m_20280_(m);
              } catch (Throwable ignored) {
                ad2 = Double.MAX_VALUE;
              }
              boolean los = false;
              try {
                // The threat test here accepts line of sight in either direction between attacker
                // and ally, which is wider than wasRecentlyHurtAsFieldTarget.
                if (attacker instanceof Mob am) {
                  los =
                      DetectionUtil.hasSmartLineOfSight(am, m)
                          || DetectionUtil.hasSmartLineOfSight(m, attacker);
                } else {
                  los = DetectionUtil.hasSmartLineOfSight(m, attacker);
                }
              } catch (Throwable ignored) {
                los = false;
              }
              if (!los && !(ad2 <= 1024.0)) threatActive = false;
            }
          } catch (Throwable ignored) {
            threatActive = false;
          }
          if (hurtCooldown > 0 && threatActive) {
            try {
              int last = m.m_21213_();
              // Strictly greater than the cooldown, the complement of the ≤ test in
              // wasRecentlyHurtAsFieldTarget. An exception while reading these values counts as
              // not hurt.
              field = (m.f_19797_ - last) > hurtCooldown;
            } catch (Throwable ignored) {
              field = true;
            }
          } else {
            field = true;
          }
          if (field) field = isClosestEligibleReviverFor(m, teamId, acquire);
        }
        if (!safe && !field) continue;
        if (d2 < bestD2) {
          bestD2 = d2;
          best = m;
        }
      }
    }

    for (Mob m : mobIter) {
      if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, m)) continue;
      if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;

      if (!TeamParticipationPolicy.canBeRevived(m)) continue;
      if (!DownedManager.isEligible(m)) continue;
      if (!DownedManager.isDowned(m)) continue;

      double d2 = mob.m_20280_(m);
      boolean safe = isTargetAtSafeSpot(m);
      if (!safe && isHotSpotBlocked(m)) continue;

      boolean field = false;
      if (!safe && (d2 <= acquire * acquire)) {
        boolean threatActive = false;
        try {
          LivingEntity attacker = m.m_21188_();
          threatActive = attacker != null && attacker.m_6084_();
          if (threatActive) {
            double ad2 = Double.MAX_VALUE;
            try {
              ad2 = attacker.m_20280_(m);
            } catch (Throwable ignored) {
              ad2 = Double.MAX_VALUE;
            }
            boolean los = false;
            try {
              if (attacker instanceof Mob am) {
                los =
                    DetectionUtil.hasSmartLineOfSight(am, m)
                        || DetectionUtil.hasSmartLineOfSight(m, attacker);
              } else {
                los = DetectionUtil.hasSmartLineOfSight(m, attacker);
              }
            } catch (Throwable ignored) {
              los = false;
            }
            if (!los && !(ad2 <= 1024.0)) threatActive = false;
          }
        } catch (Throwable ignored) {
          threatActive = false;
        }
        if (hurtCooldown > 0 && threatActive) {
          try {
            int last = m.m_21213_();
            field = (m.f_19797_ - last) > hurtCooldown;
          } catch (Throwable ignored) {
            field = true;
          }
        } else {
          field = true;
        }
        if (field) field = isClosestEligibleReviverFor(m, teamId, acquire);
      }
      if (!safe && !field) continue;

      if (d2 < bestD2) {
        bestD2 = d2;
        best = m;
      }
    }

    // Players are taken from the whole level list, not from the scan box. Their distance decides
    // only against the current best.
    for (Player p : level.m_6907_()) {
      if (p == null || !p.m_6084_()) continue;

      if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, p)) continue;

      if (TeamManager.getTeamId(p.m_20148_()) != teamId) continue;
      if (!TeamParticipationPolicy.canBeRevived(p)) continue;

      if (!PlayerReviveCompat.isPlayerBleeding(p)) continue;

      double d2 = mob.m_20280_(p);
      boolean safe = isTargetAtSafeSpot(p);
      if (isHotSpotBlocked(p)) continue;

      boolean field = false;
      if (!safe && d2 <= (acquire * acquire)) {
        if (!wasRecentlyHurtAsFieldTarget(p, hurtCooldown)) {
          field = isClosestEligibleReviverFor(p, teamId, acquire);
        }
      }
      if (!safe && !field) continue;

      if (d2 < bestD2) {
        bestD2 = d2;
        best = p;
      }
    }

    return best;
  }

  /**
   * Treats the mob as recently hurt when its last hurt is within the cooldown and the attacker is
   * missing, dead, or not on the same team or a non-secretly-hostile ally. A failed read of the
   * hurt time counts as not hurt.
   */
  private static boolean wasRecentlyHurtByThreat(Mob m, int teamId, int hurtCooldown) {
    if (m == null) return false;
    if (hurtCooldown <= 0) return false;

    int last = Integer.MIN_VALUE;
    try {
      last = m.m_21213_();
    } catch (Throwable ignored) {
      last = Integer.MIN_VALUE;
    }
    if (last == Integer.MIN_VALUE) return false;
    if ((m.f_19797_ - last) > hurtCooldown) return false;

    LivingEntity attacker = null;
    try {
      attacker = m.m_21188_();
    } catch (Throwable ignored) {
      attacker = null;
    }
    // A missing or dead attacker still counts as a threat inside the window.
    if (attacker == null || !attacker.m_6084_()) return true;

    try {
      int attackerTeam = TeamManager.getTeamId(attacker.m_20148_());

      if (attackerTeam == teamId) return false;

      if (teamId != 0
          && attackerTeam != 0
          && AllianceManager.isAllied(teamId, attackerTeam)
          && !AllianceManager.isSecretHostile(teamId, attackerTeam)) return false;

      return true;
    } catch (Throwable ignored) {
      return true;
    }
  }

  /**
   * Applies the field rule for one target. It repeats the team, downed or bleeding, hot-spot and
   * acquire-range checks, then requires no recent threat hit and this mob being the closest
   * eligible reviver.
   */
  private boolean isFieldReviveTarget(LivingEntity t, int teamId) {
    if (t == null) return false;

    long now = 0L;
    try {
      now = mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}

    try {
      if (TeamManager.getTeamId(t.m_20148_()) != teamId) return false;
    } catch (Throwable ignored) {
      return false;
    }

    if (!(t instanceof Player p)) {
      try {
        if (!DownedManager.isEligible(t) || !DownedManager.isDowned(t)) return false;
      } catch (Throwable ignored) {
        return false;
      }
      if (isHotSpotBlocked(t)) return false;
    } else {
      try {
        if (!PlayerReviveCompat.isPlayerBleeding(p)) {
          return phase == Phase.REVIVE && target != null && p.m_20148_().equals(target.m_20148_());
        }
      } catch (Throwable ignored) {
        return false;
      }
      if (isHotSpotBlocked(p)) return false;
    }

    double acquire = 10.0;
    try {

      acquire = TeamConfig.COMMON.downedFieldReviveAcquireRange.get();
    } catch (Throwable ignored) {}
    if (!(acquire > 0.0) || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0;

    // If the distance read throws, the range check is skipped rather than failing.
    try {
      if (mob.m_20280_(t) > (acquire * acquire)) return false;
    } catch (Throwable ignored) {}

    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    if (wasRecentlyHurtAsFieldTarget(t, hurtCooldown)) return false;

    return isClosestEligibleReviverFor(t, teamId, acquire);
  }

  /**
   * An active hot spot always blocks a player. It blocks a downed mob only while its cover has not
   * settled for COVER_SETTLE_TICKS.
   */
  private boolean isHotSpotBlocked(LivingEntity target) {
    if (target == null || mob.m_9236_() == null) return false;

    long now = 0L;
    try {
      now = mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}

    boolean active = ReviveDangerMemory.isTargetHotSpotActive(target.m_20148_(), mob.m_20182_(), now);
    if (!active) return false;

    if (target instanceof Player) {
      return true;
    }

    return !com.weldalin.apexcore.downed.DownedManager.hasSettledDownedCover(target, now, COVER_SETTLE_TICKS);
  }

  /**
   * Returns the first matching enemy within 24, not the nearest. When the tick cache is on and
   * does not throw, its answer is final, even if null.
   */
  private LivingEntity findImmediateThreat(int teamId) {
    if (!(mob.m_9236_() instanceof ServerLevel level)) return null;

    double radius = 24.0;
    try {
      boolean useCache =
          TeamConfig.COMMON.perfEnabled.get()
              && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
      if (useCache) {
        for (LivingEntity le : TickEntityQueryCache.getLiving(level, mob.m_20182_(), radius, 16, 256)) {
          LivingEntity filtered = tm_filterThreatCandidate(teamId, le, radius);
          if (filtered != null && isActivelyEngagingThreat(teamId, filtered)) return filtered;
        }
        return null;
      }
    } catch (Throwable ignored) {}

    AABB box = mob.m_20191_().m_82400_(radius);
    for (LivingEntity le : level.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_() && e != mob)) {
      LivingEntity filtered = tm_filterThreatCandidate(teamId, le, radius);
      if (filtered != null && isActivelyEngagingThreat(teamId, filtered)) return filtered;
    }
    return null;
  }

  /**
   * Returns le only if it is alive, in the same arena, not a bleeding player to be ignored, a
   * valid enemy of the team, seen by or in smart line of sight of this mob, and within the radius.
   */
  private LivingEntity tm_filterThreatCandidate(int teamId, LivingEntity le, double radius) {
    if (le == null || le == mob || !le.m_6084_()) return null;
    if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(mob, le))
      return null;

    if (le instanceof Player p && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(p))
      return null;

    if (!TeamManager.isValidEnemyForTeam(teamId, le)) return null;

    boolean seen = false;
    try {
      seen = DetectionUtil.isSeenBy(mob, le) || DetectionUtil.hasSmartLineOfSight(mob, le);
    } catch (Throwable ignored) {
      seen = false;
    }
    if (!seen) return null;

    try {
      if (mob.m_20280_(le) > radius * radius) return null;
    } catch (Throwable ignored) {}
    return le;
  }

  /**
   * Engaging means an enemy Mob whose m_5448_ is this mob, or this mob's m_21188_ being the
   * candidate while wasRecentlyHurtByThreat still holds.
   */
  private boolean isActivelyEngagingThreat(int teamId, LivingEntity candidate) {
    if (candidate == null) return false;
    try {
      if (candidate instanceof Mob enemy && enemy.m_5448_() == mob) return true;
    } catch (Throwable ignored) {}

    try {
      if (mob.m_21188_() != candidate) return false;
      return wasRecentlyHurtByThreat(mob, teamId, getFieldReviveTargetHurtCooldownTicks());
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * If either input is unusable it returns true, so the closeness check does not block the revive.
   * Only same-team mobs that can revive, are not downed and are not recently hurt count as rivals.
   */
  private boolean isClosestEligibleReviverFor(LivingEntity downed, int teamId, double acquireRange) {
    if (downed == null) return true;
    if (!(mob.m_9236_() instanceof ServerLevel level)) return true;

    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();

    double myD2 = Double.MAX_VALUE;
    try {
      myD2 = mob.m_20280_(downed);
    } catch (Throwable ignored) {
      myD2 = Double.MAX_VALUE;
    }

    AABB box;
    try {
      box = downed.m_20191_().m_82400_(acquireRange);
    } catch (Throwable ignored) {
      box = mob.m_20191_().m_82400_(acquireRange);
    }

    boolean useTickCache = false;
    try {
      useTickCache =
          TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
    } catch (Throwable ignored) {
      useTickCache = false;
    }

    Iterable<? extends LivingEntity> living;
    if (useTickCache) {
      living = TickEntityQueryCache.getLiving(level, downed.m_20182_(), acquireRange, 16, 512);
    } else {
      living =
          level.m_6443_(
              Mob.class, box, e -> e != null && e.m_6084_() && e != mob);
    }

    for (LivingEntity le : living) {
      if (!(le instanceof Mob other) || other == mob || !other.m_6084_()) continue;
      if (useTickCache && !other.m_20191_().m_82381_(box)) continue;

      try {
        if (TeamManager.getTeamId(other.m_20148_()) != teamId) continue;
      } catch (Throwable ignored) {
        continue;
      }
      if (!TeamParticipationPolicy.canRevive(other)) continue;
      try {
        if (DownedManager.isEligible(other) && DownedManager.isDowned(other)) continue;
      } catch (Throwable ignored) {
        continue;
      }

      if (wasRecentlyHurtByThreat(other, teamId, hurtCooldown)) continue;

      double od2 = Double.MAX_VALUE;
      try {
        od2 = other.m_20280_(downed);
      } catch (Throwable ignored) {
        od2 = Double.MAX_VALUE;
      }

      // The 0.0001 margin means a rival at equal distance does not beat this mob, so equidistant
      // mobs each count themselves closest.
      if (od2 + 0.0001 < myD2) return false;
    }
    return true;
  }

  private static int getReviveTicks() {
    try {
      // No lower clamp is applied. A configured value of 0 or less lets the first REVIVE tick
      // finish the revive.
      return TeamConfig.COMMON.downedReviveTicks.get();
    } catch (Throwable ignored) {
      return 40;
    }
  }

  private static double getReviveRange() {
    try {
      return TeamConfig.COMMON.downedReviveRange.get();
    } catch (Throwable ignored) {
      return 3.5;
    }
  }

  /**
   * Clamps the revive range into [0.75, 1.5]: 3.5 gives 1.5, 1.0 stays 1.0 and 0.5 gives 0.75.
   */
  private static double getCloseContactRange(double reviveRange) {
    double range = (reviveRange > 0.0 && !Double.isNaN(reviveRange) && !Double.isInfinite(reviveRange))
        ? reviveRange
        : 3.5;
    return Math.max(0.75, Math.min(1.5, range));
  }

  /**
   * Half the range, clamped into [0.75, 1.25]: 3.5 gives 1.75 and then 1.25, 2.0 gives 1.0 and 1.0
   * gives 0.75.
   */
  private static double getApproachOffset(double reviveRange) {
    double range = (reviveRange > 0.0 && !Double.isNaN(reviveRange) && !Double.isInfinite(reviveRange))
        ? reviveRange
        : 3.5;
    return Math.max(0.75, Math.min(1.25, range * 0.5));
  }

  private static double getSeekRange() {
    try {
      double scan = TeamConfig.COMMON.downedAllyReviveSeekRange.get();
      if (!(scan > 0.0) || Double.isNaN(scan) || Double.isInfinite(scan)) return 64.0;
      return scan;
    } catch (Throwable ignored) {
      return 64.0;
    }
  }

  /**
   * The interval is at least 1, so the scan throttles never get 0 or a negative value.
   */
  private static int getScanIntervalTicks() {
    try {
      return Math.max(1, TeamConfig.COMMON.downedAllyReviveScanIntervalTicks.get());
    } catch (Throwable ignored) {
      return Math.max(1, SCAN_COOLDOWN_TICKS);
    }
  }

  /**
   * Negative config values become 0, which turns off both hurt checks. A failed read gives 40.
   */
  private static int getFieldReviveTargetHurtCooldownTicks() {
    try {
      int v = TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get();
      return Math.max(0, v);
    } catch (Throwable ignored) {
      return 40;
    }
  }
}
