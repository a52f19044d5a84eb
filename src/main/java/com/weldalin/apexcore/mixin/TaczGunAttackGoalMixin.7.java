package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.ai.CombatMovementHelper;
import com.weldalin.apexcore.ai.NavLimiter;
import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CSyncSlideState;
import com.weldalin.apexcore.util.ITmEntityMixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * TaczGunAttackGoalMixin
 * 为 TaczGunAttackGoal 增加战术滑铲、弹药检查与导航节流。
 */
@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    // --- 数据字段 ---
    private Mob tm_cachedHostMob;
    private boolean tm_isSliding = false;
    private int tm_slideTicks = 0;
    private int tm_slideAirTicks = 0;
    private int tm_slideCooldown = 0;
    private long tm_lastAmmoCheckTick = -1L;
    private boolean tm_lastOutOfAmmo = false;

    // --- 反射查找缓存 ---
    private static final ConcurrentHashMap<Class<?>, List<Map.Entry<Method, Integer>>> TM_AMMO_METHODS_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_RELOAD_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TmFieldLookupKey, Optional<Field>> TM_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Optional<Field>> TM_MOB_FIELD_CACHE = new ConcurrentHashMap<>();

    // --- 战术滑铲方法 ---

    private void tm_tickSlide(Mob host) {
        if (host == null) return;

        // The cooldown counts down on every call, including while sliding. With an interval of 100
        // and a duration of 15, the next slide can start 85 ticks after this one ends.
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
                    // More than duration consecutive airborne ticks ends the slide here. This
                    // early return skips the stop branch below, so an airborne end never chains
                    // into a bhop.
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
                    // Friction only applies above 0.15 speed. With 0.98, a speed of 1.2 becomes
                    // 1.176 on that tick.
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

    private void tm_tryTriggerSlide(Mob host, double chanceMult) {
        if (tm_isSliding || tm_slideCooldown > 0) return;
        // The envelope is checked at the point one look vector ahead of the host, not at the
        // slide's end point.
        if (host != null && StrongpointLeaseManager.hasActiveEnvelope(host)
                && !StrongpointLeaseManager.allowsMovement(host, host.m_20182_().m_82549_(host.m_20154_()))) {
            return;
        }

        // If the config can't be read, sliding stays disabled. A chanceMult that pushes chance to
        // 1.0 or more makes every eligible call slide.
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
            // Only the look vector's x and z are scaled by the impulse. The current vertical
            // velocity is kept.
            host.m_20334_(look.f_82479_ * impulse, v.f_82480_, look.f_82481_ * impulse);
            host.f_19812_ = true;
        }
    }

    // 拦截 PathNavigation.moveTo(Path,double)：不允许导航时停止导航
    @Redirect(method = {"tick", "m_8037_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z"), remap = false, require = 0)
    private boolean tm_guardMoveToPath(net.minecraft.world.entity.ai.navigation.PathNavigation instance, net.minecraft.world.level.pathfinder.Path path, double speed) {
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            // false tells the goal the move did not start, after navigation has already been
            // stopped.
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

    private boolean tm_isOutOfAmmo(Mob host) {
        long now = 0L;
        try {
            // A null host gives -1, which never matches the cached tick, so a null host is never
            // served from the cache.
            now = (host == null) ? -1L : host.m_9236_().m_46467_();
            if (now >= 0L && now == tm_lastAmmoCheckTick) return tm_lastOutOfAmmo;
        } catch (Throwable ignored) {}
        boolean outOfAmmo = false;
        try {
            ItemStack stack = host.m_21205_();
            // An empty hand counts as out of ammo and is returned without caching.
            if (stack == null || stack.m_41619_()) {
                return true;
            } else {
                Object item = stack.m_41720_();
                List<Map.Entry<Method, Integer>> candidates = TM_AMMO_METHODS_CACHE.computeIfAbsent(item.getClass(), TaczGunAttackGoalMixin::tm_buildAmmoMethods);
                // The first candidate with a usable signature and the expected result type decides
                // the answer. Candidates whose invocation throws, or whose result has the wrong
                // type, are skipped.
                for (Map.Entry<Method, Integer> entry : candidates) {
                    Method m = entry.getKey();
                    int kind = 0;
                    try { kind = (entry.getValue() == null) ? 0 : entry.getValue(); } catch (Throwable ignored) {}
                    try {
                        Object res = null;
                        // Signatures are tried in a fixed order: (stack, host), then (host), then
                        // (stack), then none.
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
                        // Kinds 1 and 2 return true while the gun can fire. Kind 3 counts rounds,
                        // and a count of 0 or below means empty.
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
            now = (host == null) ? -1L : host.m_9236_().m_46467_();
            if (now >= 0L) {
                tm_lastAmmoCheckTick = now;
                tm_lastOutOfAmmo = outOfAmmo;
            }
        } catch (Throwable ignored) {}

        return outOfAmmo;
    }

    private static List<java.util.Map.Entry<Method, Integer>> tm_buildAmmoMethods(Class<?> itemClass) {
        List<Map.Entry<Method, Integer>> out = new ArrayList<>();
        try {
            // getMethods lists only public methods, including inherited ones. A class with no
            // match caches an empty list, so the scan runs once per item class.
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

    private static Optional<Method> tm_findReloadMethod(Class<?> itemClass) {
        try {
            // The first public method whose name contains "reload" is taken whatever its
            // signature. getMethods has no defined order, and if the signature fits none of the
            // patterns in tm_tryReload, no reload happens.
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

    private Field tm_findCachedField(String... names) {
        // The key holds the names in order, so the same names passed in a different order get a
        // separate cache entry.
        TmFieldLookupKey key = new TmFieldLookupKey(this.getClass(), List.of(names));
        return TM_FIELD_CACHE.computeIfAbsent(key, TaczGunAttackGoalMixin::tm_resolveField).orElse(null);
    }

    private static Optional<Field> tm_resolveField(TmFieldLookupKey key) {
        Class<?> c = key.runtimeClass();
        // Each class is searched for every name before moving to its superclass, so a match in the
        // nearest class wins.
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

    private static Optional<Method> tm_findSetChargingMethod(Class<?> mobClass) {
        try {
            Method method = mobClass.getMethod("setChargingCrossbow", boolean.class);
            method.setAccessible(true);
            return Optional.of(method);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Field> tm_findMobField(Class<?> runtimeClass) {
        // A field named "mob" is preferred. Otherwise the first declared Mob-typed field is used,
        // searching from the runtime class upward.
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

    private record TmFieldLookupKey(Class<?> runtimeClass, List<String> names) {
    }

    private Mob getHostMob() {
        // Only a found Mob is cached. While the lookup yields null, the field is read again on
        // every call.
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
        // false means the envelope forbids the target and nothing was done.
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
        // Squared distance: 100 is 10 blocks, and 0.5 is about 0.71 blocks. Closer targets fall
        // through to navigation.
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

                // The stored position is refreshed only when the target has moved more than 2
                // blocks (squared distance over 4).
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
        // If no host is found, or the throttle throws, the call goes through unthrottled.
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
                 // 9 ticks in 10 return success without calling navigation.
                 if (host.f_19797_ % 10 != 0) return true; // Skip mostly
                 
                 return instance.m_26519_(x, y, z, speed);
            }
        } catch(Throwable ignored) {}
        return instance.m_26519_(x, y, z, speed);
    }
}
