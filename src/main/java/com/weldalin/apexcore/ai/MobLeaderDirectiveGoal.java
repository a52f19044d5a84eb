package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.sensors.EnemyWeaponObserver;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.orders.TeamPingManager;
import com.weldalin.apexcore.team.BattlefieldAnchorResolver;
import com.weldalin.apexcore.team.EnemyRecoveryInterruptPolicy;
import com.weldalin.apexcore.team.TeamDirectiveCoordinator;
import com.weldalin.apexcore.team.TeamDirectiveOutcome;
import com.weldalin.apexcore.team.TeamDirectiveRequest;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class MobLeaderDirectiveGoal extends Goal {
    private final Mob mob;
    /**
     * Set by m_8036_ and compared by m_8045_; the directive, threat, order and pincer calls in
     * this class all read this cached value, while the entity scans look the team id up again from
     * TeamManager.
     */
    private int teamId;
    /**
     * Time of the last TeamOrders threat this goal consumed. A threat is handled only when its
     * time is strictly greater, so the -1 start lets a first report stamped 0 through.
     */
    private long lastThreatHandledTime = -1L;
    // Throttles the self-detection scan (mob-as-leader) so it does not run every tick.
    private long lastSelfDetectTime = 0L;
    /**
     * Compared against the mob's f_19797_ counter rather than level time, so the 200-unit lookout
     * spacing in m_8037_ counts on that counter.
     */
    private long lastLookoutTick = 0L;
    private final RandomSource rng;
    // Suppression spam guard: timestamp when area first becomes clear
    private long suppressionClearSinceTick = -1L;
    // Suppression fallback when focused target is lost
    private java.util.UUID focusLostUuid = null;
    /**
     * Level time at which the focus in focusLostUuid started the current delay window, or -1 when
     * no window is running.
     */
    private long focusLostSinceTick = -1L;
    // Lost-target state: remember last combat target so we can optionally gate actions until it's lost.
    private java.util.UUID tm_lastKnownTargetUuid = null;
    /**
     * -1 means no unseen window is running; otherwise it is the level time the window began. Only
     * a sighting in tm_updateLostTargetState puts it back to -1 while a target is remembered.
     */
    private long tm_lostTargetSinceTick = -1L;

    /**
     * Tracks how long the leader has gone without seeing its target. A visible target stops the
     * timer. A held but unseen target starts it. No current target starts it only if some target
     * was remembered before. For example, a target unseen from 1000 onward keeps 1000 as the
     * start, and tm_canTriggerOnslaught measures from there.
     */
    private void tm_updateLostTargetState(long now) {
        // A level time of 0 or less is treated as unusable and leaves both fields as they are.
        if (now <= 0L) return;
        LivingEntity t = null;
        try { t = mob.m_5448_(); } catch (Throwable ignored) { t = null; }
        boolean has = (t != null && t.m_6084_());

        boolean seen = false;
        if (has) {
            try { seen = DetectionUtil.isSeenBy(mob, t); } catch (Throwable ignored) { seen = false; }
            // The UUID is kept after the target goes away and nothing here clears it, so once any
            // target has been known, later having no target starts the lost timer.
            try { tm_lastKnownTargetUuid = t.m_20148_(); } catch (Throwable ignored) { /* ignore */ }
        }

        // "Lost target" means: leader lost line-of-sight (not visible to leader).
        // Visibility is still noisy; callers should also require a minimum "unseen" duration before issuing ONSLAUGHT.
        if (seen) {
            tm_lostTargetSinceTick = -1L;
            return;
        }

        if (has) {
            // Currently unseen but still have a target -> start/continue the unseen timer.
            if (tm_lostTargetSinceTick < 0L) tm_lostTargetSinceTick = now;
            return;
        }

        // If we previously had a target, but now that the target is gone or dead, start a "lost" timer.
        if (tm_lastKnownTargetUuid == null) {
            // No target now and none ever remembered: there is nothing to have lost.
            tm_lostTargetSinceTick = -1L;
            return;
        }
        // A remembered target that is now missing or fails m_6084_ counts as lost from this tick,
        // unless an earlier window is still open.
        if (tm_lostTargetSinceTick < 0L) tm_lostTargetSinceTick = now;
    }

    /**
     * Gate on ONSLAUGHT that needs the lost window to have run for the configured number of ticks.
     * For example, with req = 40 and a window starting at 1000, tick 1039 returns false and tick
     * 1040 returns true.
     */
    private boolean tm_canTriggerOnslaught(long now) {
        int req = 0;
        try { req = Math.max(0, TeamConfig.COMMON.onslaughtRequireLostTargetTicks.get()); } catch (Throwable ignored) { req = 0; }
        // A configured 0, a negative value clamped to 0, or an unreadable config turns the gate
        // off, so ONSLAUGHT is then never held back by visibility.
        if (req <= 0) return true;
        if (now <= 0L) return false;
        // No running window means the leader still sees its target, or never had one, so ONSLAUGHT
        // is refused.
        if (tm_lostTargetSinceTick < 0L) return false;
        return (now - tm_lostTargetSinceTick) >= req;
    }

    private boolean tm_shouldExecuteOnslaught(LivingEntity threat) {
        // Execute gate: only allow ONSLAUGHT if target is at or below the configured HP fraction (never if the fraction is 0).
        if (threat == null) return false;
        double thresh = 0.0;
        try { thresh = TeamConfig.COMMON.onslaughtExecuteHpFraction.get(); } catch (Throwable ignored) { thresh = 0.0; }
        // The clamp keeps out-of-range configs usable. For example, 1.5 becomes 1.0, which lets
        // any health pass, and -0.2 becomes 0.0, which blocks ONSLAUGHT.
        thresh = Mth.m_14008_(thresh, 0.0, 1.0);
        if (thresh <= 0.0) return false;
        double max = 0.0; double hp = 0.0;
        try {
            max = threat.m_21233_();
            hp = threat.m_21223_();
        } catch (Throwable ignored) { return false; }
        // Also rejects a NaN maximum, because !(max > 0.0) is true for NaN, and it avoids dividing
        // by zero.
        if (!(max > 0.0)) return false;
        double frac = hp / max;
        // For example, a threshold of 0.25 with max 20 passes at hp 5 (0.25) and fails at hp 6
        // (0.3).
        return frac <= thresh;
    }

    /**
     * Range in blocks inside which a threat may get ONSLAUGHT. Negative configs clamp to 0, and an
     * unreadable config falls back to 32.
     */
    private double tm_resolveOnslaughtEngageDistance() {
        double dist = 32.0;
        try { dist = Math.max(0.0, TeamConfig.COMMON.onslaughtEngageDistance.get()); } catch (Throwable ignored) { dist = 32.0; }
        return dist;
    }

    // --- Performance degradation tier ---
    private enum PerfTier { FULL, REDUCED, LIMITED, MARCH_ONLY }

    // Cache server TPS sampled at most once per tick (shared across all mobs)
    private static volatile long tm_lastSampledTpsTick = -1L;
    /**
     * Starts at 20 so any read before the first sample sees full speed. Both cache fields are
     * static, so every instance of this goal shares one sample.
     */
    private static volatile double tm_lastSampledTps = 20.0;

    /**
     * Turns the server's average tick time into TPS at most once per server tick, so many leaders
     * in one tick cost a single computation. For example, 80 ms per tick gives 12.5 TPS, while 25
     * ms per tick would give 40 and is capped at 20. A null server reports a healthy 20.
     */
    private static double tm_sampleServerTps(MinecraftServer server) {
        if (server == null) return 20.0;
        long tick = -1L;
        try { tick = server.m_129921_(); } catch (Throwable t) { tick = -1L; }
        // A failed tick read leaves tick at -1, which never matches the cache, so every such call
        // computes again.
        if (tick >= 0L && tick == tm_lastSampledTpsTick) return tm_lastSampledTps;

        double mspt = 50.0;
        try {
            // Server-computed MSPT (average tick time).
            mspt = server.m_129903_();
        } catch (Throwable ignored) { }

        // A time of 0 or less (or an unreadable one left at 50) cannot make a TPS value above 20
        // or divide by zero.
        double tps = (mspt > 0.0) ? Math.min(20.0, 1000.0 / mspt) : 20.0;
        tm_lastSampledTpsTick = tick;
        tm_lastSampledTps = tps;
        return tps;
    }

    /**
     * Determine how much directive work this level can afford based on server TPS.
     * Higher TPS → full expensive behaviors. Lower TPS → degrade gracefully.
     */
    private PerfTier resolvePerfTier(ServerLevel sl) {
        MinecraftServer server = null;
        try { server = sl.m_7654_(); } catch (Throwable t) { server = null; }
        double tps = tm_sampleServerTps(server);

        // A threshold of 0 or below turns its tier off. If a config read throws partway, the
        // thresholds after it stay 0 and their tiers are off.
        double t1 = 0.0, t2 = 0.0, t3 = 0.0, t4 = 0.0;
        try {
            t1 = TeamConfig.COMMON.offscreenTpsTier1MaxTps.get();
            t2 = TeamConfig.COMMON.offscreenTpsTier2MaxTps.get();
            t3 = TeamConfig.COMMON.offscreenTpsTier3MaxTps.get();
            t4 = TeamConfig.COMMON.offscreenTpsTier4MaxTps.get();
        } catch (Throwable ignored) { }

        // Checked from the most severe tier down, so the worst matching tier wins. With tiers 2–4
        // set to 15, 10 and 5, TPS 12.5 gives REDUCED and TPS 4 gives MARCH_ONLY.
        if (t4 > 0.0 && tps <= t4) return PerfTier.MARCH_ONLY;
        if (t3 > 0.0 && tps <= t3) return PerfTier.LIMITED;
        if (t2 > 0.0 && tps <= t2) return PerfTier.REDUCED;
        // The tier-1 check returns FULL just as the fall-through does, so FULL covers any TPS
        // above every enabled lower threshold.
        if (t1 > 0.0 && tps <= t1) return PerfTier.FULL;
        return PerfTier.FULL;
    }

    /**
     * Returns true when this mob's leader-directive goal should execute heavy work this tick.
     * The per-mob offset avoids all mobs spiking on the same tick under load.
     */
    private boolean shouldRunThisTick(PerfTier tier) {
        // Run spacing per tier: every tick for FULL, 1 in 5 for REDUCED, 1 in 20 for LIMITED, and
        // 1 in 40 otherwise.
        int interval;
        if (tier == PerfTier.FULL) interval = 1;
        else if (tier == PerfTier.REDUCED) interval = 5;
        else if (tier == PerfTier.LIMITED) interval = 20;
        else interval = 40; // MARCH_ONLY: run rarely (march order only)
        if (interval <= 1) return true;
        // The mask drops the sign bit so the offset is never negative. For example, id 1234 in
        // REDUCED gives offset 4, so this mob runs on f_19797_ values 4, 9, 14 and so on, while
        // other ids fall on other phases.
        int offset = (mob.m_19879_() & 0x7fff_ffff) % interval;
        return (mob.f_19797_ % interval) == offset;
    }

    /**
     * Passes an empty flag set to m_7021_, so this goal does not list any of the Goal flags.
     */
    public MobLeaderDirectiveGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Flag.class));
        // Per-entity RNG rather than the shared level random.
        this.rng = mob.m_217043_();
    }

    /**
     * Shared path for every directive except PINCER. It stamps the request with source MOB_LEADER,
     * the cached team id, the team's last threat and the level time. It returns the coordinator's
     * outcome without acting on it, so each caller decides what a refusal means.
     */
    private TeamDirectiveOutcome submitDirective(TeamOrders.Order desired, LivingEntity threatEntity, Vec3 threatPos,
                                                 boolean lowTpsMarchOnly) {
        return TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
                        TeamDirectiveRequest.Source.MOB_LEADER, teamId, desired)
                .actor(mob)
                .threat(TeamOrders.getLastThreat(teamId))
                .threatEntity(threatEntity)
                .threatPos(threatPos)
                .now(mob.m_9236_().m_46467_())
                .lowTpsMarchOnly(lowTpsMarchOnly)
                .build());
    }

    private TeamDirectiveOutcome requestMarchDirective() {
        // MARCH carries no threat entity or position, and it is not flagged as a low-TPS
        // downgrade.
        return submitDirective(TeamOrders.Order.MARCH, null, null, false);
    }

    /**
     * Tries SUPPRESSION first when it is enabled or its flag cannot be read, and drops back to
     * MARCH when SUPPRESSION is disabled or the coordinator gives any outcome other than applied
     * or NO_CHANGE.
     */
    private TeamDirectiveOutcome requestSuppressionOrMarch(LivingEntity threatEntity, Vec3 threatPos) {
        if (safeBool(() -> TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION), true)) {
            Vec3 zone = threatPos;
            try {
                if (mob.m_9236_() instanceof ServerLevel sl && threatPos != null) {
                    // The zone is only adjusted for height on a server level with a known
                    // position; otherwise the raw threat position is used unchanged.
                    zone = sanitizeSuppressionZone(sl, threatPos);
                }
            } catch (Throwable ignored) { }
            TeamDirectiveOutcome outcome = submitDirective(TeamOrders.Order.SUPPRESSION, threatEntity, zone, false);
            // NO_CHANGE counts as success, so an already-active SUPPRESSION is not replaced by
            // MARCH.
            if (directiveApplied(outcome) || outcome == TeamDirectiveOutcome.NO_CHANGE) return outcome;
        }
        return requestMarchDirective();
    }

    /**
     * Lets a fast-track recovery signal on the team's last threat override the current order. It
     * returns true when a replacement directive was submitted, which makes m_8037_ stop for this
     * tick.
     */
    private boolean tryHandleRecoveryInterrupt(ServerLevel level, TeamOrders.Order order, long now) {
        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
        if (threat == null || !EnemyRecoveryInterruptPolicy.isFastTrack(threat.signal)) return false;

        LivingEntity target = null;
        // The threat entity is only looked up in this level; an unknown UUID or a non-living
        // entity leaves target null.
        if (threat.entityUuid != null && level.m_8791_(threat.entityUuid) instanceof LivingEntity living) {
            target = living;
        }
        // Valid means the target is in this same level and TeamManager still treats it as an enemy
        // of the team.
        boolean valid = target != null && target.m_9236_() == level
                && TeamManager.isValidEnemyForTeam(teamId, target);
        TeamOrders.Order replacement = EnemyRecoveryInterruptPolicy.chooseDirective(
                threat.signal,
                now,
                threat.signalExpiresTick,
                order,
                TeamOrders.getLastOrderSource(teamId),
                TeamConfig.COMMON.enemyRecoveryInterruptEnabled.get(),
                TeamConfig.COMMON.onslaughtDirectiveEnabled.get(),
                TeamConfig.COMMON.suppressionDirectiveEnabled.get(),
                valid && mob.m_20280_(target) <= Math.pow(TeamConfig.COMMON.onslaughtEngageDistance.get(), 2.0),
                valid);

        // With a valid target, a scenario-based choice replaces the signal-based one unless it
        // returns NONE. It is built from ally and enemy counts within 24 blocks and a visibility
        // figure of 0.8 when the leader sees the target and 0.2 when not.
        if (valid) {
            EnemyRecoveryInterruptPolicy.ScenarioFacts scenario = new EnemyRecoveryInterruptPolicy.ScenarioFacts(
                    mob.m_20280_(target),
                    countAllies(level, mob.m_20182_(), 24.0),
                    countEnemies(level, target.m_20182_(), 24.0),
                    1,
                    1,
                    0.75,
                    0.25,
                    DetectionUtil.isSeenBy(mob, target) ? 0.8 : 0.2,
                    0.0);
            TeamOrders.Order scenarioOrder = EnemyRecoveryInterruptPolicy.chooseScenarioDirective(
                    scenario,
                    TeamConfig.COMMON.enemyRecoveryInterruptEnabled.get());
            if (scenarioOrder != TeamOrders.Order.NONE) {
                replacement = scenarioOrder;
            }
        }

        // NONE from both policies leaves the normal tick logic in charge.
        if (replacement == TeamOrders.Order.NONE) return false;

        TeamDirectiveOutcome outcome = submitDirective(replacement, target, target.m_20182_(), false);
        // True for any outcome the coordinator returns, refused or not, so m_8037_ skips the rest
        // of the tick whenever a replacement was chosen and sent.
        return outcome != null;
    }

    /**
     * DOWNGRADED_TO_MARCH counts as applied. Callers use this to decide whether to clear
     * suppression and pincer state after asking for MARCH.
     */
    private static boolean directiveApplied(TeamDirectiveOutcome outcome) {
        return outcome == TeamDirectiveOutcome.ACCEPTED || outcome == TeamDirectiveOutcome.DOWNGRADED_TO_MARCH;
    }

    /**
     * PINCER takes the target's UUID and a horizontal unit base direction instead of a threat
     * entity. The outcome is ignored, so callers learn nothing about acceptance.
     */
    private void submitPincer(UUID targetUuid, Vec3 anchor, Vec3 baseDir) {
        TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
                        TeamDirectiveRequest.Source.MOB_LEADER, teamId, TeamOrders.Order.PINCER)
                .actor(mob)
                .threat(TeamOrders.getLastThreat(teamId))
                .targetUuid(targetUuid)
                .threatPos(anchor)
                .pincerBaseDir(baseDir)
                .now(mob.m_9236_().m_46467_())
                .build());
    }

    /**
     * Delegates to BattlefieldAnchorResolver with the team's last threat and the mob's m_5448_
     * result. Callers use their own position when it returns null.
     */
    private Vec3 resolveSearchAnchor(ServerLevel level, Vec3 fallbackAnchor, long now) {
        return BattlefieldAnchorResolver.resolveAnchor(
                teamId,
                level,
                now,
                TeamOrders.getLastThreat(teamId),
                mob.m_5448_());
    }

    /**
     * Makes sure this leader has a MARCH baseline. A NONE order, or a MARCH led by another
     * commander, is asked for again and the stored order is read back. Any other order is returned
     * unchanged.
     */
    private TeamOrders.Order ensureMarchDirective(TeamOrders.Order order) {
        // With MARCH disabled this returns NONE even when the team holds another order, so m_8037_
        // then works as if the team had no order.
        if (!TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.MARCH)) return TeamOrders.Order.NONE;
        if (order == TeamOrders.Order.NONE) {
            requestMarchDirective();
            return TeamOrders.getOrder(teamId);
        }
        if (order == TeamOrders.Order.MARCH) {
            UUID commander = TeamOrders.getMarchCommander(teamId);
            // A MARCH commanded by someone else, or by no one, is asked for again under this mob.
            if (commander == null || !commander.equals(mob.m_20148_())) {
                requestMarchDirective();
                return TeamOrders.getOrder(teamId);
            }
        }
        return order;
    }

    /**
     * Start check: turns the goal down when orders are off, on a client-side level, when frozen
     * offscreen, when tagged tm_reviving_lock, or when downed. Otherwise it needs a positive team
     * id, the LEADER role, and the team's leader entity to be this very mob.
     */
    @Override
    public boolean m_8036_() {
        if (!safeBool(() -> TeamConfig.COMMON.ordersEnabled.get(), true)) return false;
        if (mob.m_9236_().m_5776_()) return false;
        // Hard gate: offscreen/closed-mode passive tier must freeze leader directive execution entirely.
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        // Death/revive lockdown: block directive lifecycle entirely.
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        // Downed units are movement-locked and must not execute tactical directives.
        try { if (com.weldalin.apexcore.downed.DownedManager.isEnabled() && com.weldalin.apexcore.downed.DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        // This is the only place teamId is set. A team id of 0 or less means no team, so the goal
        // never starts.
        teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // The instanceof test rules out a null or non-mob leader; identity then makes sure only
        // the actual leader runs directives.
        return leader instanceof Mob && leader == mob;
    }

    @Override
    public boolean m_8045_() {
        if (!safeBool(() -> TeamConfig.COMMON.ordersEnabled.get(), true)) return false;
        if (mob.m_9236_().m_5776_()) return false;
        // Hard gate: if offscreen closure should freeze directives, stop immediately.
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        // Death/revive lockdown: stop directive lifecycle immediately when tagged.
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        // Downed units are movement-locked and must not continue tactical directives.
        try { if (com.weldalin.apexcore.downed.DownedManager.isEnabled() && com.weldalin.apexcore.downed.DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
    // Leadership changes are handled via state checks each tick
    if (TeamManager.getTeamId(mob.m_20148_()) != teamId) return false;
    // Unlike the start check, continuing only needs the same team id and the LEADER role. It does
    // not check again that TeamManager's leader entity is this mob.
    if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;
    return true;
    }

    /**
     * Per-tick decision pipeline. It handles recovery interrupts, expires ONSLAUGHT, picks a
     * performance tier that may force MARCH, throttles heavy work, runs auto-pincer and lost-focus
     * fallbacks, reacts to new threats or its own sightings, and finally cancels a SUPPRESSION
     * whose zone has cleared. Each early return skips every later stage for this tick.
     */
    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Death/revive lockdown: skip all directive execution for this tick.
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return;
        } catch (Throwable ignored) { }

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        // From here on, order is this goal's working view of the team order. It is read again
        // after stages that may change it.
        order = ensureMarchDirective(order);

        long recoveryNow = sl.m_46467_();
        // A recovery interrupt wins over every other stage, including the ONSLAUGHT lifecycle and
        // performance downgrades.
        if (tryHandleRecoveryInterrupt(sl, order, recoveryNow)) {
            return;
        }

        // ONSLAUGHT lifecycle guard for mob leaders (order source UNKNOWN only):
        //   revert to MARCH when the `onslaughtRememberTargetTicks` window has expired,
        //   when no threat is known and no window applies, or when the threat entity is seen again.
        if (order == TeamOrders.Order.ONSLAUGHT) {
            try {
                TeamOrders.OrderSource src = TeamOrders.getLastOrderSource(teamId);
                // Only ONSLAUGHT with an UNKNOWN order source is reverted here; ONSLAUGHT from
                // other sources is left running.
                if (src == TeamOrders.OrderSource.UNKNOWN) {
                    long now = 0L;
                    try { now = sl.m_46467_(); } catch (Throwable ignored) { now = mob.m_9236_().m_46467_(); }
                    long rememberTicks = 0L;
                    // Negative configs clamp to 0, which turns the remember window off.
                    try { rememberTicks = Math.max(0L, (long) safeInt(() -> TeamConfig.COMMON.onslaughtRememberTargetTicks.get(), 0)); } catch (Throwable ignored) { rememberTicks = 0L; }
                    long orderTick = 0L;
                    try { orderTick = TeamOrders.getLastOrderTick(teamId); } catch (Throwable ignored) { orderTick = 0L; }
                    // A window needs a positive remember length, a positive current time and a
                    // recorded order tick. For example, with 200 remember ticks and an order at
                    // 5000, tick 5200 counts as expired.
                    boolean hasWindow = rememberTicks > 0L && now > 0L && orderTick > 0L;
                    boolean rememberExpired = hasWindow && (now - orderTick) >= rememberTicks;

                    if (rememberExpired) {
                        requestMarchDirective();
                        return;
                    }

                    TeamOrders.ThreatInfo thr = TeamOrders.getLastThreat(teamId);
                    if (thr == null) {
                        // No known threat reverts at once only when no window applies; while a
                        // window exists, ONSLAUGHT is kept until it expires.
                        if (!hasWindow) {
                            requestMarchDirective();
                        }
                        return;
                    }
                    if (thr.entityUuid != null) {
                        net.minecraft.world.entity.Entity ent = null;
                        try { ent = sl.m_8791_(thr.entityUuid); } catch (Throwable ignored) { ent = null; }
                        if (ent instanceof LivingEntity le && le.m_6084_()) {
                            boolean seen = false;
                            try { seen = DetectionUtil.isSeenBy(mob, le); } catch (Throwable ignored) { seen = false; }
                            // Seeing the threat again ends this ONSLAUGHT; a dead, missing or
                            // unseen threat leaves it running.
                            if (seen) {
                                requestMarchDirective();
                                return;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) { }
        }

        // Update lost-target state (line-of-sight lost), used to avoid instantly executing the whole army.
        long tm_now = 0L;
        try { tm_now = sl.m_46467_(); } catch (Throwable ignored) { tm_now = mob.m_9236_().m_46467_(); }
        // Updated on every tick that gets this far, before the tier throttle, so the unseen timer
        // is current when an ONSLAUGHT gate is checked later.
        tm_updateLostTargetState(tm_now);

        // Performance degradation tier — applied before all heavy processing.
        PerfTier tier;
        // Any failure while working out the tier is treated as FULL.
        try { tier = resolvePerfTier(sl); } catch (Throwable t) { tier = PerfTier.FULL; }

        // Under heavy load, downgrade tactical orders to the cheapest possible MARCH behavior.
        if (tier == PerfTier.MARCH_ONLY) {
            if (order != TeamOrders.Order.MARCH) {
                // The low-TPS flag tells the coordinator this MARCH is a load downgrade. Team
                // suppression and pincer state are only cleared when MARCH actually applied.
                TeamDirectiveOutcome outcome = submitDirective(TeamOrders.Order.MARCH, null, null, true);
                if (directiveApplied(outcome)) {
                    try { TeamSuppressionGoal.clearSuppressionForTeam(teamId); } catch (Throwable ignored) { }
                    try { TeamSuppressionGoal.removeTeamSuppressionTargets(teamId); } catch (Throwable ignored) { }
                    try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) { }
                }
            }
            // Very light world-border nudge (every 20 ticks) so mobs don't stand outside forever.
            if ((mob.f_19797_ % 20) == 0) {
                // In MARCH_ONLY this nudge and the downgrade above are the only work done, so no
                // threat is read or handled.
                try { WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05); } catch (Throwable ignored) { }
            }
            return;
        }

        // LIMITED tier: downgrade SUPPRESSION, AMBUSH and PINCER to MARCH so they don't degrade health under load.
        if (tier == PerfTier.LIMITED && (order == TeamOrders.Order.SUPPRESSION
                || order == TeamOrders.Order.AMBUSH || order == TeamOrders.Order.PINCER)) {
            // SUPPRESSION, AMBUSH and PINCER are the orders dropped in LIMITED, and their state is
            // cleared only if MARCH applied; the order is then read back because the request may
            // have been refused.
            TeamDirectiveOutcome outcome = requestMarchDirective();
            if (directiveApplied(outcome)) {
                try { TeamSuppressionGoal.clearSuppressionForTeam(teamId); } catch (Throwable ignored) { }
                try { TeamSuppressionGoal.removeTeamSuppressionTargets(teamId); } catch (Throwable ignored) { }
                try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) { }
            }
            order = TeamOrders.getOrder(teamId);
        }

        // Per-mob tick throttle for REDUCED and LIMITED tiers.
        if (!shouldRunThisTick(tier)) {
            // Still nudge toward world center while marching.
            if (order == TeamOrders.Order.MARCH) {
                // Throttled ticks still nudge a marching leader so the border behaviour does not
                // depend on the tier.
                try { WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05); } catch (Throwable ignored) { }
            }
            return;
        }

        // Auto-pincer candidate trigger:
        // if the leader is holding focus on one target for a minimum window, publish PINCER.
        if (tier == PerfTier.FULL) {
            // Auto-pincer runs only at FULL, and only on ticks that passed the throttle; at FULL
            // that is every tick.
            tryAutoPincerFromHoldingFocus(sl, order);
        }

        // Re-read order after potential auto-pincer assignment (it may have changed it to PINCER).
        try { order = TeamOrders.getOrder(teamId); } catch (Throwable ignored) { }

        // Lost-focus tracking exists only while marching at FULL; any other order wipes it, so a
        // later MARCH starts a fresh window.
        if (order == TeamOrders.Order.MARCH) {
            if (tier == PerfTier.FULL) trySuppressionFallbackFromLostFocus(sl);
        } else {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
        }

        // Issue a lookout position with small probability in peaceful states (MARCH or NONE)
        if (tier == PerfTier.FULL && TeamConfig.COMMON.isLookoutDirectiveEnabled()
            && (order == TeamOrders.Order.MARCH || order == TeamOrders.Order.NONE)) {
            // Needs more than 200 units of f_19797_ since the last lookout and then a 5% roll, so
            // lookouts come at most that often and usually much less. lastLookoutTick starts at 0,
            // so the first one needs f_19797_ above 200.
            if (mob.f_19797_ - lastLookoutTick > 200 && rng.m_188501_() < 0.05f) {
                // Sample a lookout position along the mob's view direction
                Vec3 from = mob.m_20299_(1.0F);
                Vec3 look = mob.m_20154_();
                double reach = 48.0;
                // The ray runs 48 blocks from the eye point along the look vector and stops at the
                // first block collider; fluids are ignored.
                Vec3 to = from.m_82549_(look.m_82490_(reach));
                HitResult hit = mob.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                Vec3 pos = hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : to;
                long now = mob.m_9236_().m_46467_();
                // The lookout point is the block hit when there is one, otherwise the far end of
                // the 48-block ray.
                LookoutManager.set(teamId, pos, now, null, teamId);
                lastLookoutTick = mob.f_19797_;
            }
        }

        // React to newly reported threats while marching or restoring normal formation.
        TeamOrders.ThreatInfo t = TeamOrders.getLastThreat(teamId);
        // Only a threat newer than the last one handled gets through, so each report is processed
        // once even if it stays stored across many ticks.
        if (t != null && t.time > lastThreatHandledTime) {
            // While a tactical order is running, new threats are marked handled without any
            // reaction, and the rest of the tick, including the self-detect scan and suppression
            // cancelling, is skipped.
            if (order != TeamOrders.Order.MARCH && order != TeamOrders.Order.NONE) {
                lastThreatHandledTime = t.time;
                return;
            }
            // hasEntity reflects the report, not whether the entity resolved: an unknown UUID
            // leaves threatEntity null and measures distance to the reported position.
            boolean hasEntity = t.entityUuid != null;
            double dist = Double.MAX_VALUE;
            Vec3 threatPos = t.pos;
            LivingEntity threatEntity = null;
            if (hasEntity) {
                net.minecraft.world.entity.Entity ent = sl.m_8791_(t.entityUuid);
                if (ent instanceof LivingEntity le) {
                    dist = mob.m_20270_(le);
                    threatPos = le.m_20182_();
                    threatEntity = le;
                } else {
                    dist = mob.m_20182_().m_82554_(t.pos);
                }
            } else {
                // A position-only report at FULL tries to upgrade itself to a concrete hostile in
                // the leader's view, first by entity and then by the block point the leader looks
                // at.
                dist = mob.m_20182_().m_82554_(t.pos);
                if (tier == PerfTier.FULL) {
                    LivingEntity looked = findLookedAtHostile(sl, 48.0);
                    if (looked != null) {
                        threatEntity = looked;
                        threatPos = looked.m_20182_();
                        dist = mob.m_20270_(looked);
                        // Publishes the hostile with the original report time, so
                        // lastThreatHandledTime below still covers it and it is not handled twice.
                        TeamOrders.reportThreat(teamId, threatPos, looked.m_7755_().getString(), t.time, looked.m_20148_());
                    } else {
                        Vec3 lookPos = raycastLookPos(sl, 48.0);
                        if (lookPos != null) {
                            threatPos = lookPos;
                            dist = mob.m_20182_().m_82554_(threatPos);
                        }
                    }
                }
            }
            // LIMITED tier: skip 16-block ally/enemy area scans; use 0 for engage-decision counts.
            int allies = 0;
            int enemies = 0;
            // The enemy count centers on the reported position only when the report named an
            // entity, even if that entity did not resolve; otherwise it centers on the leader.
            if (tier != PerfTier.LIMITED) {
                allies = countAllies(sl, mob.m_20182_(), 16.0);
                enemies = countEnemies(sl, hasEntity ? t.pos : mob.m_20182_(), 16.0);
            }

            // Without a resolved entity, re-publish the threat at the resolved position (defaulting the
            // suggestion to SUPPRESSION). With an entity, ONSLAUGHT when in range and the gates pass,
            // otherwise SUPPRESSION or MARCH.
            if (threatEntity == null) {
                // Publishes again with the same time and UUID, filling a NONE suggestion with
                // SUPPRESSION; because lastThreatHandledTime is set to that time below, this
                // branch does not run for it again.
                TeamOrders.reportThreat(teamId, threatPos, t.name, t.time, t.entityUuid,
                    t.suggestion != TeamOrders.Order.NONE ? t.suggestion : TeamOrders.Order.SUPPRESSION);
            }
            if (threatEntity != null) {
                // Pings and directives use the live entity's current position, not the reported
                // one.
                try { TeamPingManager.mobPing(mob, threatEntity); } catch (Throwable ignored) { }
                double engageDist = tm_resolveOnslaughtEngageDistance();
                // Don't interrupt an active PINCER if we are already holding the ring around its target.
                boolean maintainPincer = false;
                if (order == TeamOrders.Order.PINCER) {
                    TeamOrders.PincerState ps = TeamOrders.getPincerState(teamId);
                    if (ps != null && ps.pincerAnchorPos != null) {
                        double distFromAnchor = threatEntity.m_20182_().m_82554_(ps.pincerAnchorPos);
                        double ringRadius = 20.0;
                        try { ringRadius = TeamConfig.COMMON.pincerHoldRadiusBlocks.get(); } catch (Throwable ignored) { }
                        // The allowed distance from the pincer anchor is 1.5 times the hold
                        // radius: with the default 20, a threat within 30 blocks of the anchor
                        // keeps the PINCER running and no new directive is sent.
                        if (distFromAnchor <= ringRadius * 1.5) {
                            maintainPincer = true;
                        }
                    }
                }
                if (!maintainPincer) {
                    boolean reloadFastTrack = tm_isTargetReloading(threatEntity);
                    // All four gates must pass. In LIMITED the head counts are both 0 and the
                    // count check is skipped. For example, at 20 of 32 blocks with 3 allies
                    // against 2 enemies, a finished lost window and the target at or below the HP
                    // fraction, ONSLAUGHT is sent; failing any gate gives SUPPRESSION or MARCH.
                    boolean canEngage = dist <= engageDist
                        && (tier == PerfTier.LIMITED || allies >= enemies || reloadFastTrack)
                        && tm_canTriggerOnslaught(tm_now)
                        && tm_shouldExecuteOnslaught(threatEntity);
                    if (canEngage) {
                        submitDirective(TeamOrders.Order.ONSLAUGHT, threatEntity, threatEntity.m_20182_(), false);
                    } else {
                        requestSuppressionOrMarch(threatEntity, threatEntity.m_20182_());
                    }
                }
            } else {
                // Only FULL spends a resolver call; lower tiers go straight to MARCH in the final
                // else.
                Vec3 searchAnchor = tier == PerfTier.FULL ? resolveSearchAnchor(sl, threatPos, t.time) : null;
                if (tier == PerfTier.FULL
                    && searchAnchor != null
                    && TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION)) {
                    // A resolved battlefield anchor is preferred over the raw threat position when
                    // SUPPRESSION is enabled.
                    submitDirective(TeamOrders.Order.SUPPRESSION, null, searchAnchor, false);
                } else if (tier == PerfTier.FULL && dist >= 24.0) {
                    // Too far to just suppress, eagerly peek using AMBUSH
                    submitDirective(TeamOrders.Order.AMBUSH, null, threatPos, false);
                } else if (tier == PerfTier.FULL) {
                    // Near threats (under 24 blocks) get a height-corrected suppression zone; with
                    // SUPPRESSION disabled this falls back to MARCH and marks the threat handled
                    // before returning.
                    Vec3 zone = sanitizeSuppressionZone(sl, threatPos);
                    if (!TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION)) {
                        requestMarchDirective();
                        lastThreatHandledTime = t.time;
                        return;
                    }
                    submitDirective(TeamOrders.Order.SUPPRESSION, null, zone, false);
                } else {
                    requestMarchDirective();
                }
            }
            // Every path through the threat branch ends the tick, so self-detection and
            // suppression cancelling only run on ticks without a new threat.
            lastThreatHandledTime = t.time;
            return;
        }

        // If there is a confirmed enemy in sight, still elect an order even without an explicit threat report.
        // The scan itself only runs in the FULL tier; REDUCED uses a slower cooldown
        // (140 ticks instead of 60) and LIMITED skips this entirely.
        int selfInterval = (tier == PerfTier.REDUCED) ? 140 : 60;
        // LIMITED never scans. REDUCED waits more than 140 units of f_19797_ between attempts, but
        // its enemy stays null because only FULL scans, so in REDUCED this block never acts. The
        // timestamp is only updated when an enemy was found, so FULL retries on every tick with no
        // hostile in view.
        if (tier != PerfTier.LIMITED && (mob.f_19797_ - lastSelfDetectTime) > selfInterval) {
            // Prefer what the leader is literally looking at
            LivingEntity enemy = null;
            // World scans only run in the FULL tier.
            if (tier == PerfTier.FULL) {
                enemy = findLookedAtHostile(sl, 48.0);
                // The leader's view target comes first; the nearest visible hostile within 32
                // blocks is only the fallback.
                if (enemy == null) enemy = findNearestHostile(sl);
            }
            if (enemy != null) {
                long now = mob.m_9236_().m_46467_();
                // Publish threat for the team
                TeamOrders.reportThreat(teamId, enemy.m_20182_(), enemy.m_7755_().getString(), now, enemy.m_20148_());
                // If the latest threat carries a recent suggestion, reuse that intent
                // instead of always electing from distance and numbers.
                TeamOrders.ThreatInfo latest = TeamOrders.getLastThreat(teamId);
                // The latest threat is read back right after publishing, and a non-NONE suggestion
                // under 100 ticks old decides the directive instead of the distance-and-numbers
                // election below.
                if (latest != null && latest.suggestion != null && latest.suggestion != TeamOrders.Order.NONE) {
                    long elapsed = now - latest.time;
                    if (elapsed < 100L) {
                        // A suggested ONSLAUGHT is sent without the range, head-count, lost-window
                        // or HP gates used by the election.
                        if (latest.suggestion == TeamOrders.Order.ONSLAUGHT) {
                            submitDirective(TeamOrders.Order.ONSLAUGHT, enemy, enemy.m_20182_(), false);
                            lastSelfDetectTime = mob.f_19797_;
                            return;
                        }
                        if (latest.suggestion == TeamOrders.Order.SUPPRESSION) {
                            // SUPPRESSION and PINCER suggestions use the battlefield anchor when
                            // it resolves, otherwise the stored threat position. PINCER is sent
                            // with no base direction.
                            Vec3 searchAnchor = resolveSearchAnchor(sl, latest.pos, latest.time);
                            submitDirective(TeamOrders.Order.SUPPRESSION, null,
                                searchAnchor != null ? searchAnchor : latest.pos, false);
                            lastSelfDetectTime = mob.f_19797_;
                            return;
                        }
                        if (latest.suggestion == TeamOrders.Order.PINCER) {
                            Vec3 searchAnchor = resolveSearchAnchor(sl, latest.pos, latest.time);
                            submitPincer(latest.entityUuid,
                                searchAnchor != null ? searchAnchor : latest.pos,
                                null);
                            lastSelfDetectTime = mob.f_19797_;
                            return;
                        }
                        if (latest.suggestion == TeamOrders.Order.AMBUSH) {
                            submitDirective(TeamOrders.Order.AMBUSH, enemy, enemy.m_20182_(), false);
                            lastSelfDetectTime = mob.f_19797_;
                            return;
                        }
                    }
                }
                try { TeamPingManager.mobPing(mob, enemy); } catch (Throwable ignored) { }
                // Unlike the threat branch, there is no LIMITED bypass here, since LIMITED never
                // gets this far.
                double dist = mob.m_20270_(enemy);
                int allies = countAllies(sl, mob.m_20182_(), 16.0);
                int enemies = countEnemies(sl, enemy.m_20182_(), 16.0);
                double engageDist = tm_resolveOnslaughtEngageDistance();
                // Don't interrupt an active PINCER if we are already holding the ring around its target.
                boolean maintainPincer = false;
                if (order == TeamOrders.Order.PINCER) {
                    TeamOrders.PincerState ps = TeamOrders.getPincerState(teamId);
                    if (ps != null && ps.pincerAnchorPos != null) {
                        double distFromAnchor = enemy.m_20182_().m_82554_(ps.pincerAnchorPos);
                        double ringRadius = 20.0;
                        try { ringRadius = TeamConfig.COMMON.pincerHoldRadiusBlocks.get(); } catch (Throwable ignored) { }
                        if (distFromAnchor <= ringRadius * 1.5) {
                            maintainPincer = true;
                        }
                    }
                }
                if (!maintainPincer) {
                    boolean reloadFastTrack = tm_isTargetReloading(enemy);
                    // Same four gates as the threat branch. For example, 5 allies against 6
                    // enemies fails unless the enemy is seen reloading with reload awareness on.
                    boolean canEngage = dist <= engageDist
                        && (allies >= enemies || reloadFastTrack)
                        && tm_canTriggerOnslaught(now)
                        && tm_shouldExecuteOnslaught(enemy);
                    if (canEngage) {
                        submitDirective(TeamOrders.Order.ONSLAUGHT, enemy, enemy.m_20182_(), false);
                    } else {
                        requestSuppressionOrMarch(enemy, enemy.m_20182_());
                    }
                }
                // Stamped after any election, including one skipped to keep a PINCER running, so
                // the next scan waits a full interval.
                lastSelfDetectTime = mob.f_19797_;
            }
        }

        // Nudge toward world center while marching
        if (order == TeamOrders.Order.MARCH) {
            // Uses order as read after auto-pincer; if self-detection changed the team order this
            // tick, the nudge still follows the earlier value.
            WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05);
        }

        // Auto-cancel SUPPRESSION once the target zone is cleared and enemy contact is stale.
        // An 80-tick hysteresis (~4s) avoids rapid order flapping when enemies are at the fire-zone edge.
        try {
            // The order is read fresh, so a SUPPRESSION sent earlier in this same tick is checked
            // right away.
            TeamOrders.Order cur = TeamOrders.getOrder(teamId);
            if (cur == TeamOrders.Order.SUPPRESSION) {
                // LIMITED tier: skip the area scan and fall back to MARCH directly.
                if (tier == PerfTier.LIMITED) {
                    // LIMITED cancels SUPPRESSION with no area scan, and the clear timer is reset
                    // whether or not MARCH applied.
                    TeamDirectiveOutcome outcome = requestMarchDirective();
                    if (directiveApplied(outcome)) {
                        TeamSuppressionGoal.clearSuppressionForTeam(teamId);
                    }
                    suppressionClearSinceTick = -1L;
                    return;
                }
                // REDUCED tier: only run the suppression-cancel scan on the per-mob throttle cycle (every 40 ticks).
                if (tier == PerfTier.REDUCED) {
                    int interval = 40;
                    int offset = (mob.m_19879_() & 0x7fff_ffff) % interval;
                    // REDUCED checks again only on its 40-tick phase, using the same id-based
                    // offset as shouldRunThisTick. For example, id 1234 gives offset 34. Skipped
                    // ticks leave suppressionClearSinceTick as it was.
                    if ((mob.f_19797_ % interval) != offset) return;
                }
                // A null fire zone is treated as clear, so only the contact-age and clear-duration
                // rules decide cancelling.
                Vec3 zone = TeamSuppressionGoal.getFireZoneForTeam(teamId);
                boolean areaClear = true;
                if (zone != null) {
                    double r = 18.0;
                    // Scans a cube reaching 18 blocks from the fire zone on each axis.
                    AABB box = new AABB(zone.f_82479_ - r, zone.f_82480_ - r, zone.f_82481_ - r, zone.f_82479_ + r, zone.f_82480_ + r, zone.f_82481_ + r);
                    // Reuse per-tick caches here too (this is the heavy part of suppression maintenance).
                    java.util.List<LivingEntity> nearby;
                    boolean useEnemyCache = false;
                    try {
                        useEnemyCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                            && safeBool(() -> TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(), false);
                    } catch (Throwable ignored) { useEnemyCache = false; }
                    boolean useTickCache = false;
                    try {
                        useTickCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                            && safeBool(() -> TeamConfig.COMMON.perfTickEntityCacheEnabled.get(), false);
                    } catch (Throwable ignored) { useTickCache = false; }

                    // A spent team scan budget ends the tick before any timer changes, so
                    // cancelling waits for a tick with budget left.
                    try { if (!com.weldalin.apexcore.perf.TeamTickBudget.tryConsume(sl, teamId)) return; } catch (Throwable ignored) { }

                    if (useEnemyCache) {
                        // The enemy cache already returns enemies of the team, so the team check
                        // below is skipped for it.
                        nearby = com.weldalin.apexcore.perf.TeamEnemyQueryCache.getEnemies(sl, TeamManager.getTeamId(mob.m_20148_()), zone, r, 16, 512);
                    } else if (useTickCache) {
                        nearby = com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(sl, zone, r, 16, 512);
                    } else {
                        nearby = sl.m_6443_(LivingEntity.class, box, e1 -> e1 != null && e1.m_6084_());
                    }
                    int myTeam = TeamManager.getTeamId(mob.m_20148_());
                    for (LivingEntity e : nearby) {
                        if (e == null || !e.m_6084_()) continue;
                        // Tick-cache results are checked again against the box whenever that cache
                        // is enabled, even when the enemy cache supplied the list.
                        if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
                        if (e instanceof net.minecraft.world.entity.decoration.ArmorStand) continue;
                        if (!useEnemyCache) {
                            int et = TeamManager.getTeamId(e.m_20148_());
                            // Same team is never an enemy. Two teamed sides are enemies unless
                            // allied, and allied teams count only when secretly hostile. When
                            // either side is teamless, a true preventPassiveTargeting (its
                            // default) makes only teamed entities enemies; otherwise everyone is.
                            // For example, team 3 against a teamless entity is not an enemy under
                            // the default.
                            boolean isEnemy = (et == myTeam) ? false : ((myTeam != 0 && et != 0)
                                ? (AllianceManager.isAllied(myTeam, et) ? AllianceManager.isSecretHostile(myTeam, et) : true)
                                : (safeBool(() -> TeamConfig.COMMON.preventPassiveTargeting.get(), true) ? (et != 0) : true));
                            if (!isEnemy) continue;
                        }
                        // Clear means no enemy in the box is seen by the leader; enemies it cannot
                        // see do not hold the suppression.
                        if (DetectionUtil.isSeenBy(mob, e)) { areaClear = false; break; }
                    }
                }
                TeamOrders.ThreatInfo recent = TeamOrders.getLastThreat(teamId);
                long now = mob.m_9236_().m_46467_();
                // A TTL of 0 or below means contact never goes stale by age; only a missing threat
                // counts as expired.
                long ttl = safeInt(() -> TeamConfig.COMMON.orderContactTtlTicks.get(), 0);
                boolean threatExpired = (recent == null || (ttl > 0 && (now - recent.time) > ttl));
                if (areaClear) {
                    // The clear timer starts at the first clear scan and is reset by any scan that
                    // finds a visible enemy.
                    if (suppressionClearSinceTick < 0L) suppressionClearSinceTick = now;
                } else {
                    suppressionClearSinceTick = -1L;
                }
                boolean clearLongEnough = (suppressionClearSinceTick >= 0L) && (now - suppressionClearSinceTick >= 80L); // ~4s stable clear
                // For example, with no TTL and a stored threat, a zone first found clear at 1000
                // is cancelled at the first clear check from 1080 on; an expired threat cancels on
                // the first clear check.
                if (areaClear && (threatExpired || clearLongEnough)) {
                    TeamDirectiveOutcome outcome = requestMarchDirective();
                    if (directiveApplied(outcome)) {
                        TeamSuppressionGoal.clearSuppressionForTeam(teamId);
                    }
                    // Reset after any cancel attempt, so a refused MARCH restarts the 80-tick
                    // wait.
                    suppressionClearSinceTick = -1L;
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Leader-driven PINCER auto-candidate logic.
     * If the squad is holding focus on the same target for a minimum time window (or the target is reloading),
     * submit PINCER around the focus entity.
     */
    private void tryAutoPincerFromHoldingFocus(ServerLevel sl, TeamOrders.Order order) {
        // Gated by the PINCER directive flag, pincerEnabled and the team ping system. Only a
        // disabled PINCER directive also clears the candidate; the other two just return.
        if (sl == null) return;
        if (!safeBool(() -> TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.PINCER), true)) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) { }
            return;
        }
        try {
            if (!safeBool(() -> TeamConfig.COMMON.pincerEnabled.get(), true)) {
                return;
            }
            if (!safeBool(() -> TeamConfig.COMMON.enableTeamPingSystem.get(), true)) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        // Only run from MARCH, ONSLAUGHT or SUPPRESSION.
        boolean allowFromDirective = (order == TeamOrders.Order.MARCH || order == TeamOrders.Order.ONSLAUGHT || order == TeamOrders.Order.SUPPRESSION);
        // A running PINCER, AMBUSH or NONE order clears the candidate, so a PINCER this method
        // helped start stops it from sending more until the order changes.
        if (!allowFromDirective) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) { }
            return;
        }

        long now = 0L;
        try { now = sl.m_46467_(); } catch (Throwable ignored) { now = 0L; }

        // The PincerState is shared team state from TeamOrders; the candidate fields below are
        // read and written on it directly.
        TeamOrders.PincerState ps = TeamOrders.getOrCreatePincerState(teamId);
        if (ps == null) return;

        // Cooldown gate
        if (now > 0L && ps.cooldownUntilTick > 0L && now < ps.cooldownUntilTick) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) { }
            return;
        }

        // Use squad focus lock as the "holding focus target" truth.
        LivingEntity focus = null;
        try { focus = TeamPingManager.getActiveTargetEntity(teamId); } catch (Throwable ignored) { focus = null; }
        if (focus == null || !focus.m_6084_()) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) { }
            return;
        }

        // Safety: never treat invalid targets as pincer candidates.
        boolean bad = false;
        try {
            if (focus instanceof net.minecraft.world.entity.decoration.ArmorStand) bad = true;
            if (SuppressionDummyUtil.isSuppressionDummy(focus)) bad = true;
            int tt = TeamManager.getTeamId(focus.m_20148_());
            // For example, team 4 treats an entity whose team id is -5 as its own decoy.
            if (teamId > 0 && tt == -(teamId + 1)) bad = true; // own decoy
        } catch (Throwable ignored) { }
        if (bad) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) { }
            return;
        }

        UUID focusUuid = focus.m_20148_();
        Vec3 focusPos = focus.m_20182_();

        int sampleInterval = 50;
        int activateAfter = 200;
        double holdRadius = 20.0;
        try {
            // The sample interval is at least 1, the activation delay and hold radius at least 0;
            // unreadable values use 50, 200 and 20.
            sampleInterval = Math.max(1, safeInt(() -> TeamConfig.COMMON.pincerSampleIntervalTicks.get(), 50));
            activateAfter = Math.max(0, safeInt(() -> TeamConfig.COMMON.pincerActivateAfterTicks.get(), 200));
            holdRadius = Math.max(0.0, safeDouble(() -> TeamConfig.COMMON.pincerHoldRadiusBlocks.get(), 20.0));
        } catch (Throwable ignored) { }

        // Activation delay of 0 — bypass candidate sampling entirely.
        if (activateAfter == 0) {
            Vec3 anchor = focus.m_20182_();
            // Base direction is the horizontal unit vector from the target toward the leader.
            // Leader at (10, 64, 0) and target at (0, 70, 0) give (10, 0, 0), which normalizes to
            // (1, 0, 0). Overlapping positions use +Z.
            Vec3 base = mob.m_20182_().m_82546_(anchor);
            base = new Vec3(base.f_82479_, 0.0, base.f_82481_);
            if (base.m_82556_() < 1.0e-6) base = new Vec3(0.0, 0.0, 1.0);
            base = base.m_82541_();
            // A zero delay sends PINCER on every run while the focus is valid and the order allows
            // it.
            submitPincer(focusUuid, anchor, base);
            return;
        }

        // Start or refresh candidate window (anchored): if the target stays within radius for activateAfter, execute.
        if (ps.candidateFocusUuid == null || !ps.candidateFocusUuid.equals(focusUuid)) {
            // A new focus starts its window here and returns, so a non-zero delay always needs at
            // least one more run.
            ps.candidateFocusUuid = focusUuid;
            ps.candidateStartTick = now;
            ps.lastSampleTick = now;
            ps.candidateAnchorPos = focusPos;
            return;
        }

        if (ps.candidateAnchorPos == null) {
            ps.candidateStartTick = now;
            ps.lastSampleTick = now;
            ps.candidateAnchorPos = focusPos;
            return;
        }

        // Sample to detect teleports / big jumps. Small movement is allowed.
        if (now > 0L && ps.lastSampleTick > 0L && (now - ps.lastSampleTick) >= sampleInterval) {
            ps.lastSampleTick = now;
            try {
                // For example, with a 20-block hold radius, a focus found 25 blocks from its
                // anchor at a sample restarts the 200-tick wait from the new position.
                if (focusPos.m_82554_(ps.candidateAnchorPos) > holdRadius) {
                    // Target moved beyond the hold radius — reset timer and re-anchor.
                    ps.candidateStartTick = now;
                    ps.candidateAnchorPos = focusPos;
                    return;
                }
            } catch (Throwable ignored) {
                ps.candidateStartTick = now;
                ps.candidateAnchorPos = focusPos;
                return;
            }
        }

        // When the target is reloading, bypass the holding-focus window and fire PINCER immediately.
        boolean _reloadFastTrack = tm_isTargetReloading(focus);
        // The window is not reset after sending, so every later run with the same focus and an
        // allowed order sends PINCER again until the order, cooldown or focus changes.
        if (_reloadFastTrack || (now - ps.candidateStartTick) >= activateAfter) {
            Vec3 anchor = focus.m_20182_();
            Vec3 base = mob.m_20182_().m_82546_(anchor);
            base = new Vec3(base.f_82479_, 0.0, base.f_82481_);
            if (base.m_82556_() < 1.0e-6) base = new Vec3(0.0, 0.0, 1.0);
            base = base.m_82541_();
            submitPincer(focusUuid, anchor, base);
        }
    }

    // True when reload awareness is enabled (or its config can't be read) and the target is observed reloading.
    private boolean tm_isTargetReloading(LivingEntity target) {
        if (target == null) return false;
        try { if (!TeamConfig.COMMON.cortexEnemyReloadAwareness.get()) return false; } catch (Throwable ignored) {}
        try { return EnemyWeaponObserver.isReloading(target); } catch (Throwable ignored) { return false; }
    }

    /**
     * If a leader was holding focus but lost sight of the target while MARCH,
     * issue SUPPRESSION at its position after a delay window so nobody stands idle.
     */
    private void trySuppressionFallbackFromLostFocus(ServerLevel sl) {
        // The PINCER state is only called while the order is MARCH at FULL; every early exit here
        // wipes the tracking so the next loss starts fresh.
        if (!safeBool(() -> TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION), true)) {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
            return;
        }
        try {
            if (!safeBool(() -> TeamConfig.COMMON.enableTeamPingSystem.get(), true)) {
                focusLostUuid = null;
                focusLostSinceTick = -1L;
                return;
            }
        } catch (Throwable ignored) {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
            return;
        }

        LivingEntity focus = null;
        try { focus = TeamPingManager.getActiveTargetEntity(teamId); } catch (Throwable ignored) { focus = null; }
        // No focus, or a focus failing m_6084_, ends tracking.
        if (focus == null || !focus.m_6084_()) {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
            return;
        }

        UUID id = focus.m_20148_();
        long now = sl.m_46467_();

        // If focus is visible again, clear tracking so the next loss starts a fresh window.
        boolean seen = false;
        try { seen = DetectionUtil.isSeenBy(mob, focus); } catch (Throwable ignored) { seen = false; }
        if (seen) {
            focusLostUuid = null;
            focusLostSinceTick = -1L;
            return;
        }

        // If this is the same lost target, wait for a delay window before issuing SUPPRESSION.
        if (focusLostUuid != null && id.equals(focusLostUuid)) {
            long delay = safeInt(() -> TeamConfig.COMMON.suppressionFocusLostToSuppressionDelayTicks.get(), 60);
            if (delay <= 0L) return;
            // The start is re-armed after a fire, so the same focus still unseen fires again one
            // delay later. For example, lost at 1000 with delay 60 fires at 1060, then again at
            // 1121 if tracking starts again at 1061.
            if (focusLostSinceTick < 0L) focusLostSinceTick = now;
            if (now - focusLostSinceTick < delay) return;
        } else {
            focusLostUuid = id;
            focusLostSinceTick = now;
            return;
        }

        Vec3 pos = focus.m_20182_();
        Vec3 zone = sanitizeSuppressionZone(sl, pos);
        // The threat is published before the directive, so the request built in submitDirective
        // carries this sighting as the team's last threat.
        TeamOrders.reportThreat(teamId, pos, focus.m_7755_().getString(), now, focus.m_20148_());
        submitDirective(TeamOrders.Order.SUPPRESSION, focus, zone, false);

        // Reset the delay tracking once applied.
        focusLostSinceTick = -1L;
    }

    /**
     * Finds the closest enemy within 32 blocks that the leader can see, using squared distance. It
     * uses the same enemy rule as the suppression scan, skips suppression dummies and the players
     * countEnemies excludes, and returns null when none qualify.
     */
    private LivingEntity findNearestHostile(ServerLevel sl) {
        double r = 32.0;
        AABB box = mob.m_20191_().m_82400_(r);

        boolean useTickCache = false;
        try {
            useTickCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                && safeBool(() -> TeamConfig.COMMON.perfTickEntityCacheEnabled.get(), false);
        } catch (Throwable ignored) { useTickCache = false; }

        List<LivingEntity> list;
        if (useTickCache) {
            // The tick cache is queried by center and radius, so its results are filtered by the
            // box below before they are used.
            list = com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(sl, mob.m_20182_(), r, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e1 -> e1 != mob && e1.m_6084_());
        }

        LivingEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        for (LivingEntity e : list) {
            if (e == null || !e.m_6084_()) continue;
            if (e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            if (e instanceof net.minecraft.world.entity.player.Player pl) {
                if (pl.m_7500_() || pl.m_5833_()) continue;
            }
            // Never treat suppression dummies as real enemies.
            if (SuppressionDummyUtil.isSuppressionDummy(e)) {
                continue;
            }
            int et = TeamManager.getTeamId(e.m_20148_());
            boolean isEnemy = (et == myTeam) ? false :
                ((myTeam != 0 && et != 0)
                    ? (AllianceManager.isAllied(myTeam, et) ? AllianceManager.isSecretHostile(myTeam, et) : true)
                    : (safeBool(() -> TeamConfig.COMMON.preventPassiveTargeting.get(), true) ? (et != 0) : true));
            if (!isEnemy) continue;
            if (!DetectionUtil.isSeenBy(mob, e)) continue;
            double d2 = mob.m_20280_(e);
            if (d2 < bestD2) {
                bestD2 = d2;
                best = e;
            }
        }
        return best;
    }

    // Try to find the hostile the leader is currently looking at, with LOS check
    private LivingEntity findLookedAtHostile(ServerLevel sl, double reach) {
        try {
            int myTeam = TeamManager.getTeamId(mob.m_20148_());
            Vec3 from = mob.m_20299_(1.0F);
            Vec3 look = mob.m_20154_();
            if (look == null || look.m_82556_() < 1.0e-6) return null;
            Vec3 to = from.m_82549_(look.m_82490_(reach));
            // World clip
            HitResult hit = sl.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            Vec3 end = hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : to;
            // Gather candidates around the ray segment
            AABB box = new AABB(from, end).m_82400_(0.75);
            java.util.List<LivingEntity> entities = sl.m_6443_(LivingEntity.class, box, e1 -> e1 != null && e1.m_6084_() && e1 != mob);
            LivingEntity best = null;
            double bestD2 = Double.MAX_VALUE;
            for (LivingEntity e : entities) {
                if (!isValidThreatCandidate(e, myTeam)) continue;
                // Ensure LOS to candidate eye position (quick check)
                Vec3 eye = e.m_20299_(1.0F);
                // Skip if far beyond reach
                if (from.m_82557_(eye) > (reach + 1.0) * (reach + 1.0)) continue;
                HitResult bh = sl.m_45547_(new ClipContext(from, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                if (bh != null && bh.m_6662_() == HitResult.Type.BLOCK) {
                    double blockD = bh.m_82450_().m_82554_(from);
                    double entD = eye.m_82554_(from);
                    // A block counts as blocking only if its hit point is more than 0.15 closer
                    // than the candidate's eye, so a block right at the target does not hide it.
                    if (blockD + 0.15 < entD) continue; // blocked by world
                }
                // Final vision gate
                if (!DetectionUtil.isSeenBy(mob, e)) continue;
                double d2 = mob.m_20280_(e);
                if (d2 < bestD2) { bestD2 = d2; best = e; }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Compute a raycast point in front of the leader to describe a map point
    private Vec3 raycastLookPos(ServerLevel sl, double reach) {
        try {
            Vec3 from = mob.m_20299_(1.0F);
            Vec3 look = mob.m_20154_();
            if (look == null || look.m_82556_() < 1.0e-6) return null;
            Vec3 to = from.m_82549_(look.m_82490_(reach));
            HitResult hit = sl.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            return hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : to;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same player exclusion and team or alliance enemy rule as countEnemies. It also turns down
     * suppression dummies, and it does no visibility check.
     */
    private boolean isValidThreatCandidate(LivingEntity e, int myTeam) {
        if (e instanceof net.minecraft.world.entity.player.Player pl) {
            if (pl.m_7500_() || pl.m_5833_()) return false;
        }
        if (com.weldalin.apexcore.util.SuppressionDummyUtil.isSuppressionDummy(e)) return false;
        int et = TeamManager.getTeamId(e.m_20148_());
        if (et == myTeam) return false;
        boolean isEnemy = (myTeam != 0 && et != 0)
            ? (AllianceManager.isAllied(myTeam, et) ? AllianceManager.isSecretHostile(myTeam, et) : true)
            : (safeBool(() -> TeamConfig.COMMON.preventPassiveTargeting.get(), true) ? (et != 0) : true);
        return isEnemy;
    }

    /**
     * Counts living entities within the box around center whose team id equals the leader's,
     * leaving out the leader. With a leader team id of 0 it counts every teamless entity.
     */
    private int countAllies(ServerLevel sl, Vec3 center, double radius) {
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        // Return 0 once the team's per-tick scan budget is spent.
        try { if (!com.weldalin.apexcore.perf.TeamTickBudget.tryConsume(sl, myTeam)) return 0; } catch (Throwable ignored) { }
        AABB box = new AABB(center, center).m_82400_(radius);

        boolean useEnemyCache = false;
        try {
            useEnemyCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                && safeBool(() -> TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(), false);
        } catch (Throwable ignored) { useEnemyCache = false; }

        boolean useTickCache = false;
        try {
            useTickCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                && safeBool(() -> TeamConfig.COMMON.perfTickEntityCacheEnabled.get(), false);
        } catch (Throwable ignored) { useTickCache = false; }

        java.util.List<LivingEntity> list;
        if (useTickCache) {
            list = com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(sl, center, radius, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e1 -> e1 != null && e1.m_6084_() && e1 != mob);
        }

        int c = 0;
        for (LivingEntity e : list) {
            if (e == null || !e.m_6084_()) continue;
            if (e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            int et = TeamManager.getTeamId(e.m_20148_());
            if (et == myTeam) c++;
        }
        return c;
    }

    /**
     * Counts enemies within the box around center, using the team enemy cache, the tick entity
     * cache, or a direct level query in that order of preference. Each call, like countAllies,
     * takes one unit of the team's tick budget and returns 0 once it is spent.
     */
    private int countEnemies(ServerLevel sl, Vec3 center, double radius) {
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        try { if (!com.weldalin.apexcore.perf.TeamTickBudget.tryConsume(sl, myTeam)) return 0; } catch (Throwable ignored) { }
        AABB box = new AABB(center, center).m_82400_(radius);

        // PERF (tick cache): prefer per-tick per-team enemy cache to avoid repeated scans.
        boolean useEnemyCache = false;
        try {
            useEnemyCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                && safeBool(() -> TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(), false);
        } catch (Throwable ignored) { useEnemyCache = false; }

        boolean useTickCache = false;
        try {
            useTickCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                && safeBool(() -> TeamConfig.COMMON.perfTickEntityCacheEnabled.get(), false);
        } catch (Throwable ignored) { useTickCache = false; }

        java.util.List<LivingEntity> list;
        if (useEnemyCache) {
            list = com.weldalin.apexcore.perf.TeamEnemyQueryCache.getEnemies(sl, myTeam, center, radius, 16, 512);
        } else if (useTickCache) {
            list = com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(sl, center, radius, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e1 -> e1 != null && e1.m_6084_() && e1 != mob);
        }

        int c = 0;
        for (LivingEntity e : list) {
            if (e == null || !e.m_6084_()) continue;
            if (e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            // Do not count creative/spectator players as enemies
            if (e instanceof net.minecraft.world.entity.player.Player pl) {
                if (pl.m_7500_() || pl.m_5833_()) continue;
            }
            // The enemy cache is trusted to return only enemies; other sources go through the team
            // and alliance rule.
            if (!useEnemyCache) {
                int et = TeamManager.getTeamId(e.m_20148_());
                boolean isEnemy = (et == myTeam) ? false :
                    ((myTeam != 0 && et != 0)
                        ? (AllianceManager.isAllied(myTeam, et) ? AllianceManager.isSecretHostile(myTeam, et) : true)
                        : (safeBool(() -> TeamConfig.COMMON.preventPassiveTargeting.get(), true) ? (et != 0) : true));
                if (!isEnemy) continue;
            }
            c++;
        }
        return c;
    }

    // Ensure the suppression zone isn't far above/below the squad (cross-floor prevention).
    private Vec3 sanitizeSuppressionZone(ServerLevel sl, Vec3 raw) {
        if (raw == null) return null;
        double dy = raw.f_82480_ - mob.m_20186_();
        if (Math.abs(dy) <= 12.0) return raw;
        try {
            // Clip from above the candidate down to the first solid block and clamp Y to the build range.
            Vec3 start = new Vec3(raw.f_82479_, raw.f_82480_ + 1.0, raw.f_82481_);
            double minY = sl.m_141937_() + 1.0;
            Vec3 end = new Vec3(raw.f_82479_, Math.max(minY, raw.f_82480_ - 96.0), raw.f_82481_);
            HitResult hit = sl.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 loc = hit.m_82450_();
                double clampedY = Mth.m_14008_(loc.f_82480_, minY, sl.m_151558_() - 1.0);
                // The clipped height is not checked against the 12-block limit again, so a surface
                // far above or below the leader is still returned.
                return new Vec3(raw.f_82479_, clampedY, raw.f_82481_);
            }
        } catch (Throwable ignored) { }
        return new Vec3(raw.f_82479_, mob.m_20186_(), raw.f_82481_);
    }

    // Robust config getters to prevent exceptions if not yet loaded
    private static boolean safeBool(java.util.function.Supplier<Boolean> s, boolean def) {
        // A null value or any exception from the supplier both give the default, so an unloaded
        // config behaves like its default.
        try { Boolean v = s.get(); return v != null ? v : def; } catch (Throwable ignored) { return def; }
    }
    private static int safeInt(java.util.function.Supplier<Integer> s, int def) {
        try { Integer v = s.get(); return v != null ? v : def; } catch (Throwable ignored) { return def; }
    }

    private static long safeLong(java.util.function.Supplier<Long> s, long def) {
        try { Long v = s.get(); return v != null ? v : def; } catch (Throwable ignored) { return def; }
    }
    private static double safeDouble(java.util.function.Supplier<Double> s, double def) {
        try { Double v = s.get(); return v != null ? v : def; } catch (Throwable ignored) { return def; }
    }
}
