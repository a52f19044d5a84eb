/*
 * Rate-limits and filters move requests for mobs before they reach movement control or path
 * navigation, keeping per-mob state keyed by UUID and a per-team, per-dimension budget for each
 * tick. maybeMoveTo runs its gates in a fixed order: failure cooldown, team budget, near-duplicate
 * destination, then the tick cooldown. After that it tries a direct move for nearby targets with a
 * clear line, and otherwise asks NodeRouter for a waypoint. Failed waypoint lookups and failed
 * path calls set an escalating failure cooldown that the next request checks first. invalidate
 * drops a mob's state so its next request starts fresh.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.team.TeamManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 轻量节流/抑制 moveTo 造成的振荡。
 */
public final class NavLimiter {
    /**
     * Failure cooldown grows as BASE times consecutive failures, capped here: 100, 200, 300, then
     * 400 ticks from the fourth failure on.
     */
    private static final int MAX_FAILURE_COOLDOWN_TICKS = 400;
    private static final int BASE_FAILURE_COOLDOWN_TICKS = 100;
    /**
     * Per-mob record of the last accepted or failed destination and the tick it was recorded; a
     * new State has lastMoveTick 0 and no lastDest.
     */
    private static final class State {
        long lastMoveTick;
        Vec3 lastDest;
        int consecutiveFailures;
        long failureCooldownUntil;
    }

    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();
    // per-team per-tick move budget tracking
    private static final class TeamBudget {
        /**
         * The tick this budget last counted for; used is reset lazily when a request arrives on a
         * different tick.
         */
        long lastTick;
        int used;
    }
    private static final Map<Long, TeamBudget> TEAM_BUDGET = new ConcurrentHashMap<>();

    private NavLimiter() {}

    public static void invalidate(Mob mob) {
        if (mob == null) return;
        invalidate(mob.m_20148_());
    }

    public static void invalidate(UUID id) {
        if (id == null) return;
        STATE.remove(id);
    }

    /**
     * Package-private hooks that let tests put a mob into an exact state and check whether it is
     * tracked.
     */
    static void seedStateForTest(UUID id, long lastMoveTick, Vec3 lastDest, int consecutiveFailures, long failureCooldownUntil) {
        if (id == null) return;
        State s = new State();
        s.lastMoveTick = lastMoveTick;
        s.lastDest = lastDest;
        s.consecutiveFailures = consecutiveFailures;
        s.failureCooldownUntil = failureCooldownUntil;
        STATE.put(id, s);
    }

    static boolean hasStateForTest(UUID id) {
        return id != null && STATE.containsKey(id);
    }

    /**
     * Blocks only while now is before failureCooldownUntil, and then only if desired lies strictly
     * within minDelta of lastDest; a null point on either side blocks for the whole window.
     * Example: lastDest (0,64,0), desired (0.2,64,0), minDelta 0.25 gives 0.04 < 0.0625, so it
     * blocks. A negative minDelta is treated as 0, which never blocks two non-null points.
     */
    static boolean isFailureCooldownBlocking(@Nullable Vec3 lastDest, @Nullable Vec3 desired, long now,
                                            long failureCooldownUntil, double minDelta) {
        if (now >= failureCooldownUntil) return false;
        if (desired == null) return true;
        if (lastDest == null) return true;
        double delta = Math.max(0.0D, minDelta);
        return lastDest.m_82557_(desired) < (delta * delta);
    }

    public static String describeState(Mob mob) {
        if (mob == null) return "null-mob";
        State s = STATE.get(mob.m_20148_());
        if (s == null) return "untracked";
        return "lastMoveTick=" + s.lastMoveTick
            + " lastDest=" + s.lastDest
            + " consecutiveFailures=" + s.consecutiveFailures
            + " failureCooldownUntil=" + s.failureCooldownUntil;
    }

    /**
     * Puts the dimension id's hash in the upper 32 bits and the team id in the lower 32, so the
     * same team in two dimensions keeps separate budgets; if reading the dimension throws, every
     * dimension shares key 0 in the upper half.
     */
    private static long teamBudgetKey(Mob mob, int teamId) {
        int dim = 0;
        try {
            dim = mob.m_9236_().m_46472_().m_135782_().hashCode();
        } catch (Throwable ignored) {
            dim = 0;
        }
        return (((long) dim) << 32) ^ (teamId & 0xFFFFFFFFL);
    }

    /**
     * A limit of 0, an unreadable config value, or a mob without a positive team id means no
     * budget applies. Example with limit 3: the first three requests from a team in one tick pass,
     * the fourth is refused, and the next tick starts again at 0.
     */
    private static boolean tryConsumeTeamMoveBudget(Mob mob, long nowTick) {
        int limit = 0;
        try {
            limit = Math.max(0, TeamConfig.COMMON.moveToTeamBudgetPerTick.get());
        } catch (Throwable ignored) {
            limit = 0;
        }
        if (limit <= 0) return true;

        int teamId = 0;
        try {
            teamId = TeamManager.getTeamId(mob.m_20148_());
        } catch (Throwable ignored) {
            teamId = 0;
        }
        if (teamId <= 0) return true;

        long k = teamBudgetKey(mob, teamId);
        TeamBudget b = TEAM_BUDGET.computeIfAbsent(k, kk -> new TeamBudget());
        if (b.lastTick != nowTick) {
            b.lastTick = nowTick;
            b.used = 0;
        }
        if (b.used >= limit) {
            PFStats.moveToDroppedCooldown++;
            return false;
        }
        b.used++;
        return true;
    }

    /**
     * Returns true only when a move was actually issued, either through movement control or
     * through a successful path call.
     */
    public static boolean maybeMoveTo(Mob mob, double x, double y, double z, double speed) {
        if (mob == null || mob.m_9236_() == null) return false;
        UUID id = mob.m_20148_();
        State s = STATE.computeIfAbsent(id, m -> new State());
        long now = mob.m_9236_().m_46467_();

        // Fast failure cooldown: if a recent move request failed/was rejected and the same destination
        // is requested again before the cooldown expires, drop it without touching the navigation engine.
        Vec3 desired = new Vec3(x, y, z);
        if (isFailureCooldownBlocking(s.lastDest, desired, now, s.failureCooldownUntil,
            Math.max(0.25, TeamConfig.COMMON.moveToMinDelta.get()))) {
            try {
                ApexCoreMod.LOGGER.info("[NavLimiter] reject owner={} reason=failure-cooldown now={} until={} desired={} state={}",
                    mob.m_20148_(), now, s.failureCooldownUntil, desired, describeState(mob));
            } catch (Throwable ignored) {}
            PFStats.moveToDroppedCooldown++;
            return false;
        }
        // 新目标与失败目标不同：解除失败冷却
        if (now < s.failureCooldownUntil) {
            s.failureCooldownUntil = 0L;
        }

        // The budget is used up here, before the delta and cooldown checks, so a request dropped
        // by those later checks still counts against the team for this tick.
        if (!tryConsumeTeamMoveBudget(mob, now)) {
            try {
                ApexCoreMod.LOGGER.info("[NavLimiter] reject owner={} reason=team-budget now={} desired={} state={}",
                    mob.m_20148_(), now, desired, describeState(mob));
            } catch (Throwable ignored) {}
            return false;
        }

        // 配置项
        final int baseCooldown = Math.max(0, TeamConfig.COMMON.moveToCooldownTicks.get());
        final double baseMinDelta = Math.max(0.0, TeamConfig.COMMON.moveToMinDelta.get());

        double dist;
        try {
            dist = mob.m_20182_().m_82554_(desired);
        } catch (Throwable ignored) { dist = Double.MAX_VALUE; }

        // 目标越近，冷却与最小位移阈值越小
        int cooldown = baseCooldown;
        double minDelta = baseMinDelta;
        // Example: base cooldown 10 and base delta 1.0 with a target 3 blocks away give cooldown 3
        // and delta 0.25; at 6 blocks they give 5 and 0.5. Smaller base values are never raised.
        if (dist < 4.0D) {
            cooldown = Math.min(cooldown, 3);
            minDelta = Math.min(minDelta, 0.25);
        } else if (dist < 8.0D) {
            cooldown = Math.min(cooldown, 5);
            minDelta = Math.min(minDelta, 0.5);
        }

        // 1) 抑制：小幅度重复目标（导航未完成或已到达时）
        boolean sameRecentDestination = s.lastDest != null && s.lastDest.m_82557_(desired) < (minDelta * minDelta);
        if (sameRecentDestination) {
            boolean navigationDone = false;
            try {
                navigationDone = mob.m_21573_().m_26571_();
            } catch (Throwable ignored) {}
            // A repeat of the last destination is allowed only when navigation reports done and
            // the mob is still more than minDelta+0.01 away.
            if (!navigationDone || dist <= minDelta + 0.01) {
                try {
                    ApexCoreMod.LOGGER.info("[NavLimiter] reject owner={} reason=recent-destination now={} desired={} state={} navigationDone={} dist={} minDelta={}",
                        mob.m_20148_(), now, desired, describeState(mob), navigationDone, dist, minDelta);
                } catch (Throwable ignored) {}
                PFStats.moveToDroppedDelta++;
                return false; // drop move request due to small delta
            }
        }

        // 2) 冷却窗口
        if (cooldown > 0 && now - s.lastMoveTick < cooldown) {
            try {
                ApexCoreMod.LOGGER.info("[NavLimiter] reject owner={} reason=cooldown now={} lastMoveTick={} cooldown={} desired={} state={}",
                    mob.m_20148_(), now, s.lastMoveTick, cooldown, desired, describeState(mob));
            } catch (Throwable ignored) {}
            PFStats.moveToDroppedCooldown++;
            return false; // still cooling down
        }

        // 3) 近距离直行：若目标在 16 格内，且可直线通行（Walkable），则直接设置移动目标
        if (dist < 16.0D) {
            boolean walkable = NodeRouter.isWalkable(mob, desired);
            if (!walkable) {
                try {
                    ApexCoreMod.LOGGER.info("[NavLimiter] rejected direct move: owner={} desired={} reason=not-walkable", mob.m_20148_(), desired);
                } catch (Throwable ignored) {}
            }
            if (walkable) {
                // 视线检查，确保没有遮挡（粗略）
                HitResult res = mob.m_9236_().m_45547_(new ClipContext(
                        mob.m_20182_().m_82520_(0, 0.5, 0), desired.m_82520_(0, 0.5, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                // The ray runs between points 0.5 above the mob and above the target against block
                // colliders, ignoring fluids; only a miss allows the direct move, which bypasses
                // path navigation. This success leaves consecutiveFailures untouched.
                if (res == null || res.m_6662_() == HitResult.Type.MISS) {
                // 直接设置移动控制目标
                mob.m_21566_().m_6849_(x, y, z, speed);
                // If mob is stuck, encourage jump
                if (!DownedManager.isDowned(mob) && mob.f_19862_ && mob.m_20096_()) {
                    mob.m_21569_().m_24901_();
                }
                s.lastMoveTick = now;
                s.lastDest = desired;
                PFStats.moveToIssued++;
                return true;
                }
            }
        }

        // 4) 可寻路性 + 方向抽象：获取 NodeRouter waypoint，若无路径则丢弃请求
        Vec3 waypoint = NodeRouter.getWaypoint(mob, desired);
        // A missing waypoint counts as a failure just like a failed path call, without
        // incrementing any PFStats counter.
        if (waypoint == null) {
            try {
                ApexCoreMod.LOGGER.info("[NavLimiter] reject owner={} reason=no-waypoint now={} desired={} state={}",
                    mob.m_20148_(), now, desired, describeState(mob));
            } catch (Throwable ignored) {}
            // Mark failure so we don't immediately retry the exact same destination
            s.lastMoveTick = now;
            s.lastDest = desired;
            s.consecutiveFailures++;
            int cooldownTicks = Math.min(MAX_FAILURE_COOLDOWN_TICKS, BASE_FAILURE_COOLDOWN_TICKS * s.consecutiveFailures);
            s.failureCooldownUntil = now + cooldownTicks;
            return false;
        }

        boolean ok;
        try {
            ok = mob.m_21573_().m_26519_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed);
        } catch (Throwable t) {
            ok = false;
        }

        if (ok) {
            s.lastMoveTick = now;
            s.lastDest = desired;
            s.consecutiveFailures = 0;
            s.failureCooldownUntil = 0L;
            PFStats.moveToIssued++;
        } else {
            // Mark that we attempted this move; to avoid hammering the A* engine with the same destination
            // subsequent attempts within `cooldown` ticks will be dropped by the delta/cooldown checks above.
            s.lastMoveTick = now;
            s.lastDest = desired;

            // Record consecutive failure and enter failure cooldown so we stop retrying the same destination.
            s.consecutiveFailures++;
            int cooldownTicks = Math.min(MAX_FAILURE_COOLDOWN_TICKS, BASE_FAILURE_COOLDOWN_TICKS * s.consecutiveFailures);
            s.failureCooldownUntil = now + cooldownTicks;
        }
        return ok;
    }
}
