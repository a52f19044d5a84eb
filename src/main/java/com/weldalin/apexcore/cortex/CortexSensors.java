/*
 * Turns a mob's world state into a compact State of numbers and flags on each call to sense. It
 * reads the mob's health and shield ratio and its current target, then team-based signals (downed
 * allies, battlefield memory, head counts), the border, the gun type found by reflection with its
 * configured range, an order-driven scent flag, enclosure, a volumetric terrain scan and eight
 * horizontal raycasts. State.hashCode folds these into one quantized int, and equals compares only
 * that int, so States act as discrete keys. Downed-ally results are cached per mob UUID in a
 * shared static map that clearCache empties. senseCloseCombatObservation builds a separate
 * observation from a finished State.
 */
package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.ai.CoverFinder;
import com.weldalin.apexcore.ai.WorldBorderHelper;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.close.CloseCombatObservation;
import com.weldalin.apexcore.cortex.sensors.EnemyWeaponObserver;
import com.weldalin.apexcore.cortex.terrain.StrategicClassifier;
import com.weldalin.apexcore.cortex.terrain.StrategicPositionType;
import com.weldalin.apexcore.cortex.terrain.VolumetricData;
import com.weldalin.apexcore.cortex.terrain.VolumetricScanner;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamBattlefieldMemorySnapshot;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.training.TrainingIsolation;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 感觉系统 (Sensors)：将冗长的 mc 世界状态转化为紧凑的、有意义的特征向量 (Feature Vector)。
 */
public class CortexSensors {

    /**
     * Plain feature holder that sense fills field by field; a State made without a target or team
     * keeps the defaults below.
     */
    public static class State {
        public double healthPercent;
        public double shieldPercent;
        public boolean hasAmmo; // TODO: TACZ/弹药状态感知未实现，始终返回 true
        public double enemyDistance; // -1 means no enemy
        public boolean enemyLookingAtMe;
        public boolean enemyShielded;
        public boolean enemyReloading;
        public boolean isTouchingWater;
        public boolean isNearBorder;
        public boolean hasHighGround;
        public boolean isAllyDownedNearby;
        public boolean isOutnumbered;
        /**
         * These three flags come from the team battlefield memory snapshot and stay false for
         * teamless mobs or when the snapshot throws.
         */
        public boolean hasSuspectedEnemyMemory;
        public boolean hasRememberedCover;
        public boolean hasThirdPartyOpportunity;
        
        // --- TACZ 支持 ---
        /** 来自 TaczGunAttackGoal 的枪口类型 ("rifle"/"smg"/"pistol"/"shotgun"/"mg"/"sniper"/"rpg"). "unknown" = 未装枪 */
        public String weaponType = "unknown";
        /** 最优交战距离下限 (基于 weaponType 查找) */
        public double optimalRangeMin = 0;
        /** 最优交战距离上限 (基于 weaponType 查找) */
        public double optimalRangeMax = 999;
        /** 最近倒地队友的距离，-1 表示无倒地队友 */
        public double downedAllyDistance = -1;
        /** 最近倒地队友的 UUID，null 表示无倒地队友 */
        public UUID downedAllyId = null;
        
        // --- 突袭/气味系统 ---
        /** 来自 TeamOrders 的气味标记 (由 PINCER/AMBUSH 指令激活)。Cortex 只读此标志。 */
        public boolean isChasingScent;
        
        // --- 环境封闭度感知 ---
        /** 实体所在地面位置周围的封闭面数量。 */
        public int enclosureLevel;
        
        // --- 体积扫描战略地形感知 ---
        /** 战略标签类型 */
        public StrategicPositionType strategicPositionType = StrategicPositionType.OPEN_FIELD;
        /** 掩体方向位掩码 */
        public int coverDirections = 0;
        /** 已封闭方向数 */
        public int enclosedSides = 0;
        /** 头顶是否被封闭（有天花板） */
        public boolean hasCeiling = false;
        /** 最近掩体距离 */
        public double nearestCoverDistance = 10;
        /** 是否在狙击位置 */
        public boolean isInSniperPosition = false;
        
        // --- Raycast 微观战术感知 ---
        /** 近场地形：8方向射线距离数组 (顺序：N,NE,E,SE,S,SW,W,NW)，无遮挡时为最大探测距离 */
        public double[] raycastDistances = null;
        /** 是否处于走廊（一轴两端开阔，另一轴至少一侧有近障碍） */
        public boolean isInCorridor = false;
        /** 走廊判定阈值（方块单位，默认 5.0） */
        public double raycastCorridorThreshold = 5.0;
        
        // 缓存 hashCode
        private int cachedHash = 0;

        /**
         * The value is computed on the first call and then reused, so every field must be set
         * before hashCode or equals is first called; sense sets them all before it returns.
         */
        @Override
        public int hashCode() {
            if (cachedHash != 0) return cachedHash;
            // Health is quantized in quarter steps, so 0.6 and 0.7 both give 2 (2.4 and 2.8
            // truncated), and only 1.0 gives 4.
            int h = (int) (healthPercent * 4);
            int s = (int) (shieldPercent * 4);
            // Distance buckets are no enemy (negative) → 0, under 8 → 1, 8 to under 20 → 2, and 20
            // or more → 3.
            int d = enemyDistance < 0 ? 0 : enemyDistance < 8 ? 1 : enemyDistance < 20 ? 2 : 3;
            int down = isAllyDownedNearby ? 1 : 0;
            
            // 将布尔值折叠到位掩码 (ammo, looking, shielded, highGround, outnumbered, border, ceiling, reloading, memory, cover, thirdParty)
            int flags = (hasAmmo ? 1 : 0) | (enemyLookingAtMe ? 2 : 0) | (enemyShielded ? 4 : 0) | (hasHighGround ? 8 : 0) | 
                        (isOutnumbered ? 16 : 0) | (isNearBorder ? 32 : 0) | (hasCeiling ? 64 : 0) | (enemyReloading ? 128 : 0) |
                        (hasSuspectedEnemyMemory ? 256 : 0) | (hasRememberedCover ? 512 : 0) | (hasThirdPartyOpportunity ? 1024 : 0);

            // The raw string hash is added to the sum, so a change of weapon type moves the whole
            // value rather than one digit.
            int weaponHash = weaponType.hashCode();
            
            // 范围量化，避免浮点误差引起量子化失败
            int rMin = (int)optimalRangeMin;
            // Both bounds are truncated to whole blocks, so 4.9 and 4.1 hash alike; with
            // weaponType "unknown" the defaults 0 and 999 are added.
            int rMax = (int)optimalRangeMax;
            
            // Downed ally buckets are none (-1) → 0, under 8 blocks → 1, and anything farther → 2.
            int downDist = downedAllyDistance < 0 ? 0 : (downedAllyDistance < 8 ? 1 : 2);
            int chase = isChasingScent ? 1 : 0;
            
            // 增加新维度：环境封闭度，战略地形类型
            int strategic = (strategicPositionType != null) ? strategicPositionType.ordinal() : 0;
            int corridor = isInCorridor ? 1 : 0;

            // Weighted sum of the quantized parts: for example health 0.75 (h=3), no shield, enemy
            // at 10 (d=2) and no other flags give 3 + 200 before the weapon, range and
            // higher-weighted terms are added.
            cachedHash = h + s * 10 + d * 100 + down * 1000 + flags * 10000
                + weaponHash
                + rMin + rMax + downDist + chase * 100000 + 
                enclosureLevel * 200000 +  // 环境封闭度维度
                strategic * 400000 +  // 战略地形类型维度
                corridor * 800000;  // 走廊判定维度
            return cachedHash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Two States are equal when their quantized hashes match, so States that differ only
            // below the quantization, such as health 0.6 versus 0.7, compare equal.
            return this.hashCode() == o.hashCode();
        }
    }

    public static State sense(Mob mob) {
        State s = new State();
        // A null mob yields a fresh State that keeps Java field defaults.
        if (mob == null) return s;

        // Stored as a fraction rather than 0–100: the first reading divided by the second, for
        // example 15 / 20 = 0.75.
        s.healthPercent = mob.m_21223_() / mob.m_21233_();

        // Shield comes from two persistent-data keys; when the key is absent, or the max is not
        // positive, the ratio is 0, which also avoids dividing by zero.
        if (mob.getPersistentData().m_128441_("battery_shield:value")) {
            float cur = mob.getPersistentData().m_128457_("battery_shield:value");
            float max = mob.getPersistentData().m_128457_("battery_shield:max");
            s.shieldPercent = max > 0 ? cur / max : 0;
        } else {
            s.shieldPercent = 0;
        }
        
        // TACZ: 弹药感知占位符 — 尚未读取枪械弹药, 默认 true (始终认为有弹药)
        s.hasAmmo = true;

        LivingEntity target = mob.m_5448_();
        // Only a target that passes this check is sensed; otherwise enemyDistance is set to -1 and
        // the other enemy flags stay false.
        if (target != null && target.m_6084_()) {
            double distSq = mob.m_20280_(target);
            s.enemyDistance = Math.sqrt(distSq);
            
            Vec3 targetLook = target.m_20154_().m_82541_();
            Vec3 delta = mob.m_20182_().m_82546_(target.m_20182_());
            // The length check keeps a zero vector from being normalized; when the two positions
            // coincide the enemy is counted as looking.
            if (delta.m_82556_() > 1e-6) {
                Vec3 toMob = delta.m_82541_();
                // The dot product of the two unit vectors exceeds 0.8 only when the target's look
                // is within about 36.9 degrees of the direction to this mob.
                s.enemyLookingAtMe = targetLook.m_82526_(toMob) > 0.8;
            } else s.enemyLookingAtMe = true;

            // High ground needs more than 1.5 blocks of height over the target, so a one-block
            // step does not count.
            s.hasHighGround = mob.m_20186_() > target.m_20186_() + 1.5;
            s.enemyShielded = target.getPersistentData().m_128457_("battery_shield:value") > 0;
            // Enemy reload awareness (conditionally enabled by config)
            try {
                // Reload sensing runs only when the config enables it; any Throwable from the
                // config or the observer is swallowed.
                if (TeamConfig.COMMON.cortexEnemyReloadAwareness.get()) {
                    s.enemyReloading = EnemyWeaponObserver.isReloading(target);
                }
            } catch (Throwable ignored) {
                // On failure enemyReloading stays false
            }
        } else {
            s.enemyDistance = -1;
        }

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Team 0 skips every team-based step, so downed-ally, memory and outnumbered fields keep
        // their defaults.
        if (teamId != 0) {
            // 检测倒地队友（带缓存）
            scanForDownedAllies(mob, s, teamId);
            senseBattlefieldMemory(mob, s, teamId);
            
            // Every entity in the box grown by 15 blocks that is not on this team counts as an
            // enemy, teamless ones included; the mob itself, dead entities and entities in other
            // training arenas are skipped.
            List<LivingEntity> nearby = mob.m_9236_().m_45976_(
                    LivingEntity.class, mob.m_20191_().m_82400_(15.0));
            int allies = 0;
            int enemies = 0;
            for (LivingEntity e : nearby) {
                if (e == mob || !e.m_6084_() || TrainingIsolation.shouldDenyCrossArenaInteraction(mob, e)) continue;
                int otherTeam = TeamManager.getTeamId(e.m_20148_());
                if (otherTeam == teamId) allies++;
                else enemies++;
            }
            // Allies exclude the mob itself, so with 1 ally, 3 enemies count as outnumbered (3 >
            // 2) but 2 do not.
            s.isOutnumbered = enemies > allies + 1;
        }

        s.isTouchingWater = mob.m_20069_();
        if (mob.m_9236_() instanceof ServerLevel serverLevel) {
            WorldBorder border = serverLevel.m_6857_();
            // Any signed distance below 3.0 counts as near the border, negative values included;
            // client-side levels always report false.
            double dist = WorldBorderHelper.computeSignedDistance(border, mob.m_20185_(), mob.m_20189_());
            s.isNearBorder = dist < 3.0;
        } else {
            s.isNearBorder = false;
        }

        // ── TACZ: 从行为树中读取枪口类型 ─────────────────────────
        s.weaponType = getGunType(mob);
        // Must run after weaponType is set, because the range lookup reads it.
        updateOptimalRanges(s);

        // ── 突袭/气味系统：从 TeamOrders 中读取气味标记 ──
        s.isChasingScent = false;
        if (teamId != 0) {
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            // The scent tag is read only under PINCER or AMBUSH orders, so a leftover tag under
            // any other order still gives false.
            if (order == TeamOrders.Order.PINCER || order == TeamOrders.Order.AMBUSH) {
                s.isChasingScent = mob.getPersistentData().m_128471_("tm_tracking_scent");
            }
        }
        
        // ── 环境封闭度感知 ---
        // 计算实体所在地面位置周围的封闭面数量。
        s.enclosureLevel = 0;
        if (mob.m_9236_() instanceof ServerLevel serverLevel) {
            // 使用地面采样位置计算封闭度。
            BlockPos ground = CoverFinder.findGroundForSensors(serverLevel, mob.m_20183_());
            // When no ground block is found, enclosureLevel stays 0.
            if (ground != null) {
                s.enclosureLevel = CoverFinder.countEnclosedSidesPublic(serverLevel, ground);
            }
        }

        // ── 体积扫描战略地形感知 ─────────────────────────
        if (shouldScanTerrain(mob)) {
            // The target may be null here; it is passed to the scanner unchanged.
            VolumetricData data = VolumetricScanner.scan(mob, target);
            s.strategicPositionType = StrategicClassifier.classify(data);
            s.coverDirections = data.coverDirections;
            s.enclosedSides = data.enclosedSides;
            s.hasCeiling = data.hasCeiling;
            s.nearestCoverDistance = data.nearestCoverDistance;
            // 兼容旧字段：SNIPER_NEST 仍映射到 isInSniperPosition
            s.isInSniperPosition = (s.strategicPositionType == StrategicPositionType.SNIPER_NEST);
        }

        // ── Raycast 微观战术感知 ─────────────────────────
        // 每次感知执行 8 方向 raycast，获取近场地形信息
        s.raycastDistances = senseRaycastTerrain(mob, 16.0);
        // Corridor detection uses the 16-block rays just cast and the State's threshold, which
        // defaults to 5.0.
        s.isInCorridor = isCorridor(s.raycastDistances, s.raycastCorridorThreshold);

        return s;
    }
    
    /**
     * 判断是否应该进行体积扫描（当前始终扫描）。
     */
    private static boolean shouldScanTerrain(Mob mob) {
        return true;
    }

    // ── TACZ: 枪口类型读取 ────────────────────────────────────────────

    /** 通过反射从 goalSelector 中读取 TaczGunAttackGoal 实例的 tm_taczType 字段。 */
    private static String getGunType(Mob mob) {
        if (mob == null) return "unknown";
        
        try {
            // This first pass finds only public fields via the runtime class; if it succeeds but
            // finds no matching goal it returns "unknown" straight away, so the fallback below
            // runs only when this pass throws.
            Field gsField = mob.getClass().getField("goalSelector");
            gsField.setAccessible(true);
            GoalSelector selector = (GoalSelector) gsField.get(mob);
            for (WrappedGoal wrappedGoal : selector.m_148105_()) {
                Goal goal = wrappedGoal.m_26015_();
                // Goals are matched by a substring of the class name, and the first match whose
                // tm_taczType holds a String decides the result.
                if (goal.getClass().getName().contains("TaczGunAttackGoal")) {
                    Field field = goal.getClass().getDeclaredField("tm_taczType");
                    field.setAccessible(true);
                    Object val = field.get(goal);
                    // A null or non-String value moves on to the next goal instead of returning.
                    if (val instanceof String s) return s;
                }
            }
            return "unknown";
        } catch (Throwable ignored) {
            // 反射失败时尝试从 Mob 直接读取 (备用方案)
        }
        
        // 备用方案：直接遍历 Mob 的 goalSelector
        try {
            // The fallback reads the field declared on Mob itself, which also reaches a non-public
            // field.
            Field gsField = Mob.class.getDeclaredField("goalSelector");
            gsField.setAccessible(true);
            GoalSelector selector = (GoalSelector) gsField.get(mob);
            for (WrappedGoal wrappedGoal : selector.m_148105_()) {
                Goal goal = wrappedGoal.m_26015_();
                if (goal.getClass().getName().contains("TaczGunAttackGoal")) {
                    Field field = goal.getClass().getDeclaredField("tm_taczType");
                    field.setAccessible(true);
                    Object val = field.get(goal);
                    if (val instanceof String s) return s;
                }
            }
        } catch (Throwable ignored) {
        }
        
        return "unknown";
    }

    // ── TACZ: 倒地队友扫描 ──────────────────────────────────────────

    /** 缓存 sense() 中的重量级扫描结果，避免每次调用 sense() 都重复扫描附近实体。 */
    private static final Map<UUID, CachedAllyScan> ALLY_CACHE = new ConcurrentHashMap<>();
    /**
     * Cached downed-ally scans are reused for fewer than this many counter units, then rescanned.
     */
    private static final int CACHE_TTL_TICKS = 20; // 1 秒
    
    /**
     * One cached scan per mob: the counter value at scan time, the closest downed ally's distance
     * (-1 if none) and its UUID.
     */
    private static class CachedAllyScan {
        long timestamp;
        double distance;
        UUID allyId;
        CachedAllyScan(long timestamp, double distance, UUID allyId) {
            this.timestamp = timestamp;
            this.distance = distance;
            this.allyId = allyId;
        }
    }
    
    private static void scanForDownedAllies(Mob mob, State state, int teamId) {
        CachedAllyScan cached = ALLY_CACHE.get(mob.m_20148_());
        // Age is the mob's current counter minus the stored timestamp; a cached "none" result (-1)
        // is reused the same way as a hit.
        if (cached != null && mob.f_19797_ - cached.timestamp < CACHE_TTL_TICKS) {
            state.downedAllyDistance = cached.distance;
            state.downedAllyId = cached.allyId;
            state.isAllyDownedNearby = cached.distance >= 0 && cached.distance <= 15.0;
            return;
        }
        
        // The scan box is grown by 16 blocks, yet isAllyDownedNearby needs 15 or less, so an ally
        // at 15.5 is recorded in downedAllyDistance with the flag false.
        List<LivingEntity> nearby = mob.m_9236_().m_45976_(
                LivingEntity.class, mob.m_20191_().m_82400_(16.0));
        LivingEntity closest = null;
        double minDist = Double.MAX_VALUE;

        for (LivingEntity ally : nearby) {
            // Skips the mob itself, entities failing either status check, other-arena entities,
            // other teams and allies that are not downed.
            if (ally == mob || !ally.m_6084_() || ally.m_213877_()) continue;
            if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, ally)) continue;
            if (TeamManager.getTeamId(ally.m_20148_()) != teamId) continue;
            if (!DownedManager.isDowned(ally)) continue;
            double dist = mob.m_20270_(ally);
            // Strict less-than keeps the first of equally distant allies.
            if (dist < minDist) {
                minDist = dist;
                closest = ally;
            }
        }

        // With no match, distance -1 and a null id are cached, which still holds off rescans for
        // the TTL.
        double finalDist = closest != null ? minDist : -1;
        UUID finalId = closest != null ? closest.m_20148_() : null;
        // Entries are keyed by the mob's UUID in a concurrent map shared by all mobs and stay
        // until clearCache removes them or a newer scan replaces them.
        ALLY_CACHE.put(mob.m_20148_(), new CachedAllyScan(mob.f_19797_, finalDist, finalId));
        
        state.downedAllyDistance = finalDist;
        state.downedAllyId = finalId;
        state.isAllyDownedNearby = finalDist >= 0 && finalDist <= 15.0;
    }

    private static void senseBattlefieldMemory(Mob mob, State state, int teamId) {
        try {
            // Memory is looked up per team, per dimension key string and at the level's current
            // game time.
            String dimensionKey = mob.m_9236_().m_46472_().m_135782_().toString();
            long now = mob.m_9236_().m_46467_();
            TeamBattlefieldMemorySnapshot memory = TeamBattlefieldMemory.snapshotForTeam(teamId, dimensionKey, now);
            state.hasSuspectedEnemyMemory = memory.bestSuspectedContact().isPresent();
            state.hasRememberedCover = !memory.cover().isEmpty();
            state.hasThirdPartyOpportunity = !memory.opportunities().isEmpty();
        } catch (Throwable ignored) {
            // On failure the memory flags keep their defaults.
        }
    }

    /** 根据枪口类型设定最优交战距离范围 */
    private static void updateOptimalRanges(State state) {
        // For an "unknown" weapon the defaults stay, giving a range of 0 to 999.
        if ("unknown".equals(state.weaponType)) return;
        
        // A type string not listed below keeps both fractions at 0, so the range becomes absMin to
        // min(absMax, 0).
        double minFrac = 0;
        double maxFrac = 0;
        String type = state.weaponType;
        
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
        // Fractions scale fixed bases of 32 and 64 and are then clamped: minFrac 0.25 and maxFrac
        // 0.5 give 8 and 32, and with absMin 4 and absMax 48 that stays 8 to 32.
        state.optimalRangeMin = Math.max(absMin, 32.0 * minFrac);
        state.optimalRangeMax = Math.min(absMax, 64.0 * maxFrac);
    }

    /**
     * 构建适实体的封闭接战观察值。
     * 不参与 Q 状态哈希。
     */
    public static CloseCombatObservation senseCloseCombatObservation(Mob mob, State state) {
        // Tolerates a null mob or State: a null mob gives no target and tick 0, and a null State
        // gives distance -1 and health 0.
        LivingEntity target = mob != null ? mob.m_5448_() : null;
        boolean playerVisible = target != null && target.m_6084_() && mob.m_142582_(target);
        // Corridor here comes from enclosureLevel of 2 or more, not from the raycast isInCorridor
        // flag, and cover needs at least 1 enclosed side.
        boolean corridor = state != null && state.enclosureLevel >= 2;
        boolean coverNearby = state != null && state.enclosureLevel >= 1;
        // Counts as higher at more than 1 block above the mob, a lower bar than the 1.5 used for
        // hasHighGround.
        boolean playerHigher = target != null && target.m_20186_() > mob.m_20186_() + 1.0;
        double selfHealthFraction = state != null ? state.healthPercent : 0.0;
        // Arguments are positional; the constant false and 0.0 values are passed unchanged on
        // every call.
        return new CloseCombatObservation(
                mob != null ? mob.f_19797_ : 0L,
                state != null ? state.enemyDistance : -1.0,
                playerVisible,
                false,
                false,
                false,
                corridor,
                coverNearby,
                playerHigher,
                false,
                selfHealthFraction,
                0.0
        );
    }

    /**
     * Raycast 近场地形感知。
     * 
     * 从实体眼部位置向 8 个水平方向发射射线，检测 maxDistance 内的地形/障碍物。
     * 
     * 用途：
     * - 近场掩体检测（与 CoverFinder 的中远程搜索互补）
     * - 走廊判定（isCorridor）
     * 
     * 性能：8 次块碰撞检测。
     * 
     * @param mob  实体
     * @param maxDistance 最大探测距离
     * @return 8个方向的距离数组 (顺序：N,NE,E,SE,S,SW,W,NW)，无遮挡时为 maxDistance
     */
    public static double[] senseRaycastTerrain(Mob mob, double maxDistance) {
        // The mob is dereferenced at once, so it must not be null.
        double[] distances = new double[8];
        Vec3 eyePos = mob.m_20299_(1.0f);
        
        // 8 方向单位向量 (Minecraft 坐标系：Y 向上，Z 向南)
        Vec3[] directions = {
            new Vec3(0, 0, -1),     // N
            new Vec3(0.707, 0, -0.707), // NE
            new Vec3(1, 0, 0),      // E
            new Vec3(0.707, 0, 0.707),  // SE
            new Vec3(0, 0, 1),      // S
            new Vec3(-0.707, 0, 0.707), // SW
            new Vec3(-1, 0, 0),     // W
            new Vec3(-0.707, 0, -0.707) // NW
        };
        
        for (int i = 0; i < 8; i++) {
            Vec3 dir = directions[i];
            // Diagonal components of 0.707 keep each ray about maxDistance long: 0.707 × 16 =
            // 11.31 on each axis, about 15.996 in total.
            Vec3 end = eyePos.m_82520_(dir.f_82479_ * maxDistance, dir.f_82480_ * maxDistance, dir.f_82481_ * maxDistance);
            
            // Rays stop at block collision shapes and ignore fluids, so water does not shorten a
            // distance.
            BlockHitResult hit = mob.m_9236_().m_45547_(new ClipContext(
                eyePos, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                mob
            ));
            
            // On a miss the hit location is the ray's end, so the distance equals maxDistance, or
            // just under it on diagonals.
            distances[i] = hit.m_82450_().m_82554_(eyePos);
        }
        
        return distances;
    }
    
    /**
     * 判断是否处于走廊。
     * 
     * 走廊定义：N/S 两端开阔且 E/W 至少一侧有近障碍，或 E/W 两端开阔且 N/S 至少一侧有近障碍。
     * 
     * @param distances 8方向距离数组
     * @param corridorThreshold 判定阈值（默认 5.0）
     * @return 是否处于走廊
     */
    public static boolean isCorridor(double[] distances, double corridorThreshold) {
        // 方向索引：0=N, 1=NE, 2=E, 3=SE, 4=S, 5=SW, 6=W, 7=NW
        
        // N/S 两端开阔 → 南北向走廊候选
        if (distances[0] > corridorThreshold && distances[4] > corridorThreshold) {
            // 东西侧有近障碍
            if (distances[2] < corridorThreshold || distances[6] < corridorThreshold) {
                // For example N 16, S 16, E 2, W 16 with threshold 5 gives a north–south corridor;
                // the diagonals are never read.
                return true;
            }
        }
        
        // E/W 两端开阔 → 东西向走廊候选
        if (distances[2] > corridorThreshold && distances[6] > corridorThreshold) {
            // 南北侧有近障碍
            if (distances[0] < corridorThreshold || distances[4] < corridorThreshold) {
                // Both comparisons are strict, so a distance exactly equal to the threshold counts
                // as neither open nor near.
                return true;
            }
        }
        
        // Open ground in all four cardinal directions, or obstacles near on every axis, both end
        // here as false.
        return false;
    }

    /**
     * 清除指定实体的缓存的倒地队友扫描结果。
     */
    public static void clearCache(UUID mobId) {
        // After removal the next sense call for this mob rescans at once instead of using a cached
        // result.
        ALLY_CACHE.remove(mobId);
    }

}
