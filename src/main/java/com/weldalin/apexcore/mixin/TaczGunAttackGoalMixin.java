package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.ai.DetectionUtil;
import com.weldalin.apexcore.ai.FireDisciplineController;
import com.weldalin.apexcore.ai.LineOfFirePolicy;
import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CSyncSlideState;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.execution.GunShadowObservation;
import com.weldalin.apexcore.util.ITmEntityMixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.border.WorldBorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    /**
     * Cache key for field lookups: records compare by value, so the same runtime class with an
     * equal list of names reuses one cached result.
     */
    private record TmFieldLookupKey(Class<?> runtimeClass, List<String> names) {}
    /**
     * Static, so the one-time log is shared by every goal instance.
     */
    private static boolean mixinLogged = false;
    private Mob tm_cachedHostMob;
    private int tm_gunStrafeTicks = 0;
    private boolean tm_gunStrafeRight = true;
    private int tm_gunNoLosTicks = 0;
    private long tm_gunPauseUntil = 0L;
    private int tm_enemySeesMeTicks = 0;
    private boolean tm_selfVisibleToEnemy = false;
    private boolean tm_selfUnderFire = false;
    private boolean tm_ownLineOfSight = false;
    private int tm_feintTicks = 0;
    private int tm_feintPhase = 0;
    private int tm_standstillTicks = 0;
    /**
     * -1 means no stuck check has run yet.
     */
    private long tm_lastStuckCheckTick = -1L;
    /**
     * NaN marks "no previous position" until the first stuck check stores one.
     */
    private double tm_lastStuckX = Double.NaN;
    private double tm_lastStuckZ = Double.NaN;
    private int tm_stuckPosTicks = 0;
    private int tm_strafeToggleTicksLeft = 0;
    private boolean tm_suppressNavigation = false;
    private boolean tm_allowNavOnce = false;
    private int tm_sprintTicks = 0;
    private boolean tm_intentNavActive = false;
    private int tm_intentNavCooldown = 0;
    private long tm_bhopUntilTick = 0L;
    private long tm_bhopCooldownUntilTick = 0L;
    private int tm_bhopJumpCooldownLeft = 0;
    private int tm_bhopCrouchTicksLeft = 0;
    private boolean tm_bhopLastOnGround = true;
    private static Method TM_SET_SHIFT_KEY_DOWN;
    private static boolean TM_SET_SHIFT_KEY_DOWN_TRIED = false;
    private static Field TM_ON_GROUND_FIELD;
    private static boolean TM_ON_GROUND_FIELD_TRIED = false;
    private static Method TM_JUMP_CONTROL_JUMP;
    private static boolean TM_JUMP_CONTROL_JUMP_TRIED = false;
    private boolean tm_isSliding = false;
    private int tm_slideTicks = 0;
    private int tm_slideAirTicks = 0;
    private int tm_slideCooldown = 0;
    private long tm_lastAmmoCheckTick = -1L;
    private boolean tm_lastOutOfAmmo = false;
    /**
     * Each cached method is paired with one of the TM_AMMO_KIND codes below, which says how its
     * return value is read.
     */
    private static final ConcurrentHashMap<Class<?>, List<Map.Entry<Method, Integer>>> TM_AMMO_METHODS_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_RELOAD_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TmFieldLookupKey, Optional<Field>> TM_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_SET_CHARGING_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Field>> TM_MOB_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final int TM_AMMO_KIND_HAS_AMMO_BOOL = 1;
    private static final int TM_AMMO_KIND_IS_LOADED_BOOL = 2;
    private static final int TM_AMMO_KIND_GET_AMMO_INT = 3;
    private boolean tm_taczHasData = false;
    private String tm_taczGunIdStr = null;
    private String tm_taczType = null;
    private int tm_taczRpm = 0;
    private float tm_taczBoltActionTime = 0.0f;
    private float tm_taczBoltFeedTime = 0.0f;
    private long tm_taczLastRefreshTick = -1L;
    private long tm_taczLastDebugLogTick = -1L;
    private float tm_taczStrafeScale = 1.0f;
    private float tm_taczToggleIntervalScale = 1.0f;
    private float tm_taczSkirmishDurationScale = 1.0f;
    private float tm_taczBackoffScale = 1.0f;
    /**
     * Bit flags (powers of two), so several can-not-shoot reasons can be OR-ed into one int.
     */
    private static final int TM_TACZ_CANTSHOOT_RELOADING = 1;
    private static final int TM_TACZ_CANTSHOOT_BOLTING = 2;
    private static final int TM_TACZ_CANTSHOOT_DRAWING = 4;
    private static final int TM_TACZ_CANTSHOOT_COOLDOWN = 8;
    private static final int TM_TACZ_CANTSHOOT_SPRINTING = 16;
    private boolean tm_taczLastCantShoot = false;
    private long tm_taczLastCantShootLogTick = -1L;


    /**
     * Static, so the lookup result is shared by all instances; the first instance to look decides
     * the field for every later one.
     */
    private static boolean tm_taczPreferredRangeFieldInitTried = false;

    private static Field tm_taczPreferredRangeField;

    private boolean tm_taczPreferredRangeClamped = false;

    /**
     * -1 means no original preferred range is saved; restores only happen when the saved value is
     * above zero.
     */
    private double tm_taczPreferredRangeSaved = -1.0;

    private String tm_taczPreferredRangeSavedGunId = null;

    private int tm_taczBorderRangeStuckTicks = 0;

    /**
     * -1 means no distance has been recorded for the stuck-distance check yet.
     */
    private double tm_taczBorderRangeLastDist = -1.0;

    private static boolean tm_taczReflectionInitTried = false;
    private static Class<?> tm_taczIGunClass;
    private static Method tm_taczGetGunId;
    private static Method tm_taczGetCommonGunIndex;
    private static Method tm_taczIndexGetType;
    private static Method tm_taczIndexGetGunData;
    private static Method tm_taczGunDataGetRoundsPerMinute;
    private static Method tm_taczGunDataGetBoltActionTime;
    private static Method tm_taczGunDataGetBoltFeedTime;
    private static Method tm_taczSynGetReloadState;
    private static Method tm_taczSynGetIsBolting;
    private static Method tm_taczSynGetDrawCoolDown;
    private static Method tm_taczSynGetShootCoolDown;
    private static Method tm_taczSynGetSprintTime;

    // Looks up the goal's preferred-range field once, by exact name first and then by a name containing both words.
    private Field tm_getTaczPreferredRangeField() {
        // The tried flag makes a failed lookup final, so reflection runs at most once and a miss
        // keeps returning null.
        if (tm_taczPreferredRangeField != null || tm_taczPreferredRangeFieldInitTried) {
            return tm_taczPreferredRangeField;
        }
        tm_taczPreferredRangeFieldInitTried = true;
        try {
            Class<?> c = getClass();
            // getDeclaredField only sees a class's own fields, so each superclass is searched in
            // turn.
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("PreferredRange");
                    f.setAccessible(true);
                    tm_taczPreferredRangeField = f;
                    return f;
                } catch (Throwable t) {
                }
                try {
                    Field f = c.getDeclaredField("preferredRange");
                    f.setAccessible(true);
                    tm_taczPreferredRangeField = f;
                    return f;
                } catch (Throwable t) {
                }
                try {
                    for (Field f : c.getDeclaredFields()) {
                        String n = f.getName();
                        if (n == null) continue;
                        String ln = n.toLowerCase(Locale.ROOT);
                        if (!ln.contains("preferred") || !ln.contains("range")) continue;
                        Class<?> t = f.getType();
                        // A name match alone is not enough; only float, double or Number-typed
                        // fields are accepted, since the value is read and written as a number.
                        if (t == Float.TYPE || t == Double.TYPE || Number.class.isAssignableFrom(t)) {
                            f.setAccessible(true);
                            tm_taczPreferredRangeField = f;
                            return f;
                        }
                    }
                } catch (Throwable t) {
                }
                c = c.getSuperclass();
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * NaN is the "unknown" result for a null field or owner, a non-numeric value, or a failed
     * read; callers check for it.
     */
    private static double tm_getFieldAsDouble(Field f, Object self) {
        if (f == null || self == null) {
            return Double.NaN;
        }
        try {
            Object v = f.get(self);
            if (v instanceof Number n) {
                return n.doubleValue();
            }
            if (f.getType() == Float.TYPE) {
                return f.getFloat(self);
            }
            if (f.getType() == Double.TYPE) {
                return f.getDouble(self);
            }
            return Double.NaN;
        }
        catch (Throwable t) {
            return Double.NaN;
        }
    }

    private static void tm_setFieldNumber(Field f, Object self, double value) {
        if (f == null || self == null) {
            return;
        }
        // Negative, NaN and infinite values are dropped without writing, so the field never
        // receives them.
        if (value < 0.0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return;
        }
        try {
            Class<?> t = f.getType();
            if (t == Float.TYPE || t == Float.class) {
                f.set(self, (float)value);
            } else if (t == Double.TYPE || t == Double.class) {
                f.set(self, value);
            } else if (t == Integer.TYPE || t == Integer.class) {
                // Int fields are rounded, e.g. 12.6 is written as 13.
                f.set(self, (int)Math.round(value));
            } else if (Number.class.isAssignableFrom(t)) {
                f.set(self, value);
            }
        }
        catch (Throwable t) {
        }
    }

    // Largest preferred range that still lets the host back away from the target without leaving the border.
    private double tm_computeBorderPreferredRangeCap(Mob host, LivingEntity target, double dist, WorldBorder border) {
        // Positive infinity means "no cap", so the caller's clamp check never fires.
        if (host == null || target == null || border == null) {
            return Double.POSITIVE_INFINITY;
        }
        double size = border.m_61959_();
        if (size <= 0.0 || Double.isInfinite(size) || Double.isNaN(size)) {
            return Double.POSITIVE_INFINITY;
        }
        // The 0.75 inset keeps the retreat point inside the border; it is at most half the size
        // minus 0.55, so the inset bounds cannot cross, and it is zero for borders of size 4 or
        // less.
        double margin = 0.75;
        if (size <= 4.0) {
            margin = 0.0;
        } else {
            double maxMargin = Math.max(0.0, size * 0.5 - 0.55);
            if (margin > maxMargin) {
                margin = maxMargin;
            }
        }
        double minX = border.m_61955_() + margin;
        double maxX = border.m_61957_() - margin;
        double minZ = border.m_61956_() + margin;
        double maxZ = border.m_61958_() - margin;
        double hx = host.m_20185_();
        double hz = host.m_20189_();
        double tx = target.m_20185_();
        double tz = target.m_20189_();
        // Unit vector from the target toward the host, the direction the host moves when it backs
        // away.
        double ax = hx - tx;
        double az = hz - tz;
        double al = Math.sqrt(ax * ax + az * az);
        // Host and target on the same spot give no direction, so the cap is just the current
        // distance.
        if (al < 1.0E-6) {
            return dist;
        }
        double dx = ax / al;
        double dz = az / al;
        double tMax = Double.POSITIVE_INFINITY;
        if (Math.abs(dx) > 1.0E-6) {
            // Distance along the retreat direction to the inset edge on this axis, e.g. hx=10,
            // maxX=20, dx=1 gives t=10. A negative t means the host is already past that edge and
            // is ignored.
            double t = dx > 0.0 ? (maxX - hx) / dx : (minX - hx) / dx;
            if (t >= 0.0) {
                tMax = Math.min(tMax, t);
            }
        }
        if (Math.abs(dz) > 1.0E-6) {
            double t = dz > 0.0 ? (maxZ - hz) / dz : (minZ - hz) / dz;
            if (t >= 0.0) {
                tMax = Math.min(tMax, t);
            }
        }
        // If no edge lies ahead, tMax stays infinite and is reset to 0, so the cap equals the
        // current distance.
        if (!Double.isFinite(tMax) || tMax < 0.0) {
            tMax = 0.0;
        }
        double cap = dist + Math.max(0.0, tMax);
        if (cap < dist) {
            cap = dist;
        }
        // In borders of size 8 or less the range may grow by at most 0.25 past the current
        // distance.
        if (size <= 8.0) {
            double tight = dist + 0.25;
            cap = Math.min(cap, tight);
            if (cap < dist) {
                cap = dist;
            }
        }
        return cap;
    }

    private void tm_maybeClampPreferredRangeForWorldBorder(Mob host, LivingEntity target, double dist) {
        WorldBorder border;
        double size;
        Field f = tm_getTaczPreferredRangeField();
        if (f == null || host == null || target == null) {
            return;
        }
        // Hosts carrying this tag keep their preferred range unchanged.
        if (host.m_19880_().contains("tm_sudden_death")) {
            return;
        }
        if (!TeamParticipationPolicy.isSquadParticipant(host)) {
            return;
        }
        border = null;
        try {
            if (host.m_9236_() instanceof ServerLevel sl) {
                border = sl.m_6857_();
            }
        }
        catch (Throwable ignored) {
            border = null;
        }
        // With no border available, any clamp is undone: the saved range is written back and the
        // clamp state is cleared.
        if (border == null) {
            if (this.tm_taczPreferredRangeClamped && this.tm_taczPreferredRangeSaved > 0.0) {
                TaczGunAttackGoalMixin.tm_setFieldNumber(f, this, this.tm_taczPreferredRangeSaved);
            }
            this.tm_taczPreferredRangeClamped = false;
            this.tm_taczPreferredRangeSaved = -1.0;
            this.tm_taczPreferredRangeSavedGunId = null;
            return;
        }
        size = 0.0;
        try {
            size = border.m_61959_();
        }
        catch (Throwable ignored) {
            size = 0.0;
        }
        // A border this large is treated as no border at all.
        if (size >= 5.9999967E7) {
            if (this.tm_taczPreferredRangeClamped && this.tm_taczPreferredRangeSaved > 0.0) {
                TaczGunAttackGoalMixin.tm_setFieldNumber(f, this, this.tm_taczPreferredRangeSaved);
            }
            this.tm_taczPreferredRangeClamped = false;
            this.tm_taczPreferredRangeSaved = -1.0;
            this.tm_taczPreferredRangeSavedGunId = null;
            this.tm_taczBorderRangeStuckTicks = 0;
            this.tm_taczBorderRangeLastDist = -1.0;
            return;
        }
        boolean hasLos = false;
        try {
            hasLos = DetectionUtil.hasSmartLineOfSight(host, target) || LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
        }
        catch (Throwable ignored) {
            hasLos = false;
        }
        // In an arena of size 32 or less with sight of the target, a distance change under 0.15
        // counts as a stuck tick; the counter stops at 2000.
        boolean smallArena = size > 0.0 && size <= 32.0;
        if (smallArena && hasLos) {
            if (this.tm_taczBorderRangeLastDist >= 0.0 && Math.abs(dist - this.tm_taczBorderRangeLastDist) < 0.15) {
                this.tm_taczBorderRangeStuckTicks = Math.min(this.tm_taczBorderRangeStuckTicks + 1, 2000);
            } else {
                this.tm_taczBorderRangeStuckTicks = 0;
            }
            this.tm_taczBorderRangeLastDist = dist;
        } else {
            this.tm_taczBorderRangeStuckTicks = 0;
            this.tm_taczBorderRangeLastDist = -1.0;
        }
        double cur = TaczGunAttackGoalMixin.tm_getFieldAsDouble(f, this);
        // An unreadable or non-positive current range stops the method here and leaves the clamp
        // state as it is.
        if (Double.isNaN(cur) || cur <= 0.0 || Double.isInfinite(cur)) {
            return;
        }
        // Distance has not changed for a while in a small arena: pin the preferred range to the current distance.
        if (smallArena && hasLos && this.tm_taczBorderRangeStuckTicks >= 20) {
            String gunId = this.tm_taczGunIdStr;
            // The original value is saved only on the first clamp or when the gun id changes, so a
            // value that is already clamped never overwrites it; a null gun id does not trigger a
            // new save.
            if (!this.tm_taczPreferredRangeClamped || gunId != null && !gunId.equals(this.tm_taczPreferredRangeSavedGunId)) {
                this.tm_taczPreferredRangeSaved = cur;
                this.tm_taczPreferredRangeSavedGunId = gunId;
            }
            this.tm_taczPreferredRangeClamped = true;
            // Writes are skipped when the field is already within 0.05 of the distance.
            if (Math.abs(cur - dist) > 0.05) {
                TaczGunAttackGoalMixin.tm_setFieldNumber(f, this, dist);
            }
            return;
        }
        double cap = this.tm_computeBorderPreferredRangeCap(host, target, dist, border);
        // The 0.001 tolerance keeps tiny rounding differences from starting a clamp.
        boolean needClamp = cap >= 0.0 && cur > cap + 0.001;
        if (needClamp) {
            String gunId = this.tm_taczGunIdStr;
            if (!this.tm_taczPreferredRangeClamped || gunId != null && !gunId.equals(this.tm_taczPreferredRangeSavedGunId)) {
                this.tm_taczPreferredRangeSaved = cur;
                this.tm_taczPreferredRangeSavedGunId = gunId;
            }
            this.tm_taczPreferredRangeClamped = true;
            TaczGunAttackGoalMixin.tm_setFieldNumber(f, this, cap);
        } else if (this.tm_taczPreferredRangeClamped) {
            if (this.tm_taczPreferredRangeSaved > 0.0) {
                TaczGunAttackGoalMixin.tm_setFieldNumber(f, this, this.tm_taczPreferredRangeSaved);
            }
            this.tm_taczPreferredRangeClamped = false;
            this.tm_taczPreferredRangeSaved = -1.0;
            this.tm_taczPreferredRangeSavedGunId = null;
        }
    }

    /**
     * Runs at the head of the goal's tick under either listed method name; require=0 keeps loading
     * from failing if neither exists, and cancelling skips the rest of the goal's tick.
     */
    @Inject(method={"tick", "m_8037_"}, at={@At(value="HEAD")}, cancellable=true, require=0, remap=false)
    private void onTickStart(CallbackInfo ci) {
        this.logOnce();
        // Checks run in a fixed order: downed, then climb, then gap jump, then slide, then revive
        // lock and hold fire. Each stop step has its own try so that one failure does not skip the
        // others.
        try {
            Mob host = this.getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                this.tm_clearBhop(host);
                this.tm_applySprintifyBoost(host, false);
                this.tm_isSliding = false;
                if (host instanceof ITmEntityMixin mixin) {
                    mixin.tm_setVisualSliding(false);
                    // Clients are told the slide ended so they drop the visual slide state too.
                    NetworkHandler.broadcastToAll(new S2CSyncSlideState(host.m_19879_(), false));
                }
                try {
                    host.m_20282_(false);
                }
                catch (Throwable t) {
                }
                // Only a SWIMMING pose is reset; other poses are left as they are.
                if (host.m_20089_() == Pose.SWIMMING) {
                    host.m_20124_(Pose.STANDING);
                }
                try {
                    host.m_21573_().m_26573_();
                    GunShadowObservation.move(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-downed-navigation-stop");
                }
                catch (Throwable t) {
                }
                try {
                    host.m_21561_(false);
                    GunShadowObservation.cleanup(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-downed-aggressive-clear");
                }
                catch (Throwable t) {
                }
                try {
                    host.m_6710_(null);
                    GunShadowObservation.target(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-downed-target-clear");
                }
                catch (Throwable t) {
                }
                try {
                    if (host.m_6117_()) {
                        host.m_5810_();
                        GunShadowObservation.cleanup(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-downed-item-use-stop");
                    }
                }
                catch (Throwable t) {
                }
                try {
                    // Cancelling stops the goal's own tick from moving, targeting or firing for
                    // the downed host.
                    ci.cancel();
                }
                catch (Throwable t) {
                }
                return;
            }
        }
        catch (Throwable throwable) {
        }
        try {
            Mob host = this.getHostMob();
            boolean isClimbing = host != null && StrategicClimbManager.isClimbRequested(host);
            if (isClimbing) {
                this.tm_clearBhop(host);
                // Navigation suppression is lifted before the tick is cancelled for a requested
                // climb, and the same is done for a gap jump below.
                this.tm_suppressNavigation = false;
                try {
                    if (host != null && host.m_6117_()) {
                        host.m_5810_();
                        GunShadowObservation.cleanup(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-climb-item-use-stop");
                    }
                }
                catch (Throwable t) {
                }
                try {
                    ci.cancel();
                }
                catch (Throwable t) {
                }
                return;
            }
        }
        catch (Throwable throwable) {
        }
        try {
            Mob host = this.getHostMob();
            boolean isJumping = host != null && GapJumpManager.isJumpRequested(host);
            if (isJumping) {
                this.tm_clearBhop(host);
                this.tm_suppressNavigation = false;
                try {
                    if (host != null && host.m_6117_()) {
                        host.m_5810_();
                        GunShadowObservation.cleanup(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-jump-item-use-stop");
                    }
                }
                catch (Throwable t) {
                }
                try {
                    ci.cancel();
                }
                catch (Throwable t) {
                }
                return;
            }
        }
        catch (Throwable throwable) {
        }
        try {
            // The slide advances only on ticks that were not cancelled above; it still runs on
            // revive-lock and hold-fire ticks.
            this.tm_tickSlide(this.getHostMob());
        }
        catch (Throwable t) {
        }
        try {
            Mob host = this.getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                this.tm_clearBhop(host);
                this.tm_applySprintifyBoost(host, false);
                try {
                    host.m_21573_().m_26573_();
                    GunShadowObservation.move(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-revive-navigation-stop");
                }
                catch (Throwable t) {
                }
                try {
                    host.m_21561_(false);
                    GunShadowObservation.cleanup(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-revive-aggressive-clear");
                }
                catch (Throwable t) {
                }
                try {
                    host.m_6710_(null);
                    GunShadowObservation.target(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-revive-target-clear");
                }
                catch (Throwable t) {
                }
                try {
                    if (host.m_6117_()) {
                        host.m_5810_();
                        GunShadowObservation.cleanup(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-revive-item-use-stop");
                    }
                }
                catch (Throwable t) {
                }
                try {
                    ci.cancel();
                }
                catch (Throwable t) {
                }
                return;
            }
            // Hold fire only cancels the tick, leaving target, navigation and aggression in place,
            // unlike the revive lock.
            if (host != null && FireDisciplineController.applyHoldFire(host)) {
                try {
                    ci.cancel();
                }
                catch (Throwable t) {
                }
                return;
            }
        }
        catch (Throwable throwable) {
        }
        // Reached only when no branch above cancelled the tick.
        this.forceGunAttackForSuppressionTarget();
        this.applyGunTactics();
    }

}
