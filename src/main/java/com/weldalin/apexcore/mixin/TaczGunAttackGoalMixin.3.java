package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.ai.CoverFinder;
import com.weldalin.apexcore.ai.GunnerCombatPostureController;
import com.weldalin.apexcore.ai.IntentNavigator;
import com.weldalin.apexcore.ai.IntentPathFollower;
import com.weldalin.apexcore.ai.MacroPathPlanner;
import com.weldalin.apexcore.ai.OffscreenAiUtil;
import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexTacticalState;
import com.weldalin.apexcore.cortex.TacticalCortex;

import java.lang.reflect.Field;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * 当存在 TACZ 且使用 PG 内置枪械攻击时，在 PG 的 TaczGunAttackGoal 上复用团队火枪战术。
 */
@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    /**
     * These fields persist per goal instance between calls.
     */
    private boolean tm_gunStrafeRight = true;
    /**
     * Consecutive calls without LOS; reset to 0 once LOS returns.
     */
    private int tm_gunNoLosTicks = 0;
    /**
     * Consecutive calls in which the enemy sees this mob.
     */
    private int tm_enemySeesMeTicks = 0;
    private boolean tm_selfVisibleToEnemy = false;
    private boolean tm_selfUnderFire = false;
    private boolean tm_ownLineOfSight = false;

    // 地图边缘卡位检测：用于驱动“边缘解卡/更强绕行”
    private int tm_stuckPosTicks = 0;

    private boolean tm_suppressNavigation = false;
    private boolean tm_allowNavOnce = false;

    // IntentNav state (系统级越野导航) - per-goal instance
    private boolean tm_intentNavActive = false;
    private int tm_intentNavCooldown = 0;

    // Sliding
    private boolean tm_isSliding = false;
    private int tm_slideCooldown = 0;

    // TACZ 持枪者战术分级（按枪型调节技能强度）
    private boolean tm_taczHasData = false;
    private String tm_taczType = null;
    /**
     * Multiplier applied to skirmish window durations.
     */
    private float tm_taczSkirmishDurationScale = 1.0f;  // gun skirmish
    /**
     * Either 1.0, or 1.1 when a long-range gun is too close.
     */
    private float tm_taczBackoffScale = 1.0f;           // PG preferredRange backpedal

    /**
     * Drives the host's gun tactics for one call. Each return path decides whether PG navigation
     * or this code moves the mob.
     */
    private void applyGunTactics() {
        Mob host = getHostMob();
        if (host == null) return;

        // Non-participants get bhop cleared, the boost removed and navigation released, so PG runs
        // unmodified.
        if (!com.weldalin.apexcore.team.TeamParticipationPolicy.isSquadParticipant(host)) {
            tm_clearBhop(host);
            tm_applySprintifyBoost(host, false);
            tm_suppressNavigation = false;
            tm_allowNavOnce = false;
            return;
        }

        // Cortex Agent Bindings
        CortexTacticalState.TacticalFlags closeFlags = CortexTacticalState
                .get(host.m_20148_());

        try {
            // If the offscreen check throws, tactics continue as normal.
            if (OffscreenAiUtil.shouldDisableCombatTactics(host)) {
                tm_clearBhop(host);
                tm_applySprintifyBoost(host, false);
                tm_suppressNavigation = false;
                tm_allowNavOnce = false;
                return;
            }
        } catch (Throwable ignored) {
        }

        // --- Tactical Cortex Override ---
        try {
            TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(host);
            // Strafe decisions set the side, which persists in the field across calls, and
            // suppress default navigation.
            if (decision != TacticalCortex.CortexAction.NONE) {
                // Strafe Override
                if (decision == TacticalCortex.CortexAction.STRAFE_LEFT) {
                    tm_gunStrafeRight = false;
                    // Force suppress default navigation to allow bhopStrafe to take over
                    tm_suppressNavigation = true;
                } else if (decision == TacticalCortex.CortexAction.STRAFE_RIGHT) {
                    tm_gunStrafeRight = true;
                    tm_suppressNavigation = true;
                } else if (decision == TacticalCortex.CortexAction.SLIDE) {
                    if (!tm_isSliding && tm_slideCooldown <= 0) {
                        tm_tryTriggerSlide(host, 1000.0);
                    }
                } else if (decision == TacticalCortex.CortexAction.BHOP) {
                    tm_forceStartBhop(host);
                } else if (decision == TacticalCortex.CortexAction.CLIMB_HIGH) {
                    StrategicClimbManager.requestClimb(host);
                }

                if (decision == TacticalCortex.CortexAction.CLOSE_RANGE
                        || decision == TacticalCortex.CortexAction.LONG_RANGE
                        || decision == TacticalCortex.CortexAction.MEDIUM_RANGE) {
                    // Try to adjust TACZ's preferredRange if accessible
                    Field fRange = tm_getTaczPreferredRangeField();
                    // A null field means PG's preferredRange was not found, so no range is
                    // adjusted.
                    if (fRange != null) {
                        // MEDIUM_RANGE keeps 16; CLOSE_RANGE uses 5 and LONG_RANGE uses 35. The
                        // two overrides below run in order, so an active close-combat
                        // preferredRangeMax wins over overrideRangeMax.
                        double targetRange = 16.0;
                        if (decision == TacticalCortex.CortexAction.CLOSE_RANGE)
                            targetRange = 5.0;
                        else if (decision == TacticalCortex.CortexAction.LONG_RANGE)
                            targetRange = 35.0;

                        if (closeFlags != null && closeFlags.overrideRangeMax != null) {
                            targetRange = closeFlags.overrideRangeMax;
                        }
                        if (closeFlags != null && closeFlags.closeCombatActive
                                && closeFlags.preferredRangeMax != null) {
                            targetRange = closeFlags.preferredRangeMax;
                        }

                        try {
                            double current = fRange.getDouble(this);
                            // A 1.0 block tolerance stops the field from being rewritten every
                            // call. For example, a current 15.5 against a target of 16 is left
                            // alone, while a current 14 is set to 16. `this` is the PG goal
                            // instance the mixin is applied to.
                            if (Math.abs(current - targetRange) > 1.0) {
                                fRange.set(this, targetRange);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (decision != TacticalCortex.CortexAction.STRAFE_LEFT
                        && decision == TacticalCortex.CortexAction.STRAFE_RIGHT) {
                }

            }
        } catch (Throwable ignored) {
        }

        CompoundTag tag = host.getPersistentData();

        boolean ambushHold = false;
        boolean tm_marchDirective = false;

        com.weldalin.apexcore.orders.TeamOrders.Order tm_order = null;
        try {
            // If the team lookup fails, the order stays null, which means no ambush, march or
            // rush.
            int teamId = com.weldalin.apexcore.team.TeamManager.getTeamId(host.m_20148_());
            tm_order = com.weldalin.apexcore.orders.TeamOrders.getOrder(teamId);
            ambushHold = tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.AMBUSH;
            tm_marchDirective = tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.MARCH;
        } catch (Throwable ignored) {
        }

        boolean tm_rushDirective = tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.ONSLAUGHT ||
                tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.PINCER;

        Mob m = host;

        LivingEntity target = m.m_5448_();
        // Without a target, only rush or march orders continue. This return happens before the
        // navigation flags are reset below, so they keep their earlier values.
        if (target == null && !tm_rushDirective && !tm_marchDirective)
            return;

        if (target != null) {
            tm_primeBreakableGlassDirectFire(host, target);
        }

        // 始终为导航应用一次性 speedBoost；取消步骤在接战时仍会运行。
        tm_applySprintifyBoost(m, true);
        tm_allowNavOnce = false;
        // 默认不由 PG 导航为战斗移动付费；战术系统自包含。
        tm_suppressNavigation = true;

        // 乐观地追踪 PG 可能暂停的探索。
        try {
            // The reflected "stopped" field is cleared when present; if the lookup returns null,
            // nothing changes.
            Field stopped = tm_findCachedField("stopped");
            if (stopped != null)
                stopped.setBoolean(this, false);
        } catch (Throwable ignored) {
        }

        // Intent Path: Process Intent Path waypoints actively if they exist.
        try {
            // Process Climbing Nodes
            net.minecraft.world.phys.Vec3 climbTarget = IntentPathFollower
                    .getUpcomingClimbTarget(host, 3.0);
            if (climbTarget == null) {
                climbTarget = IntentPathFollower.scanForCombatClimbTarget(host, 3.0);
            }
            // The upcoming path climb target is preferred, with a combat scan as fallback. A climb
            // is requested only for mobs that can climb.
            if (climbTarget != null && StrategicClimbManager.isClimbCapableTeamMob(host)) {
                // Ensure tactical AI triggers the offscreen climb execution if it needs to
                // reach an objective up high
                StrategicClimbManager.requestClimb(host);
                if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                    com.weldalin.apexcore.ApexCoreMod.LOGGER.debug("[IntentPath] Started climb execution to {}",
                            climbTarget);
                }
            }
            // Process Gap Jumping immediately if they are close enough to the edge
            IntentPathFollower.checkAndTriggerGapJump(host);
        } catch (Throwable ignored) {
        }

        // --- IntentNav: Opportunity-based navigation to regain LOS ---
        // Cancel if target lost
        if (tm_intentNavActive && (target == null || !target.m_6084_())) {
            IntentNavigator.cancel(host);
            tm_intentNavActive = false;
        }

        // Attempt to start IntentNav if enabled and conditions are met
        if (target != null && !tm_intentNavActive && tm_intentNavCooldown <= 0) {
            try {
                if (TeamConfig.COMMON.intentNavEnabled.get()
                        && tm_gunNoLosTicks >= TeamConfig.COMMON.intentNavLosThresholdTicks.get()) {
                    // Select intent mode (learn mode or random)
                    com.weldalin.apexcore.ai.IntentPathfinder.IntentMode mode;
                    if (TeamConfig.COMMON.intentNavLearnMode.get()) {
                        mode = com.weldalin.apexcore.cortex.IntentCortexMemory.selectMode(host);
                    } else {
                        // Random fallback: 50/50 AGGRESSIVE/TACTICAL
                        mode = host.m_217043_().m_188499_()
                                ? com.weldalin.apexcore.ai.IntentPathfinder.IntentMode.AGGRESSIVE
                                : com.weldalin.apexcore.ai.IntentPathfinder.IntentMode.TACTICAL;
                    }

                    double maxDist = TeamConfig.COMMON.intentNavMaxDistance.get();
                    // If startPath returns false, no cooldown is set, so the start is tried again
                    // on the next call as long as LOS is still missing.
                    if (IntentNavigator.startPath(host, target, mode, maxDist)) {
                        tm_intentNavActive = true;
                        if (TeamConfig.COMMON.debug.get()) {
                            com.weldalin.apexcore.ApexCoreMod.LOGGER.debug(
                                    "[IntentNav] Started {} navigation to regain LOS", mode);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Tick active IntentNav
        if (tm_intentNavActive) {
            try {
                com.weldalin.apexcore.ai.IntentNavigator.NavState state = com.weldalin.apexcore.ai.IntentNavigator
                        .tick(host);
                if (state == com.weldalin.apexcore.ai.IntentNavigator.NavState.SUCCESS) {
                    tm_intentNavActive = false;
                    tm_intentNavCooldown = TeamConfig.COMMON.intentCooldownTicks.get();
                    // Record success for learning
                    com.weldalin.apexcore.ai.IntentPathfinder.IntentMode mode = com.weldalin.apexcore.ai.IntentNavigator
                            .getCurrentMode(host);
                    if (mode != null) {
                        com.weldalin.apexcore.cortex.IntentCortexMemory.recordResult(host, mode,
                                com.weldalin.apexcore.cortex.IntentCortexMemory.IntentResult.SUCCESS);
                    }
                } else if (state == com.weldalin.apexcore.ai.IntentNavigator.NavState.FAILED) {
                    tm_intentNavActive = false;
                    // Failure adds 20 ticks on top of the configured cooldown, for example 40
                    // becomes 60.
                    tm_intentNavCooldown = TeamConfig.COMMON.intentCooldownTicks.get() + 20; // Extra cooldown on failure
                    // Record failure for learning
                    com.weldalin.apexcore.ai.IntentPathfinder.IntentMode mode = com.weldalin.apexcore.ai.IntentNavigator
                            .getCurrentMode(host);
                    if (mode != null) {
                        com.weldalin.apexcore.cortex.IntentCortexMemory.recordResult(host, mode,
                                com.weldalin.apexcore.cortex.IntentCortexMemory.IntentResult.FAILED);
                    }
                } else {
                    // Navigation still running: let IntentNav drive movement this tick
                    if (tm_intentNavCooldown > 0)
                        tm_intentNavCooldown--;
                    return;
                }
            } catch (Throwable ignored) {
                // Any exception drops IntentNav without calling cancel, without setting a cooldown
                // and without recording a result for learning.
                tm_intentNavActive = false;
            }
        }

        // Decrement cooldown
        if (tm_intentNavCooldown > 0) {
            tm_intentNavCooldown--;
        }

        // With no target (rush or march only), aim at a point ten units along m_20154_ so distance
        // and look logic still have a position.
        Vec3 targetPos = (target != null) ? target.m_20182_()
                : m.m_20182_().m_82549_(m.m_20154_().m_82490_(10.0));

        // Dynamic Enemy Memory
        try {
            if (target != null) {
                com.weldalin.apexcore.ai.MaliceHeatmap.markEnemy(m.m_9236_(), target);
            }
        } catch (Throwable ignored) {
        }

        // If reading the game time fails, `now` stays 0.
        long now = 0L;
        try {
            now = m.m_9236_().m_46467_();
        } catch (Throwable ignored) {
        }

        try {
            // Ambush holds fire: the hand is only raised and the burst phase set when not
            // ambushing and not already using an item.
            if (!ambushHold && !m.m_6117_()) {
                m.m_6672_(InteractionHand.MAIN_HAND);
                GunnerCombatPostureController.setPhase(tag, GunnerCombatPostureController.Phase.BURST_FIRE);
            }
        } catch (Throwable ignored) {
        }

        long skirmishUntil = 0L;
        try {
            // If reading the tag throws, skirmishUntil stays 0.
            skirmishUntil = tag.m_128454_("TM_GunSkirmishUntil");
        } catch (Throwable ignored) {
        }
        // During an active skirmish window this branch always returns. The LOS and enemy-sees-me
        // counters below are not updated, so they keep their values until the window ends. If
        // `now` could not be read it stays 0, and a stored time of 0 or more still counts as
        // inside the window.
        if (!ambushHold && now <= skirmishUntil) {
            boolean postureHiding = false;
            try {
                postureHiding = GunnerCombatPostureController.hasCoverAnchor(tag)
                        && now <= tag.m_128454_("TM_GunCoverHideUntil");
                if (postureHiding) {
                    m.m_5810_();
                    GunnerCombatPostureController.setPhase(tag, GunnerCombatPostureController.Phase.HIDDEN);
                }
            } catch (Throwable ignored) {
            }
            // 不断重新导航到现有的散兵点。
            double tx = tag.m_128459_("TM_GunSkirmishX");
            double ty = tag.m_128459_("TM_GunSkirmishY");
            double tz = tag.m_128459_("TM_GunSkirmishZ");
            Vec3 sk = new Vec3(tx, ty, tz);
            // The clamped point is written back so the stored skirmish point stays inside the
            // border, with a 0.75 margin, on later calls.
            sk = tm_clampToWorldBorder(m, sk, 0.75);
            try {
                tag.m_128347_("TM_GunSkirmishX", sk.f_82479_);
                tag.m_128347_("TM_GunSkirmishY", sk.f_82480_);
                tag.m_128347_("TM_GunSkirmishZ", sk.f_82481_);
            } catch (Throwable ignored) {
            }

            MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.DriveResult.FAILED;
            try {
                double v = Math.abs(sk.f_82480_ - m.m_20186_());
                // The macro planner is only consulted when the height gap exceeds 0.5, when
                // f_19862_ is set, or after 10 stuck ticks. Otherwise driveResult stays FAILED and
                // the local-fallback check below decides what happens.
                if (v > 0.5 || m.f_19862_ || tm_stuckPosTicks >= 10) {
                    driveResult = MacroPathPlanner.tryDriveTowardsDetailed(m, sk,
                            m.m_6113_());

                    // A climb is only requested when the fallback is needed, the point is more
                    // than 0.5 above the mob, and the mob can climb.
                    if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                            && (sk.f_82480_ - m.m_20186_()) > 0.5
                            && StrategicClimbManager.isClimbCapableTeamMob(m)) {
                        StrategicClimbManager.requestClimb(m);
                    }
                }
            } catch (Throwable ignored) {
            }

            boolean moved = false;
            boolean allowLocalFallback = MacroPathPlanner.shouldUseLocalFallback(driveResult);
            if (allowLocalFallback) {
                // The local fallback stops navigation and grants exactly one navigation pass for
                // tm_tryCombatMove.
                tm_stopNavigation(host);
                tm_allowNavOnce = true;
                try {
                    // Moves are skipped while in or above water, or when the destination is water;
                    // moved then stays false.
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, sk)) {
                        moved = tm_tryCombatMove(m, sk.f_82479_, sk.f_82480_, sk.f_82481_,
                                TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                }
            }

            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                try {
                    float yaw = TeamConfig.COMMON.rangedLookYawSpeed
                            .get().floatValue();
                    float pitch = TeamConfig.COMMON.rangedLookPitchSpeed
                            .get().floatValue();
                    if (target != null
                            && com.weldalin.apexcore.config.TeamConfig.COMMON.predictiveAimingEnabled
                                    .get()) {
                        double speed = com.weldalin.apexcore.util.PredictiveAimingUtil
                                .getProjectileSpeed(m);
                        // Aim at the target's mid-height: for a height of 1.8, that is 0.9 above
                        // its position.
                        Vec3 aim = com.weldalin.apexcore.util.PredictiveAimingUtil
                                .getInterceptPoint(m.m_146892_(),
                                        target.m_20182_()
                                                .m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                                        target.m_20184_(), speed);
                        // The predicted intercept point is only used when some line of fire exists
                        // (vanilla, smart, or breakable glass); otherwise the mob looks at the
                        // entity itself.
                        if (!m.m_142582_(target)
                                && !com.weldalin.apexcore.ai.DetectionUtil
                                        .hasSmartLineOfSight(m, target)
                                && !com.weldalin.apexcore.ai.LineOfFirePolicy
                                        .isBreakableGlassDirectFire(m, target)) {
                            m.m_21563_().m_24960_(target, yaw,
                                    pitch);
                        } else {
                            m.m_21563_().m_24950_(aim.f_82479_,
                                    aim.f_82480_, aim.f_82481_, yaw, pitch);
                        }
                    } else {
                        m.m_21563_().m_24960_(target, yaw,
                                pitch);
                    }
                } catch (Throwable ignored) {
                }
            }

            // A non-FAILED macro drive owns the movement this call. With FAILED, the mob keeps
            // strafing unless it is hiding and the local move succeeded.
            if (driveResult != MacroPathPlanner.DriveResult.FAILED)
                return;
            // A hiding mob that moved successfully does not also strafe.
            if (postureHiding && moved)
                return;

            // 保持横移，避免进入其他移动逻辑。
            tm_applyFeintStrafe(m, target, true);
            return;
        }

        // 更新火枪移动的视觉跟踪计数器。
        boolean hasLos = false;
        try {
            // Shooting through breakable glass counts as LOS here.
            hasLos = com.weldalin.apexcore.ai.DetectionUtil.hasSmartLineOfSight(m, target)
                    || com.weldalin.apexcore.ai.LineOfFirePolicy.isBreakableGlassDirectFire(m, target);
        } catch (Throwable ignored) {
        }

        if (!hasLos)
            tm_gunNoLosTicks++;
        else
            tm_gunNoLosTicks = 0;

        double detectionRange = 0.0;
        try {
            detectionRange = com.weldalin.apexcore.ai.DetectionUtil.getDetectionRange(m, target);
        } catch (Throwable ignored) {
        }

        // 我们是否在可观察到目标的范围内？
        double dxAll = targetPos.f_82479_ - m.m_20185_();
        double dzAll = targetPos.f_82481_ - m.m_20189_();
        double dist = Math.sqrt(dxAll * dxAll + dzAll * dzAll);
        // An unknown or failed detection range of 0 always counts as out of range.
        boolean inRange = (detectionRange > 0.0) && (dist <= detectionRange);

        boolean hasFov = false;
        try {
            if (target != null) {
                hasFov = com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(m, target);
            }
        } catch (Throwable ignored) {
        }

        if (!ambushHold && tm_rushDirective) {
            // 强制冲锋（Onslaught/Pincer）：距离过远时尽快接近目标。
            double chaseThresh = (detectionRange > 0.0) ? Math.max(6.0, detectionRange * 0.85) : 12.0;
            if (dist > chaseThresh) {
                // 若处于 Pincer 状态，则把目标点换成“绕中线 ±θ°” 的角度槽位点
                Vec3 dest = targetPos;
                try {
                    if (tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.PINCER) {
                        int teamId = com.weldalin.apexcore.team.TeamManager.getTeamId(m.m_20148_());
                        com.weldalin.apexcore.orders.TeamOrders.PincerState s = com.weldalin.apexcore.orders.TeamOrders
                                .getPincerState(teamId);
                        if (s != null && s.pincerAnchorPos != null && s.pincerBaseDir != null) {
                            Vec3 anchor = s.pincerAnchorPos;
                            Vec3 base = s.pincerBaseDir;
                            // Only the horizontal part of the base direction is used. A near-zero
                            // vector falls back to +Z so normalising it stays defined.
                            Vec3 baseXZ = new Vec3(base.f_82479_, 0.0, base.f_82481_);
                            if (baseXZ.m_82556_() < 1e-6)
                                baseXZ = new Vec3(0, 0, 1);
                            // The middle line points opposite the team's base direction.
                            Vec3 middleDir = baseXZ.m_82541_().m_82490_(-1.0);

                            double thetaRad = Math
                                    .toRadians(
                                            com.weldalin.apexcore.config.TeamConfig.COMMON.pincerFlankAngleDegrees
                                                    .get());
                            com.weldalin.apexcore.orders.TeamOrders.PincerPlank plank = com.weldalin.apexcore.orders.TeamOrders
                                    .getPincerPlank(teamId, m.m_20148_());

                            Vec3 dir;
                            if (plank == com.weldalin.apexcore.orders.TeamOrders.PincerPlank.LEFT) {
                                // LEFT rotates the middle line by +theta and RIGHT by -theta; any
                                // other plank stays on the middle line. Example: a 12-block radius
                                // puts the slot 12 blocks from the anchor along that direction.
                                dir = tm_rotateXZ(middleDir, +thetaRad);
                            } else if (plank == com.weldalin.apexcore.orders.TeamOrders.PincerPlank.RIGHT) {
                                dir = tm_rotateXZ(middleDir, -thetaRad);
                            } else {
                                dir = middleDir;
                            }

                            double ringRadius = com.weldalin.apexcore.config.TeamConfig.COMMON.pincerRingRadiusBlocks
                                    .get();
                            dest = anchor.m_82549_(dir.m_82490_(ringRadius));
                        }
                    }
                } catch (Throwable ignored) {
                }

                dest = tm_clampToWorldBorder(m, dest, 0.75);
                MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.DriveResult.FAILED;
                try {
                    double v = Math.abs(dest.f_82480_ - m.m_20186_());
                    if (v > 0.5 || m.f_19862_ || tm_stuckPosTicks >= 10) {
                        driveResult = MacroPathPlanner
                                .tryDriveTowardsDetailed(m, dest, m.m_6113_());

                        if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                                && (dest.f_82480_ - m.m_20186_()) > 0.5
                                && StrategicClimbManager.isClimbCapableTeamMob(m)) {
                            StrategicClimbManager.requestClimb(m);
                        }
                    }
                } catch (Throwable ignored) {
                }

                if (MacroPathPlanner.shouldUseLocalFallback(driveResult)) {
                    // Under rush orders the fallback re-enables PG navigation instead of stopping
                    // it.
                    tm_suppressNavigation = false;
                    tm_allowNavOnce = true;
                    try {
                        if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, dest)) {
                            tm_tryCombatMove(m, dest.f_82479_, dest.f_82480_,
                                    dest.f_82481_,
                                    TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Whether or not the macro drive succeeded, a far rush target always ends this
                // call after aiming.
                if (driveResult != MacroPathPlanner.DriveResult.FAILED) {
                    if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                        try {
                            float yaw = TeamConfig.COMMON.rangedLookYawSpeed
                                    .get().floatValue();
                            float pitch = TeamConfig.COMMON.rangedLookPitchSpeed
                                    .get().floatValue();
                            if (target != null) {
                                m.m_21563_().m_24960_(target, yaw,
                                        pitch);
                            } else {
                                m.m_21563_().m_24950_(dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw,
                                        pitch);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    return;
                }

                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed
                                .get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed
                                .get().floatValue();
                        if (target != null) {
                            m.m_21563_().m_24960_(target, yaw, pitch);
                        } else {
                            m.m_21563_().m_24950_(dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, pitch);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
        }

        // Edge unsticking only runs after 20 stuck ticks and only when the world border size is 32
        // or less.
        if (!ambushHold && tm_stuckPosTicks >= 20) {
            // 卡位时检查世界边界大小，决定是否执行边缘解卡
            try {
                if (m.m_9236_() instanceof ServerLevel sl) {
                    net.minecraft.world.level.border.WorldBorder wb = sl.m_6857_();
                    if (wb != null) {
                        double bSize = wb.m_61959_();
                        // 仅在世界边界很小时执行边缘解卡
                        if (bSize > 0 && bSize <= 32.0 && bSize < 5.9999967E07) {
                            // 强制逃脱：远离目标并向侧面偏移，以摆脱卡位。
                            double ax = m.m_20185_() - targetPos.f_82479_;
                            double az = m.m_20189_() - targetPos.f_82481_;
                            double al = Math.sqrt(ax * ax + az * az);
                            // When the mob and the target overlap horizontally, a random unit
                            // direction is used so the division below never hits zero.
                            if (al < 1.0e-4) {
                                double ang = m.m_217043_().m_188500_() * Math.PI * 2.0;
                                ax = Math.cos(ang);
                                az = Math.sin(ang);
                                al = 1.0;
                            }
                            ax /= al;
                            az /= al;
                            // 垂直方向，随机选择侧向+或侧向-
                            double perpX = -az;
                            double perpZ = ax;
                            double side = m.m_217043_().m_188499_() ? 1.0 : -1.0;
                            double away = 3.5;
                            double sideStep = 2.0;
                            // Example: a 3.5 step away plus a 2.0 sidestep puts the point about
                            // 4.03 blocks from the mob before border clamping.
                            Vec3 dest = new Vec3(m.m_20185_() + ax * away + perpX * sideStep * side, m.m_20186_(),
                                    m.m_20189_() + az * away + perpZ * sideStep * side);
                            dest = tm_clampToWorldBorder(m, dest, 0.75);
                            // Skip the escape when clamping left the point within 1.0 of the mob
                            // by m_82557_.
                            if (dest.m_82557_(m.m_20182_()) > 1.0) {
                                MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.DriveResult.FAILED;
                                try {
                                    double v = Math.abs(dest.f_82480_ - m.m_20186_());
                                    if (v > 0.5 || m.f_19862_ || tm_stuckPosTicks >= 10) {
                                        driveResult = MacroPathPlanner
                                                .tryDriveTowardsDetailed(m, dest, m.m_6113_());

                                        if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                                                && (dest.f_82480_ - m.m_20186_()) > 0.5
                                                && StrategicClimbManager.isClimbCapableTeamMob(m)) {
                                            StrategicClimbManager.requestClimb(m);
                                        }
                                    }
                                } catch (Throwable ignored) {
                                }

                                try {
                                    // A 20-tick skirmish window pointing at the escape point makes
                                    // the skirmish branch above keep driving there on the
                                    // following calls.
                                    tag.m_128356_("TM_GunSkirmishUntil", now + 20L);
                                    tag.m_128347_("TM_GunSkirmishX", dest.f_82479_);
                                    tag.m_128347_("TM_GunSkirmishY", dest.f_82480_);
                                    tag.m_128347_("TM_GunSkirmishZ", dest.f_82481_);
                                } catch (Throwable ignored) {
                                }

                                boolean moved = false;
                                if (MacroPathPlanner.shouldUseLocalFallback(driveResult)) {
                                    tm_stopNavigation(host);
                                    tm_allowNavOnce = true;
                                    try {
                                        if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, dest)) {
                                            moved = tm_tryCombatMove(m, dest.f_82479_, dest.f_82480_,
                                                    dest.f_82481_,
                                                    TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                                        }
                                    } catch (Throwable ignored) {
                                        moved = false;
                                    }
                                }

                                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                                    try {
                                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed
                                                .get().floatValue();
                                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed
                                                .get().floatValue();
                                        if (target != null) {
                                            m.m_21563_().m_24960_(target, yaw, pitch);
                                        } else {
                                            m.m_21563_().m_24950_(dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, pitch);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }

                                // The stuck counter resets whether or not the escape move worked,
                                // so the next attempt needs another 20 stuck ticks.
                                tm_stuckPosTicks = 0;
                                if (driveResult != MacroPathPlanner.DriveResult.FAILED) {
                                    return;
                                }
                                if (moved) {
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        boolean taczAllowChaseForRange = false;
        boolean taczRangeTooClose = false;
        try {
            tm_updateTaczGunTuning(m);
            if (tm_taczHasData && TeamConfig.COMMON.taczGunTacticsEnabled.get()
                    && TeamConfig.COMMON.taczGunPreferredRangeEnabled.get()) {
                boolean requireDet = TeamConfig.COMMON.taczGunPreferredRangeRequireDetectionRange
                        .get();
                if (!requireDet || detectionRange > 0.0) {
                    String type = tm_taczType;
                    double minFrac = 0.0;
                    double maxFrac = 0.0;

                    if ("shotgun".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeShotgunMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeShotgunMaxFrac.get();
                    } else if ("smg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeSmgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeSmgMaxFrac.get();
                    } else if ("pistol".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangePistolMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangePistolMaxFrac.get();
                    } else if ("rifle".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeRifleMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeRifleMaxFrac.get();
                    } else if ("mg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeMgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeMgMaxFrac.get();
                    } else if ("sniper".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeSniperMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeSniperMaxFrac.get();
                    } else if ("rpg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeRpgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeRpgMaxFrac.get();
                    }

                    double absMin = TeamConfig.COMMON.taczGunPreferredRangeAbsMin.get();
                    double absMax = TeamConfig.COMMON.taczGunPreferredRangeAbsMax.get();

                    // WorldBorder 补偿：如果绝对上限超过了当前世界边界大小，则强制降级
                    try {
                        if (m.m_9236_() instanceof ServerLevel sl) {
                            net.minecraft.world.level.border.WorldBorder wb = sl
                                    .m_6857_();
                            if (wb != null) {
                                double bSize = wb.m_61959_();
                                // The configured upper bound is capped to the border size when
                                // that size is positive and below 5.9999967E07. Example: absMax 40
                                // with a border of 30 gives absMax 30.
                                if (bSize < 5.9999967E07 && bSize > 0 && absMax > bSize) {
                                    absMax = bSize;
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    // If the bounds are inverted, swap them so tm_clamp always receives min <=
                    // max.
                    if (absMax < absMin) {
                        double tmp = absMax;
                        absMax = absMin;
                        absMin = tmp;
                    }
                    if (absMax < absMin) {
                        absMax = absMin;
                    }

                    // 限制期望距离
                    double desiredMin = -1.0;
                    double desiredMax = -1.0;
                    if (detectionRange > 0.0) {
                        // Example: detection range 48, rifle fractions 0.4 and 0.8, bounds 4 to 40
                        // give desiredMin 19.2 and desiredMax 38.4. An unrecognised type keeps
                        // both fractions at 0, which clamps them to absMin.
                        desiredMin = tm_clamp(detectionRange * minFrac, absMin, absMax);
                        desiredMax = tm_clamp(detectionRange * maxFrac, absMin, absMax);
                    }

                    boolean closeRangeType = "shotgun".equals(type) ||
                            "smg".equals(type) ||
                            "pistol".equals(type);
                    boolean longRangeType = "sniper".equals(type) ||
                            "rpg".equals(type) ||
                            "mg".equals(type);

                    // Both values stay -1 when the detection range is unknown, so range-based
                    // chase and back-off only apply once a detection range is known.
                    if (desiredMin > 0.0 && desiredMax > 0.0) {
                        // 近距离枪械：目标可见但超出期望上限时追击
                        if (closeRangeType && dist > desiredMax && hasLos) {
                            taczAllowChaseForRange = true;
                        }

                        // 狙击枪/火箭筒/机枪：靠得太近时回退
                        if (longRangeType && dist < desiredMin) {
                            taczRangeTooClose = true;
                        }
                    }

                    // 仅在需要时输出 DEBUG: 当前距离、探测范围、desiredMin、desiredMax
                    tm_maybeLogTaczTuning(m, dist, detectionRange, desiredMin, desiredMax);
                }
            }
        } catch (Throwable ignored) {
            // Any failure while tuning resets the TACZ gun data, so a failure on one call does not
            // leave stale gun-type scaling in place.
            tm_resetTaczGunTuning();
        }

        try {
            tm_maybeClampPreferredRangeForWorldBorder(host, target, dist);
        } catch (Throwable ignored) {
        }

        // When a long-range gun is too close, PG's preferredRange back-off is scaled up by 10%; in
        // every other case it is scaled by 1.0.
        tm_taczBackoffScale = taczRangeTooClose ? 1.1f : 1.0f;

        if (!ambushHold && taczAllowChaseForRange) {
            try {
                double v = Math.abs(target.m_20186_() - m.m_20186_());
                if (v > 0.5 || m.f_19862_ || tm_stuckPosTicks >= 10) {
                    MacroPathPlanner.DriveResult driveResult = MacroPathPlanner
                            .tryDriveTowardsDetailed(m, target.m_20182_(),
                                    m.m_6113_());

                    if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                            && (target.m_20186_() - m.m_20186_()) > 0.5
                            && StrategicClimbManager.isClimbCapableTeamMob(m)) {
                        StrategicClimbManager.requestClimb(m);
                    }
                }
            } catch (Throwable ignored) {
            }

            // Unlike the skirmish paths, this hands movement back to PG navigation to close the
            // distance, instead of stopping it.
            tm_suppressNavigation = false;

            try {
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get()
                            .floatValue();
                    float pitch = TeamConfig.COMMON.rangedLookPitchSpeed
                            .get().floatValue();
                    m.m_21563_().m_24960_(target, yaw, pitch);
                }
            } catch (Throwable ignored) {
            }

            return;
        }

        // 受击期间：忽略攻击者是否在 FOV 内。
        // 上次受击时间在 gunUnderFireWindowTicks 内时视为受击（同队/盟友除外）。
        LivingEntity attacker = null;
        boolean underFire = false;

        try {
            if (!ambushHold && com.weldalin.apexcore.config.TeamConfig.COMMON.gunUnderFireEnabled.get()) {
                int window = com.weldalin.apexcore.config.TeamConfig.COMMON.gunUnderFireWindowTicks.get();
                if (window > 0) {
                    attacker = m.m_21188_();
                    if (attacker != null && attacker.m_6084_()) {
                        int stamp = m.m_21213_();
                        // Under fire means ticks since the last recorded hit are within the
                        // window. Example: tick 500, stamp 470, window 40 gives 30 <= 40. Team 0
                        // is never excluded; a same-team attacker, or an ally that is not secretly
                        // hostile, does not count.
                        if (m.f_19797_ - stamp <= window) {
                            underFire = true;
                            try {
                                int myTeam = com.weldalin.apexcore.team.TeamManager.getTeamId(m.m_20148_());
                                int otherTeam = com.weldalin.apexcore.team.TeamManager.getTeamId(attacker.m_20148_());
                                if (myTeam != 0 && otherTeam == myTeam)
                                    underFire = false;
                                else if (myTeam != 0 && otherTeam != 0
                                        && com.weldalin.apexcore.alliance.AllianceManager.isAllied(myTeam,
                                                otherTeam)
                                        && !com.weldalin.apexcore.alliance.AllianceManager.isSecretHostile(myTeam,
                                                otherTeam)) {
                                    underFire = false;
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 检查对手是否也能看到我。
        boolean enemySeesMe = false;

        try {
            // A Mob enemy must have this host both in its FOV and in line of sight. If this
            // throws, enemySeesMe stays false but tm_selfVisibleToEnemy keeps its previous value.
            if (target instanceof Mob) {
                Mob enemyMob = (Mob) target;
                boolean enemyFov = com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(enemyMob,
                        host);
                boolean enemyLos = com.weldalin.apexcore.ai.DetectionUtil.hasSmartLineOfSight(enemyMob,
                        host);
                tm_selfVisibleToEnemy = enemyFov && enemyLos;
            } else {
                tm_selfVisibleToEnemy = com.weldalin.apexcore.ai.DetectionUtil.isSeenBy(target, host);
            }
            enemySeesMe = tm_selfVisibleToEnemy;
        } catch (Throwable ignored) {
        }

        tm_selfUnderFire = underFire;
        tm_ownLineOfSight = hasLos;

        if (enemySeesMe)
            tm_enemySeesMeTicks++;
        else
            tm_enemySeesMeTicks = 0;

        boolean outOfAmmo = false;
        try {
            outOfAmmo = tm_isOutOfAmmo(m);
        } catch (Throwable ignored) {
        }

        // 如果丢失 FOV 且不在范围内，则跳过测距（我们应移动）。
        boolean lostFovOutOfRange = !hasFov && !inRange;

        int cantShootMask = 0;
        boolean preferSkirmishWhenCantShoot = false;
        try {
            preferSkirmishWhenCantShoot = TeamConfig.COMMON.taczGunPreferSkirmishWhenCantShoot
                    .get();
        } catch (Throwable ignored) {
        }
        // The can't-shoot mask is only queried when not ambushing and when skirmishing on
        // can't-shoot is enabled; any non-zero bit means the gun cannot fire.
        if (!ambushHold && preferSkirmishWhenCantShoot) {
            try {
                cantShootMask = tm_getTaczCantShootMask(m);
            } catch (Throwable ignored) {
            }
            tm_maybeLogTaczCantShoot(m, cantShootMask);
        }
        boolean cantShoot = cantShootMask != 0;

        boolean shouldSkirmish = outOfAmmo || lostFovOutOfRange;
        boolean allowCoverSearch = outOfAmmo || lostFovOutOfRange;

        // Under a rush order only being out of ammo, or losing FOV while out of range, triggers a
        // skirmish. Otherwise no-LOS, being seen, under fire, or cantShoot also trigger one, but
        // cantShoot never starts a cover search.
        if (!tm_rushDirective) {
            shouldSkirmish = shouldSkirmish ||
                    tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get() ||
                    tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get() ||
                    cantShoot ||
                    underFire;

            // 掩体搜索的触发条件（不含 cantShoot）。
            allowCoverSearch = allowCoverSearch ||
                    tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get() ||
                    tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get() ||
                    underFire;
        }

        // Cover posture takes priority: if it handles this call, no skirmish, strafe or look logic
        // runs.
        if (tm_tryCoverPosture(m, target, targetPos, tag, now, ambushHold, tm_rushDirective,
                tm_marchDirective, hasLos, hasFov, inRange, underFire)) {
            return;
        }

        if (!ambushHold && shouldSkirmish) {
            Vec3 cover = null;

            // Under-fire: relocate using the actual attacker threat.
            // Otherwise: fall back to target position.
            Vec3 threatPosForCover = targetPos;
            LivingEntity evadeRef = target;
            try {
                // Under fire, cover and evasion are chosen against the live attacker instead of
                // the current target.
                if (underFire && attacker != null && attacker.m_6084_()) {
                    evadeRef = attacker;
                    threatPosForCover = attacker.m_20182_();
                }
            } catch (Throwable ignored) {
            }

            if (allowCoverSearch) {
                double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
                int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
                int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();

                int tmTeam = 0;
                try {
                    tmTeam = com.weldalin.apexcore.team.TeamManager.getTeamId(m.m_20148_());
                } catch (Throwable ignored) {
                    tmTeam = 0;
                }

                // Positive team ids use the team-aware cover search.
                if (tmTeam > 0) {
                    cover = CoverFinder.findCoverForTeam(
                            m,
                            tmTeam,
                            m.m_20182_(),
                            threatPosForCover,
                            radius,
                            minH,
                            samples);
                } else {
                    cover = CoverFinder.findCover(
                            m,
                            m.m_20182_(),
                            threatPosForCover,
                            radius,
                            minH,
                            samples);
                }
            }

            if (cover != null) {
                double dx = threatPosForCover.f_82479_ - m.m_20185_();
                double dz = threatPosForCover.f_82481_ - m.m_20189_();
                double ang = Math.atan2(dz, dx);

                // Wide camping: offset in the flat perpendicular direction.
                double perp = ang + ((tm_gunStrafeRight ? (Math.PI / 2.0) : -(Math.PI / 2.0)));
                // The sideways offset from cover is 0.6 to 1.2 blocks toward the current strafe
                // side.
                double amp = 0.6 + m.m_217043_().m_188500_() * 0.6;

                Vec3 coverAdj = new Vec3(
                        cover.f_82479_ + Math.cos(perp) * amp,
                        cover.f_82480_,
                        cover.f_82481_ + Math.sin(perp) * amp);

                // Keep the detour bounded and avoid obvious malice regions.
                coverAdj = tm_keepDistance(m, target, coverAdj);
                coverAdj = tm_avoidMalice(m, coverAdj, targetPos);
                coverAdj = tm_keepDistance(m, target, coverAdj);
                coverAdj = tm_clampToWorldBorder(m, coverAdj, 0.75);

                try {
                    int dur = tm_scaleDurationTicks(
                            TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get(), tm_taczSkirmishDurationScale);
                    // The skirmish duration is scaled by the gun type's duration factor.
                    tag.m_128356_("TM_GunSkirmishUntil", now + dur);
                    tag.m_128347_("TM_GunSkirmishX", coverAdj.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", coverAdj.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", coverAdj.f_82481_);
                } catch (Throwable ignored) {
                }

                // 主导：让我们的系统控制移动。
                tm_stopNavigation(host);
                tm_allowNavOnce = true;

                boolean moved = false;
                try {
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, coverAdj)) {
                        moved = tm_tryCombatMove(m, coverAdj.f_82479_, coverAdj.f_82480_, coverAdj.f_82481_,
                                TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                }
                // A reload is attempted when out of ammo, or when FOV is lost out of range.
                if (outOfAmmo || lostFovOutOfRange) {
                    try {
                        if (!m.m_6117_())
                            m.m_6672_(InteractionHand.MAIN_HAND);
                    } catch (Throwable ignored) {
                    }
                    tm_tryReload(m);
                }

                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed
                                .get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed
                                .get().floatValue();
                        if (target != null) {
                            m.m_21563_().m_24960_(target, yaw, pitch);
                        } else {
                            tm_lookAtPos(m, threatPosForCover, yaw, pitch);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // If the move failed, fall through to the strafe and aim logic below.
                if (moved) {
                    return;
                }
                // 未能移动：继续后续的横移与瞄准逻辑。
            } else {
                // 回退：选择左/右转向点。
                double dx = threatPosForCover.f_82479_ - m.m_20185_();
                double dz = threatPosForCover.f_82481_ - m.m_20189_();
                double ang = Math.atan2(dz, dx);

                // The sidestep is 3 to 5 blocks when unable to shoot and 4 to 6.5 otherwise,
                // randomised on each call.
                double sidestep = (cantShoot ? 3.0 : 4.0) + m.m_217043_().m_188500_() * (cantShoot ? 2.0 : 2.5);
                double leftAng = ang + (Math.PI / 2.0);
                double rightAng = ang - (Math.PI / 2.0);

                Vec3 left = new Vec3(
                        m.m_20185_() + Math.cos(leftAng) * sidestep,
                        m.m_20186_(),
                        m.m_20189_() + Math.sin(leftAng) * sidestep);

                Vec3 right = new Vec3(
                        m.m_20185_() + Math.cos(rightAng) * sidestep,
                        m.m_20186_(),
                        m.m_20189_() + Math.sin(rightAng) * sidestep);

                // 让恶意热度在两个选择之间发挥作用。
                left = tm_keepDistance(m, target, tm_avoidMalice(m, left, targetPos));
                right = tm_keepDistance(m, target, tm_avoidMalice(m, right, targetPos));

                double leftPenalty = tm_getMalice(m, left);
                double rightPenalty = tm_getMalice(m, right);

                Vec3 chosen;
                // A 0.001 margin treats near-equal malice as a tie; ties keep the current strafe
                // side.
                if (leftPenalty + 0.001 < rightPenalty)
                    chosen = left;
                else if (rightPenalty + 0.001 < leftPenalty)
                    chosen = right;
                else
                    chosen = tm_gunStrafeRight ? right : left;

                chosen = tm_clampToWorldBorder(m, chosen, 0.75);

                try {
                    int dur = tm_scaleDurationTicks(
                            TeamConfig.COMMON.gunSkirmishSideDurationTicks.get(), tm_taczSkirmishDurationScale);
                    tag.m_128356_("TM_GunSkirmishUntil", now + dur);
                    tag.m_128347_("TM_GunSkirmishX", chosen.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", chosen.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", chosen.f_82481_);
                } catch (Throwable ignored) {
                }

                // 主导：让我们的系统控制移动。
                tm_stopNavigation(m);
                tm_allowNavOnce = true;

                boolean moved = false;
                try {
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, chosen)) {
                        moved = tm_tryCombatMove(m, chosen.f_82479_, chosen.f_82480_, chosen.f_82481_,
                                TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                }

                if (outOfAmmo || lostFovOutOfRange) {
                    try {
                        if (!m.m_6117_())
                            m.m_6672_(InteractionHand.MAIN_HAND);
                    } catch (Throwable ignored) {
                    }
                    tm_tryReload(m);
                }

                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed
                                .get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed
                                .get().floatValue();
                        if (target != null) {
                            m.m_21563_().m_24960_(target, yaw, pitch);
                        } else {
                            tm_lookAtPos(m, threatPosForCover, yaw, pitch);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (moved) {
                    return;
                }
            }
        }

        // The feint strafe runs with LOS, or when in range but out of FOV. It is skipped when the
        // gun cannot shoot and skirmishing is preferred for that case.
        if (!ambushHold && (hasLos || (!hasFov && inRange)) && !(cantShoot && preferSkirmishWhenCantShoot)) {
            // AI 拟真：范围内战斗中的“横移/假动作”，插入侧向成分。
            tm_applyFeintStrafe(m, target, false);
        }

        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                try {
                    // Without a target, look at targetPos. If that throws, fall back to m_148051_
                    // on the target.
                    if (target != null) {
                        m.m_21563_().m_24960_(target, yaw, pitch);
                    } else if (targetPos != null) {
                        tm_lookAtPos(m, targetPos, yaw, pitch);
                    }
                } catch (Throwable t) {
                    // 回退到原始行为
                    if (target != null)
                        m.m_21563_().m_148051_(target);
                }
                // 朝向目标刷新身体与头部 Yaw
                try {
                    if (target != null) {
                        double dx = target.m_20185_() - m.m_20185_();
                        double dz = target.m_20189_() - m.m_20189_();
                        // The yaw is the atan2 angle in degrees minus 90. Example: a target
                        // straight along +Z (dx 0, dz 1) gives 90 - 90 = 0.
                        float yawDeg = (float) (Math.atan2(dz, dx) * (180D / Math.PI)) - 90.0F;
                        m.m_146922_(yawDeg);
                        m.m_5618_(yawDeg);
                        m.m_5616_(yawDeg);
                    }
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
        }

        if (ambushHold) {
            return;
        }
    }

}
