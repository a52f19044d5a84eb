/*
 * Keeps a squad mob near its team by walking it back to an anchor: the team leader when usable,
 * otherwise the nearest same-team mob or player within the scan range. m_8036_ and m_8045_ run the
 * same gates in the same order: config, revive lock, participation, team id, anchor, order and
 * squad phase, lookout assignment and recent combat. They differ only in the final distance test
 * from TeamRegroupPolicy, which has a start threshold and a lower release threshold. m_8037_
 * re-resolves the anchor on a ten-tick cycle and routes the move through maybeIssueMove, which
 * drops near-duplicate orders.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamRole;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * TeamRegroupGoal
 *
 * 触发条件：
 * - 距离 anchor（队长优先，找不到则找最近的队友/玩家）超过 isolationDistance
 *
 * 退出条件：
 * - 回到 isolationDistance - 2 内
 * - 或 anchor 消失
 *
 * 说明：
 * - LOOKOUT (EDGE) 正在执行 lookout 时不强制回队，避免与 LookoutGoal 冲突。
 * - SCOUT/ANCHOR/其他角色都会回队。
 */
public class TeamRegroupGoal extends Goal {

    private final Mob mob;
    private final double moveSpeed;

    /**
     * Counts down in m_8037_; starting at 0 means the first call replans at once, and after that a
     * replan happens once every REPLAN_COOLDOWN_TICKS calls.
     */
    private int tickCooldown = 0;
    private static final int REPLAN_COOLDOWN_TICKS = 10;

    /**
     * 0 acts as an "unset" marker that isInCombat replaces on its first call.
     */
    private long lastCombatTick = 0L;
    /**
     * The last hurt value already counted as combat, so a single hit is only counted once however
     * many checks see it.
     */
    private int lastHurtTimestamp = Integer.MIN_VALUE;

    /**
     * Updated only after NavLimiter accepts a move, so a refused move never suppresses the next
     * attempt.
     */
    private Vec3 lastIssuedMoveTarget;
    private long lastIssuedMoveTick = Long.MIN_VALUE;

    public TeamRegroupGoal(Mob mob, double moveSpeed) {
        this.mob = mob;
        this.moveSpeed = moveSpeed;
        // IMPORTANT: TeamRegroupGoal just moves via navigation.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_9236_().m_5776_()) return false;
        if (!TeamConfig.COMMON.regroupEnabled.get()) return false;
        // Revive/复活期间不打断
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {
        }

        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        TeamRole role = TeamManager.getRole(mob.m_20148_());
        TeamOrders.Order curOrder = TeamOrders.getOrder(teamId);
        LivingEntity anchor = pickAnchor(teamId);
        if (anchor == null) return false;

        double isolation = TeamConfig.COMMON.regroupIsolationDistance.get();
        double anchorDistance = mob.m_20270_(anchor);
        // Emergency isolation lets the mob regroup through squad phases and recent combat that
        // would otherwise block it; the worked thresholds are in
        // TeamRegroupPolicy.isEmergencyIsolation.
        boolean emergencyIsolation = TeamRegroupPolicy.isEmergencyIsolation(anchorDistance, isolation);
        SquadCoordinator.Phase phase = SquadCoordinator.getPhase(teamId);
        // The tactical ticket is only consulted here when the phase is neither IDLE nor COVERAGE;
        // in those phases a ticket does not block regrouping.
        if (!TeamRegroupPolicy.allowsPhase(curOrder, phase, hasActiveTacticalTicket(), emergencyIsolation)) return false;

        // EDGE 正在 lookout：不回队
        if (role == TeamRole.EDGE && LookoutManager.isAssignedTo(teamId, mob.m_20148_())) return false;

        // 近期战斗中不回队（严重离队时除外）
        if (TeamRegroupPolicy.blocksForCombat(isInCombat(), emergencyIsolation)) return false;

        return TeamRegroupPolicy.shouldStart(anchorDistance, isolation);
    }

    @Override
    public boolean m_8045_() {
        if (mob.m_9236_().m_5776_()) return false;
        if (!TeamConfig.COMMON.regroupEnabled.get()) return false;
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {
        }

        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;

        TeamRole role = TeamManager.getRole(mob.m_20148_());
        TeamOrders.Order curOrder = TeamOrders.getOrder(teamId);
        LivingEntity anchor = pickAnchor(teamId);
        if (anchor == null) return false;

        double isolation = TeamConfig.COMMON.regroupIsolationDistance.get();
        double anchorDistance = mob.m_20270_(anchor);
        boolean emergencyIsolation = TeamRegroupPolicy.isEmergencyIsolation(anchorDistance, isolation);
        SquadCoordinator.Phase phase = SquadCoordinator.getPhase(teamId);
        if (!TeamRegroupPolicy.allowsPhase(curOrder, phase, hasActiveTacticalTicket(), emergencyIsolation)) return false;
        if (role == TeamRole.EDGE && LookoutManager.isAssignedTo(teamId, mob.m_20148_())) return false;
        if (TeamRegroupPolicy.blocksForCombat(isInCombat(), emergencyIsolation)) return false;

        // The release threshold is 2 below the start threshold, so a mob that left beyond 16 keeps
        // walking until it is within 14, instead of toggling on and off around one boundary.
        return TeamRegroupPolicy.shouldContinue(anchorDistance, isolation);
    }

    @Override
    public void m_8037_() {
        // 低频重新计算路径，避免每 tick setPath 影响性能
        if (--tickCooldown > 0) return;
        tickCooldown = REPLAN_COOLDOWN_TICKS;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;

        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return;

        LivingEntity anchor = pickAnchor(teamId);
        if (anchor == null) return;

        Vec3 anchorPos = anchor.m_20182_();
        // NodeRouter's waypoint wins when present; otherwise the anchor position is used directly,
        // so wp is null only when anchorPos is.
        Vec3 wp = resolveRegroupMoveTarget(NodeRouter.getWaypoint(mob, anchorPos), anchorPos);
        if (wp == null) return;

        // A world-border nudge takes priority; the regroup move is only issued when the nudge
        // reports it did nothing.
        if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, moveSpeed)) {
            maybeIssueMove(wp, moveSpeed, mob.m_9236_().m_46467_());
        }

        // 靠近 anchor 后尽快停，避免挤队
        if (!mob.m_21573_().m_26571_() && mob.m_20280_(anchor) <= 4.0D) {
            try {
                LivingEntity tgt = mob.m_5448_();
                if (tgt == null || !tgt.m_6084_()) {
                    mob.m_21573_().m_26573_();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Static and without side effects, so the waypoint-or-anchor choice can be exercised alone.
     */
    static Vec3 resolveRegroupMoveTarget(Vec3 routedWaypoint, Vec3 anchorPos) {
        return routedWaypoint != null ? routedWaypoint : anchorPos;
    }

    private boolean isInCombat() {
        try {
            if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
            long now = level.m_46467_();
            long cooldown = TeamConfig.COMMON.regroupCombatCooldownTicks.get();

            // Trace with cooldown 100 at now 5000: lastCombatTick becomes 4899, giving 101 > 100,
            // so the first check reports no combat unless an event happens in this same call.
            if (lastCombatTick == 0L) {
                // Initialize with a safe default
                lastCombatTick = now - cooldown - 1L;
            }

            boolean combatEvent = false;

            // Current target counts as combat if it's actually seen.
            LivingEntity target = mob.m_5448_();
            // A target only counts when alive and seen via DetectionUtil; a remembered but unseen
            // target does not keep the mob in combat.
            if (target != null && target.m_6084_() && DetectionUtil.isSeenBy(mob, target)) {
                combatEvent = true;
            }

            // Damage counts as combat.
            LivingEntity attacker = mob.m_21188_();
            int hurtTs = mob.m_21213_();
            // Comparing hurtTs to the stored value means a lingering attacker reference alone does
            // not refresh the combat window.
            if (attacker != null && attacker.m_6084_() && hurtTs != lastHurtTimestamp) {
                lastHurtTimestamp = hurtTs;
                combatEvent = true;
            }

            if (combatEvent) {
                lastCombatTick = now;
            }

            // The window is inclusive: with cooldown 100 and a last event at tick 4000, every tick
            // up to 4100 still counts as combat.
            return (now - lastCombatTick) <= cooldown;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private LivingEntity pickAnchor(int teamId) {
        // 优先 leader
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // leader != mob stops the leader from anchoring to itself, so the leader falls back to its
        // nearest teammate or player.
        if (leader != null && leader.m_6084_() && leader != mob) return leader;
        // fallback: 最近队友
        return findNearestTeammateOrPlayer(teamId);
    }

    private boolean hasActiveTacticalTicket() {
        try {
            SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(mob.m_20148_());
            long now = (mob.m_9236_() instanceof ServerLevel level) ? level.m_46467_() : 0L;
            // A ticket counts only while ASSIGNED or READY and within timeoutTicks of startTick;
            // start 1000 with timeout 200 stays active through tick 1200.
            return ticket != null
                    && (ticket.status == SquadCoordinator.TaskStatus.ASSIGNED
                    || ticket.status == SquadCoordinator.TaskStatus.READY)
                    && now - ticket.startTick <= ticket.timeoutTicks;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private LivingEntity findNearestTeammateOrPlayer(int teamId) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
        double best = Double.MAX_VALUE;
        LivingEntity bestEnt = null;

        double range = getScanRange();
        double rangeSq = range * range;
        AABB box = mob.m_20191_().m_82400_(range);

        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        List<? extends LivingEntity> living;
        if (useTickCache) {
            // The cache path queries by radius around the mob's position rather than by box, so
            // its results are re-filtered against box below.
            living = TickEntityQueryCache.getLiving(level, mob.m_20182_(), range, 16, 512);
        } else {
            // 只查询范围内存活的 Mob（不含自己）
            living = level.m_6443_(
                    Mob.class,
                    box,
                    e -> e != null && e.m_6084_() && e != mob
            );
        }

        for (LivingEntity le : living) {
            // 我们关心的通常是怪物友队/玩家；这里只筛 Mob + teamId
            if (!(le instanceof Mob m) || m == mob || !m.m_6084_()) continue;
            // Keeps both query paths on the same box-limited candidate set; the direct query
            // already applies box.
            if (useTickCache && !m.m_20191_().m_82381_(box)) continue;
            if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;
            double d2 = mob.m_20280_(m);
            // Strict < keeps the earlier candidate on equal distance, and mobs are scanned before
            // players, so a mob wins a tie with a player.
            if (d2 <= rangeSq && d2 < best) {
                best = d2;
                bestEnt = m;
            }
        }

        // 同队玩家也可作为 anchor（与队友一起按距离比较）
        for (Player p : level.m_6907_()) {
            if (!p.m_6084_()) continue;
            if (TeamManager.getTeamId(p.m_20148_()) != teamId) continue;
            double d2 = mob.m_20280_(p);
            if (d2 <= rangeSq && d2 < best) {
                best = d2;
                bestEnt = p;
            }
        }

        return bestEnt;
    }

    private static double getScanRange() {
        try {
            return TeamConfig.COMMON.regroupScanRange.get();
        } catch (Throwable ignored) {
            // Used when the config value cannot be read, keeping the fallback search bounded.
            return 48.0D;
        }
    }

    private boolean maybeIssueMove(Vec3 target, double speed, long now) {
        if (target == null) return false;
        double minDelta = Math.max(0.25D, TeamConfig.COMMON.moveToMinDelta.get());
        if (lastIssuedMoveTarget != null && lastIssuedMoveTick != Long.MIN_VALUE) {
            int cd = Math.max(1, TeamConfig.COMMON.moveToCooldownTicks.get());
            if (now - lastIssuedMoveTick < cd) {
                // Example with minDelta 0.5 and cd 20: a move to (0,64,0) at tick 100, then a
                // target of (0.3,64,0) at tick 110, gives 0.09 < 0.25, so the order is skipped if
                // the m_26571_ check is false.
                if (lastIssuedMoveTarget.m_82557_(target) < (minDelta * minDelta)) {
                    // Returning true reports the earlier order as still in effect, although
                    // nothing new was sent.
                    if (!mob.m_21573_().m_26571_()) return true;
                }
            }
        }
        boolean moved = NavLimiter.maybeMoveTo(mob, target.f_82479_, target.f_82480_, target.f_82481_, speed);
        if (moved) {
            lastIssuedMoveTarget = target;
            lastIssuedMoveTick = now;
        }
        return moved;
    }
}
