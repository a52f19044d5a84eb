package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.DetectionUtil;
import com.weldalin.apexcore.ai.LineOfFirePolicy;
import com.weldalin.apexcore.config.TeamConfig;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/*
 * Adds gun-aware tactical tuning and navigation handling to a TACZ gun attack goal.
 */
@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {

    /**
     * A NaN input fails both comparisons and is returned unchanged.
     */
    private static double tm_clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private boolean tm_taczHasData = false;
    private String tm_taczGunIdStr = null;
    private String tm_taczType = null;
    private int tm_taczRpm = 0;
    private float tm_taczBoltActionTime = 0f;
    private float tm_taczBoltFeedTime = 0f;
    private long tm_taczLastRefreshTick = -1L;
    private long tm_taczLastDebugLogTick = -1L;

    private float tm_taczStrafeScale = 1.0f;
    private float tm_taczToggleIntervalScale = 1.0f;
    private float tm_taczSkirmishDurationScale = 1.0f;
    private float tm_taczBackoffScale = 1.0f;

    private boolean tm_taczLastCantShoot = false;
    private long tm_taczLastCantShootLogTick = -1L;

    /**
     * Static, so the reflection cache is shared by every goal instance. The fields above are per
     * goal.
     */
    private static boolean tm_taczReflectionInitTried = false;
    private static Class<?> tm_taczIGunClass;
    private static java.lang.reflect.Method tm_taczGetGunId;
    private static java.lang.reflect.Method tm_taczGetCommonGunIndex;
    private static java.lang.reflect.Method tm_taczIndexGetType;
    private static java.lang.reflect.Method tm_taczIndexGetGunData;
    private static java.lang.reflect.Method tm_taczGunDataGetRoundsPerMinute;
    private static java.lang.reflect.Method tm_taczGunDataGetBoltActionTime;
    private static java.lang.reflect.Method tm_taczGunDataGetBoltFeedTime;

    // Synced-state getters looked up on the host entity; any that are missing stay null and are skipped.
    private static java.lang.reflect.Method tm_taczSynGetReloadState;
    private static java.lang.reflect.Method tm_taczSynGetIsBolting;
    private static java.lang.reflect.Method tm_taczSynGetDrawCoolDown;
    private static java.lang.reflect.Method tm_taczSynGetShootCoolDown;
    private static java.lang.reflect.Method tm_taczSynGetSprintTime;

    /**
     * Lookups run against the class of the first host passed in and are shared by every goal.
     * Until the four required getters are found, each call retries the missing ones; sprint time
     * is optional. Returns true if any getter was found.
     */
    private static boolean tm_initTaczSyncedStateReflection(Mob host) {
        if (tm_taczSynGetReloadState != null && tm_taczSynGetIsBolting != null && tm_taczSynGetDrawCoolDown != null && tm_taczSynGetShootCoolDown != null) {
            return true;
        }
        if (host == null) return false;
        try {
            if (tm_taczSynGetReloadState == null) {
                tm_taczSynGetReloadState = host.getClass().getMethod("getSynReloadState");
            }
        } catch (Throwable ignored) {
        }
        try {
            if (tm_taczSynGetIsBolting == null) {
                tm_taczSynGetIsBolting = host.getClass().getMethod("getSynIsBolting");
            }
        } catch (Throwable ignored) {
        }
        try {
            if (tm_taczSynGetDrawCoolDown == null) {
                tm_taczSynGetDrawCoolDown = host.getClass().getMethod("getSynDrawCoolDown");
            }
        } catch (Throwable ignored) {
        }
        try {
            if (tm_taczSynGetShootCoolDown == null) {
                tm_taczSynGetShootCoolDown = host.getClass().getMethod("getSynShootCoolDown");
            }
        } catch (Throwable ignored) {
        }
        try {
            if (tm_taczSynGetSprintTime == null) {
                tm_taczSynGetSprintTime = host.getClass().getMethod("getSynSprintTime");
            }
        } catch (Throwable ignored) {
        }

        return tm_taczSynGetReloadState != null
                || tm_taczSynGetIsBolting != null
                || tm_taczSynGetDrawCoolDown != null
                || tm_taczSynGetShootCoolDown != null
                || tm_taczSynGetSprintTime != null;
    }

    /**
     * Bits: 0x01 reloading, 0x02 bolting, 0x04 drawing, 0x08 shoot cooldown, 0x10 sprinting. 0
     * means nothing blocks firing, or no getters could be found.
     */
    private int tm_getTaczCantShootMask(Mob host) {
        if (host == null) return 0;
        if (!tm_initTaczSyncedStateReflection(host)) return 0;
        int mask = 0;

        try {
            if (tm_taczSynGetReloadState != null) {
                Object reloadState = tm_taczSynGetReloadState.invoke(host);
                if (reloadState != null) {
                    // ReloadState has getStateType() -> State#isReloading()
                    try {
                        java.lang.reflect.Method getStateType = reloadState.getClass().getMethod("getStateType");
                        Object st = getStateType.invoke(reloadState);
                        if (st != null) {
                            try {
                                java.lang.reflect.Method isReloading = st.getClass().getMethod("isReloading");
                                Object v = isReloading.invoke(st);
                                if (v instanceof Boolean b && b) {
                                    mask |= 0x01;
                                }
                            } catch (Throwable ignored) {
                                // Fallback: treat non-NOT_RELOADING as reloading
                                String n = st.toString();
                                // Falls back to the state's name: anything other than
                                // NOT_RELOADING counts as reloading.
                                if (n != null && !n.contains("NOT_RELOADING")) mask |= 0x01;
                            }
                        }
                    } catch (Throwable ignored) {
                        // Fallback: if we can see a ReloadState object, and it's NOT_RELOADING, then not reloading.
                        // If there's some other state, assume true.
                        String n = reloadState.toString();
                        if (n != null && !n.contains("NOT_RELOADING")) mask |= 0x01;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            if (tm_taczSynGetIsBolting != null) {
                Object v = tm_taczSynGetIsBolting.invoke(host);
                if (v instanceof Boolean b && b) mask |= 0x02;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (tm_taczSynGetDrawCoolDown != null) {
                Object v = tm_taczSynGetDrawCoolDown.invoke(host);
                // Any non-zero value counts, negative included, while shoot cooldown below needs a
                // positive value.
                if (v instanceof Number n && n.longValue() != 0L) mask |= 0x04;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (tm_taczSynGetShootCoolDown != null) {
                Object v = tm_taczSynGetShootCoolDown.invoke(host);
                if (v instanceof Number n && n.longValue() > 0L) mask |= 0x08;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (tm_taczSynGetSprintTime != null) {
                Object v = tm_taczSynGetSprintTime.invoke(host);
                if (v instanceof Number n && n.floatValue() > 0f) mask |= 0x10;
            }
        } catch (Throwable ignored) {
        }

        return mask;
    }

    /**
     * Logs each change between can and cannot shoot. While still unable to shoot, it repeats at
     * most once per interval. A return to shooting is logged once.
     */
    private void tm_maybeLogTaczCantShoot(Mob host, int cantShootMask) {
        try {
            if (host == null) return;
            if (!(boolean) TeamConfig.COMMON.debug.get()) return;
            int interval = TeamConfig.COMMON.taczGunTacticsDebugLogIntervalTicks.get();
            if (interval <= 0) return;
            boolean cantShoot = (cantShootMask != 0);
            long now = host.m_9236_().m_46467_();
            boolean changed = (cantShoot != tm_taczLastCantShoot);
            if (!changed) {
                if (!cantShoot) return;
                if (tm_taczLastCantShootLogTick >= 0 && (now - tm_taczLastCantShootLogTick) < interval) return;
            }
            tm_taczLastCantShoot = cantShoot;
            tm_taczLastCantShootLogTick = now;

            StringBuilder sb = new StringBuilder();
            if ((cantShootMask & 0x01) != 0) sb.append("reloading,");
            if ((cantShootMask & 0x02) != 0) sb.append("bolting,");
            if ((cantShootMask & 0x04) != 0) sb.append("drawing,");
            if ((cantShootMask & 0x08) != 0) sb.append("cooldown,");
            if ((cantShootMask & 0x10) != 0) sb.append("sprinting,");
            // Drops the trailing comma: mask 0x05 gives "reloading,drawing".
            String reasons = (sb.length() > 0) ? sb.substring(0, sb.length() - 1) : "";

            if ((boolean) TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[TaczGunTactics] {} cantShoot={} reasons={}", host.m_7755_().getString(), cantShoot, reasons);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Non-positive base gives 0. Zero, negative, NaN or infinite scale is treated as 1. The result
     * is rounded and capped at 6000 ticks, so base 100 with scale 1.375 gives 138.
     */
    private int tm_scaleDurationTicks(int base, float scale) {
        try {
            if (base <= 0) return 0;
            if (!(scale > 0.0f) || Float.isNaN(scale) || Float.isInfinite(scale)) scale = 1.0f;
            int scaled = (int) Math.round((double) base * (double) scale);
            if (scaled < 0) scaled = 0;
            if (scaled > 6000) scaled = 6000;
            return scaled;
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * The gun id and refresh tick are left as they are, so the refresh throttle still applies
     * after a reset.
     */
    private void tm_resetTaczGunTuning() {
        tm_taczHasData = false;
        tm_taczStrafeScale = 1.0f;
        tm_taczToggleIntervalScale = 1.0f;
        tm_taczSkirmishDurationScale = 1.0f;
        tm_taczBackoffScale = 1.0f;
    }

    /**
     * Tried only once for all goals. A failure is permanent, and later calls report success only
     * if all three lookups succeeded.
     */
    private static boolean tm_initTaczReflection() {
        if (tm_taczReflectionInitTried) {
            return (tm_taczIGunClass != null && tm_taczGetGunId != null && tm_taczGetCommonGunIndex != null);
        }
        tm_taczReflectionInitTried = true;
        try {
            tm_taczIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            tm_taczGetGunId = tm_taczIGunClass.getMethod("getGunId", net.minecraft.world.item.ItemStack.class);

            Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
            tm_taczGetCommonGunIndex = timelessApi.getMethod("getCommonGunIndex", net.minecraft.resources.ResourceLocation.class);
            return true;
        } catch (Throwable ignored) {
            tm_taczIGunClass = null;
            tm_taczGetGunId = null;
            tm_taczGetCommonGunIndex = null;
            return false;
        }
    }

    private void tm_updateTaczGunTuning(net.minecraft.world.entity.Mob host) {
        if (host == null) {
            tm_resetTaczGunTuning();
            return;
        }

        if (!(boolean) TeamConfig.COMMON.taczGunTacticsEnabled.get()) {
            tm_resetTaczGunTuning();
            return;
        }

        if (!tm_initTaczReflection()) {
            tm_resetTaczGunTuning();
            return;
        }

        // If the world time cannot be read, now stays 0.
        long now = 0L;
        try {
            now = host.m_9236_().m_46467_();
        } catch (Throwable ignored) {
        }

        int refresh = 40;
        try {
            refresh = TeamConfig.COMMON.taczGunTacticsRefreshIntervalTicks.get();
        } catch (Throwable ignored) {
        }
        // With a floor of 1, a refresh interval of 1 skips only a repeat within the same tick.
        if (refresh < 1) refresh = 1;

        try {
            net.minecraft.world.item.ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) {
                tm_resetTaczGunTuning();
                return;
            }

            Object item = stack.m_41720_();
            if (item == null || !tm_taczIGunClass.isInstance(item)) {
                tm_resetTaczGunTuning();
                return;
            }

            Object gunIdObj = tm_taczGetGunId.invoke(item, stack);
            if (!(gunIdObj instanceof net.minecraft.resources.ResourceLocation gunId)) {
                tm_resetTaczGunTuning();
                return;
            }

            String gunIdStr = gunId.toString();

            // Same gun within the refresh window keeps the previous tuning. Switching guns
            // refreshes at once.
            if (gunIdStr.equals(tm_taczGunIdStr) && tm_taczLastRefreshTick >= 0 && (now - tm_taczLastRefreshTick) < refresh) {
                return;
            }

            // Gun id and tick are stored before the index lookup, so a failed lookup is throttled
            // as well. A gun without usable data stays reset until the refresh interval passes.
            tm_taczGunIdStr = gunIdStr;
            tm_taczLastRefreshTick = now;

            Object optObj = tm_taczGetCommonGunIndex.invoke(null, gunId);
            if (!(optObj instanceof java.util.Optional<?> opt) || opt.isEmpty()) {
                tm_resetTaczGunTuning();
                return;
            }

            Object index = opt.get();
            if (index == null) {
                tm_resetTaczGunTuning();
                return;
            }

            // These handles are looked up from the first index and gun-data objects seen and
            // reused for every later gun. A call that throws falls to the outer catch and resets.
            if (tm_taczIndexGetType == null) {
                tm_taczIndexGetType = index.getClass().getMethod("getType");
            }
            if (tm_taczIndexGetGunData == null) {
                tm_taczIndexGetGunData = index.getClass().getMethod("getGunData");
            }

            Object typeObj = tm_taczIndexGetType.invoke(index);
            // Lowercased with Locale.ROOT so the result does not depend on the default locale. A
            // non-String or empty type resets.
            String type = (typeObj instanceof String s) ? s.toLowerCase(java.util.Locale.ROOT) : null;

            Object gunData = tm_taczIndexGetGunData.invoke(index);
            if (gunData == null || type == null || type.isEmpty()) {
                tm_resetTaczGunTuning();
                return;
            }

            if (tm_taczGunDataGetRoundsPerMinute == null) {
                tm_taczGunDataGetRoundsPerMinute = gunData.getClass().getMethod("getRoundsPerMinute");
            }
            if (tm_taczGunDataGetBoltActionTime == null) {
                tm_taczGunDataGetBoltActionTime = gunData.getClass().getMethod("getBoltActionTime");
            }
            if (tm_taczGunDataGetBoltFeedTime == null) {
                tm_taczGunDataGetBoltFeedTime = gunData.getClass().getMethod("getBoltFeedTime");
            }

            int rpm = 0;
            try {
                Object rpmObj = tm_taczGunDataGetRoundsPerMinute.invoke(gunData);
                if (rpmObj instanceof Integer i) rpm = i;
                if (rpmObj instanceof Number n) rpm = n.intValue();
            } catch (Throwable ignored) {
            }

            float boltAction = 0.0f;
            float boltFeed = 0.0f;
            try {
                Object ba = tm_taczGunDataGetBoltActionTime.invoke(gunData);
                if (ba instanceof Number n) boltAction = n.floatValue();
            } catch (Throwable ignored) {
            }
            try {
                Object bf = tm_taczGunDataGetBoltFeedTime.invoke(gunData);
                if (bf instanceof Number n) boltFeed = n.floatValue();
            } catch (Throwable ignored) {
            }

            tm_taczType = type;
            tm_taczRpm = rpm;
            tm_taczBoltActionTime = boltAction;
            tm_taczBoltFeedTime = boltFeed;
            // Only a positive RPM counts as usable data. A zero RPM from a failed or missing read
            // resets the tuning.
            tm_taczHasData = tm_taczRpm > 0;

            if (!tm_taczHasData) {
                tm_resetTaczGunTuning();
                return;
            }

            int rpmMin = TeamConfig.COMMON.taczGunTacticsRpmMin.get();
            int rpmMax = TeamConfig.COMMON.taczGunTacticsRpmMax.get();
            if (rpmMax <= rpmMin) {
                tm_resetTaczGunTuning();
                return;
            }

            double norm;
            // Maps RPM into 0..1 across the configured range. With min 60 and max 900, 480 RPM
            // gives (480 - 60) / 840 = 0.5. The check above rejects rpmMax <= rpmMin, which would
            // divide by zero or flip the scale.
            norm = ((double) tm_taczRpm - (double) rpmMin) / (rpmMax - rpmMin);
            if (norm < 0.0) norm = 0.0;
            if (norm > 1.0) norm = 1.0;

            double strafeMin = TeamConfig.COMMON.taczGunTacticsStrafeScaleMin.get();
            double strafeMax = TeamConfig.COMMON.taczGunTacticsStrafeScaleMax.get();

            double toggleSlow = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleSlow.get();
            double toggleFast = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleFast.get();

            double skirmishSlow = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleSlow.get();
            double skirmishFast = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleFast.get();

            // Linear blend: norm 0 (slowest fire) gives the min/slow setting, norm 1 gives the
            // max/fast setting.
            double strafeScale = strafeMin + (strafeMax - strafeMin) * norm;
            double toggleScale = toggleSlow + (toggleFast - toggleSlow) * norm;
            double skirmishScale = skirmishSlow + (skirmishFast - skirmishSlow) * norm;

            // Treat long bolt cycles as slower fire.
            double boltSeconds = 0.0;
            if (boltAction > 0.0f) boltSeconds += (double) boltAction;
            if (boltFeed > 0.0f) boltSeconds += (double) boltFeed;
            // A bolt cycle of 1.2 s or more counts as fully slow; negative parts are ignored. For
            // action 0.5 plus feed 0.4, boltNorm is 0.75. Strafe is then multiplied by 0.8125,
            // toggle by 1.375 and skirmish by 1.225.
            double boltNorm = boltSeconds / 1.2;
            if (boltNorm < 0.0) boltNorm = 0.0;
            if (boltNorm > 1.0) boltNorm = 1.0;

            if (boltNorm > 0.0) {
                strafeScale *= (1.0 - 0.25 * boltNorm);
                // Longer bolt cycles lengthen the toggle interval and skirmish duration.
                toggleScale *= (1.0 + 0.5 * boltNorm);
                skirmishScale *= (1.0 + 0.3 * boltNorm);
            }

            // The final scales are bounded to 0..3 for strafe and 0..5 for the others, whatever
            // the config yields.
            tm_taczStrafeScale = (float) tm_clamp(strafeScale, 0.0, 3.0);
            tm_taczToggleIntervalScale = (float) tm_clamp(toggleScale, 0.0, 5.0);
            tm_taczSkirmishDurationScale = (float) tm_clamp(skirmishScale, 0.0, 5.0);
        } catch (Throwable ignored) {
            tm_resetTaczGunTuning();
        }
    }

    /**
     * Throttled by its own tick stamp, separate from the cannot-shoot log.
     */
    private void tm_maybeLogTaczTuning(net.minecraft.world.entity.Mob host, double dist, double detectionRange, double desiredMin, double desiredMax) {
        try {
            if (!(boolean) TeamConfig.COMMON.debug.get()) return;
            int interval = TeamConfig.COMMON.taczGunTacticsDebugLogIntervalTicks.get();
            if (interval <= 0) return;

            long now = host.m_9236_().m_46467_();
            if (tm_taczLastDebugLogTick >= 0 && (now - tm_taczLastDebugLogTick) < interval) return;

            tm_taczLastDebugLogTick = now;
            ApexCoreMod.LOGGER.info(
                    "[TaczGunTactics] {} gun={} type={} rpm={} bolt=({}, {}) strafeScale={} toggleScale={} skirmishScale={} detRange={} desired=[{},{}] dist={}",
                    host.m_7755_().getString(),
                    tm_taczGunIdStr,
                    tm_taczType,
                    tm_taczRpm,
                    tm_taczBoltActionTime,
                    tm_taczBoltFeedTime,
                    tm_taczStrafeScale,
                    tm_taczToggleIntervalScale,
                    tm_taczSkirmishDurationScale,
                    detectionRange,
                    desiredMin,
                    desiredMax,
                    dist
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replaces the navigation stop inside the goal's tick; require = 0 lets the mixin load even if
     * no such call is found. The stop still happens inside the attack radius, or when the target
     * is gone, dead or beyond the extended range, and on any exception. Navigation is kept only
     * for a live target that is in sight and within range.
     */
    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26573_()V"), remap = false, require = 0)
    private void tm_preventForcedStop(PathNavigation navigation) {
        try {
            Mob host = getHostMob();
            if (host != null) {
                LivingEntity target = host.m_5448_();
                if (target != null && target.m_6084_()) {
                    try {
                        double distSqr = host.m_20280_(target);
                        Field fRad = tm_findCachedField("attackRadiusSqr");
                        if (fRad != null) {
                            double radiusSqr = 0.0;
                            Object v = fRad.get(this);
                            if (v instanceof Float f) radiusSqr = f.doubleValue();
                            else if (v instanceof Double d) radiusSqr = d;
                            // Both sides are squared distances, with 0.001 of slack at the edge. A
                            // non-positive radius, or one that is neither Float nor Double, skips
                            // this early stop.
                            if (radiusSqr > 0.0 && distSqr <= (radiusSqr + 0.001)) {
                                navigation.m_26573_();
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Breakable glass in the direct line of fire counts as line of sight here.
                    boolean hasLos = DetectionUtil. hasSmartLineOfSight(host, target)
                            || LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
                    // Recomputed because the earlier distSqr exists only inside the try block
                    // above.
                    double distSqr = host.m_20280_(target);

                    double detectionRange = DetectionUtil.getDetectionRange(host, target);

                    // Logged on every call while debug is on, with no interval.
                    if ((boolean) TeamConfig.COMMON.debug.get()) {
                        ApexCoreMod.LOGGER.info("[TaczGunAttackGoalMixin] {} range: {}", host.m_7755_().getString(), detectionRange);
                    }

                    if (detectionRange > 0.0) {
                        // The buffer is at least 4 blocks or 15% of the range. Range 20 gives
                        // max(4, 3) = 4, so keep moving up to 24 blocks (distSqr <= 576). Range 40
                        // gives a buffer of 6, so up to 46 blocks.
                        double buffer = Math.max(4.0, detectionRange * 0.15);
                        double max = detectionRange + buffer;
                        if (hasLos && distSqr <= (max * max)) {
                            return;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        navigation.m_26573_();
    }

    private void tm_stopNavigation(Mob host) {
        try {
            PathNavigation nav = host.m_21573_();
            if (nav != null) nav.m_26573_();
        } catch (Throwable ignored) {}
    }

    /**
     * True if the host's own check passes, or if the block at its position or the one below holds
     * the tagged fluid. Errors count as false.
     */
    private boolean tm_isInOrAboveWater(Mob host) {
        if (host == null) return false;
        try {
            if (host.m_20072_()) return true;
        } catch (Throwable e) {
        }
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = host.m_20183_();
            if (lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_)) return true;
            if (lvl.m_6425_(bp.m_7495_()).m_205070_(FluidTags.f_13131_)) return true;
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean tm_isWaterAt(Mob host, Vec3 pos) {
        if (host == null || pos == null) return false;
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) return false;
            // Only the single block containing pos is checked.
            BlockPos bp = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            return lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_);
        } catch (Throwable e) {
            return false;
        }
    }
}
