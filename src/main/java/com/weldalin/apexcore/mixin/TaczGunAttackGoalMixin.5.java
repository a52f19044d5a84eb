package com.weldalin.apexcore.mixin;
import com.weldalin.apexcore.ai.CombatMovementHelper;
import com.weldalin.apexcore.ai.DetectionUtil;
import com.weldalin.apexcore.ai.LineOfFirePolicy;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexTacticalState;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.util.PredictiveAimingUtil;

import java.lang.reflect.Field;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    /**
     * These fields become per-goal-instance state on the target class.
     */
    private int tm_gunStrafeTicks = 0;
    private boolean tm_gunStrafeRight = true;

    // Simple feint state for unpredictable, non-linear movement
    private int tm_feintTicks = 0;
    private int tm_feintPhase = 0; // 0=soft, 1=hard
    // Standstill/step recovery
    private int tm_standstillTicks = 0;

    // Strafe toggle timer to randomize direction occasionally
    private int tm_strafeToggleTicksLeft = 0;
    // Flag used to suppress our navigation call after emergency step nudges / small boosts
    // so navigation does not override the applied velocity.
    private boolean tm_suppressNavigation = false;
    // One-tick allowance to permit a single navigation call after the suppression is lifted.
    private boolean tm_allowNavOnce = false;
    // Sliding state; while set, strafing leaves movement alone.
    private boolean tm_isSliding = false;
    // TACZ gun definition data (primary weapon)
    private boolean tm_taczHasData = false;
    /**
     * The scales apply only while tm_taczHasData is set.
     */
    private float tm_taczStrafeScale = 1.0f;
    private float tm_taczToggleIntervalScale = 1.0f;
    private float tm_taczBackoffScale = 1.0f;

    /**
     * Clamps a position to the server world border with a margin to prevent entities from walking out-of-bounds.
     */
    private Vec3 tm_clampToWorldBorder(Mob host, Vec3 candidate, double margin) {
        if (host == null || candidate == null) return candidate;
        // When m_19880_ contains tm_sudden_death, no clamping is applied.
        if (host.m_19880_().contains("tm_sudden_death")) return candidate;

        // Validate margin: must be finite and positive.
        if (!(margin > 0.0) || Double.isNaN(margin) || Double.isInfinite(margin)) {
            margin = 0.75;
        }

        try {
            // Only server levels are clamped; on other levels the candidate is returned unchanged.
            if (!(host.m_9236_() instanceof ServerLevel sl)) return candidate;
            WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;
            // Large vanilla border; clamping is unnecessary.
            if (size >= 5.9999967E07) return candidate;

            BorderStatus st = null;
            // A failed status read leaves st null, which only disables the shrinking check below.
            try { st = border.m_61954_(); } catch (Throwable ignored) { st = null; }
            // When a shrinking border is already small, skip clamping so entities don't "grab" the edge and stop moving.
            if (st == BorderStatus.SHRINKING && size <= 8.0) {
                return candidate;
            }
            // Very small maps should not be clamped aggressively, or we can end up with an almost-zero usable square.
            if (size <= 4.0) {
                margin = 0.0;
            } else {
                // Cap margin so we do NOT fully collapse the usable square on small-but-not-tiny borders.
                double maxMargin = Math.max(0.0, (size * 0.5) - 0.55);
                if (margin > maxMargin) margin = maxMargin;
            }

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;
            // If the margin still inverts the bounds, collapse them to their midpoint. Otherwise
            // the two comparisons below would always snap to maxX.
            if (minX > maxX) {
                double mid = (minX + maxX) * 0.5;
                minX = mid;
                maxX = mid;
            }
            if (minZ > maxZ) {
                double mid = (minZ + maxZ) * 0.5;
                minZ = mid;
                maxZ = mid;
            }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;

            // Return the original instance when nothing moved; tm_clampDeltaToWorldBorder relies
            // on this identity to skip rebuilding the delta.
            if (x == candidate.f_82479_ && z == candidate.f_82481_) return candidate;
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            // Any failure leaves the position unchanged, so clamping can never block movement.
            return candidate;
        }
    }

    /**
     * Points the entity's look control at a position.
     */
    private void tm_lookAtPos(Mob host, Vec3 pos, float yawSpeed, float pitchSpeed) {
        if (host == null || pos == null) return;
        try {
            // LookControl is what makes the eyes/head track.
            host.m_21563_().m_24950_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yawSpeed, pitchSpeed);
        } catch (Throwable ignored) {}
    }

    /**
     * Rotate a vector around Y axis in XZ plane (world-space).
     */
    private static Vec3 tm_rotateXZ(Vec3 v, double radians) {
        if (v == null) return null;
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = v.f_82479_ * cos - v.f_82481_ * sin;
        double z = v.f_82479_ * sin + v.f_82481_ * cos;
        // Y is always 0 in the result. For example, (1, _, 0) rotated by pi/2 gives (0, 0, 1).
        return new Vec3(x, 0.0, z);
    }

    private Vec3 tm_clampDeltaToWorldBorder(Mob host, Vec3 delta, double margin) {
        if (host == null || delta == null) return delta;
        try {
            Vec3 nextPos = new Vec3(host.m_20185_() + delta.f_82479_, host.m_20186_(), host.m_20189_() + delta.f_82481_);
            Vec3 clamped = tm_clampToWorldBorder(host, nextPos, margin);
            // tm_clampToWorldBorder returns the very same instance whenever it leaves the point
            // alone (early exits, no change, or an exception), so an identity match is enough to
            // know no clamp happened.
            if (clamped == nextPos) return delta;
            if (clamped.f_82479_ != nextPos.f_82479_ || clamped.f_82481_ != nextPos.f_82481_) {
                // Only X and Z are rewritten as offsets to the clamped point; the delta's own Y is
                // kept, since the clamp never changes Y.
                return new Vec3(clamped.f_82479_ - host.m_20185_(), delta.f_82480_, clamped.f_82481_ - host.m_20189_());
            }
            return delta;
        } catch (Throwable ignored) {
            return delta;
        }
    }

    /**
     * The one-shot allowance is used up on the first call whether or not suppression is set. After
     * that the result is just the inverse of tm_suppressNavigation.
     */
    private boolean tm_shouldAllowNavigation() {
        if (this.tm_allowNavOnce) {
            this.tm_allowNavOnce = false;
            return true;
        }
        return !this.tm_suppressNavigation;
    }

    /**
     * Applies side (strafe) and backward movement relative to the target so the ranged entity
     * continuously moves (non-linear, evasive) while maintaining shooting readiness.
     * Gun-holding entities should prefer lateral moves and backpedaling to avoid getting linear aim lock.
     */
    private void tm_applyFeintStrafe(Mob host, LivingEntity target, boolean fromSkirmish) {
        if (host == null) return;

        double dx;
        double dz;
        if (target != null) {
            dx = target.m_20185_() - host.m_20185_();
            dz = target.m_20189_() - host.m_20189_();
        } else {
            // Fallback: strafe relative to current facing.
            Vec3 look = host.m_20154_();
            dx = look.f_82479_;
            dz = look.f_82481_;
        }

        // Pincer order: outside a feint, strafe toward the assigned flank.
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
            // Applies only in soft phase with no feint ticks left, which is the same call where
            // the feint step below starts a hard juke and flips the side.
            if (o == TeamOrders.Order.PINCER && this.tm_feintTicks <= 0 && this.tm_feintPhase == 0) {
                TeamOrders.PincerPlank plank = TeamOrders.getPincerPlank(teamId, host.m_20148_());
                if (plank == TeamOrders.PincerPlank.LEFT) {
                    this.tm_gunStrafeRight = false;
                } else if (plank == TeamOrders.PincerPlank.RIGHT) {
                    this.tm_gunStrafeRight = true;
                }
            }
        } catch (Throwable ignored) {}

        // In water: hold position instead of strafing.
        try {
            // Returning here skips the strafe counter and feint timers, so they stay frozen while
            // in or above water.
            if (tm_isInOrAboveWater(host)) {
                this.tm_applySprintifyBoost(host, false);
                this.tm_stopNavigation(host);
                return;
            }
        } catch (Throwable ignored) {}

        // While sliding is active, do not override movement; only stop path-following.
        if (this.tm_isSliding) {
            this.tm_stopNavigation(host);
            return;
        }

        // Optional bunny-hop gate (gun users only).
        boolean bhopActive = false;
        try { bhopActive = this.tm_tickBhop(host); } catch (Throwable ignored) { bhopActive = false; }

        // Incremented before the detection gate, which resets it to 0; the next strafe call
        // therefore sees 1 and may trigger a slide.
        this.tm_gunStrafeTicks++;
        // Feint timing: soft strafe then hard juke
        boolean feintEnabled = false;
        try { feintEnabled = TeamConfig.COMMON.gunFeintEnabled.get(); } catch (Throwable ignored) {}
        if (feintEnabled) {
            if (this.tm_feintTicks <= 0) {
                if (this.tm_feintPhase == 0) {
                    // Start hard juke
                    this.tm_feintPhase = 1;
                    int min = TeamConfig.COMMON.gunFeintHardTicksMin.get();
                    // An inverted config range is lifted to min, so span is never negative.
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintHardTicksMax.get());
                    int span = Math.max(0, max - min);
                    this.tm_feintTicks = min + host.m_217043_().m_188503_(span + 1);
                    // Flip sides for extra unpredictability on hard juke
                    this.tm_gunStrafeRight = !this.tm_gunStrafeRight;
                } else {
                    // Return to soft strafe
                    this.tm_feintPhase = 0;
                    int min = TeamConfig.COMMON.gunFeintSoftTicksMin.get();
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintSoftTicksMax.get());
                    int span = Math.max(0, max - min);
                    this.tm_feintTicks = min + host.m_217043_().m_188503_(span + 1);
                }
            } else {
                // A phase switch happens only on a call that finds the counter at 0, so a phase
                // set with 3 ticks lasts 4 calls (3, 2, 1 counted down, then the switch).
                this.tm_feintTicks--;
            }
        }

        // Detection gating
        double detectionRange = 0.0;
        if (target != null) {
            try { detectionRange = DetectionUtil.getDetectionRange(host, target); } catch (Throwable ignored) {}
            // Falls back to at least 8.0, so a target that yields no detection range is still
            // handled as in range.
            if (detectionRange <= 0.0) {
                try { detectionRange = Math.max(8.0, host.m_20270_(target)); } catch (Throwable ignored) {}
            }
        }
        // Without a detection range, keep strafing only under rush-type orders.
        if (detectionRange <= 0.0 && !fromSkirmish) {
            boolean rush = false;
            try {
                int teamId = TeamManager.getTeamId(host.m_20148_());
                TeamOrders.Order o = TeamOrders.getOrder(teamId);
                rush = (o == TeamOrders.Order.ONSLAUGHT
                    || o == TeamOrders.Order.PINCER
                    || o == TeamOrders.Order.MARCH);
            } catch (Throwable ignored) {}
            if (!rush) {
                this.tm_gunStrafeTicks = 0;
                return;
            }
        }

        double dist = Math.sqrt(dx * dx + dz * dz);
        CortexTacticalState.TacticalFlags closeFlags = CortexTacticalState.get(host.m_20148_());
        // Weapon-specific scaling if data was pushed by TACZ.
        float baseSide = TeamConfig.COMMON.gunStrafeSidewaysPush.get().floatValue();
        float baseFwd  = TeamConfig.COMMON.gunStrafeForwardPush.get().floatValue();
        float taczScale = this.tm_taczHasData ? this.tm_taczStrafeScale : 1.0f;
        // Zero is accepted here and zeroes out sideways movement; the backoff and toggle scales
        // below reject zero.
        if (Float.isNaN(taczScale) || Float.isInfinite(taczScale) || taczScale < 0.0f) {
            taczScale = 1.0f;
        }
        baseSide *= taczScale;
        float backoff = this.tm_taczHasData ? this.tm_taczBackoffScale : 1.0f;
        if (Float.isNaN(backoff) || Float.isInfinite(backoff) || backoff <= 0.0f) {
            backoff = 1.0f;
        }
        baseFwd *= (taczScale * backoff);
        // Small random variance to break mirror-symmetry.
        float sideRand = 0.9f + (host.m_217043_().m_188501_() * 0.2f); // 0.9 .. 1.1
        float fwdRand = 0.9f + (host.m_217043_().m_188501_() * 0.2f);
        // Keep sideways modest and let backward movement carry the spacing.
        float sidewaysCap = 0.60f * taczScale;
        if (sidewaysCap < 0.0f) sidewaysCap = 0.0f;
        float sideways = Math.min(sidewaysCap, baseSide * sideRand);
        // Use a wider backward range for gunners so they reliably create engagement distance.
        float backwardMag = baseFwd * (0.9f + host.m_217043_().m_188501_() * 0.8f) * fwdRand;

        if (closeFlags != null && closeFlags.closeCombatActive) {
            if (closeFlags.maxStrafeWidth != null) {
                sideways = (float) Math.min(sideways, closeFlags.maxStrafeWidth);
            }
            if (closeFlags.preferBackpedal) {
                backwardMag = Math.max(backwardMag, baseFwd * 1.35f);
            }
            if (closeFlags.peekLeft) {
                this.tm_gunStrafeRight = false;
            } else if (closeFlags.peekRight) {
                this.tm_gunStrafeRight = true;
            }
        }

        // Feint scaling runs after the close-combat adjustments, so a soft forward scale below 1
        // can lower the 1.35x backpedal floor set above.
        if (feintEnabled) {
            double sideCap = TeamConfig.COMMON.gunFeintSideCap.get();
            if (this.tm_feintPhase == 0) {
                // Soft phase: scaled sidestep with a backward floor.
                double sScale = TeamConfig.COMMON.gunFeintSoftSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintSoftForwardScale.get();
                sideways *= (float)sScale;
                backwardMag = Math.max(backwardMag * (float)fScale, baseFwd * 0.60f);
            } else {
                // Hard phase: capped sidestep and a stronger backward push.
                double sScale = TeamConfig.COMMON.gunFeintHardSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintHardForwardScale.get();
                double fCap = TeamConfig.COMMON.gunFeintHardForwardCap.get();
                sideways = (float)Math.min(sideCap, sideways * sScale);
                backwardMag = Math.max((float)Math.min(fCap, backwardMag * fScale), baseFwd * 1.40f);
            }
        } else {
            // If feint is disabled, still bias toward backward movement for gunners.
            backwardMag = Math.max(backwardMag, baseFwd * 0.80f);
        }
        // Extra push so gunners keep engagement distance.
        backwardMag += baseFwd * (0.35f + host.m_217043_().m_188501_() * 0.45f);

        // Trigger slide occasionally on tick 1 of strafe
        if (!this.tm_isSliding && this.tm_gunStrafeTicks == 1) {
            this.tm_tryTriggerSlide(host, 1.0);
        }

        // Gunners should not dump everything into a forward sprint unless in "rush" mode.
        boolean rushDirective = false;
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
            rushDirective = (o == TeamOrders.Order.ONSLAUGHT
                || o == TeamOrders.Order.PINCER);
        } catch (Throwable ignored) {}

        // Negative forward means backing away from the target.
        float forward = -backwardMag;

        if (rushDirective) {
            // In rush mode close in gently, and stop when already very close.
            if (dist < 2.75) {
                forward = 0.0f;
            } else {
                forward = Math.min(0.35f, backwardMag);
            }
        }
        // A close-combat backpedal overrides the rush close-in.
        if (closeFlags != null && closeFlags.closeCombatActive && closeFlags.preferBackpedal) {
            forward = -Math.max(backwardMag, baseFwd);
        }

        // Optional quick slide as part of feint
        if (this.tm_isOnGround(host)) {
            // Checked every 5th strafe tick while on ground.
            if ((Math.abs(-backwardMag) > 0.05f || Math.abs(sideways) > 0.05f) && this.tm_gunStrafeTicks % 5 == 0) {
                this.tm_tryTriggerSlide(host, 0.5);
            }
        }

        // Air-strafe: scale sideways movement while airborne (configurable)
        if (!this.tm_isOnGround(host)) {
            boolean bhopEnabled = false;
            try { bhopEnabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { bhopEnabled = false; }
            if (bhopEnabled) {
                double scale = 1.0;
                try { scale = TeamConfig.COMMON.gunBhopAirStrafeScale.get(); } catch (Throwable ignored) { scale = 1.0; }
                if (!(scale > 0.0) || Double.isNaN(scale) || Double.isInfinite(scale)) scale = 1.0;
                // Airborne sideways movement is bounded to 0 to 1.2.
                sideways = (float)Math.max(0.0, Math.min(1.2, sideways * scale));
            }
        }

        // Ensure the entity keeps facing the target (yaw rotation) while moving.
        try {
            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                float yawSpeed = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitchSpeed = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                if (target != null) {
                    // Predictive aiming: lead the target only when a shot path exists;
                    // otherwise just look straight at the target.
                    boolean predictEnabled = TeamConfig.COMMON.predictiveAimingEnabled.get();
                    if (predictEnabled) {
                        double speed = PredictiveAimingUtil.getProjectileSpeed(host);
                        Vec3 aim = PredictiveAimingUtil.getInterceptPoint(
                            host.m_146892_(),
                            target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                            target.m_20184_(),
                            speed);
                        double inaccuracy = TeamConfig.COMMON.predictiveAimingInaccuracy.get();
                        if (inaccuracy > 0.0) {
                            aim = PredictiveAimingUtil.applyInaccuracy(aim, inaccuracy, host.m_217043_());
                        }
                        if (!host.m_142582_(target) && !DetectionUtil.hasSmartLineOfSight(host, target) && !LineOfFirePolicy.isBreakableGlassDirectFire(host, target)) {
                            // No shot path: look straight at the target.
                            host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                        } else {
                            // Shot path available: aim at the lead-corrected intercept point.
                            host.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, yawSpeed, pitchSpeed);
                        }
                    } else {
                        host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                    }
                } else {
                    Vec3 lookTgt = host.m_20182_().m_82520_(dx, 0.0, dz);
                    host.m_21563_().m_24950_(lookTgt.f_82479_, lookTgt.f_82480_, lookTgt.f_82481_, yawSpeed, pitchSpeed);
                }
                // Body rotation: snap to the current aim direction each tick.
                float yawDeg = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
                host.m_146922_(yawDeg);
                host.m_5618_(yawDeg);
                host.m_5616_(yawDeg);
            }
        } catch (Throwable ignored) {}

        // Stop any path navigation — we drive movement via setDeltaMovement instead.
        if (!fromSkirmish) {
            this.tm_stopNavigation(host);
        }
        // Drive the MoveControl forward/strafe as well, unless a strongpoint envelope forbids the move.
        try {
            // Rush allows only forward drive and other orders only backward. For example, a
            // close-combat backpedal of -0.4 under rush becomes 0 here, while the velocity step
            // below still uses -0.4.
            float fwd = rushDirective
                ? Math.max(0f, forward)   // rush: only allow forward drive, never backward
                : Math.min(0f, forward);  // normal: backward-only spacing
            // Movement is driven only when no envelope is active, or when the envelope allows the
            // probe point.
            if (!StrongpointLeaseManager.hasActiveEnvelope(host)
                || StrongpointLeaseManager.allowsMovement(
                    host,
                    host.m_20182_().m_82549_(host.m_20154_())
                )) {
                host.m_21566_().m_24988_(fwd, (this.tm_gunStrafeRight ? sideways : -sideways));
            }
        } catch (Throwable ignored) {}

        // Physics: velocity needs inertia/friction bleed so strafe momentum doesn't snowball.
        try {
            // 'forward' already scaled for rush mode
            double ang = Math.atan2(dz, dx);
            // Convert forward and sideways relative to the target direction to world frame:
            double fvx = Math.cos(ang) * forward;
            double fvz = Math.sin(ang) * forward;
            double svx = Math.cos(ang + Math.PI/2) * (this.tm_gunStrafeRight ? sideways : -sideways);
            double svz = Math.sin(ang + Math.PI/2) * (this.tm_gunStrafeRight ? sideways : -sideways);

            Vec3 cur = host.m_20184_();
            // With bhop active the vertical velocity is kept as is; otherwise 0.08 is subtracted
            // every tick.
            double nextY = bhopActive ? cur.f_82480_ : (cur.f_82480_ - 0.08);
            // Keeps 60% of the previous horizontal velocity and adds a quarter of the new input.
            // Under constant input a, speed settles at 0.25a / (1 - 0.6) = 0.625a instead of
            // growing each tick.
            Vec3 next = new Vec3(
                cur.f_82479_ * 0.6 + (fvx + svx) * 0.25,
                nextY,
                cur.f_82481_ * 0.6 + (fvz + svz) * 0.25
            );
            // Clamp the candidate velocity first so the mob can't be carried over the border in a single tick.
            next = tm_clampDeltaToWorldBorder(host, next, 0.75);
            double h = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            double maxH = 0.18;
            if (bhopActive) {
                // A failed read uses 0.24, while an invalid value uses 0.18.
                try { maxH = TeamConfig.COMMON.gunBhopMaxHorizontalSpeed.get(); } catch (Throwable ignored) { maxH = 0.24; }
                if (!(maxH >= 0.0) || Double.isNaN(maxH) || Double.isInfinite(maxH)) maxH = 0.18;
            }
            // The small lower bound avoids dividing by a near-zero speed. A maxH of 0 is accepted
            // and stops horizontal motion.
            if (h > maxH && h > 1.0e-6) {
                double s = maxH / h;
                next = new Vec3(next.f_82479_ * s, next.f_82480_, next.f_82481_ * s);
            }
            // Clamp final candidate so we never even apply a velocity that points us outside the border.
            next = tm_clampDeltaToWorldBorder(host, next, 0.75);
            host.m_20256_(next);

            // Standstill detection: if not moving for several ticks, try to unstick.
            double speed = (next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            if (speed < 0.0009) {
                this.tm_standstillTicks++;
            } else {
                this.tm_standstillTicks = 0;
            }
            // The counter is measured on next, not on the boosted velocity, so this runs every
            // tick until the regular computed velocity exceeds 0.03 again.
            if (this.tm_standstillTicks >= 5) {
                // Attempt a small step-up forward toward the target (0.5 blocks) before a sideways nudge.
                double stepAngle = ang; // direction toward target
                Vec3 stepTarget = new Vec3(host.m_20185_() + Math.cos(stepAngle) * 0.5,
                                           host.m_20186_() + 0.5,
                                           host.m_20189_() + Math.sin(stepAngle) * 0.5);
                boolean stepped = CombatMovementHelper.tryStepUp(host, stepTarget);
                if (!stepped) {
                    // Fall back to a sideways nudge so we at least break the lock.
                    // Allow navigation immediately after the nudge.
                    this.tm_suppressNavigation = false;
                    this.tm_allowNavOnce = true;
                    double boost = 0.35;
                    double bsvx = Math.cos(ang + Math.PI/2) * (this.tm_gunStrafeRight ? boost : -boost);
                    double bsvz = Math.sin(ang + Math.PI/2) * (this.tm_gunStrafeRight ? boost : -boost);
                    // The nudge keeps 40% of the computed velocity plus a 0.35 sideways push. It
                    // bypasses the maxH cap and only goes through the border clamp.
                    Vec3 boosted = new Vec3(
                        next.f_82479_ * 0.4 + bsvx,
                        next.f_82480_,
                        next.f_82481_ * 0.4 + bsvz
                    );
                    boosted = tm_clampDeltaToWorldBorder(host, boosted, 0.75);
                    host.m_20256_(boosted);
                }
            }
        } catch (Throwable ignored) {}

        // Final fallback: keep the Goal's internal "stopped" flag cleared.
        try {
            // When the lookup yields a field, it clears the boolean named stopped on this goal
            // instance.
            Field stopped = this.tm_findCachedField("stopped");
            if (stopped != null) stopped.setBoolean(this, false);
        } catch (Throwable ignored) {}

        // Randomize side flips at config-driven interval to avoid linear pattern.
        // When doing bhop, avoid randomly flipping strafe direction (it breaks the rhythm).
        if (!bhopActive) {
            int baseToggle = Math.max(6, TeamConfig.COMMON.gunStrafeToggleInterval.get());
            float toggleScale = this.tm_taczHasData ? this.tm_taczToggleIntervalScale : 1.0f;
            if (Float.isNaN(toggleScale) || Float.isInfinite(toggleScale) || toggleScale <= 0.0f) {
                toggleScale = 1.0f;
            }
            // For example, interval 20 with scale 0.5 gives 10, and the jitter below then yields 8
            // to 13 ticks.
            baseToggle = Math.max(1, (int)Math.round((double) baseToggle * toggleScale));
            // Without bhop, close-combat peek can pin direction briefly. With bhop active, we *never* override bhop.
            if (closeFlags != null && closeFlags.closeCombatActive) {
                // While close combat is active the timer is held at 3 or more and never counts
                // down, so no random flip occurs.
                this.tm_strafeToggleTicksLeft = Math.max(this.tm_strafeToggleTicksLeft, 3);
            } else if (this.tm_strafeToggleTicksLeft <= 0) {
                int jitter = (int)Math.round(baseToggle * (0.75 + host.m_217043_().m_188500_() * 0.5));
                this.tm_strafeToggleTicksLeft = Math.max(1, jitter);
                this.tm_gunStrafeRight = !this.tm_gunStrafeRight;
            } else {
                this.tm_strafeToggleTicksLeft--;
            }
        }
    }

}
