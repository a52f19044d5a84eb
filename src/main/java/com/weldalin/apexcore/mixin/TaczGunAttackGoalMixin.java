/*
 * Adds squad gun tactics to a gun-attack goal: movement, cover, skirmish points, slides, bunny
 * hops, range tuning and border handling, layered over the goal's own tick. The HEAD hook on tick
 * runs guards in a fixed order: downed, climbing, gap jump, slide tick, reviving and hold fire.
 * The first three and the last two can cancel the rest of the tick; otherwise it forces
 * suppression targets and then runs applyGunTactics. applyGunTactics sets tm_suppressNavigation
 * and tm_allowNavOnce, and the Redirect hooks on the goal's own navigation calls read those flags,
 * so the goal's pathing is muted while this code drives movement directly. Per-goal state lives in
 * instance fields, skirmish and cover points persist in the host's persistent data tag under
 * TM_Gun* keys, and reflective handles are cached in static fields shared by every goal instance.
 */
package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.CombatMovementHelper;
import com.weldalin.apexcore.ai.CoverFinder;
import com.weldalin.apexcore.ai.DetectionUtil;
import com.weldalin.apexcore.ai.FireDisciplineController;
import com.weldalin.apexcore.ai.GunnerCombatPostureController;
import com.weldalin.apexcore.ai.GunnerCombatPosturePlanner;
import com.weldalin.apexcore.ai.IntentNavigator;
import com.weldalin.apexcore.ai.IntentPathFollower;
import com.weldalin.apexcore.ai.LineOfFirePolicy;
import com.weldalin.apexcore.ai.MacroPathPlanner;
import com.weldalin.apexcore.ai.MaliceHeatmap;
import com.weldalin.apexcore.ai.NavLimiter;
import com.weldalin.apexcore.ai.OffscreenAiUtil;
import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.compat.SprintifyCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexTacticalState;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CSyncSlideState;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamCohesionMovementPolicy;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.execution.GunShadowObservation;
import com.weldalin.apexcore.util.ITmEntityMixin;
import com.weldalin.apexcore.util.PredictiveAimingUtil;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 当存在 TACZ 且使用 PG 内置枪械攻击时，在 PG 的 TaczGunAttackGoal 上复用团队火枪战术。
 */
/*
 * Adds gun-aware tactical tuning and navigation handling to a TACZ gun attack goal.
 */
/**
 * TaczGunAttackGoalMixin
 * 为 TaczGunAttackGoal 增加战术滑铲、弹药检查与导航节流。
 */
@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    /**
     * Cache key for field lookups: the runtime goal class plus the ordered list of candidate
     * names. Because record equality compares both parts, a lookup of ("seeTime", "seeTimeTicks")
     * and one of ("seeTime") on the same class are cached as separate entries.
     */
    private record TmFieldLookupKey(Class<?> runtimeClass, List<String> names) {}
    /**
     * Static, so it is shared by every goal instance; logOnce sets it on the first call, and the
     * debug message can be printed at most once for the whole process.
     */
    private static boolean mixinLogged = false;
    // --- 数据字段 ---
    private Mob tm_cachedHostMob;
    /**
     * Counts calls to tm_applyFeintStrafe since the last reset; it returns to 0 when that method
     * finds no detection range and no rush-type order. A value of 1 triggers a slide roll, and
     * multiples of 5 trigger a smaller slide roll while grounded.
     */
    private int tm_gunStrafeTicks = 0;
    /**
     * Side of the sideways component in tm_applyFeintStrafe and in cover offsets. Cortex strafe
     * decisions, pincer flank, close-combat peek flags, feint juke, the periodic toggle and
     * bunny-hop landings all write it.
     */
    private boolean tm_gunStrafeRight = true;
    /**
     * Consecutive applyGunTactics passes without smart line of sight or breakable-glass fire;
     * reset to 0 when sight returns or when glass priming succeeds. It is compared against
     * intentNavLosThresholdTicks to start IntentNav and against gunNoLosThresholdTicks to start
     * skirmishing and cover search.
     */
    private int tm_gunNoLosTicks = 0;
    private long tm_gunPauseUntil = 0L;
    /**
     * Consecutive passes in which the target is judged able to see the host; reset to 0 on the
     * first pass where it cannot, and compared with gunEnemySeesMeThresholdTicks.
     */
    private int tm_enemySeesMeTicks = 0;
    /**
     * Snapshots written by applyGunTactics once it gets past the rush, stuck-escape and chase
     * branches: whether the target sees the host, whether the host counts as under fire, and
     * whether the host has its own line of sight.
     */
    private boolean tm_selfVisibleToEnemy = false;
    private boolean tm_selfUnderFire = false;
    private boolean tm_ownLineOfSight = false;
    // Simple feint state for unpredictable, non-linear movement
    private int tm_feintTicks = 0;
    /**
     * Works with tm_feintTicks as a two-phase timer: when the countdown reaches 0 the phase flips,
     * and a fresh countdown is drawn from the soft or hard tick range in config.
     */
    private int tm_feintPhase = 0; // 0=soft, 1=hard
    // Standstill/step recovery
    private int tm_standstillTicks = 0;
    private long tm_lastStuckCheckTick = -1L;
    private double tm_lastStuckX = Double.NaN;
    private double tm_lastStuckZ = Double.NaN;
    // 地图边缘卡位检测：用于驱动“边缘解卡/更强绕行”
    private int tm_stuckPosTicks = 0;
    // Strafe toggle timer to randomize direction occasionally
    private int tm_strafeToggleTicksLeft = 0;
    // Flag used to suppress our navigation call after emergency step nudges / small boosts
    // so navigation does not override the applied velocity.
    private boolean tm_suppressNavigation = false;
    // One-tick allowance to permit a single navigation call after the suppression is lifted.
    private boolean tm_allowNavOnce = false;
    /**
     * Number of consecutive boost-on calls passed to SprintifyCompat.applyBoost; any boost-off
     * call, disabled integration or missing Sprintify resets it to 0.
     */
    private int tm_sprintTicks = 0;
    // IntentNav state (系统级越野导航) - per-goal instance
    private boolean tm_intentNavActive = false;
    /**
     * Ticks that must pass before another IntentNav path may start; set to intentCooldownTicks
     * after success and 20 more after failure, then counted down once per pass.
     */
    private int tm_intentNavCooldown = 0;
    /** Bunny-hop state. */
    private long tm_bhopUntilTick = 0L;
    /**
     * Tick before which no new random bunny-hop window may start; tm_tickBhop sets it when a
     * window ends, and tm_forceStartBhop ignores it.
     */
    private long tm_bhopCooldownUntilTick = 0L;
    /**
     * Ticks left before the next landing may trigger a hop, reloaded from gunBhopJumpCooldownTicks
     * after each hop.
     */
    private int tm_bhopJumpCooldownLeft = 0;
    /**
     * Remaining ticks of forced crouch after a landing; tm_tickBhop crouches while this is
     * positive and uncrouches once it reaches 0.
     */
    private int tm_bhopCrouchTicksLeft = 0;
    /**
     * Ground state seen on the previous bunny-hop tick; a false-to-true change is treated as a
     * landing. Starting a window sets it to false, so the first ground contact counts as a landing
     * and triggers a hop.
     */
    private boolean tm_bhopLastOnGround = true;
    /**
     * Reflective setter found on Entity at first use; the TRIED flag stops repeated lookups, and a
     * null handle makes tm_setSneaking fall back to setting the pose.
     */
    private static Method TM_SET_SHIFT_KEY_DOWN;
    private static boolean TM_SET_SHIFT_KEY_DOWN_TRIED = false;
    /**
     * Reflective access to a declared ground-state field on Entity, looked up once; when it is
     * missing, tm_isOnGround reports false.
     */
    private static Field TM_ON_GROUND_FIELD;
    private static boolean TM_ON_GROUND_FIELD_TRIED = false;
    /**
     * Jump method looked up on the class of the first jump-control object seen; later hosts reuse
     * the same handle.
     */
    private static Method TM_JUMP_CONTROL_JUMP;
    private static boolean TM_JUMP_CONTROL_JUMP_TRIED = false;
    // Sliding
    // Sliding state; while set, strafing leaves movement alone.
    private boolean tm_isSliding = false;
    /**
     * Slide ticks remaining; tm_tickSlide counts it down, and the elapsed time is configured
     * duration minus this value.
     */
    private int tm_slideTicks = 0;
    /**
     * Consecutive sliding ticks spent airborne and out of water; the slide ends once this exceeds
     * the configured duration.
     */
    private int tm_slideAirTicks = 0;
    /**
     * Ticks before another slide may start; tm_tickSlide decrements it each goal tick whether or
     * not a slide is running.
     */
    private int tm_slideCooldown = 0;
    /**
     * Memo of the ammo check keyed by world game time, so repeated tm_isOutOfAmmo calls within one
     * tick reuse the stored answer instead of reflecting again.
     */
    private long tm_lastAmmoCheckTick = -1L;
    private boolean tm_lastOutOfAmmo = false;
    /**
     * Each cached method is paired with one of the TM_AMMO_KIND codes below, which says how its
     * return value is read.
     */
    // --- 反射查找缓存 ---
    private static final ConcurrentHashMap<Class<?>, List<Map.Entry<Method, Integer>>> TM_AMMO_METHODS_CACHE = new ConcurrentHashMap<>();
    /**
     * Reflection caches keyed by runtime class. Misses are stored as Optional.empty, so a class
     * without the member is not searched again; ConcurrentHashMap.computeIfAbsent runs the search
     * at most once per key.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_RELOAD_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TmFieldLookupKey, Optional<Field>> TM_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_SET_CHARGING_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Field>> TM_MOB_FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Kind codes stored beside each ammo method: 1 and 2 mean a boolean where true means ammo is
     * present, and 3 means an int count where 0 or less means empty.
     */
    private static final int TM_AMMO_KIND_HAS_AMMO_BOOL = 1;
    private static final int TM_AMMO_KIND_IS_LOADED_BOOL = 2;
    private static final int TM_AMMO_KIND_GET_AMMO_INT = 3;
    // TACZ 持枪者战术分级（按枪型调节技能强度）
    // TACZ gun definition data (primary weapon)
    private boolean tm_taczHasData = false;
    /**
     * Registry id of the held gun as a string; compared to decide whether tuning must refresh
     * before the interval ends and whether a saved preferred range belongs to the current gun.
     */
    private String tm_taczGunIdStr = null;
    private String tm_taczType = null;
    private int tm_taczRpm = 0;
    private float tm_taczBoltActionTime = 0.0f;
    private float tm_taczBoltFeedTime = 0.0f;
    /**
     * World game time of the last tuning refresh, or -1 before the first; refresh happens when the
     * gun id changes or refresh-interval ticks have passed.
     */
    private long tm_taczLastRefreshTick = -1L;
    private long tm_taczLastDebugLogTick = -1L;
    /**
     * Multipliers derived from fire rate and bolt time by tm_updateTaczGunTuning; 1.0 means
     * unscaled, and tm_resetTaczGunTuning restores that value.
     */
    private float tm_taczStrafeScale = 1.0f;
    private float tm_taczToggleIntervalScale = 1.0f;
    private float tm_taczSkirmishDurationScale = 1.0f;  // gun skirmish
    private float tm_taczBackoffScale = 1.0f;           // PG preferredRange backpedal
    /**
     * Bit values of the can't-shoot mask; tm_getTaczCantShootMask ORs the same values as literals
     * 0x01 to 0x10, and tm_maybeLogTaczCantShoot decodes them into reason names.
     */
    private static final int TM_TACZ_CANTSHOOT_RELOADING = 1;
    private static final int TM_TACZ_CANTSHOOT_BOLTING = 2;
    private static final int TM_TACZ_CANTSHOOT_DRAWING = 4;
    private static final int TM_TACZ_CANTSHOOT_COOLDOWN = 8;
    private static final int TM_TACZ_CANTSHOOT_SPRINTING = 16;
    /**
     * Debug-log state: the last logged can't-shoot value and the tick it was logged, so state
     * changes log at once and steady can't-shoot logs at most once per interval.
     */
    private boolean tm_taczLastCantShoot = false;
    private long tm_taczLastCantShootLogTick = -1L;

    /**
     * Static, so one lookup attempt serves every goal instance; once set,
     * tm_getTaczPreferredRangeField returns the cached result, even if that result is null.
     */
    private static boolean tm_taczPreferredRangeFieldInitTried = false;

    private static Field tm_taczPreferredRangeField;

    /**
     * Whether the border logic has overwritten the goal's preferred range; while true,
     * tm_taczPreferredRangeSaved holds the value to restore.
     */
    private boolean tm_taczPreferredRangeClamped = false;

    private double tm_taczPreferredRangeSaved = -1.0;

    /**
     * Gun id in use when the preferred range was saved; when a different non-null gun id appears
     * while clamped, the current value is saved afresh.
     */
    private String tm_taczPreferredRangeSavedGunId = null;

    /**
     * Consecutive small-arena passes with line of sight where the distance to the target changed
     * by less than 0.15; capped at 2000, and at 20 or more the preferred range is pinned to the
     * current distance.
     */
    private int tm_taczBorderRangeStuckTicks = 0;

    /**
     * Distance from the previous small-arena pass, or -1 when no comparison base exists.
     */
    private double tm_taczBorderRangeLastDist = -1.0;

    /**
     * Handles into the gun library; the init flag makes tm_initTaczReflection try Class.forName
     * only once, and the index and gun-data getters are filled from the first index and data
     * objects seen.
     */
    private static boolean tm_taczReflectionInitTried = false;
    private static Class<?> tm_taczIGunClass;
    private static Method tm_taczGetGunId;
    private static Method tm_taczGetCommonGunIndex;
    private static Method tm_taczIndexGetType;
    private static Method tm_taczIndexGetGunData;
    private static Method tm_taczGunDataGetRoundsPerMinute;
    private static Method tm_taczGunDataGetBoltActionTime;
    private static Method tm_taczGunDataGetBoltFeedTime;
    // Synced-state getters looked up on the host entity; any that are missing stay null and are skipped.
    private static Method tm_taczSynGetReloadState;
    private static Method tm_taczSynGetIsBolting;
    private static Method tm_taczSynGetDrawCoolDown;
    private static Method tm_taczSynGetShootCoolDown;
    private static Method tm_taczSynGetSprintTime;

    // Looks up the goal's preferred-range field once, by exact name first and then by a name containing both words.
    private Field tm_getTaczPreferredRangeField() {
        // Returns the cached field at once after the first attempt, including a cached null, so a
        // goal class without the field costs one search in total.
        if (tm_taczPreferredRangeField != null || tm_taczPreferredRangeFieldInitTried) {
            return tm_taczPreferredRangeField;
        }
        tm_taczPreferredRangeFieldInitTried = true;
        try {
            // Walks up from the runtime class; on each class it tries the exact names
            // "PreferredRange" and "preferredRange" before the fuzzy scan, so an exact match on a
            // subclass wins over a fuzzy match on the same class.
            Class<?> c = getClass();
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
                // Fuzzy match: the lowercased name must contain both "preferred" and "range" and
                // the type must be float, double or a Number subclass; for example
                // "maxPreferredRange" of type float would match.
                try {
                    for (Field f : c.getDeclaredFields()) {
                        String n = f.getName();
                        if (n == null) continue;
                        String ln = n.toLowerCase(Locale.ROOT);
                        if (!ln.contains("preferred") || !ln.contains("range")) continue;
                        Class<?> t = f.getType();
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
     * Reads a numeric field as double; NaN is the single failure value for a null field or
     * instance, a non-numeric value or a thrown exception, and callers check for it with
     * Double.isNaN.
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

    /**
     * Writes a non-negative finite value converted to the field's type; NaN, infinity and
     * negatives are dropped without a write. Int fields get the rounded value, so 12.6 becomes 13.
     * Any exception from Field.set is swallowed and the field keeps its old value.
     */
    private static void tm_setFieldNumber(Field f, Object self, double value) {
        if (f == null || self == null) {
            return;
        }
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
        if (host == null || target == null || border == null) {
            return Double.POSITIVE_INFINITY;
        }
        // A non-positive or non-finite border size returns positive infinity, which callers read
        // as no cap at all.
        double size = border.m_61959_();
        if (size <= 0.0 || Double.isInfinite(size) || Double.isNaN(size)) {
            return Double.POSITIVE_INFINITY;
        }
        // Inner margin of 0.75 blocks, dropped to 0 for borders of 4 blocks or less and otherwise
        // capped at half the size minus 0.55, so the usable square cannot collapse.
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
        // Unit vector from target to host in the plane, which is the direction the host would back
        // away in. If the two stand at the same spot there is no direction, and the cap is just
        // the current distance.
        double ax = hx - tx;
        double az = hz - tz;
        double al = Math.sqrt(ax * ax + az * az);
        if (al < 1.0E-6) {
            return dist;
        }
        double dx = ax / al;
        double dz = az / al;
        // Ray exit against the inner border box: t is how far the host can move along the away
        // direction before reaching an edge. For example, with the host at x=10, the target at x=5
        // and equal z, dx=1 and maxX=14.25, t is 4.25 and the cap is 5+4.25=9.25. A negative t
        // means the host is already past that edge, and it is ignored.
        double tMax = Double.POSITIVE_INFINITY;
        if (Math.abs(dx) > 1.0E-6) {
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
        // When neither axis gives a usable non-negative t, tMax falls to 0, so the cap equals the
        // current distance and the host is not asked to back up.
        if (!Double.isFinite(tMax) || tMax < 0.0) {
            tMax = 0.0;
        }
        double cap = dist + Math.max(0.0, tMax);
        if (cap < dist) {
            cap = dist;
        }
        // On borders of 8 blocks or less the cap is held to at most a quarter block beyond the
        // current distance, so the goal barely tries to back off.
        if (size <= 8.0) {
            double tight = dist + 0.25;
            cap = Math.min(cap, tight);
            if (cap < dist) {
                cap = dist;
            }
        }
        return cap;
    }

    /**
     * Keeps the goal's preferred range from pushing the host into the world border. The first time
     * it clamps, it saves the original value so that a later pass can restore it once the border
     * no longer forces a clamp. It skips sudden-death hosts and non-squad participants, and leaves
     * the field alone when no preferred-range field was found.
     */
    private void tm_maybeClampPreferredRangeForWorldBorder(Mob host, LivingEntity target, double dist) {
        WorldBorder border;
        double size;
        Field f = tm_getTaczPreferredRangeField();
        if (f == null || host == null || target == null) {
            return;
        }
        // Hosts tagged "tm_sudden_death" skip border handling here, and tm_clampToWorldBorder
        // skips them too.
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
        // Without a border, any clamp is undone by writing back the saved value, and the saved
        // state is cleared so the next clamp saves afresh.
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
        // Small arenas are borders above 0 and up to 32 blocks. With line of sight, passes whose
        // distance differs from the last by less than 0.15 grow the stuck counter; a larger
        // change, lost sight or a larger arena resets it.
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
        // A non-positive or non-finite current preferred range is left untouched, and no save or
        // clamp state changes on that pass.
        double cur = TaczGunAttackGoalMixin.tm_getFieldAsDouble(f, this);
        if (Double.isNaN(cur) || cur <= 0.0 || Double.isInfinite(cur)) {
            return;
        }
        // Distance has not changed for a while in a small arena: pin the preferred range to the current distance.
        if (smallArena && hasLos && this.tm_taczBorderRangeStuckTicks >= 20) {
            String gunId = this.tm_taczGunIdStr;
            // The original is saved only on the first clamp, or when a different non-null gun is
            // now held. This keeps the restore value from being overwritten by the clamped value
            // on later passes.
            if (!this.tm_taczPreferredRangeClamped || gunId != null && !gunId.equals(this.tm_taczPreferredRangeSavedGunId)) {
                this.tm_taczPreferredRangeSaved = cur;
                this.tm_taczPreferredRangeSavedGunId = gunId;
            }
            this.tm_taczPreferredRangeClamped = true;
            // Writes only when the field differs from the current distance by more than 0.05, to
            // avoid rewriting nearly equal values every tick.
            if (Math.abs(cur - dist) > 0.05) {
                TaczGunAttackGoalMixin.tm_setFieldNumber(f, this, dist);
            }
            return;
        }
        // Clamps when the current value exceeds the geometric cap by more than 0.001. For example,
        // a preferred range of 20 with a cap of 9.25 is set to 9.25. When no clamp is needed but
        // one is active, the saved value is written back and the clamp state is cleared.
        double cap = this.tm_computeBorderPreferredRangeCap(host, target, dist, border);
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
     * Injected at the start of the goal's tick. The guards run in a fixed order and several cancel
     * the tick so the goal's own logic does not run; when none of them return, suppression forcing
     * and applyGunTactics run before the original tick body.
     */
    @Inject(method={"tick", "m_8037_"}, at={@At(value="HEAD")}, cancellable=true, require=0, remap=false)
    private void onTickStart(CallbackInfo ci) {
        this.logOnce();
        try {
            Mob host = this.getHostMob();
            // Downed hosts have their movement tricks reset: bunny hop, sprint boost and slide.
            // The slide state is sent to clients, and swimming pose is restored to standing.
            if (host != null && DownedManager.isDowned(host)) {
                this.tm_clearBhop(host);
                this.tm_applySprintifyBoost(host, false);
                this.tm_isSliding = false;
                if (host instanceof ITmEntityMixin mixin) {
                    mixin.tm_setVisualSliding(false);
                    NetworkHandler.broadcastToAll(new S2CSyncSlideState(host.m_19879_(), false));
                }
                try {
                    host.m_20282_(false);
                }
                catch (Throwable t) {
                }
                if (host.m_20089_() == Pose.SWIMMING) {
                    host.m_20124_(Pose.STANDING);
                }
                try {
                    // Each shutdown step sits in its own try block, so a failure in one, such as
                    // stopping navigation, does not skip clearing aggression, target or item use;
                    // each step records a tagged GunShadowObservation entry.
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
            // While a strategic climb is requested, the goal's tick is cancelled so the climb
            // logic drives the host; item use is stopped and the bunny hop cleared first.
            boolean isClimbing = host != null && StrategicClimbManager.isClimbRequested(host);
            if (isClimbing) {
                this.tm_clearBhop(host);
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
            // Same treatment during a requested gap jump: clear the hop, stop item use and cancel
            // the tick so the jump is not overridden.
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
            // The slide ticks before the reviving and hold-fire checks, so an active slide keeps
            // advancing even on ticks those checks cancel.
            this.tm_tickSlide(this.getHostMob());
        }
        catch (Throwable t) {
        }
        try {
            Mob host = this.getHostMob();
            // Hosts tagged "tm_reviving_lock" stop moving, drop aggression, target and item use,
            // and skip the goal tick.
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
            // When applyHoldFire returns true, the goal tick is cancelled; suppression forcing and
            // tactics are skipped for that tick.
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
        // Suppression forcing runs before tactics so that the seeTime, radius and delay fields it
        // writes are in place for the goal's own tick body that follows.
        this.forceGunAttackForSuppressionTarget();
        this.applyGunTactics();
    }

    /**
     * Turns the Sprintify speed boost on or off for the host. When the integration is disabled in
     * config, any boost is cleared; when Sprintify is absent, only the counter is reset.
     */
    private void tm_applySprintifyBoost(Mob host, boolean active) {
        if (host == null) {
            return;
        }

        if (!TeamConfig.COMMON.enableSprintifyIntegration.get()) {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
            return;
        }

        if (!SprintifyCompat.isPresent()) {
            tm_sprintTicks = 0;
            return;
        }

        if (active) {
            tm_sprintTicks = Math.min(tm_sprintTicks + 1, Integer.MAX_VALUE);
            SprintifyCompat.applyBoost(host, tm_sprintTicks, TeamConfig.COMMON.sprintifyApplyStepHeight.get());
        } else {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
        }
    }

    /**
     * Refuses the goal for downed or reviving hosts by setting the return value to false; in other
     * cases the original result stands and only suppression forcing runs.
     */
    @Inject(method = {"canUse", "m_8036_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        forceGunAttackForSuppressionTarget();
    }

    /**
     * Mirrors onCanUse for continuation, so a host that becomes downed or starts reviving drops
     * the goal on the next check.
     */
    @Inject(method = {"canContinueToUse", "m_8045_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        forceGunAttackForSuppressionTarget();
    }

    /**
     * Leaves the return value alone and uses the call as one more hook to refresh suppression
     * forcing.
     */
    @Inject(method = {"requiresUpdateEveryTick", "m_183429_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onRequiresUpdateEveryTick(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        forceGunAttackForSuppressionTarget();
    }

    /**
     * When the goal stops, bunny hop and sprint boost are cleared, and an active slide is ended
     * with the same reset steps tm_tickSlide uses, so the host is not left in swimming pose.
     */
    @Inject(method = {"stop", "m_8041_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onStop(CallbackInfo ci) {
        logOnce();
        tm_clearBhop(getHostMob());
        tm_applySprintifyBoost(getHostMob(), false);

        Mob host = getHostMob();
        if (host != null && tm_isSliding) {
            tm_isSliding = false;
            try { host.m_6858_(false); } catch (Throwable ignored) {}
            if (host instanceof ITmEntityMixin mixin) {
                mixin.tm_setVisualSliding(false);
                NetworkHandler.broadcastToAll(
                        new S2CSyncSlideState(host.m_19879_(), false)
                );
            }
            try { host.m_20282_(false); } catch (Throwable ignored) {}
            if (host.m_20089_() == Pose.SWIMMING) {
                host.m_20124_(Pose.STANDING);
            }
        }
    }

    /**
     * Prints the load message at most once per process, and only when debug is on at that first
     * call.
     */
    private void logOnce() {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.info("[TaczGunAttackMixin] MIXIN LOADED AND ACTIVE!");
        }
    }

    /**
     * A target counts for suppression if it is a suppression dummy, or if its team id equals
     * -(mobTeam + 1) for a positive mob team; for example, mob team 3 matches entity team -4.
     */
    private boolean isSuppressionTarget(LivingEntity entity, Mob mob) {
        if (entity == null || mob == null) {
            return false;
        }

        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }

        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(mob.m_20148_());

        if (mobTeam > 0 && entityTeam == -(mobTeam + 1)) {
            return true;
        }

        return false;
    }

    /**
     * Makes a squad host fire at a suppression target even when the goal's own checks would not.
     * It sets aggression and starts using the main hand, then writes the goal's seeTime, attack
     * radius and attack delay fields through reflection. Missing fields are skipped, and errors
     * abort the rest quietly.
     */
    private void forceGunAttackForSuppressionTarget() {
        Mob m = getHostMob();
        if (m == null) {
            return;
        }

        if (!TeamParticipationPolicy.isSquadParticipant(m)) {
            return;
        }

        LivingEntity target = m.m_5448_();
        if (target == null || !isSuppressionTarget(target, m)) {
            return;
        }

        try {
            m.m_21561_(true);
            GunShadowObservation.cleanup(TeamManager.getTeamId(m.m_20148_()), m.m_20148_(), "tacz-aggressive-true");
            try {
                if (!m.m_6117_()) {
                    m.m_6672_(InteractionHand.MAIN_HAND);
                }
            } catch (Throwable ignored) {}

            try {
                // The charging setter is looked up once per mob class and cached, including a
                // miss.
                var setCharging = TM_SET_CHARGING_CACHE.computeIfAbsent(m.getClass(), TaczGunAttackGoalMixin::tm_findSetChargingMethod);
                if (setCharging.isPresent()) setCharging.get().invoke(m, true);
            } catch (Throwable ignored) {}

            Integer oldSeeTime = null;
            // seeTime is forced to 20 so the goal treats the target as seen long enough to fire;
            // the old value is kept only for the debug line.
            Field fSee = tm_findCachedField("seeTime", "seeTimeTicks");
            if (fSee != null) {
                try { oldSeeTime = (Integer) fSee.get(this); } catch (Throwable ignored) {}
                fSee.set(this, 20);
            }

            // Squared attack radius, defaulting to 64 (8 blocks) when the field is missing or is
            // neither Float nor Double.
            double radiusSqr = 64.0;
            Field fRad = tm_findCachedField("attackRadiusSqr");
            try {
                if (fRad != null) {
                    Object v = fRad.get(this);
                    if (v instanceof Float) radiusSqr = (Float) v;
                    else if (v instanceof Double) radiusSqr = (Double) v;
                }
            } catch (Throwable ignored) {}

            // Example: with d2 = 400 (20 blocks) and radiusSqr 64, the radius field is set to 401
            // and far becomes false, so the delay branch below treats the target as in range.
            double d2 = m.m_20280_(target);
            boolean far = d2 > radiusSqr;

            // Widen the goal's attack radius so an out-of-range suppression target is still engaged
            try {
                if (fRad != null && far) {
                    double need = d2 + 1.0;
                    if (radiusSqr < need) {
                        if (fRad.getType() == float.class || fRad.getType() == Float.class) fRad.set(this, (float) need);
                        else fRad.set(this, need);
                        radiusSqr = need;
                        far = false;
                    }
                }
            } catch (Throwable ignored) {}

            // The attack delay is set to 1 when the target is still far and the delay was 0, or
            // when it is in range and the delay was above 1, so a shot comes on the next
            // countdown.
            Field fDelay = tm_findCachedField("attackDelay", "attackTime");
            if (fDelay != null) {
                int old = 0;
                try { old = (Integer) fDelay.get(this); } catch (Throwable ignored) {}
                if (far && old == 0) {
                    fDelay.set(this, 1);
                } else if (!far && old > 1) {
                    fDelay.set(this, 1);
                }
            }

            // Debug line at most once per 40 ticks of the host's tick count.
            if (TeamConfig.COMMON.debug.get() && m.f_19797_ % 40 == 0) {
                ApexCoreMod.LOGGER.info("[SuppressionFix] TACZ: {} targeting {} - seeTime: {} -> {}", m.m_7755_().getString(), target.m_7755_().getString(), oldSeeTime != null ? oldSeeTime : "?", 20);
            }
        } catch (Throwable t) {
            // Ignore reflection errors
        }
    }

    /**
     * Replaces the goal's sight check: the original sensing result is used first, and a false
     * result is upgraded to true when breakable glass is the only obstacle, so the goal shoots
     * through glass.
     */
    @Redirect(method = {"tick", "m_8037_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/sensing/Sensing;m_148306_(Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false,
            require = 0)
    private boolean tm_treatBreakableGlassAsGunLineOfSight(Sensing sensing, Entity entity) {
        try {
            if (sensing.m_148306_(entity)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            Mob host = getHostMob();
            if (host == null || !(entity instanceof LivingEntity target)) {
                return false;
            }
            return LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * When glass is the only obstacle, seeTime is set to 20, the no-sight counter is reset and the
     * head is turned to the target, so the goal is ready to fire that tick.
     */
    private void tm_primeBreakableGlassDirectFire(Mob host, LivingEntity target) {
        if (host == null || target == null) {
            return;
        }

        try {
            if (!LineOfFirePolicy.isBreakableGlassDirectFire(host, target)) {
                return;
            }

            Field fSee = tm_findCachedField("seeTime", "seeTimeTicks");
            if (fSee != null) {
                fSee.set(this, 20);
            }
            tm_gunNoLosTicks = 0;
            try {
                GunShadowObservation.look(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-look-target");
                host.m_21563_().m_24960_(
                        target,
                        TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue(),
                        TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue()
                );
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Main tactics pass for one tick. After early exits for non-participants and offscreen hosts,
     * it applies the cortex decision, reads team orders and may hand movement to IntentNav. It
     * then follows one branch: continue an active skirmish, rush or pincer approach, border
     * unstick, close-range chase, cover posture, new skirmish or cover, or in-range strafe. Most
     * branches return once they have driven movement.
     */
    private void applyGunTactics() {
        Mob host = getHostMob();
        if (host == null) return;

        // Non-participants clear both navigation flags, so the move guards let the goal's own
        // pathing through unchanged.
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
            // Offscreen hosts get the same reset and skip tactics.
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
            // A cortex decision maps to one action: strafe decisions set the side and mute goal
            // navigation, while slide, bunny hop and climb trigger those actions.
            TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(host);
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

                // Range decisions map to 5, 16 or 35 blocks. overrideRangeMax replaces that
                // number, and a close-combat preferredRangeMax replaces it again because it is
                // applied last. The field is rewritten only when it differs by more than 1 block.
                if (decision == TacticalCortex.CortexAction.CLOSE_RANGE
                        || decision == TacticalCortex.CortexAction.LONG_RANGE
                        || decision == TacticalCortex.CortexAction.MEDIUM_RANGE) {
                    // Try to adjust TACZ's preferredRange if accessible
                    Field fRange = tm_getTaczPreferredRangeField();
                    if (fRange != null) {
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

        // The host's persistent tag carries skirmish and cover points across ticks under TM_Gun*
        // keys.
        CompoundTag tag = host.getPersistentData();

        boolean ambushHold = false;
        boolean tm_marchDirective = false;

        // AMBUSH becomes ambushHold, which skips firing and most movement; MARCH and
        // ONSLAUGHT/PINCER let the pass continue without a target.
        com.weldalin.apexcore.orders.TeamOrders.Order tm_order = null;
        try {
            int teamId = com.weldalin.apexcore.team.TeamManager.getTeamId(host.m_20148_());
            tm_order = com.weldalin.apexcore.orders.TeamOrders.getOrder(teamId);
            ambushHold = tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.AMBUSH;
            tm_marchDirective = tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.MARCH;
        } catch (Throwable ignored) {
        }

        boolean tm_rushDirective = tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.ONSLAUGHT ||
                tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.PINCER;

        Mob m = host;

        // With no target and no rush or march order there is nothing to do; with such an order,
        // targetPos below becomes a point 10 blocks along the host's look direction.
        LivingEntity target = m.m_5448_();
        if (target == null && !tm_rushDirective && !tm_marchDirective)
            return;

        if (target != null) {
            tm_primeBreakableGlassDirectFire(host, target);
        }

        // 始终为导航应用一次性 speedBoost；取消步骤在接战时仍会运行。
        tm_applySprintifyBoost(m, true);
        // From here the goal's own navigation is muted by default and any earlier one-shot
        // allowance is dropped; branches that want goal pathing set tm_allowNavOnce or clear
        // tm_suppressNavigation.
        tm_allowNavOnce = false;
        // 默认不由 PG 导航为战斗移动付费；战术系统自包含。
        tm_suppressNavigation = true;

        // 乐观地追踪 PG 可能暂停的探索。
        try {
            // The goal's "stopped" flag is cleared so the goal does not sit still;
            // tm_applyFeintStrafe clears it again at its end.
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
            // When the intent path has no climb node within 3 blocks, a combat scan for a climb
            // target is tried; either result requests a climb only for climb-capable team mobs.
            if (climbTarget == null) {
                climbTarget = IntentPathFollower.scanForCombatClimbTarget(host, 3.0);
            }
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
            // A running IntentNav is cancelled once the target is gone or no longer alive.
            IntentNavigator.cancel(host);
            tm_intentNavActive = false;
        }

        // Attempt to start IntentNav if enabled and conditions are met
        if (target != null && !tm_intentNavActive && tm_intentNavCooldown <= 0) {
            // IntentNav starts only when it is enabled, the cooldown is over and the no-sight
            // streak has reached the configured threshold.
            try {
                if (TeamConfig.COMMON.intentNavEnabled.get()
                        && tm_gunNoLosTicks >= TeamConfig.COMMON.intentNavLosThresholdTicks.get()) {
                    // Select intent mode (learn mode or random)
                    com.weldalin.apexcore.ai.IntentPathfinder.IntentMode mode;
                    // Learn mode asks the cortex memory for a mode; otherwise a random boolean
                    // picks AGGRESSIVE or TACTICAL with equal odds.
                    if (TeamConfig.COMMON.intentNavLearnMode.get()) {
                        mode = com.weldalin.apexcore.cortex.IntentCortexMemory.selectMode(host);
                    } else {
                        // Random fallback: 50/50 AGGRESSIVE/TACTICAL
                        mode = host.m_217043_().m_188499_()
                                ? com.weldalin.apexcore.ai.IntentPathfinder.IntentMode.AGGRESSIVE
                                : com.weldalin.apexcore.ai.IntentPathfinder.IntentMode.TACTICAL;
                    }

                    double maxDist = TeamConfig.COMMON.intentNavMaxDistance.get();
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
            // While IntentNav is running, it owns movement and the pass returns early; success or
            // failure ends it, sets the cooldown and records the result for the learn mode.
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
                // Any exception while ticking IntentNav marks it inactive so the normal tactics
                // resume on this pass.
                tm_intentNavActive = false;
            }
        }

        // Decrement cooldown
        if (tm_intentNavCooldown > 0) {
            // Counts the cooldown down on passes where IntentNav is not running; the running
            // branch above does its own decrement before returning.
            tm_intentNavCooldown--;
        }

        // Fallback aim point when there is no target: 10 blocks along the host's look vector.
        Vec3 targetPos = (target != null) ? target.m_20182_()
                : m.m_20182_().m_82549_(m.m_20154_().m_82490_(10.0));

        // Dynamic Enemy Memory
        try {
            if (target != null) {
                com.weldalin.apexcore.ai.MaliceHeatmap.markEnemy(m.m_9236_(), target);
            }
        } catch (Throwable ignored) {
        }

        long now = 0L;
        try {
            now = m.m_9236_().m_46467_();
        } catch (Throwable ignored) {
        }

        try {
            // Outside ambush, the host keeps using its main-hand gun and the posture phase is set
            // to BURST_FIRE before any movement branch runs.
            if (!ambushHold && !m.m_6117_()) {
                m.m_6672_(InteractionHand.MAIN_HAND);
                GunnerCombatPostureController.setPhase(tag, GunnerCombatPostureController.Phase.BURST_FIRE);
            }
        } catch (Throwable ignored) {
        }

        long skirmishUntil = 0L;
        try {
            // Skirmish continuation: while game time is at or before TM_GunSkirmishUntil, the host
            // keeps heading to the stored point, and no new decisions are made this pass.
            skirmishUntil = tag.m_128454_("TM_GunSkirmishUntil");
        } catch (Throwable ignored) {
        }
        if (!ambushHold && now <= skirmishUntil) {
            boolean postureHiding = false;
            try {
                // Hiding counts when a cover anchor exists and the hide window is still open; item
                // use stops so the host does not fire from cover.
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
            // The stored point is clamped inside the border and written back, so later ticks read
            // the clamped point.
            sk = tm_clampToWorldBorder(m, sk, 0.75);
            try {
                tag.m_128347_("TM_GunSkirmishX", sk.f_82479_);
                tag.m_128347_("TM_GunSkirmishY", sk.f_82480_);
                tag.m_128347_("TM_GunSkirmishZ", sk.f_82481_);
            } catch (Throwable ignored) {
            }

            MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.DriveResult.FAILED;
            try {
                // The macro planner is tried only when the height difference exceeds half a block,
                // the host is blocked horizontally, or the stuck counter is at least 10. Otherwise
                // the result stays FAILED. A climb is requested when the planner allows local
                // fallback and the point is more than half a block higher.
                double v = Math.abs(sk.f_82480_ - m.m_20186_());
                if (v > 0.5 || m.f_19862_ || tm_stuckPosTicks >= 10) {
                    driveResult = MacroPathPlanner.tryDriveTowardsDetailed(m, sk,
                            m.m_6113_());

                    if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                            && (sk.f_82480_ - m.m_20186_()) > 0.5
                            && StrategicClimbManager.isClimbCapableTeamMob(m)) {
                        StrategicClimbManager.requestClimb(m);
                    }
                }
            } catch (Throwable ignored) {
            }

            boolean moved = false;
            // When the planner allows local fallback, path navigation is stopped and a direct
            // combat move is attempted, unless water is involved at the host or at the point.
            boolean allowLocalFallback = MacroPathPlanner.shouldUseLocalFallback(driveResult);
            if (allowLocalFallback) {
                tm_stopNavigation(host);
                tm_allowNavOnce = true;
                try {
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, sk)) {
                        moved = tm_tryCombatMove(m, sk.f_82479_, sk.f_82480_, sk.f_82481_,
                                TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                }
            }

            // With predictive aiming, the head aims at the intercept point only when some shot
            // path exists; without one it looks straight at the target.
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
                        Vec3 aim = com.weldalin.apexcore.util.PredictiveAimingUtil
                                .getInterceptPoint(m.m_146892_(),
                                        target.m_20182_()
                                                .m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                                        target.m_20184_(), speed);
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

            // Any non-FAILED planner result already moves the host, and a hiding host that moved
            // stays put; otherwise the host strafes with fromSkirmish=true, which keeps navigation
            // running inside that method.
            if (driveResult != MacroPathPlanner.DriveResult.FAILED)
                return;
            if (postureHiding && moved)
                return;

            // 保持横移，避免进入其他移动逻辑。
            tm_applyFeintStrafe(m, target, true);
            return;
        }

        // 更新火枪移动的视觉跟踪计数器。
        boolean hasLos = false;
        // Sight here also counts breakable-glass fire; the no-sight streak drives IntentNav,
        // skirmish and cover decisions.
        try {
            hasLos = com.weldalin.apexcore.ai.DetectionUtil.hasSmartLineOfSight(m, target)
                    || com.weldalin.apexcore.ai.LineOfFirePolicy.isBreakableGlassDirectFire(m, target);
        } catch (Throwable ignored) {
        }

        if (!hasLos)
            tm_gunNoLosTicks++;
        else
            tm_gunNoLosTicks = 0;

        // inRange requires a positive detection range; dist is measured in the horizontal plane
        // only.
        double detectionRange = 0.0;
        try {
            detectionRange = com.weldalin.apexcore.ai.DetectionUtil.getDetectionRange(m, target);
        } catch (Throwable ignored) {
        }

        // 我们是否在可观察到目标的范围内？
        double dxAll = targetPos.f_82479_ - m.m_20185_();
        double dzAll = targetPos.f_82481_ - m.m_20189_();
        double dist = Math.sqrt(dxAll * dxAll + dzAll * dzAll);
        boolean inRange = (detectionRange > 0.0) && (dist <= detectionRange);

        boolean hasFov = false;
        try {
            if (target != null) {
                hasFov = com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(m, target);
            }
        } catch (Throwable ignored) {
        }

        // Rush orders close in once farther than chaseThresh: 85% of detection range with a floor
        // of 6 blocks, or 12 when no range is known. For example, a detection range of 40 gives
        // 34.
        if (!ambushHold && tm_rushDirective) {
            // 强制冲锋（Onslaught/Pincer）：距离过远时尽快接近目标。
            double chaseThresh = (detectionRange > 0.0) ? Math.max(6.0, detectionRange * 0.85) : 12.0;
            if (dist > chaseThresh) {
                // 若处于 Pincer 状态，则把目标点换成“绕中线 ±θ°” 的角度槽位点
                Vec3 dest = targetPos;
                try {
                    // Pincer slot: middleDir is the reverse of the stored base direction, rotated
                    // by plus or minus the flank angle for the host's flank and pushed out by
                    // ringRadius from the anchor. For example, with base (0,0,1), 30 degrees, LEFT
                    // and radius 10, dir is (0.5,0,-0.866) and the slot is anchor + (5,0,-8.66).
                    if (tm_order == com.weldalin.apexcore.orders.TeamOrders.Order.PINCER) {
                        int teamId = com.weldalin.apexcore.team.TeamManager.getTeamId(m.m_20148_());
                        com.weldalin.apexcore.orders.TeamOrders.PincerState s = com.weldalin.apexcore.orders.TeamOrders
                                .getPincerState(teamId);
                        if (s != null && s.pincerAnchorPos != null && s.pincerBaseDir != null) {
                            Vec3 anchor = s.pincerAnchorPos;
                            Vec3 base = s.pincerBaseDir;
                            Vec3 baseXZ = new Vec3(base.f_82479_, 0.0, base.f_82481_);
                            // A base direction with almost no horizontal part falls back to +z so
                            // normalising does not divide by zero.
                            if (baseXZ.m_82556_() < 1e-6)
                                baseXZ = new Vec3(0, 0, 1);
                            Vec3 middleDir = baseXZ.m_82541_().m_82490_(-1.0);

                            double thetaRad = Math
                                    .toRadians(
                                            com.weldalin.apexcore.config.TeamConfig.COMMON.pincerFlankAngleDegrees
                                                    .get());
                            com.weldalin.apexcore.orders.TeamOrders.PincerPlank plank = com.weldalin.apexcore.orders.TeamOrders
                                    .getPincerPlank(teamId, m.m_20148_());

                            Vec3 dir;
                            if (plank == com.weldalin.apexcore.orders.TeamOrders.PincerPlank.LEFT) {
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

                // In the rush branch local fallback lifts the suppression and grants one goal
                // navigation call, instead of stopping navigation as the skirmish branches do.
                if (MacroPathPlanner.shouldUseLocalFallback(driveResult)) {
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

                // Both rush outcomes return after updating the look, so the rush branch never
                // reaches the strafing and cover logic below.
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

        // Border unstick for small arenas (0 to 32 blocks): after 20 stuck ticks, the host aims
        // 3.5 blocks away from the target and 2 blocks to a random side. For example, with the
        // target due east the destination is 3.5 west and 2 north or south.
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
                            // When the host is on the target's position there is no away
                            // direction, so a random angle is used.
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
                            Vec3 dest = new Vec3(m.m_20185_() + ax * away + perpX * sideStep * side, m.m_20186_(),
                                    m.m_20189_() + az * away + perpZ * sideStep * side);
                            dest = tm_clampToWorldBorder(m, dest, 0.75);
                            // The escape runs only when the clamped destination is more than 1
                            // block (squared distance above 1) from the host, since a point pinned
                            // at the border may land on the host.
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
                                    // A 20-tick skirmish is stored at the escape point so the
                                    // continuation branch keeps driving there on the next ticks.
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

                                // The stuck counter is reset after an escape attempt whether or
                                // not the host moved.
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
            // Refreshes gun tuning, then derives a preferred distance band from the detection
            // range and the gun type's fractions. It sets taczAllowChaseForRange or
            // taczRangeTooClose; any exception resets the tuning.
            tm_updateTaczGunTuning(m);
            if (tm_taczHasData && TeamConfig.COMMON.taczGunTacticsEnabled.get()
                    && TeamConfig.COMMON.taczGunPreferredRangeEnabled.get()) {
                boolean requireDet = TeamConfig.COMMON.taczGunPreferredRangeRequireDetectionRange
                        .get();
                if (!requireDet || detectionRange > 0.0) {
                    String type = tm_taczType;
                    double minFrac = 0.0;
                    double maxFrac = 0.0;

                    // Unknown types keep both fractions at 0, so the band collapses to absMin.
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
                        // The absolute maximum is lowered to the border size for real borders
                        // below the vanilla size.
                        if (m.m_9236_() instanceof ServerLevel sl) {
                            net.minecraft.world.level.border.WorldBorder wb = sl
                                    .m_6857_();
                            if (wb != null) {
                                double bSize = wb.m_61959_();
                                if (bSize < 5.9999967E07 && bSize > 0 && absMax > bSize) {
                                    absMax = bSize;
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }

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
                    // Example: with detection range 48, fractions 0.1 and 0.3 and absolute limits
                    // 4 to 64, desiredMin is 4.8 and desiredMax is 14.4.
                    if (detectionRange > 0.0) {
                        desiredMin = tm_clamp(detectionRange * minFrac, absMin, absMax);
                        desiredMax = tm_clamp(detectionRange * maxFrac, absMin, absMax);
                    }

                    // Shotgun, SMG and pistol holders chase a visible target beyond desiredMax;
                    // sniper, RPG and MG holders back off when closer than desiredMin.
                    boolean closeRangeType = "shotgun".equals(type) ||
                            "smg".equals(type) ||
                            "pistol".equals(type);
                    boolean longRangeType = "sniper".equals(type) ||
                            "rpg".equals(type) ||
                            "mg".equals(type);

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
            tm_resetTaczGunTuning();
        }

        try {
            tm_maybeClampPreferredRangeForWorldBorder(host, target, dist);
        } catch (Throwable ignored) {
        }

        // Backing off raises the backward push in tm_applyFeintStrafe by 10%.
        tm_taczBackoffScale = taczRangeTooClose ? 1.1f : 1.0f;

        // Close-range chase: the planner is tried under the same height, collision and stuck
        // conditions, goal navigation is unmuted so its own path toward the target runs, and the
        // pass returns.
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
            // Under fire means the last attacker is alive and hurt the host within
            // gunUnderFireWindowTicks of the host's tick count. Attackers from the same non-zero
            // team, or allied teams that are not secretly hostile, do not count.
            if (!ambushHold && com.weldalin.apexcore.config.TeamConfig.COMMON.gunUnderFireEnabled.get()) {
                int window = com.weldalin.apexcore.config.TeamConfig.COMMON.gunUnderFireWindowTicks.get();
                if (window > 0) {
                    attacker = m.m_21188_();
                    if (attacker != null && attacker.m_6084_()) {
                        int stamp = m.m_21213_();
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
            // A mob target sees the host when the host is both in its view cone and in smart line
            // of sight; other targets are checked with isSeenBy.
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

        // The can't-shoot mask is read only outside ambush and when config prefers skirmishing
        // while unable to shoot; otherwise it stays 0.
        int cantShootMask = 0;
        boolean preferSkirmishWhenCantShoot = false;
        try {
            preferSkirmishWhenCantShoot = TeamConfig.COMMON.taczGunPreferSkirmishWhenCantShoot
                    .get();
        } catch (Throwable ignored) {
        }
        if (!ambushHold && preferSkirmishWhenCantShoot) {
            try {
                cantShootMask = tm_getTaczCantShootMask(m);
            } catch (Throwable ignored) {
            }
            tm_maybeLogTaczCantShoot(m, cantShootMask);
        }
        boolean cantShoot = cantShootMask != 0;

        // Out of ammo or out of both view and range always triggers skirmish. Without a rush
        // order, long no-sight or seen streaks, inability to shoot and being under fire also do.
        // Cover search uses the same list minus cantShoot.
        boolean shouldSkirmish = outOfAmmo || lostFovOutOfRange;
        boolean allowCoverSearch = outOfAmmo || lostFovOutOfRange;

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

        // The cover posture cycle gets first claim on movement; a true result means it moved or is
        // holding the host.
        if (tm_tryCoverPosture(m, target, targetPos, tag, now, ambushHold, tm_rushDirective,
                tm_marchDirective, hasLos, hasFov, inRange, underFire)) {
            return;
        }

        if (!ambushHold && shouldSkirmish) {
            Vec3 cover = null;

            // Under-fire: relocate using the actual attacker threat.
            // Otherwise: fall back to target position.
            Vec3 threatPosForCover = targetPos;
            // Under fire, cover is chosen against the live attacker's position rather than the
            // current target.
            LivingEntity evadeRef = target;
            try {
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

                // Team members use the team-aware cover search; hosts without a positive team id
                // use the plain search.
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
                // The cover point is nudged 0.6 to 1.2 blocks sideways, perpendicular to the
                // threat direction on the strafe side, so squad members do not stack on one spot.
                double dx = threatPosForCover.f_82479_ - m.m_20185_();
                double dz = threatPosForCover.f_82481_ - m.m_20189_();
                double ang = Math.atan2(dz, dx);

                // Wide camping: offset in the flat perpendicular direction.
                double perp = ang + ((tm_gunStrafeRight ? (Math.PI / 2.0) : -(Math.PI / 2.0)));
                double amp = 0.6 + m.m_217043_().m_188500_() * 0.6;

                Vec3 coverAdj = new Vec3(
                        cover.f_82479_ + Math.cos(perp) * amp,
                        cover.f_82480_,
                        cover.f_82481_ + Math.sin(perp) * amp);

                // Keep the detour bounded and avoid obvious malice regions.
                coverAdj = tm_keepDistance(m, target, coverAdj);
                // tm_keepDistance runs again after malice avoidance because that step can move the
                // point back toward the target.
                coverAdj = tm_avoidMalice(m, coverAdj, targetPos);
                coverAdj = tm_keepDistance(m, target, coverAdj);
                coverAdj = tm_clampToWorldBorder(m, coverAdj, 0.75);

                try {
                    // The cover skirmish lasts the configured ticks times the gun's skirmish
                    // scale; tm_scaleDurationTicks bounds it.
                    int dur = tm_scaleDurationTicks(
                            TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get(), tm_taczSkirmishDurationScale);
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
                // Out of ammo or out of both view and range, the host keeps the gun in use and
                // tries a reload while relocating.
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
                // When the move fails, the pass continues to the strafe and aim logic below
                // instead of returning.
                if (moved) {
                    return;
                }
                // 未能移动：继续后续的横移与瞄准逻辑。
            } else {
                // 回退：选择左/右转向点。
                double dx = threatPosForCover.f_82479_ - m.m_20185_();
                double dz = threatPosForCover.f_82481_ - m.m_20189_();
                double ang = Math.atan2(dz, dx);

                // Sidestep distance is 3 to 5 blocks when the host can't shoot and 4 to 6.5
                // otherwise, placed to the left and right of the threat direction.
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
                // The side with the lower malice penalty wins by a 0.001 margin; a near tie keeps
                // the current strafe side.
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

        // In-range strafing runs when the host has sight, or lacks view but is in range, unless it
        // can't shoot and config prefers skirmishing then.
        if (!ambushHold && (hasLos || (!hasFov && inRange)) && !(cantShoot && preferSkirmishWhenCantShoot)) {
            // AI 拟真：范围内战斗中的“横移/假动作”，插入侧向成分。
            tm_applyFeintStrafe(m, target, false);
        }

        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                try {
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
                    // Body and head yaw are snapped to face the target: atan2 in degrees minus 90,
                    // so a target straight along +z gives yaw 0.
                    if (target != null) {
                        double dx = target.m_20185_() - m.m_20185_();
                        double dz = target.m_20189_() - m.m_20189_();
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

    /**
     * Returns min when v is below it and max when v is above it; min is tested first.
     */
    private static double tm_clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * Looks up the host's synced-state getters. It returns at once when the first four are already
     * cached; otherwise it retries the missing ones and returns true if at least one is present.
     * The handles are static, so they come from the first host class that provides them.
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
     * Builds the can't-shoot bit mask: reloading 0x01, bolting 0x02, drawing 0x04, shot cooldown
     * 0x08, sprinting 0x10. Each getter is read in its own try block, so a failing one leaves its
     * bit clear.
     */
    private int tm_getTaczCantShootMask(Mob host) {
        if (host == null) return 0;
        if (!tm_initTaczSyncedStateReflection(host)) return 0;
        int mask = 0;

        try {
            if (tm_taczSynGetReloadState != null) {
                Object reloadState = tm_taczSynGetReloadState.invoke(host);
                // Reload is read as getStateType().isReloading(); when either call fails, a state
                // whose text lacks "NOT_RELOADING" is treated as reloading.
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
                // The draw cooldown sets its bit when nonzero, the shot cooldown when positive,
                // and the sprint time when above zero.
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
     * Debug log for the can't-shoot state: logs at once on a change, and while the state stays
     * can't-shoot, at most once per interval ticks.
     */
    private void tm_maybeLogTaczCantShoot(Mob host, int cantShootMask) {
        try {
            if (host == null) return;
            if (!TeamConfig.COMMON.debug.get()) return;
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
            // Reasons are joined with commas and the trailing comma is dropped.
            String reasons = (sb.length() > 0) ? sb.substring(0, sb.length() - 1) : "";

            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[TaczGunTactics] {} cantShoot={} reasons={}", host.m_7755_().getString(), cantShoot, reasons);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scales a tick duration. A base of 0 or less gives 0, and a non-positive or non-finite scale
     * counts as 1. The result is rounded and capped at 6000; for example, base 60 with scale 1.3
     * gives 78.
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
     * Restores neutral scales and marks the gun data absent; strafing then uses config values
     * unscaled.
     */
    private void tm_resetTaczGunTuning() {
        tm_taczHasData = false;
        tm_taczStrafeScale = 1.0f;
        tm_taczToggleIntervalScale = 1.0f;
        tm_taczSkirmishDurationScale = 1.0f;
        tm_taczBackoffScale = 1.0f;
    }

    /**
     * Resolves the gun-item interface, the gun-id getter and the index lookup once per process;
     * later calls report whether those three handles were found.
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

    /**
     * Reads the held gun's type, fire rate and bolt times and turns them into strafe, toggle and
     * skirmish scales. A missing gun, unknown id, missing index or zero fire rate resets the
     * tuning.
     */
    private void tm_updateTaczGunTuning(net.minecraft.world.entity.Mob host) {
        if (host == null) {
            tm_resetTaczGunTuning();
            return;
        }

        if (!TeamConfig.COMMON.taczGunTacticsEnabled.get()) {
            tm_resetTaczGunTuning();
            return;
        }

        if (!tm_initTaczReflection()) {
            tm_resetTaczGunTuning();
            return;
        }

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

            // Same gun within the refresh interval keeps the previous tuning untouched; switching
            // guns refreshes at once.
            if (gunIdStr.equals(tm_taczGunIdStr) && tm_taczLastRefreshTick >= 0 && (now - tm_taczLastRefreshTick) < refresh) {
                return;
            }

            tm_taczGunIdStr = gunIdStr;
            tm_taczLastRefreshTick = now;

            // The index lookup returns an Optional; an empty result or a non-Optional return
            // resets the tuning.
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

            if (tm_taczIndexGetType == null) {
                tm_taczIndexGetType = index.getClass().getMethod("getType");
            }
            if (tm_taczIndexGetGunData == null) {
                tm_taczIndexGetGunData = index.getClass().getMethod("getGunData");
            }

            Object typeObj = tm_taczIndexGetType.invoke(index);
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
            // A fire rate of 0 or less means no usable data, and tuning falls back to neutral.
            tm_taczHasData = tm_taczRpm > 0;

            if (!tm_taczHasData) {
                tm_resetTaczGunTuning();
                return;
            }

            int rpmMin = TeamConfig.COMMON.taczGunTacticsRpmMin.get();
            int rpmMax = TeamConfig.COMMON.taczGunTacticsRpmMax.get();
            // An empty or inverted fire-rate range in config disables scaling for this refresh.
            if (rpmMax <= rpmMin) {
                tm_resetTaczGunTuning();
                return;
            }

            double norm;
            // Fire rate is normalised into 0 to 1 across the configured range; for example, 600
            // within 300 to 900 gives 0.5, and values outside the range are clamped.
            norm = ((double) tm_taczRpm - (double) rpmMin) / (rpmMax - rpmMin);
            if (norm < 0.0) norm = 0.0;
            if (norm > 1.0) norm = 1.0;

            double strafeMin = TeamConfig.COMMON.taczGunTacticsStrafeScaleMin.get();
            double strafeMax = TeamConfig.COMMON.taczGunTacticsStrafeScaleMax.get();

            double toggleSlow = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleSlow.get();
            double toggleFast = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleFast.get();

            double skirmishSlow = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleSlow.get();
            double skirmishFast = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleFast.get();

            // Linear blends between config endpoints; for example, strafe scale endpoints 0.8 and
            // 1.4 at norm 0.5 give 1.1.
            double strafeScale = strafeMin + (strafeMax - strafeMin) * norm;
            double toggleScale = toggleSlow + (toggleFast - toggleSlow) * norm;
            double skirmishScale = skirmishSlow + (skirmishFast - skirmishSlow) * norm;

            // Treat long bolt cycles as slower fire.
            double boltSeconds = 0.0;
            if (boltAction > 0.0f) boltSeconds += (double) boltAction;
            if (boltFeed > 0.0f) boltSeconds += (double) boltFeed;
            // Bolt time counts as slower fire: action plus feed, divided by 1.2 seconds and
            // clamped to 0 to 1. With 0.6 + 0.3 = 0.9 this is 0.75, so strafe is multiplied by
            // 0.8125, the toggle interval by 1.375 and skirmish length by 1.225.
            double boltNorm = boltSeconds / 1.2;
            if (boltNorm < 0.0) boltNorm = 0.0;
            if (boltNorm > 1.0) boltNorm = 1.0;

            if (boltNorm > 0.0) {
                strafeScale *= (1.0 - 0.25 * boltNorm);
                // Longer bolt cycles lengthen the toggle interval and skirmish duration.
                toggleScale *= (1.0 + 0.5 * boltNorm);
                skirmishScale *= (1.0 + 0.3 * boltNorm);
            }

            // Final clamps keep the strafe scale within 0 to 3 and the other two within 0 to 5.
            tm_taczStrafeScale = (float) tm_clamp(strafeScale, 0.0, 3.0);
            tm_taczToggleIntervalScale = (float) tm_clamp(toggleScale, 0.0, 5.0);
            tm_taczSkirmishDurationScale = (float) tm_clamp(skirmishScale, 0.0, 5.0);
        } catch (Throwable ignored) {
            tm_resetTaczGunTuning();
        }
    }

    /**
     * Debug dump of tuning and the distance band, at most once per configured interval.
     */
    private void tm_maybeLogTaczTuning(net.minecraft.world.entity.Mob host, double dist, double detectionRange, double desiredMin, double desiredMax) {
        try {
            if (!TeamConfig.COMMON.debug.get()) return;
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
     * Replaces the goal's navigation stop inside its tick. The stop is honoured when the host is
     * inside the goal's attack radius, or when the host lacks sight or is beyond detection range
     * plus a buffer. Otherwise it is skipped so the host keeps moving. For example, range 40 gives
     * a buffer of 6, so a visible target up to 46 blocks away keeps navigation alive.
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
                            if (radiusSqr > 0.0 && distSqr <= (radiusSqr + 0.001)) {
                                navigation.m_26573_();
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}
                    boolean hasLos = DetectionUtil. hasSmartLineOfSight(host, target)
                            || LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
                    double distSqr = host.m_20280_(target);

                    double detectionRange = DetectionUtil.getDetectionRange(host, target);

                    if (TeamConfig.COMMON.debug.get()) {
                        ApexCoreMod.LOGGER.info("[TaczGunAttackGoalMixin] {} range: {}", host.m_7755_().getString(), detectionRange);
                    }

                    if (detectionRange > 0.0) {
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

    /**
     * Null-tolerant navigation stop, used by the tactics branches that drive movement themselves.
     */
    private void tm_stopNavigation(Mob host) {
        try {
            PathNavigation nav = host.m_21573_();
            if (nav != null) nav.m_26573_();
        } catch (Throwable ignored) {}
    }

    /**
     * True when the host is in water or either its block or the block below holds water; failures
     * count as not in water.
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

    /**
     * Water check for a destination block; the direct-move branches skip moving when this is true.
     */
    private boolean tm_isWaterAt(Mob host, Vec3 pos) {
        if (host == null || pos == null) return false;
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            return lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Clamps a position to the server world border with a margin to prevent entities from walking out-of-bounds.
     */
    private Vec3 tm_clampToWorldBorder(Mob host, Vec3 candidate, double margin) {
        // Returns the same candidate instance when no clamping happens; tm_clampDeltaToWorldBorder
        // relies on that identity to detect a clamp.
        if (host == null || candidate == null) return candidate;
        if (host.m_19880_().contains("tm_sudden_death")) return candidate;

        // Validate margin: must be finite and positive.
        if (!(margin > 0.0) || Double.isNaN(margin) || Double.isInfinite(margin)) {
            margin = 0.75;
        }

        try {
            if (!(host.m_9236_() instanceof ServerLevel sl)) return candidate;
            WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;
            // Large vanilla border; clamping is unnecessary.
            if (size >= 5.9999967E07) return candidate;

            BorderStatus st = null;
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
            // If the margin leaves no room on an axis, that axis collapses to the midpoint of the
            // inner bounds.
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

            if (x == candidate.f_82479_ && z == candidate.f_82481_) return candidate;
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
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
        // Standard rotation in the XZ plane; the result's Y is set to 0, so only horizontal
        // directions should be passed.
        if (v == null) return null;
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = v.f_82479_ * cos - v.f_82481_ * sin;
        double z = v.f_82479_ * sin + v.f_82481_ * cos;
        return new Vec3(x, 0.0, z);
    }

    /**
     * Clamps a velocity so that the host's next horizontal position stays inside the border. For
     * example, a delta of 0.3 toward an edge 0.1 blocks away inside the margin shrinks to 0.1, and
     * the vertical part is kept.
     */
    private Vec3 tm_clampDeltaToWorldBorder(Mob host, Vec3 delta, double margin) {
        if (host == null || delta == null) return delta;
        try {
            Vec3 nextPos = new Vec3(host.m_20185_() + delta.f_82479_, host.m_20186_(), host.m_20189_() + delta.f_82481_);
            Vec3 clamped = tm_clampToWorldBorder(host, nextPos, margin);
            if (clamped == nextPos) return delta;
            if (clamped.f_82479_ != nextPos.f_82479_ || clamped.f_82481_ != nextPos.f_82481_) {
                return new Vec3(clamped.f_82479_ - host.m_20185_(), delta.f_82480_, clamped.f_82481_ - host.m_20189_());
            }
            return delta;
        } catch (Throwable ignored) {
            return delta;
        }
    }

    /**
     * The one-shot allowance is consumed by the first guarded navigation call after it is granted;
     * after that, the suppression flag decides.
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
        // Drives sideways and backward movement relative to the target for one tick. It sets the
        // move control and writes the velocity directly, then handles standstill recovery and
        // strafe-side toggling. The velocity is blended with the old one, capped in speed and
        // clamped to the border. Water and active slides make it return early.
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
            // Pincer flank sets the side only between feints, with the countdown done and the
            // phase soft, so a hard juke can still flip it.
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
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
        // Bunny-hop state is advanced before movement so that the air-strafe scaling, velocity cap
        // and gravity below see whether a window is active.
        try { bhopActive = this.tm_tickBhop(host); } catch (Throwable ignored) { bhopActive = false; }

        this.tm_gunStrafeTicks++;
        // Feint timing: soft strafe then hard juke
        boolean feintEnabled = false;
        try { feintEnabled = TeamConfig.COMMON.gunFeintEnabled.get(); } catch (Throwable ignored) {}
        // Feint timer: when the countdown ends, soft phase switches to a hard juke that flips the
        // side, and hard phase returns to soft. Each new countdown is min + nextInt(max - min +
        // 1); for example, 6 to 10 ticks.
        if (feintEnabled) {
            if (this.tm_feintTicks <= 0) {
                if (this.tm_feintPhase == 0) {
                    // Start hard juke
                    this.tm_feintPhase = 1;
                    int min = TeamConfig.COMMON.gunFeintHardTicksMin.get();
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
                this.tm_feintTicks--;
            }
        }

        // Detection gating
        double detectionRange = 0.0;
        // Without a positive detection range, the distance to the target with an 8-block floor is
        // used instead.
        if (target != null) {
            try { detectionRange = DetectionUtil.getDetectionRange(host, target); } catch (Throwable ignored) {}
            if (detectionRange <= 0.0) {
                try { detectionRange = Math.max(8.0, host.m_20270_(target)); } catch (Throwable ignored) {}
            }
        }
        // Without a detection range, keep strafing only under rush-type orders.
        if (detectionRange <= 0.0 && !fromSkirmish) {
            // For this check, MARCH counts as rush along with ONSLAUGHT and PINCER; without one of
            // these the strafe counter resets and nothing moves.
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
        // Gun data scales both pushes; a negative or non-finite scale is replaced by 1.
        float taczScale = this.tm_taczHasData ? this.tm_taczStrafeScale : 1.0f;
        if (Float.isNaN(taczScale) || Float.isInfinite(taczScale) || taczScale < 0.0f) {
            taczScale = 1.0f;
        }
        baseSide *= taczScale;
        // Backoff multiplies only the forward/backward push; non-positive or invalid values count
        // as 1.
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
        // Sideways is capped at 0.6 times the gun scale with a random factor of 0.9 to 1.1.
        float sideways = Math.min(sidewaysCap, baseSide * sideRand);
        // Use a wider backward range for gunners so they reliably create engagement distance.
        float backwardMag = baseFwd * (0.9f + host.m_217043_().m_188501_() * 0.8f) * fwdRand;

        // Close combat may narrow the sideways push, force a stronger backpedal of at least 1.35
        // times the base, and pin the side for peeking.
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

        // Soft feint scales the sidestep and keeps backward at least 0.6 times the base; hard
        // feint caps the sidestep and keeps backward at least 1.4 times the base.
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
            // On the first strafe tick a slide is rolled at the configured chance.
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

        // Negative forward means moving away from the target; rush orders switch to a gentle
        // approach of at most 0.35, stopping within 2.75 blocks.
        float forward = -backwardMag;

        if (rushDirective) {
            // In rush mode close in gently, and stop when already very close.
            if (dist < 2.75) {
                forward = 0.0f;
            } else {
                forward = Math.min(0.35f, backwardMag);
            }
        }
        // A close-combat backpedal overrides even the rush approach with a backward push of at
        // least the base value.
        if (closeFlags != null && closeFlags.closeCombatActive && closeFlags.preferBackpedal) {
            forward = -Math.max(backwardMag, baseFwd);
        }

        // Optional quick slide as part of feint
        if (this.tm_isOnGround(host)) {
            // While grounded and moving, every fifth strafe tick rolls a slide at half the
            // configured chance.
            if ((Math.abs(-backwardMag) > 0.05f || Math.abs(sideways) > 0.05f) && this.tm_gunStrafeTicks % 5 == 0) {
                this.tm_tryTriggerSlide(host, 0.5);
            }
        }

        // Air-strafe: scale sideways movement while airborne (configurable)
        if (!this.tm_isOnGround(host)) {
            // Airborne with bunny hop enabled, sideways is scaled by config and clamped to 0 to
            // 1.2.
            boolean bhopEnabled = false;
            try { bhopEnabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { bhopEnabled = false; }
            if (bhopEnabled) {
                double scale = 1.0;
                try { scale = TeamConfig.COMMON.gunBhopAirStrafeScale.get(); } catch (Throwable ignored) { scale = 1.0; }
                if (!(scale > 0.0) || Double.isNaN(scale) || Double.isInfinite(scale)) scale = 1.0;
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
                        // Configured inaccuracy perturbs the lead point before it is used.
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
                // Yaw toward the target in the same convention as applyGunTactics; with no target
                // it follows the current look direction.
                host.m_146922_(yawDeg);
                host.m_5618_(yawDeg);
                host.m_5616_(yawDeg);
            }
        } catch (Throwable ignored) {}

        // Stop any path navigation — we drive movement via setDeltaMovement instead.
        if (!fromSkirmish) {
            // Skirmish callers keep their path running; in-range strafing stops it because
            // velocity is written directly below.
            this.tm_stopNavigation(host);
        }
        // Drive the MoveControl forward/strafe as well, unless a strongpoint envelope forbids the move.
        try {
            // The move-control input keeps only the wanted sign: forward under rush orders,
            // backward otherwise.
            float fwd = rushDirective
                ? Math.max(0f, forward)   // rush: only allow forward drive, never backward
                : Math.min(0f, forward);  // normal: backward-only spacing
            // With a strongpoint envelope active, the move control is driven only if the point one
            // look vector ahead is allowed.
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
            // The target-relative forward and sideways amounts are turned into world-frame
            // components, with the side sign set by tm_gunStrafeRight.
            double fvz = Math.sin(ang) * forward;
            double svx = Math.cos(ang + Math.PI/2) * (this.tm_gunStrafeRight ? sideways : -sideways);
            double svz = Math.sin(ang + Math.PI/2) * (this.tm_gunStrafeRight ? sideways : -sideways);

            Vec3 cur = host.m_20184_();
            // Gravity of 0.08 is subtracted unless a bunny-hop window is active, where vertical
            // velocity is left to the jump.
            double nextY = bhopActive ? cur.f_82480_ : (cur.f_82480_ - 0.08);
            // New horizontal velocity is 60% of the old one plus 25% of the push; for example, an
            // old x of 0.1 and a push of 0.4 give 0.16, which keeps momentum from building up.
            Vec3 next = new Vec3(
                cur.f_82479_ * 0.6 + (fvx + svx) * 0.25,
                nextY,
                cur.f_82481_ * 0.6 + (fvz + svz) * 0.25
            );
            // Clamp the candidate velocity first so the mob can't be carried over the border in a single tick.
            next = tm_clampDeltaToWorldBorder(host, next, 0.75);
            // Horizontal speed is capped at 0.18, or the bunny-hop limit while a window is active;
            // scaling keeps the direction.
            double h = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            double maxH = 0.18;
            if (bhopActive) {
                try { maxH = TeamConfig.COMMON.gunBhopMaxHorizontalSpeed.get(); } catch (Throwable ignored) { maxH = 0.24; }
                if (!(maxH >= 0.0) || Double.isNaN(maxH) || Double.isInfinite(maxH)) maxH = 0.18;
            }
            if (h > maxH && h > 1.0e-6) {
                double s = maxH / h;
                next = new Vec3(next.f_82479_ * s, next.f_82480_, next.f_82481_ * s);
            }
            // Clamp final candidate so we never even apply a velocity that points us outside the border.
            next = tm_clampDeltaToWorldBorder(host, next, 0.75);
            host.m_20256_(next);

            // Standstill detection: if not moving for several ticks, try to unstick.
            double speed = (next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            // Horizontal speed squared below 0.0009 (about 0.03 blocks per tick) counts as
            // standing still.
            if (speed < 0.0009) {
                this.tm_standstillTicks++;
            } else {
                this.tm_standstillTicks = 0;
            }
            // After 5 still ticks, a half-block step-up toward the target is tried; if that fails,
            // a 0.35 sideways kick is added and goal navigation is let through once.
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
            // The goal's "stopped" flag is cleared after movement so the goal keeps running.
            Field stopped = this.tm_findCachedField("stopped");
            if (stopped != null) stopped.setBoolean(this, false);
        } catch (Throwable ignored) {}

        // Randomize side flips at config-driven interval to avoid linear pattern.
        // When doing bhop, avoid randomly flipping strafe direction (it breaks the rhythm).
        if (!bhopActive) {
            // Side flips happen every config interval times the gun toggle scale, at least 6
            // before scaling, with ±25% jitter. For example, 20 × 1.375 rounds to 28, and the
            // jitter gives 21 to 35.
            int baseToggle = Math.max(6, TeamConfig.COMMON.gunStrafeToggleInterval.get());
            float toggleScale = this.tm_taczHasData ? this.tm_taczToggleIntervalScale : 1.0f;
            if (Float.isNaN(toggleScale) || Float.isInfinite(toggleScale) || toggleScale <= 0.0f) {
                toggleScale = 1.0f;
            }
            baseToggle = Math.max(1, (int)Math.round((double) baseToggle * toggleScale));
            // Without bhop, close-combat peek can pin direction briefly. With bhop active, we *never* override bhop.
            if (closeFlags != null && closeFlags.closeCombatActive) {
                // Close combat holds the toggle counter at 3 or more, so the side stays where the
                // peek flags put it.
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

    /**
     * Runs the hide-then-peek cover cycle kept in the host tag. It searches cover when threatened
     * and no cycle or cooldown is active, then lets the posture planner choose move, hide or peek.
     * A true result means the caller must not drive movement this tick; false lets the normal
     * skirmish and strafe logic run.
     */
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
        // A cycle is over once the peek window has passed; the anchor is cleared and a 20-tick
        // cooldown blocks an immediate new search.
        if (hasAnchor && now > peekUntil) {
            GunnerCombatPostureController.clear(tag);
            tag.m_128356_("TM_GunCoverCooldownUntil", now + 20L);
            hasAnchor = false;
        }

        // Threatened means visible, in range without view, under fire, or past the no-sight or
        // seen streak thresholds.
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
        // Cover is searched only without rush or march orders, outside ambush, with a target and
        // no active anchor or cooldown; a failed search starts the 20-tick cooldown.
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
        // Hide time is a third of the scaled cover duration with a floor of 10 ticks (for example,
        // 90 gives 30), and peek time is the suppression peek lead with a floor of 8.
        if (decision == GunnerCombatPosturePlanner.Decision.MOVE_TO_COVER && cover != null) {
            cover = tm_clampToWorldBorder(host, tm_keepDistance(host, target, tm_avoidMalice(host, cover, targetPos)), 0.75);
            int hideTicks = 30;
            int peekTicks = 18;
            try {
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
                // Being in or heading into water returns true and holds the host; a failed move
                // clears the cycle so normal tactics take over.
                if (tm_isInOrAboveWater(host) || tm_isWaterAt(host, cover)
                        || tm_tryCombatMove(host, cover.f_82479_, cover.f_82480_, cover.f_82481_,
                        TeamConfig.COMMON.gunSkirmishNavSpeed.get())) return true;
                GunnerCombatPostureController.clear(tag);
                return false;
            } catch (Throwable ignored) {
                return true;
            }
        }
        // Hiding moves to the stored cover point and stops item use so the host does not fire from
        // cover.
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
        // Peeking moves only while more than 1.5 blocks (2.25 squared) from the peek point; once
        // there it returns false, so the normal aim and strafe logic fires from the peek spot.
        if (decision == GunnerCombatPosturePlanner.Decision.PEEK_FROM_COVER) {
            Vec3 peek = GunnerCombatPostureController.peekTarget(tag);
            GunnerCombatPostureController.setSkirmishTarget(tag, peek, peekUntil);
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
        return false;
    }

    /**
     * Bunny hop: within a window of gunBhopWindowTicks, jumps again on each landing and crouches briefly
     * after landing.
     */
    private boolean tm_tickBhop(Mob host) {
        // Advances bunny-hop state by one tick and reports whether a window is active. Crouch,
        // cooldown, random start and landing-triggered jumps all work from world game time and the
        // ground state of the previous tick.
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
            tm_bhopCrouchTicksLeft--;
            tm_setSneaking(host, true);
        } else {
            tm_setSneaking(host, false);
        }

        // If the previous window expired, reset state and start cooldown.
        boolean active = tm_bhopUntilTick > 0L && now <= tm_bhopUntilTick;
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
            win = Math.max(1, win);
            tm_bhopUntilTick = now + win;
            tm_bhopJumpCooldownLeft = 0;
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

        // A hop fires on landing when the jump cooldown has run out, then the cooldown is
        // reloaded.
        boolean justLanded = onGround && !tm_bhopLastOnGround;
        if (justLanded && tm_bhopJumpCooldownLeft <= 0) {
            tm_triggerJump(host);
            tm_bhopJumpCooldownLeft = jumpCd;
        }

        tm_bhopLastOnGround = onGround;
        return active;
    }

    /**
     * Force bhop to start immediately.
     */
    private void tm_forceStartBhop(Mob host) {
        // Starts a window at once, bypassing cooldown and chance; used by cortex BHOP and by slide
        // chaining.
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

    /**
     * Resets hop state including the cooldown, and uncrouches the host.
     */
    private void tm_clearBhop(Mob host) {
        tm_bhopUntilTick = 0L;
        tm_bhopCooldownUntilTick = 0L;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopCrouchTicksLeft = 0;
        tm_bhopLastOnGround = true;
        if (host != null) tm_setSneaking(host, false);
    }

    /**
     * Crouches through the reflective setter when present; otherwise the pose is switched between
     * crouching and standing.
     */
    private void tm_setSneaking(Mob host, boolean sneaking) {
        if (host == null) return;
        try {
            if (!TM_SET_SHIFT_KEY_DOWN_TRIED) {
                TM_SET_SHIFT_KEY_DOWN_TRIED = true;
                try {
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

    /**
     * A null host counts as grounded; a missing field or a failure counts as airborne.
     */
    private boolean tm_isOnGround(Mob host) {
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

    /**
     * Jumps through the jump control if its jump method is found, then raises vertical velocity to
     * at least gunBhopJumpY (0.42 when invalid). Without the method, only the velocity is raised.
     */
    private void tm_triggerJump(Mob host) {
        if (host == null) return;
        try {
            Object jc = host.m_21569_();
            if (jc != null) {
                if (!TM_JUMP_CONTROL_JUMP_TRIED) {
                    TM_JUMP_CONTROL_JUMP_TRIED = true;
                    try {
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

    /**
     * Disabled malice gives 0 so both sides tie; failures give Double.MAX_VALUE so that candidate
     * loses comparisons.
     */
    private double tm_getMalice(Mob host, Vec3 pos) {
        if (host == null || pos == null) return Double.MAX_VALUE;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0.0;
        try {
            return MaliceHeatmap.penaltyAt(host.m_9236_(), pos);
        } catch (Throwable e) {
            return Double.MAX_VALUE;
        }
    }

    /**
     * Moves a point out of high-malice spots. It tests rings at 0.75, 1.5 and 2.25 blocks in six
     * directions around the threat-to-point angle, and keeps the lowest penalty that improves by
     * more than 0.0001. A near-zero penalty returns at once.
     */
    private Vec3 tm_avoidMalice(Mob host, Vec3 candidate, Vec3 threatPos) {
        if (candidate == null || host == null) return candidate;
        if (!TeamConfig.COMMON.enableMalice.get()) return candidate;

        Level lvl = host.m_9236_();
        if (lvl == null) return candidate;

        double bestPenalty = MaliceHeatmap.penaltyAt(lvl, candidate);
        if (bestPenalty <= 0.001) return candidate;

        Vec3 best = candidate;
        double baseAngle = 0.0;
        if (threatPos != null) {
            baseAngle = Math.atan2(candidate.f_82481_ - threatPos.f_82481_, candidate.f_82479_ - threatPos.f_82479_);
        }

        double[] offsets = new double[] {
                0.0,
                Math.PI / 2.0,
                -Math.PI / 2.0,
                Math.PI,
                Math.PI / 4.0,
                -Math.PI / 4.0
        };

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

    /**
     * If the candidate is closer to the target than the host is now, it is pushed out along the
     * target-to-candidate line by the shortfall plus 0.25. For example, current 10 and candidate 7
     * give a push of 3.25, so the candidate ends 10.25 away. The result is then biased toward the
     * team leader.
     */
    private Vec3 tm_keepDistance(Mob host, LivingEntity target, Vec3 candidate) {
        if (host == null || target == null || candidate == null) return candidate;
        Vec3 adjusted = candidate;
        try {
            double dx = target.m_20185_() - host.m_20185_();
            double dz = target.m_20189_() - host.m_20189_();
            double curDist = Math.sqrt(dx * dx + dz * dz);
            double cdx = target.m_20185_() - adjusted.f_82479_;
            double cdz = target.m_20189_() - adjusted.f_82481_;
            double newDist = Math.sqrt(cdx * cdx + cdz * cdz);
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
        return TeamCohesionMovementPolicy.biasCombatDestinationTowardLeader(host, adjusted);
    }

    // --- 战术滑铲方法 ---

    private void tm_tickSlide(Mob host) {
        // Advances an active slide: it keeps the swimming pose and synced visual flag, stops
        // navigation, and applies friction or a small push. It ends on timeout, collision after
        // the grace period, water, long airtime or low speed. Ending restores standing pose and
        // may chain into a bunny hop.
        if (host == null) return;

        if (tm_slideCooldown > 0) tm_slideCooldown--;

        if (tm_isSliding) {
            tm_slideTicks--;

            int duration = 15;
            try { duration = Math.max(1, TeamConfig.COMMON.gunTacticalSlideDuration.get()); } catch (Throwable ignored) {}

            // Grace Period Logic
            int grace = 5;
            try { grace = TeamConfig.COMMON.gunSlideGraceTicks.get(); } catch (Throwable ignored) {}

            boolean collision = host.f_19862_;

            // Within the first grace ticks of the slide, ignore horizontal collision
            if ((duration - tm_slideTicks) <= grace) {
                collision = false;
            }

            if (tm_slideTicks > 0 && !collision && !tm_isInOrAboveWater(host)) {
                // 同步视觉状态到客户端 (Update only on change)
                if (host instanceof ITmEntityMixin mx) {
                    if (!mx.tm_isVisualSliding()) {
                        mx.tm_setVisualSliding(true);
                        NetworkHandler.broadcastToAll(new S2CSyncSlideState(host.m_19879_(), true));
                    }
                }

                host.m_20124_(Pose.SWIMMING);
                try { host.m_20282_(true); } catch (Throwable ignored) {}
                host.m_6858_(true);

                if (host.m_21573_() != null) host.m_21573_().m_26573_();

                if (!host.m_20096_() && !host.m_20069_()) {
                    tm_slideAirTicks++;
                    if (tm_slideAirTicks > duration) {
                        tm_isSliding = false;
                        if (host instanceof ITmEntityMixin mx) {
                            mx.tm_setVisualSliding(false);
                            NetworkHandler.broadcastToAll(new S2CSyncSlideState(host.m_19879_(), false));
                        }
                        try { host.m_20282_(false); } catch (Throwable ignored) {}
                        if (host.m_20089_() == Pose.SWIMMING) host.m_20124_(Pose.STANDING);
                        return;
                    }
                } else {
                    tm_slideAirTicks = 0;
                }

                // Friction / stuck detection
                Vec3 v = host.m_20184_();
                double friction = 0.98;
                try { friction = TeamConfig.COMMON.gunSlideFriction.get(); } catch (Throwable ignored) {}

                // Stuck: velocity dropped too low after the first few ticks
                if (v.m_82553_() < 0.08 && !host.f_19812_ && duration - tm_slideTicks > 3) {
                    if (TeamConfig.COMMON.debug.get()) System.out.println("Aborting slide due to low speed/stuck: " + v.m_82553_());
                    tm_slideTicks = 0; // Abort
                } else if (v.m_82553_() < 0.15) {
                    // Slow: early in the slide, give a small push to overcome obstacles
                    if ((duration - tm_slideTicks) < 5) {
                        double impulse = 1.2;
                        try { impulse = TeamConfig.COMMON.gunSlideImpulse.get(); } catch (Throwable ignored) {}
                        Vec3 look = host.m_20154_();
                        v = look.m_82490_(impulse * 0.5); // Weaker push
                    }
                } else {
                    v = v.m_82490_(friction);
                }

                host.m_20334_(v.f_82479_, v.f_82480_, v.f_82481_);
                host.f_19812_ = true;

            } else {
                if (TeamConfig.COMMON.debug.get()) System.out.println("Stopping slide: ticks=" + tm_slideTicks + ", collision=" + collision + ", water=" + tm_isInOrAboveWater(host));

                tm_isSliding = false;
                try { host.m_6858_(false); } catch (Throwable ignored) {}

                // 关闭视觉状态并同步
                if (host instanceof ITmEntityMixin mx) {
                    mx.tm_setVisualSliding(false);
                    NetworkHandler.broadcastToAll(new S2CSyncSlideState(host.m_19879_(), false));
                }

                try { host.m_20282_(false); } catch (Throwable ignored) {}
                if (host.m_20089_() == Pose.SWIMMING) host.m_20124_(Pose.STANDING);

                // 滑铲结束后再接弹跳（依概率延续下一段节奏）
                if (tm_slideTicks <= 0 && !collision) {
                    double chainChance = 0.0;
                    try { chainChance = TeamConfig.COMMON.gunBhopChanceAfterSlide.get(); } catch (Throwable ignored) {}
                    if (chainChance > 0.0 && host.m_217043_().m_188500_() < chainChance) {
                        tm_forceStartBhop(host);
                    }
                }
            }
        }
    }

    /**
     * Rolls a slide at the configured chance times chanceMult; for example, 0.3 × 0.5 gives 0.15.
     * The cortex passes 1000 so that any chance of 0.001 or more fires. Sliding, cooldown or a
     * strongpoint envelope that forbids the move blocks it.
     */
    private void tm_tryTriggerSlide(Mob host, double chanceMult) {
        if (tm_isSliding || tm_slideCooldown > 0) return;
        if (host != null && StrongpointLeaseManager.hasActiveEnvelope(host)
                && !StrongpointLeaseManager.allowsMovement(host, host.m_20182_().m_82549_(host.m_20154_()))) {
            return;
        }

        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunTacticalSlideEnabled.get(); } catch (Throwable ignored) {}
        if (!enabled) return;

        double chance = 0.5;
        try { chance = TeamConfig.COMMON.gunTacticalSlideChance.get(); } catch (Throwable ignored) {}

        chance *= chanceMult;

        if (host.m_217043_().m_188500_() < chance) {
            tm_isSliding = true;
            try { tm_slideTicks = Math.max(1, TeamConfig.COMMON.gunTacticalSlideDuration.get()); } catch (Throwable e) { tm_slideTicks = 15; }
            try { tm_slideCooldown = Math.max(1, TeamConfig.COMMON.gunTacticalSlideInterval.get()); } catch (Throwable e) { tm_slideCooldown = 100; }

            if (TeamConfig.COMMON.debug.get()) System.out.println("Triggering slide for " + host.m_7755_().getString());

            // 给予一次启动爆发力（水平速度沿视线方向，保持竖直速度）
            double impulse = 1.2;
            try { impulse = TeamConfig.COMMON.gunSlideImpulse.get(); } catch (Throwable ignored) {}

            Vec3 v = host.m_20184_();
            Vec3 look = host.m_20154_();
            // Launch replaces horizontal velocity with the look vector times the impulse and keeps
            // vertical velocity.
            host.m_20334_(look.f_82479_ * impulse, v.f_82480_, look.f_82481_ * impulse);
            host.f_19812_ = true;
        }
    }

    // 拦截 PathNavigation.moveTo(Path,double)：不允许导航时停止导航
    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToPath(net.minecraft.world.entity.ai.navigation.PathNavigation instance, net.minecraft.world.level.pathfinder.Path path, double speed) {
        // Drops the goal's path call and stops navigation while tactics have it muted; the other
        // guards below use the same rule.
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return instance.m_26536_(path, speed);
    }

    // Also guard moveTo(Entity, double)
    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(Lnet/minecraft/world/entity/Entity;D)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToEntity(net.minecraft.world.entity.ai.navigation.PathNavigation instance, net.minecraft.world.entity.Entity entity, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return instance.m_5624_(entity, speed);
    }

    // Guard moveTo(x,y,z,speed) variants if used by the mod
    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(DDDD)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToPos(net.minecraft.world.entity.ai.navigation.PathNavigation instance, double x, double y, double z, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return instance.m_26519_(x, y, z, speed);
    }

    /**
     * Answers whether the held gun is out of ammo, memoised per game tick. An empty hand counts as
     * out of ammo. Otherwise the cached methods are tried in order, and the first that accepts the
     * arguments and returns the expected type decides.
     */
    private boolean tm_isOutOfAmmo(Mob host) {
        long now = 0L;
        try {
            now = (host == null) ? -1L : host.m_9236_().m_46467_();
            if (now >= 0L && now == tm_lastAmmoCheckTick) return tm_lastOutOfAmmo;
        } catch (Throwable ignored) {}
        boolean outOfAmmo = false;
        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) {
                return true;
            } else {
                Object item = stack.m_41720_();
                List<Map.Entry<Method, Integer>> candidates = TM_AMMO_METHODS_CACHE.computeIfAbsent(item.getClass(), TaczGunAttackGoalMixin::tm_buildAmmoMethods);
                for (Map.Entry<Method, Integer> entry : candidates) {
                    Method m = entry.getKey();
                    int kind = 0;
                    try { kind = (entry.getValue() == null) ? 0 : entry.getValue(); } catch (Throwable ignored) {}
                    try {
                        Object res = null;
                        // Arguments are matched by type: (stack, host), (host), (stack) or none;
                        // methods with other shapes are skipped.
                        if (m.getParameterCount() == 2 && m.getParameterTypes()[0].isInstance(stack) && m.getParameterTypes()[1].isInstance(host)) {
                            res = m.invoke(item, stack, host);
                        } else if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(host)) {
                            res = m.invoke(item, host);
                        } else if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(stack)) {
                            res = m.invoke(item, stack);
                        } else if (m.getParameterCount() == 0) {
                            res = m.invoke(item);
                        } else {
                            continue;
                        }
                        // Kinds 1 and 2 read a boolean as has-ammo; kind 3 reads an int count as
                        // empty at 0 or below.
                        if (kind == 1 || kind == 2) {
                            if (res instanceof Boolean b) {
                                outOfAmmo = !b;
                                try {
                                    tm_lastAmmoCheckTick = host.m_9236_().m_46467_();
                                    tm_lastOutOfAmmo = outOfAmmo;
                                } catch (Throwable ignored) {}
                                return outOfAmmo;
                            }
                        } else if (kind == 3) {
                            if (res instanceof Integer i) {
                                outOfAmmo = (i <= 0);
                                try {
                                    tm_lastAmmoCheckTick = host.m_9236_().m_46467_();
                                    tm_lastOutOfAmmo = outOfAmmo;
                                } catch (Throwable ignored) {}
                                return outOfAmmo;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // No usable ammo method answered: assume the gun still has ammo
        try {
            // When no method answers, the default of false is memoised for this tick too.
            now = (host == null) ? -1L : host.m_9236_().m_46467_();
            if (now >= 0L) {
                tm_lastAmmoCheckTick = now;
                tm_lastOutOfAmmo = outOfAmmo;
            }
        } catch (Throwable ignored) {}

        return outOfAmmo;
    }

    /**
     * Collects public methods, inherited ones included, whose lowercased names suggest ammo and
     * whose return types fit; for example, "hasAmmoInGun" returning boolean becomes kind 1.
     */
    private static List<java.util.Map.Entry<Method, Integer>> tm_buildAmmoMethods(Class<?> itemClass) {
        List<Map.Entry<Method, Integer>> out = new ArrayList<>();
        try {
            for (Method m : itemClass.getMethods()) {
                try {
                    String n = m.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(Locale.ROOT);
                    int kind = 0;
                    Class<?> rt = m.getReturnType();
                    if ((ln.contains("hasammo") || ln.contains("has_bullets") || ln.equals("hasammo")) && rt == boolean.class) kind = 1;
                    else if ((ln.contains("isloaded") || ln.equals("isloaded")) && rt == boolean.class) kind = 2;
                    else if ((ln.contains("getammo") || ln.contains("remainingammo") || ln.contains("getmag") || ln.contains("getclip")) && (rt == int.class || rt == Integer.class)) kind = 3;
                    if (kind == 0) continue;
                    try { m.setAccessible(true); } catch (Throwable ignored) {}
                    out.add(new java.util.AbstractMap.SimpleEntry<>(m, kind));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Calls the first reload-like method with the argument shapes used for ammo checks; failures
     * are ignored.
     */
    private void tm_tryReload(Mob host) {
        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) return;
            Object item = stack.m_41720_();
            Optional<Method> opt = TM_RELOAD_METHOD_CACHE.computeIfAbsent(item.getClass(), TaczGunAttackGoalMixin::tm_findReloadMethod);
            if (opt.isEmpty()) return;
            Method mm = opt.get();
            // try a few signature patterns
            try {
                if (mm.getParameterCount() == 2 && mm.getParameterTypes()[0].isInstance(stack) && mm.getParameterTypes()[1].isInstance(host)) {
                    mm.invoke(item, stack, host);
                } else if (mm.getParameterCount() == 1 && mm.getParameterTypes()[0].isInstance(host)) {
                    mm.invoke(item, host);
                } else if (mm.getParameterCount() == 1 && mm.getParameterTypes()[0].isInstance(stack)) {
                    mm.invoke(item, stack);
                } else if (mm.getParameterCount() == 0) {
                    mm.invoke(item);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Picks the first public method whose name contains "reload"; Class.getMethods gives no
     * guaranteed order, so with several matches the choice is not fixed.
     */
    private static Optional<Method> tm_findReloadMethod(Class<?> itemClass) {
        try {
            for (Method mm : itemClass.getMethods()) {
                try {
                    String n = mm.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(Locale.ROOT);
                    if (ln.contains("reload")) {
                        try { mm.setAccessible(true); } catch (Throwable ignored) {}
                        return Optional.of(mm);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return Optional.empty();
    }

    /**
     * Resolves a field by the given names, cached per goal class and name list; a miss is cached
     * as empty and returns null.
     */
    private Field tm_findCachedField(String... names) {
        TmFieldLookupKey key = new TmFieldLookupKey(this.getClass(), List.of(names));
        return TM_FIELD_CACHE.computeIfAbsent(key, TaczGunAttackGoalMixin::tm_resolveField).orElse(null);
    }

    /**
     * Walks from the goal class up through superclasses; on each class the names are tried in
     * order, so a subclass field wins over a superclass one.
     */
    private static Optional<Field> tm_resolveField(TmFieldLookupKey key) {
        Class<?> c = key.runtimeClass();
        while (c != null) {
            for (String n : key.names()) {
                try {
                    Field f = c.getDeclaredField(n);
                    f.setAccessible(true);
                    return Optional.of(f);
                } catch (Throwable ignored) {}
            }
            c = c.getSuperclass();
        }
        return Optional.empty();
    }

    /**
     * Looks up the crossbow charging setter on the mob class; a miss is cached as empty.
     */
    private static Optional<Method> tm_findSetChargingMethod(Class<?> mobClass) {
        try {
            Method method = mobClass.getMethod("setChargingCrossbow", boolean.class);
            method.setAccessible(true);
            return Optional.of(method);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Prefers a field named "mob"; otherwise it takes the first declared field of a Mob type,
     * walking up the class hierarchy.
     */
    private static Optional<Field> tm_findMobField(Class<?> runtimeClass) {
        Optional<Field> named = tm_resolveField(new TmFieldLookupKey(runtimeClass, List.of("mob")));
        if (named.isPresent()) return named;

        Class<?> c = runtimeClass;
        while (c != null) {
            for (Field f : c.getDeclaredFields()) {
                if (net.minecraft.world.entity.Mob.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        return Optional.of(f);
                    } catch (Throwable ignored) {}
                }
            }
            c = c.getSuperclass();
        }
        return Optional.empty();
    }

    /**
     * The host is cached after the first success; a failed lookup is not cached, so it is retried
     * on the next call.
     */
    private Mob getHostMob() {
        if (tm_cachedHostMob != null) return tm_cachedHostMob;
        try {
            Optional<Field> field = TM_MOB_FIELD_CACHE.computeIfAbsent(this.getClass(), TaczGunAttackGoalMixin::tm_findMobField);
            if (field.isPresent()) {
                Object obj = field.get().get(this);
                if (obj instanceof Mob m) {
                    tm_cachedHostMob = m;
                    return m;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 战斗移动：先尝试上台阶、攀爬或近距直接移动，否则走导航。
     * @return true 表示已执行了移动/攀爬处理
     */
    private boolean tm_tryCombatMove(Mob mob, double x, double y, double z, double speed) {
        if (mob == null) return false;
        Vec3 targetPos = new Vec3(x, y, z);
        if (StrongpointLeaseManager.hasActiveEnvelope(mob)
                && !StrongpointLeaseManager.allowsMovement(mob, targetPos)) {
            return false;
        }
        if (CombatMovementHelper.requiresStepUp(mob, targetPos)
                && CombatMovementHelper.tryStepUp(mob, targetPos)) {
            return true;
        }

        double dx = x - mob.m_20185_();
        double dy = y - mob.m_20186_();
        double dz = z - mob.m_20189_();

        // 高低差较大且可攀爬时请求攀爬
        if (dy > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            StrategicClimbManager.requestClimb(mob);
            return true;
        }

        // 近距：直接直线移动
        double d2 = dx * dx + dy * dy + dz * dz;
        // The direct move applies when the squared 3D distance is below 100 and above 0.5; when
        // the host is blocked horizontally while grounded, a jump is triggered too.
        if (d2 < 100.0 && d2 > 0.5) { // 10格内直接移动，远距改用导航
            mob.m_21566_().m_6849_(x, y, z, speed);
            if (mob.f_19862_ && mob.m_20096_()) {
                mob.m_21569_().m_24901_();
            }
            return true;
        }

        // 兜底：走导航
        return NavLimiter.maybeMoveTo(mob, x, y, z, speed);
    }

    // ----------------- PATCH: Throttle Movement Calls -----------------
    // Redirects navigation calls in tick and throttles them.
    // Every 10th tick the call always goes through; otherwise only if the target
    // moved more than 2 blocks from the last stored position.

    @org.spongepowered.asm.mixin.injection.Redirect(
        method = {"tick", "m_8037_"}, 
        at = @org.spongepowered.asm.mixin.injection.At(
            value = "INVOKE", 
            target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_5624_(Lnet/minecraft/world/entity/Entity;D)Z"
        ), 
        remap = false
    )
    private boolean tm_throttleMoveTo(net.minecraft.world.entity.ai.navigation.PathNavigation instance, net.minecraft.world.entity.Entity target, double speed) {
        // Lets the goal's follow-entity path call through on ticks where the host's tick count is
        // a multiple of 10. Between those, it passes only when the target has moved more than 2
        // blocks (squared distance above 4) from the stored position, and stores the new position
        // then. Other calls return true without pathing.
        try {
            Mob host = getHostMob();
            if (host != null) {
                // Cooldown: Only run full pathfinding every 10 ticks for this specific mob
                if (host.f_19797_ % 10 == 0) {
                    return instance.m_5624_(target, speed);
                }

                // Otherwise look at how far the target moved since the last stored position.
                double lastX = host.getPersistentData().m_128459_("tm_tacz_last_target_x");
                double lastY = host.getPersistentData().m_128459_("tm_tacz_last_target_y");
                double lastZ = host.getPersistentData().m_128459_("tm_tacz_last_target_z");

                double distSqr = (target.m_20185_() - lastX)*(target.m_20185_() - lastX) + 
                                 (target.m_20186_() - lastY)*(target.m_20186_() - lastY) +
                                 (target.m_20189_() - lastZ)*(target.m_20189_() - lastZ);

                if (distSqr > 4.0) { // Moved > 2 blocks
                    // Update target pos and move
                    host.getPersistentData().m_128347_("tm_tacz_last_target_x", target.m_20185_());
                    host.getPersistentData().m_128347_("tm_tacz_last_target_y", target.m_20186_());
                    host.getPersistentData().m_128347_("tm_tacz_last_target_z", target.m_20189_());
                    return instance.m_5624_(target, speed);
                }

                // Else: Skip call to save CPU
                return true; // Fake success
            }
        } catch (Throwable ignored) {}
        return instance.m_5624_(target, speed);
    }

    @org.spongepowered.asm.mixin.injection.Redirect(
        method = {"tick", "m_8037_"}, 
        at = @org.spongepowered.asm.mixin.injection.At(
            value = "INVOKE", 
            target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26519_(DDDD)Z"
        ), 
        remap = false
    )
    private boolean tm_throttleMoveToXYZ(net.minecraft.world.entity.ai.navigation.PathNavigation instance, double x, double y, double z, double speed) {
        // Only let the call through every 10th tick
        try {
            Mob host = getHostMob();
            if (host != null) {
                 // Position-based path calls pass only on ticks where the host's tick count is a
                 // multiple of 10; between those they return true without pathing.
                 if (host.f_19797_ % 10 != 0) return true; // Skip mostly

                 return instance.m_26519_(x, y, z, speed);
            }
        } catch(Throwable ignored) {}
        return instance.m_26519_(x, y, z, speed);
    }
}
