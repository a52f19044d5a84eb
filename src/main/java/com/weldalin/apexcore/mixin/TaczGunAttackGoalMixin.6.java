package com.weldalin.apexcore.mixin;
import com.weldalin.apexcore.ai.CoverFinder;
import com.weldalin.apexcore.ai.GunnerCombatPostureController;
import com.weldalin.apexcore.ai.GunnerCombatPosturePlanner;
import com.weldalin.apexcore.ai.MaliceHeatmap;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamCohesionMovementPolicy;
import com.weldalin.apexcore.team.TeamManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Applied only when the target goal class is present; remap is off, so the target name and member
 * names here are used exactly as written. The tm_ fields below are per-goal-instance state.
 */
@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    private boolean tm_gunStrafeRight = true;
    private int tm_gunNoLosTicks = 0;
    private int tm_enemySeesMeTicks = 0;

    private boolean tm_allowNavOnce = false;
    /** Bunny-hop state. */
    private long tm_bhopUntilTick = 0L;
    private long tm_bhopCooldownUntilTick = 0L;
    private int tm_bhopJumpCooldownLeft = 0;
    private int tm_bhopCrouchTicksLeft = 0;
    private boolean tm_bhopLastOnGround = true;

    /**
     * Each reflective handle is looked up at most once per process. The TRIED flag stays set even
     * when the lookup fails, so a missing member is cached as null and never retried.
     */
    private static Method TM_SET_SHIFT_KEY_DOWN;
    private static boolean TM_SET_SHIFT_KEY_DOWN_TRIED = false;

    private static Field TM_ON_GROUND_FIELD;
    private static boolean TM_ON_GROUND_FIELD_TRIED = false;

    private static Method TM_JUMP_CONTROL_JUMP;
    private static boolean TM_JUMP_CONTROL_JUMP_TRIED = false;

    private float tm_taczSkirmishDurationScale = 1.0f;

    private boolean tm_tryCoverPosture(Mob host, LivingEntity target, Vec3 targetPos, CompoundTag tag, long now,
                                       boolean ambushHold, boolean rushDirective, boolean marchDirective,
                                       boolean hasLos, boolean hasFov, boolean inRange, boolean underFire) {
        if (host == null || tag == null) return false;
        boolean directiveControlled = rushDirective || marchDirective;
        boolean hasAnchor = GunnerCombatPostureController.hasCoverAnchor(tag);
        long hideUntil = 0L;
        long peekUntil = 0L;
        try {
            hideUntil = tag.m_128454_("TM_GunCoverHideUntil");
            peekUntil = tag.m_128454_("TM_GunCoverPeekUntil");
        } catch (Throwable ignored) {
        }
        // A cover cycle whose peek window has passed is dropped. The 20-tick cooldown stops a
        // fresh cover search from starting on the same tick.
        if (hasAnchor && now > peekUntil) {
            GunnerCombatPostureController.clear(tag);
            tag.m_128356_("TM_GunCoverCooldownUntil", now + 20L);
            hasAnchor = false;
        }

        // The mob counts as threatened if it has line of sight, or is in range but outside its
        // field of view, or is under fire. Either tick counter reaching its configured threshold
        // also counts.
        boolean threatened = hasLos || (!hasFov && inRange) || underFire;
        try {
            threatened = threatened
                    || tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get()
                    || tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get();
        } catch (Throwable ignored) {
        }

        Vec3 cover = null;
        boolean cooldown = false;
        try {
            cooldown = now < tag.m_128454_("TM_GunCoverCooldownUntil");
        } catch (Throwable ignored) {
        }
        // Cover is searched only when no directive or ambush hold is in control, a target exists,
        // the mob is threatened, no anchor is held and no cooldown is running. A failed search
        // sets a 20-tick cooldown so searches are throttled.
        if (!directiveControlled && !ambushHold && target != null && threatened && !hasAnchor && !cooldown) {
            try {
                double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
                int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
                int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
                int teamId = TeamManager.getTeamId(host.m_20148_());
                cover = teamId > 0
                        ? CoverFinder.findCoverForTeam(host, teamId, host.m_20182_(), targetPos, radius, minH, samples)
                        : CoverFinder.findCover(host, host.m_20182_(), targetPos, radius, minH, samples);
            } catch (Throwable ignored) {
                cover = null;
            }
            if (cover == null) {
                tag.m_128356_("TM_GunCoverCooldownUntil", now + 20L);
            }
        }

        GunnerCombatPosturePlanner.Decision decision = GunnerCombatPosturePlanner.decide(
                new GunnerCombatPosturePlanner.Input(
                        directiveControlled,
                        ambushHold,
                        target != null,
                        true,
                        hasAnchor,
                        hasAnchor && now > hideUntil && now <= peekUntil,
                        threatened,
                        cover != null,
                        now,
                        hideUntil,
                        peekUntil
                )
        );
        if (decision == GunnerCombatPosturePlanner.Decision.MOVE_TO_COVER && cover != null) {
            // The adjustments run in a fixed order: move away from malice, then keep distance
            // (which also biases toward the leader), then clamp to the world border with a 0.75
            // margin last, so the final point stays inside the border.
            cover = tm_clampToWorldBorder(host, tm_keepDistance(host, target, tm_avoidMalice(host, cover, targetPos)), 0.75);
            int hideTicks = 30;
            int peekTicks = 18;
            try {
                // Hide time is a third of the scaled cover duration, with a floor of 10 ticks. For
                // example, a scaled duration of 90 gives 30. Peek time has a floor of 8 ticks.
                hideTicks = Math.max(10, tm_scaleDurationTicks(TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get(),
                        tm_taczSkirmishDurationScale) / 3);
            } catch (Throwable ignored) {
            }
            try {
                peekTicks = Math.max(8, TeamConfig.COMMON.suppressionPeekLead.get());
            } catch (Throwable ignored) {
            }
            GunnerCombatPostureController.beginCoverCycle(tag, cover, targetPos, tm_gunStrafeRight, now, hideTicks, peekTicks);
            tm_stopNavigation(host);
            tm_allowNavOnce = true;
            try {
                // In water, or when the destination is water, the cycle is kept without pathing.
                // If the move is refused, the cycle is cleared and false lets the caller fall
                // back. An exception keeps the cycle and reports it as handled.
                if (tm_isInOrAboveWater(host) || tm_isWaterAt(host, cover)
                        || tm_tryCombatMove(host, cover.f_82479_, cover.f_82480_, cover.f_82481_,
                        TeamConfig.COMMON.gunSkirmishNavSpeed.get())) return true;
                GunnerCombatPostureController.clear(tag);
                return false;
            } catch (Throwable ignored) {
                return true;
            }
        }
        if (decision == GunnerCombatPosturePlanner.Decision.HIDE_BEHIND_COVER) {
            Vec3 coverTarget = GunnerCombatPostureController.coverTarget(tag);
            GunnerCombatPostureController.setSkirmishTarget(tag, coverTarget, hideUntil);
            try {
                host.m_5810_();
            } catch (Throwable ignored) {
            }
            tm_stopNavigation(host);
            tm_allowNavOnce = true;
            try {
                if (tm_isInOrAboveWater(host) || tm_isWaterAt(host, coverTarget)
                        || tm_tryCombatMove(host, coverTarget.f_82479_, coverTarget.f_82480_, coverTarget.f_82481_,
                        TeamConfig.COMMON.gunSkirmishNavSpeed.get())) return true;
                GunnerCombatPostureController.clear(tag);
                return false;
            } catch (Throwable ignored) {
                return true;
            }
        }
        if (decision == GunnerCombatPosturePlanner.Decision.PEEK_FROM_COVER) {
            Vec3 peek = GunnerCombatPostureController.peekTarget(tag);
            GunnerCombatPostureController.setSkirmishTarget(tag, peek, peekUntil);
            // 2.25 is a squared distance, so the mob only repaths when it is more than 1.5 blocks
            // from the peek point.
            if (host.m_20182_().m_82557_(peek) > 2.25) {
                tm_stopNavigation(host);
                tm_allowNavOnce = true;
                try {
                    if (tm_isInOrAboveWater(host) || tm_isWaterAt(host, peek)
                            || tm_tryCombatMove(host, peek.f_82479_, peek.f_82480_, peek.f_82481_,
                            TeamConfig.COMMON.gunSkirmishNavSpeed.get())) return true;
                    GunnerCombatPostureController.clear(tag);
                    return false;
                } catch (Throwable ignored) {
                    return true;
                }
            }
        }
        // False means no posture took control this tick.
        return false;
    }

    /**
     * Bunny hop: within a window of gunBhopWindowTicks, jumps again on each landing and crouches briefly
     * after landing.
     */
    private boolean tm_tickBhop(Mob host) {
        if (host == null) return false;
        boolean enabled = false;
        try {
            enabled = TeamConfig.COMMON.gunBhopEnabled.get();
        } catch (Throwable ignored) {
            enabled = false;
        }
        if (!enabled) {
            tm_clearBhop(host);
            return false;
        }

        Level lvl;
        try {
            lvl = host.m_9236_();
        } catch (Throwable ignored) {
            lvl = null;
        }
        // Without a level, nothing changes, including the crouch countdown.
        if (lvl == null) return false;
        long now = 0L;
        try {
            now = lvl.m_46467_();
        } catch (Throwable ignored) {
            now = 0L;
        }

        boolean onGround = tm_isOnGround(host);

        // Maintain crouch window.
        if (tm_bhopCrouchTicksLeft > 0) {
            // The crouch countdown runs before any window check, so a crouch started on landing
            // finishes even after the window ends.
            tm_bhopCrouchTicksLeft--;
            tm_setSneaking(host, true);
        } else {
            tm_setSneaking(host, false);
        }

        // If the previous window expired, reset state and start cooldown.
        boolean active = tm_bhopUntilTick > 0L && now <= tm_bhopUntilTick;
        // When a window ends, the cooldown is extended with max so a longer pending cooldown is
        // never shortened. A negative config value counts as 0. Setting lastOnGround to true
        // prevents a false landing on the next start.
        if (!active && tm_bhopUntilTick > 0L && now > tm_bhopUntilTick) {
            int cd = 0;
            try {
                cd = TeamConfig.COMMON.gunBhopCooldownTicks.get();
            } catch (Throwable ignored) {
                cd = 0;
            }
            tm_bhopCooldownUntilTick = Math.max(tm_bhopCooldownUntilTick, now + Math.max(0, cd));
            tm_bhopUntilTick = 0L;
            tm_bhopJumpCooldownLeft = 0;
            tm_bhopLastOnGround = true;
            tm_bhopCrouchTicksLeft = 0;
            tm_setSneaking(host, false);
        }

        // Roll to start bhop (but respect cooldown).
        if (!active) {
            if (now < tm_bhopCooldownUntilTick) return false;
            double chance = 0.0;
            try {
                chance = TeamConfig.COMMON.gunBhopStartChance.get();
            } catch (Throwable ignored) {
                chance = 0.0;
            }
            // The chance must be positive and finite. nextDouble is in [0,1), so a chance of 1 or
            // more always starts a window.
            if (!(chance > 0.0) || Double.isNaN(chance) || Double.isInfinite(chance)) return false;
            try {
                if (host.m_217043_().m_188500_() >= chance) return false;
            } catch (Throwable ignored) {
                return false;
            }
            int win = 0;
            try {
                win = TeamConfig.COMMON.gunBhopWindowTicks.get();
            } catch (Throwable ignored) {
                win = 0;
            }
            // The window lasts at least 1 tick and is inclusive. For example, now=1000 and win=40
            // keep it active through tick 1040.
            win = Math.max(1, win);
            tm_bhopUntilTick = now + win;
            tm_bhopJumpCooldownLeft = 0;
            // Setting lastOnGround to false makes a mob already standing count as just landed, so
            // it jumps on this tick.
            tm_bhopLastOnGround = false;
            active = true;
        }

        // Jump timer.
        if (tm_bhopJumpCooldownLeft > 0) {
            tm_bhopJumpCooldownLeft--;
        }

        // Landing -> optional slide, flip strafe direction, crouch.
        if (onGround && !tm_bhopLastOnGround) {
            double slideChance = 0.0;
            try {
                slideChance = TeamConfig.COMMON.gunBhopChanceBeforeSlide.get();
            } catch (Throwable ignored) {
            }
            tm_tryTriggerSlide(host, slideChance);
            tm_gunStrafeRight = !tm_gunStrafeRight;

            int crouch = 0;
            try {
                crouch = TeamConfig.COMMON.gunBhopCrouchTicksOnLand.get();
            } catch (Throwable ignored) {
                crouch = 0;
            }
            if (crouch > 0) {
                // Crouch time is only extended, never cut short.
                tm_bhopCrouchTicksLeft = Math.max(tm_bhopCrouchTicksLeft, crouch);
            }
        }

        int jumpCd = 0;
        try {
            jumpCd = TeamConfig.COMMON.gunBhopJumpCooldownTicks.get();
        } catch (Throwable ignored) {
            jumpCd = 0;
        }
        jumpCd = Math.max(0, jumpCd);

        boolean justLanded = onGround && !tm_bhopLastOnGround;
        // Jumps happen only on a landing tick once the jump cooldown has reached 0. The cooldown
        // was already decremented above this tick.
        if (justLanded && tm_bhopJumpCooldownLeft <= 0) {
            tm_triggerJump(host);
            tm_bhopJumpCooldownLeft = jumpCd;
        }

        tm_bhopLastOnGround = onGround;
        // Returns true on the tick a window starts and for every tick it stays active.
        return active;
    }

    /**
     * Force bhop to start immediately.
     */
    private void tm_forceStartBhop(Mob host) {
        if (host == null) return;
        boolean enabled = false;
        try {
            enabled = TeamConfig.COMMON.gunBhopEnabled.get();
        } catch (Throwable ignored) {
        }
        if (!enabled) return;
        long now = host.m_9236_().m_46467_();
        int win = 0;
        try {
            win = TeamConfig.COMMON.gunBhopWindowTicks.get();
        } catch (Throwable ignored) {
            win = 0;
        }
        win = Math.max(1, win);
        tm_bhopUntilTick = now + win;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopLastOnGround = false;
    }

    private void tm_clearBhop(Mob host) {
        tm_bhopUntilTick = 0L;
        // Unlike a window expiring, clearing also drops the cooldown.
        tm_bhopCooldownUntilTick = 0L;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopCrouchTicksLeft = 0;
        tm_bhopLastOnGround = true;
        if (host != null) tm_setSneaking(host, false);
    }

    private void tm_setSneaking(Mob host, boolean sneaking) {
        if (host == null) return;
        try {
            if (!TM_SET_SHIFT_KEY_DOWN_TRIED) {
                TM_SET_SHIFT_KEY_DOWN_TRIED = true;
                try {
                    // If this lookup fails, the pose is set directly instead.
                    TM_SET_SHIFT_KEY_DOWN = Entity.class.getMethod("setShiftKeyDown", boolean.class);
                } catch (Throwable ignored) {
                    TM_SET_SHIFT_KEY_DOWN = null;
                }
            }
            if (TM_SET_SHIFT_KEY_DOWN != null) {
                TM_SET_SHIFT_KEY_DOWN.invoke(host, sneaking);
                return;
            }
            // Best-effort: update pose directly if method unavailable.
            try {
                host.m_20124_(sneaking ? Pose.CROUCHING : Pose.STANDING);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    private boolean tm_isOnGround(Mob host) {
        // A null host reads as grounded, but a reflection failure reads as airborne. Without the
        // field, landings are never seen and bhop never jumps.
        if (host == null) return true;
        try {
            if (!TM_ON_GROUND_FIELD_TRIED) {
                TM_ON_GROUND_FIELD_TRIED = true;
                try {
                    TM_ON_GROUND_FIELD = Entity.class.getDeclaredField("onGround");
                    TM_ON_GROUND_FIELD.setAccessible(true);
                } catch (Throwable ignored) {
                    TM_ON_GROUND_FIELD = null;
                }
            }
            if (TM_ON_GROUND_FIELD == null) return false;
            Object v = TM_ON_GROUND_FIELD.get(host);
            if (!(v instanceof Boolean b)) return false;
            return b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void tm_triggerJump(Mob host) {
        if (host == null) return;
        try {
            Object jc = host.m_21569_();
            if (jc != null) {
                if (!TM_JUMP_CONTROL_JUMP_TRIED) {
                    TM_JUMP_CONTROL_JUMP_TRIED = true;
                    try {
                        // The method is resolved from the class of the first JumpControl seen and
                        // reused for every host afterwards.
                        TM_JUMP_CONTROL_JUMP = jc.getClass().getMethod("jump");
                    } catch (Throwable ignored) {
                        TM_JUMP_CONTROL_JUMP = null;
                    }
                }
                if (TM_JUMP_CONTROL_JUMP != null) {
                    TM_JUMP_CONTROL_JUMP.invoke(jc);
                    // Bias Y velocity upward to guarantee hop height.
                    double jumpY = 0.42;
                    try {
                        try {
                            jumpY = TeamConfig.COMMON.gunBhopJumpY.get();
                        } catch (Throwable ignored) {
                            jumpY = 0.42;
                        }
                        // Negative, NaN or infinite values fall back to 0.42. Max keeps any larger
                        // upward velocity the mob already has.
                        if (!(jumpY >= 0.0) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) jumpY = 0.42;
                        Vec3 v = host.m_20184_();
                        if (v == null) v = new Vec3(0.0, 0.0, 0.0);
                        host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
                    } catch (Throwable ignored) {
                    }
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        // Fallback: directly bias Y if JumpControl is unavailable.
        try {
            Vec3 v = host.m_20184_();
            if (v == null) v = new Vec3(0.0, 0.0, 0.0);
            double jumpY = 0.42;
            try {
                jumpY = TeamConfig.COMMON.gunBhopJumpY.get();
            } catch (Throwable ignored) {
                jumpY = 0.42;
            }
            if (!(jumpY >= 0.0) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) jumpY = 0.42;
            host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
        } catch (Throwable ignored) {
        }
    }

    private double tm_getMalice(Mob host, Vec3 pos) {
        // Null input or a heatmap error reads as the worst penalty. Malice being disabled reads as
        // 0.
        if (host == null || pos == null) return Double.MAX_VALUE;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0.0;
        try {
            return MaliceHeatmap.penaltyAt(host.m_9236_(), pos);
        } catch (Throwable e) {
            return Double.MAX_VALUE;
        }
    }

    private Vec3 tm_avoidMalice(Mob host, Vec3 candidate, Vec3 threatPos) {
        if (candidate == null || host == null) return candidate;
        if (!TeamConfig.COMMON.enableMalice.get()) return candidate;

        Level lvl = host.m_9236_();
        if (lvl == null) return candidate;

        double bestPenalty = MaliceHeatmap.penaltyAt(lvl, candidate);
        // Candidates at or below 0.001 penalty are kept unchanged.
        if (bestPenalty <= 0.001) return candidate;

        Vec3 best = candidate;
        double baseAngle = 0.0;
        if (threatPos != null) {
            baseAngle = Math.atan2(candidate.f_82481_ - threatPos.f_82481_, candidate.f_82479_ - threatPos.f_82479_);
        }

        // These offsets are relative to the bearing from the threat to the candidate: 0 points
        // straight away, PI points back toward the threat, and the rest are the sides and
        // diagonals.
        double[] offsets = new double[] {
                0.0,
                Math.PI / 2.0,
                -Math.PI / 2.0,
                Math.PI,
                Math.PI / 4.0,
                -Math.PI / 4.0
        };

        // Rings at 0.75, 1.5 and 2.25 blocks, with Y unchanged. A point must beat the current best
        // by more than 0.0001, and the search stops early near zero.
        for (int step = 1; step <= 3; step++) {
            double dist = 0.75 * step;
            for (double offset : offsets) {
                double ang = baseAngle + offset;
                Vec3 test = new Vec3(
                        candidate.f_82479_ + Math.cos(ang) * dist,
                        candidate.f_82480_,
                        candidate.f_82481_ + Math.sin(ang) * dist
                );
                double pen = MaliceHeatmap.penaltyAt(lvl, test);
                if (pen + 0.0001 < bestPenalty) {
                    bestPenalty = pen;
                    best = test;
                    if (bestPenalty <= 0.0001) return best;
                }
            }
        }
        return best;
    }

    private Vec3 tm_keepDistance(Mob host, LivingEntity target, Vec3 candidate) {
        if (host == null || target == null || candidate == null) return candidate;
        Vec3 adjusted = candidate;
        try {
            double dx = target.m_20185_() - host.m_20185_();
            double dz = target.m_20189_() - host.m_20189_();
            // Distances are horizontal only.
            double curDist = Math.sqrt(dx * dx + dz * dz);
            double cdx = target.m_20185_() - adjusted.f_82479_;
            double cdz = target.m_20189_() - adjusted.f_82481_;
            double newDist = Math.sqrt(cdx * cdx + cdz * cdz);
            // A candidate closer to the target than the mob is now gets pushed outward along the
            // target-to-candidate line by the shortfall plus 0.25. For example, at 10 away with a
            // candidate at 6, it is pushed 4.25 out to 10.25. A candidate sitting on the target is
            // not moved.
            if (newDist + 0.01 < curDist) {
                double ax = adjusted.f_82479_ - target.m_20185_();
                double az = adjusted.f_82481_ - target.m_20189_();
                double al = Math.sqrt(ax * ax + az * az);
                if (al > 0.001) {
                    double push = curDist - newDist + 0.25;
                    adjusted = new Vec3(
                            adjusted.f_82479_ + (ax / al) * push,
                            adjusted.f_82480_,
                            adjusted.f_82481_ + (az / al) * push
                    );
                }
            }
        } catch (Throwable ignored) {
        }
        // The leader bias is always applied, even if the distance step threw.
        return TeamCohesionMovementPolicy.biasCombatDestinationTowardLeader(host, adjusted);
    }
}
