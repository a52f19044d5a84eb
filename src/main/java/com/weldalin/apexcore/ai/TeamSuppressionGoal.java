/*
 * Drives team suppressive fire for a ranged mob: while the team's order and squad phase are both
 * suppression, the mob faces a shared per-team fire zone and shoots at invisible marker armor
 * stands spawned around it, but it switches to a real enemy it can see or one that hit it. Static
 * maps keyed by team id hold the fire zones and the stand lists, and a UUID set tracks every
 * registered stand; spawnSuppressionTargets fills them, removeTeamSuppressionTargets empties them,
 * and every instance of the goal reads them. The start check tests downed and revive state, the
 * cooldown, order, strongpoint lease, phase, reaction delay, leader and fire zone. Start caches
 * the zone, reserves a firing lane and snaps the mob toward it. The continue check handles zone
 * moves, unseen attackers, low health and alternating rest waves, and each tick picks a target,
 * rotates, fires and reports readiness to the squad coordinator.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.mixin.ArmorStandAccessor;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.training.TrainingIsolation;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Suppression fire behavior for teams.
public class TeamSuppressionGoal extends Goal {
    // Core runtime services/state for this AI decision subsystem.

    private final Mob mob;
    /**
     * Null when the mob does not implement RangedAttackMob; the start check and the continue check
     * then return false and the per-tick method returns at once, so such a mob never suppresses.
     */
    private final RangedAttackMob rangedAttackMob; // For ranged attacks
    /**
     * Assigned by the start check from TeamManager. It is left out of enemy scans, counts as
     * friendly in the unseen-attacker test, and the continue check stops the goal once it dies or
     * leaves the team.
     */
    private LivingEntity leader;

    // Runtime AI state.

    private LivingEntity target;
    /**
     * Zone this instance aims at, captured on start (findVisibleEnemy resolves it if it is still
     * null). The continue check compares it with the team registry to notice a moved zone.
     */
    private Vec3 fireZone;
    /**
     * Gates only the one-time activation log. Nothing in this class resets it, so each goal
     * instance logs activation at most once.
     */
    private boolean activationLogged;
    /**
     * Set to 80 when the goal aborts for an unseen attacker or low health. Only the start check
     * decrements it, once per call, so the wait counts start-check calls, not game ticks.
     */
    private int suppressionCooldownTicks;

    /**
     * Read by the stop method: while true, stop returns early and keeps the mob's target and
     * aggression instead of clearing them.
     */
    private boolean softYieldStop;
    /**
     * Game time at start; the wave schedule in the continue check measures its phase from this
     * value plus the configured initial delay.
     */
    private long suppressionStartGameTime;
    /**
     * Taken from the low bit of the entity id, which splits the team into two groups that rest in
     * alternate slots. For example, id 37 gives 1 and id 40 gives 0.
     */
    private int waveGroup;      // 0/1 => который “слот” живёт
    /**
     * True while the currently active slot index matches waveGroup. While it is true,
     * performSuppressiveFire keeps only a real hostile target and never aims at a stand.
     */
    private boolean restingWave;// текущий активный слот? тогда отдыхаем
    /**
     * Slot index seen on the previous continue check. The cover and peek logic runs only when the
     * slot changes, so once per rest slot. MIN_VALUE makes the first slot always count as new.
     */
    private long lastWaveSlot = Long.MIN_VALUE;

    /**
     * Number of findVisibleEnemy calls left before the next full area scan; on each scan it is
     * reloaded from tm_resolveEnemyScanIntervalTicks.
     */
    private int visibleEnemyScanCooldown = 0;
    /**
     * Enemy from the last scan or threat lookup. It is reused while it stays alive, and its
     * visibility is rechecked only on every fifth tick.
     */
    private net.minecraft.world.entity.LivingEntity cachedVisibleEnemy = null;
    /**
     * Game time of the last heatmap write, so tick writes at most once per 10 game ticks; -1 means
     * no write has happened yet.
     */
    private long lastMaliceAddTick = -1L;
    /**
     * Strongpoint lease generation captured on start. Zero disables the lease checks in the
     * continue check and in the cover move, and stop resets it to zero.
     */
    private long strongpointGeneration = 0L;

    /**
     * Chooses how many calls to wait between enemy scans from the server's average tick time in
     * milliseconds: below 55 gives 15, 55 up to 65 gives 30, 65 up to 80 gives 60, and 80 or more
     * gives 80. For example, 70 ms gives 60. Any exception keeps 15.
     */
    private int tm_resolveEnemyScanIntervalTicks() {
        int interval = 15;
        try {
            // If the level or its server is missing, the default of 15 stays.
            if (this.mob != null && this.mob.m_9236_() != null && this.mob.m_9236_().m_7654_() != null) {
                double mspt = this.mob.m_9236_().m_7654_().m_129903_();
                if (mspt >= 80.0D) interval = 80;
                else if (mspt >= 65.0D) interval = 60;
                else if (mspt >= 55.0D) interval = 30;
            }
        } catch (Throwable ignored) {
        }
        return Math.max(3, interval);
    }

    /**
     * An entity counts as visible when its kind-specific detection rule passes and it is inside
     * the mob's field of view. Players and mobs each get their own detection test, and other
     * living entities get only the field-of-view test. Dead or null entities and any exception
     * give false.
     */
    private boolean tm_isVisibleCandidate(net.minecraft.world.entity.LivingEntity e) {
        if (e == null || !e.m_6084_()) return false;
        try {
            boolean fovOk;
            if (e instanceof net.minecraft.world.entity.player.Player pl) {
                fovOk = com.weldalin.apexcore.ai.DetectionUtil.canDetectPlayer(this.mob, pl)
                        && com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(this.mob, pl);
            } else if (e instanceof net.minecraft.world.entity.Mob m) {
                fovOk = com.weldalin.apexcore.ai.DetectionUtil.canDetectMob(this.mob, m)
                        && com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(this.mob, m);
            } else {
                fovOk = com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(this.mob, e);
            }
            // Smart line of sight alone is enough, so a target outside the field of view still
            // counts when this test passes.
            return fovOk || com.weldalin.apexcore.ai.DetectionUtil.hasSmartLineOfSight(this.mob, e);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Registry of armor stand targets per team
    private static final Map<Integer, List<LivingEntity>> TEAM_SUPPRESSION_TARGETS = new ConcurrentHashMap<>();

    // Registry of fire zones per team
    private static final Map<Integer, Vec3> TEAM_FIRE_ZONES = new ConcurrentHashMap<>();

    /**
     * UUIDs of every stand currently in a team list. The orphan scan spares only the stands in
     * this set and discards every other tagged stand.
     */
    private static final java.util.Set<java.util.UUID> TM_SUPPRESSION_STANDS = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Game time of the last full orphan scan for each dimension, used to throttle
     * maybeScanForOrphanedArmorStands.
     */
    private static final Map<ResourceKey<Level>, Long> TM_LAST_ORPHAN_SCAN_TICK = new ConcurrentHashMap<>();


    /**
     * Number of stands spawned per call to spawnSuppressionTargets, and the point count of the
     * sphere spiral.
     */
    private static final int SUPPRESSION_STAND_COUNT = 12;

    /**
     * Horizontal radius of the stand sphere in blocks; the vertical spread uses 0.6 of it, so
     * offsets span about ±4 across and ±2.4 up and down.
     */
    private static final double SUPPRESSION_SPREAD_RADIUS = 4.0;
    private static final double SUPPRESSION_MIN_SPACING = 2.0;


    // Team id that is always treated as a valid threat.
    public static final int SUPPRESSION_TEAM_ID = Integer.MIN_VALUE;

    /**
     * Only used to cap the reported-threat scan radius, which takes the smaller of this value and
     * 24.
     */
    private static final double MAX_SUPPRESSION_RANGE = 64.0;

    private static final int WAVE_INITIAL_DELAY_TICKS = 20;
    private static final int WAVE_HOLD_TICKS         = 100;

    private static final int PEEK_STOP_MARGIN_TICKS = 10;
    private static final int PEEK_LEAD_TICKS        = 15;

    /**
     * Stores the mob and keeps a typed ranged-attack reference when the mob supports it; nothing
     * else is set up here.
     */
    public TeamSuppressionGoal(Mob mob) {
        this.mob = mob;

        if (mob instanceof RangedAttackMob rangedMob) {
            this.rangedAttackMob = rangedMob;
        } else {
            this.rangedAttackMob = null;
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.warn("[Suppression] Mob {} does not implement RangedAttackMob - suppression goal will not function",
                        mob.m_7755_().getString());
            }
        }

        // An empty flag set means the goal claims no movement, look or target control, so it can
        // run alongside other goals that hold those flags.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    /**
     * Start check. The checks run from the cheapest local state to team lookups, and the first
     * failure returns false. Side effects still happen on the way: the cooldown is decremented,
     * the leader field is overwritten, and a resolved fire zone is published to the team registry.
     */
    @Override
    public boolean m_8036_() {
        // Config reads go through safeBool so an unreadable config acts as debug off instead of
        // throwing inside the AI loop.
        if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
            ApexCoreMod.LOGGER.debug("[Suppression] {} - Checking if can use suppression goal",
                    mob.m_7755_().getString());
        }

        try {
            // Directive goals are disabled for mobs that the offscreen policy marks; a failure in
            // that check does not block the goal.
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        } catch (Throwable ignored) {}

        // A downed mob (only when the downed system is enabled) or one tagged tm_reviving_lock
        // cannot start suppressing.
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}

        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) {
            return false;
        }

        // Cooldown after aborting due to attacker/low HP
        if (suppressionCooldownTicks > 0) {
            // Each rejected start check uses one unit, so after an abort the goal stays blocked
            // for 80 start-check calls.
            suppressionCooldownTicks--;
            return false;
        }
        if (rangedAttackMob == null) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.debug("[Suppression] {} - FAIL: Not a ranged mob", mob.m_7755_().getString());
            }
            return false;
        }

        // Orders default to enabled when the config cannot be read.
        if (!safeBool(() -> TeamConfig.COMMON.ordersEnabled.get(), true)) {
            return false;
        }

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Only a positive team id can suppress; zero and negative ids, such as the synthetic ids
        // given to stands, are rejected.
        if (teamId <= 0) {
            return false;
        }

        // Suppression yields to normal combat/flee when a real threat is seen.
        try {
            // Suppression yields when the current target is a live real threat that the mob can
            // see. Stand dummies are excluded, so an aim point left over from a previous run does
            // not block a restart.
            LivingEntity cur = mob.m_5448_();
            if (cur != null && cur.m_6084_()
                    && !isSuppressionTarget(cur)
                    && isValidThreat(cur, teamId)
                    && DetectionUtil.isSeenBy(mob, cur)) {
                return false;
            }

            // The same yield applies to the last entity that hurt this mob.
            LivingEntity lastAttacker = mob.m_21188_();
            if (lastAttacker != null && lastAttacker.m_6084_()
                    && !isSuppressionTarget(lastAttacker)
                    && isValidThreat(lastAttacker, teamId)
                    && DetectionUtil.isSeenBy(mob, lastAttacker)) {
                return false;
            }
        } catch (Throwable ignored) {}

        TeamOrders.Order order = TeamOrders.getOrder(teamId);

        TeamOrders.Order currentOrder = TeamOrders.getOrder(teamId);
        // The team order must be SUPPRESSION; any other order rejects.
        if (currentOrder != TeamOrders.Order.SUPPRESSION) {

            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.debug("[Suppression] {} - FAIL: Wrong order: {} (need SUPPRESSION)",
                        mob.m_7755_().getString(), order);
            }
            return false;
        }
        // When the order came from a strongpoint, this member also needs the strongpoint lease for
        // the SUPPRESS option.
        if (TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.STRONGPOINT
                && !StrongpointLeaseManager.canExecute(teamId, mob.m_20148_(), StrongpointOption.SUPPRESS)) {
            return false;
        }


        // The squad coordinator's phase must also be SUPPRESSION, so an order issued before the
        // phase switch does not start the goal yet.
        if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.SUPPRESSION) {
            return false;
        }

        // The reaction controller can hold a new directive for a delay; the goal is retried on a
        // later start check.
        if (!ReactionController.canReactToDirective(this.mob, TeamOrders.Order.SUPPRESSION)) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.debug("[Suppression] {} - DELAYING reaction to suppression order (reaction window)",
                        mob.m_7755_().getString());
            }
            return false;
        }

        // The leader must be alive; the result is kept in the field for the continue check, tick
        // and enemy scan.
        leader = TeamManager.getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.debug("[Suppression] {} - FAIL: No valid leader", mob.m_7755_().getString());
            }
            return false;
        }
        // When no zone is registered, one is resolved from the current game time, the team's last
        // threat and the mob's target. It is published to the registry so teammates reuse the same
        // zone.
        Vec3 zone = TEAM_FIRE_ZONES.get(teamId);
        if (zone == null) {
            try {
                zone = com.weldalin.apexcore.team.BattlefieldAnchorResolver.resolveAnchor(teamId, mob.m_9236_(), mob.m_9236_().m_46467_(), TeamOrders.getLastThreat(teamId), mob.m_5448_());
                if (zone != null) TEAM_FIRE_ZONES.put(teamId, zone);
            } catch (Throwable ignored) {}
        }
        if (zone == null) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.debug("[Suppression] {} - FAIL: No fire zone registered for team {}",
                        mob.m_7755_().getString(), teamId);
            }
            return false;
        }

        // Activation is logged only once per instance, and only in debug mode.
        if (!activationLogged) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.info("[Suppression] {} - ACTIVATED! Fire zone at {}",
                        mob.m_7755_().getString(), zone);
            }
            activationLogged = true;
        }
        return true;
    }

    /**
     * Start. It captures the lease generation, makes sure a fire zone exists, reserves a firing
     * lane, resets the wave and scan state, clears the target and turns the mob toward the zone in
     * the same tick.
     */
    @Override
    public void m_8056_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // This generation is later validated in the continue check and passed to the cover
        // replacement request.
        strongpointGeneration = StrongpointLeaseManager.generationForMember(teamId, mob.m_20148_(), StrongpointOption.SUPPRESS);
        fireZone = TEAM_FIRE_ZONES.get(teamId);
        if (fireZone == null) {
            try {
                fireZone = com.weldalin.apexcore.team.BattlefieldAnchorResolver.resolveAnchor(teamId, mob.m_9236_(), suppressionStartGameTime, TeamOrders.getLastThreat(teamId), mob.m_5448_());
                if (fireZone != null) TEAM_FIRE_ZONES.put(teamId, fireZone);
            } catch (Throwable ignored) {}
        }
        // Runs after the zone lookup because reserveSuppressionSlot does nothing while fireZone is
        // null.
        reserveSuppressionSlot(teamId);

        // The wave phase is measured from this time, so each restart begins a new schedule with a
        // new initial delay.
        suppressionStartGameTime = mob.m_9236_().m_46467_();
        // With the low id bit, roughly half the team falls in each group. For example, ids 10 and
        // 11 end up in opposite groups and rest in alternating slots.
        waveGroup = mob.m_19879_() & 1;
        softYieldStop = false;
        restingWave = false;
        // Resetting to MIN_VALUE makes the first rest slot after a restart trigger the cover
        // search.
        lastWaveSlot = Long.MIN_VALUE;

        // A zero scan cooldown lets the first findVisibleEnemy call scan at once instead of
        // waiting an interval.
        visibleEnemyScanCooldown = 0;
        cachedVisibleEnemy = null;
        lastMaliceAddTick = -1L;

        // Clear current target once at the beginning
        mob.m_6710_(null);

        // Snaps the mob toward the zone center raised by 1.5 blocks. Yaw is atan2(dz, dx) in
        // degrees minus 90, so a zone 10 blocks toward +X gives yaw -90. Pitch is negative when
        // the point is above the eyes; for dy 2 and horizontal distance 10 the pitch is about
        // -11.3.
        if (fireZone != null) {
            double dx = fireZone.f_82479_ - mob.m_20185_();
            double dz = fireZone.f_82481_ - mob.m_20189_();

            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;

            double dy = fireZone.f_82480_ + 1.5 - mob.m_20188_(); // Look at middle of stack (1.5 blocks up)
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            float pitch = (float) -(Math.atan2(dy, horizontalDist) * (180.0 / Math.PI)); 

            // Yaw, pitch, body and head rotation are all set so the mob faces the zone at once,
            // before the gradual turning in tick takes over.
            mob.m_146922_(yaw);
            mob.m_146926_(pitch);
            mob.m_5618_(yaw);
            mob.m_5616_(yaw);
        }
        
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.warn("[Suppression] {} - STARTED: Fire zone at {} (CLEARED ALL TARGETS + instant orient UP)",
                    mob.m_7755_().getString(), fireZone);
        }
    }

/**
 * Continue check; returning false ends the goal and calls stop. The lease, participation, phase,
 * revive lock and zone-move tests come first. Then come the threat reports and the two abort paths
 * with cooldown, then the order and leader tests, and last the wave schedule, which updates
 * restingWave and may send the mob to cover.
 */
@Override
public boolean m_8045_() {
    try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
    try {
        if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
    } catch (Throwable ignored) {}

    int teamId = TeamManager.getTeamId(mob.m_20148_());
    // Only a run that started with a positive lease generation is checked; if the lease was
    // reassigned or expired, the goal ends.
    if (strongpointGeneration > 0L && !StrongpointLeaseManager.validateGeneration(teamId, mob.m_20148_(), StrongpointOption.SUPPRESS, strongpointGeneration)) {
        return false;
    }
    if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) {
        return false;
    }
    // The order is read here but compared only after the attacker and low-health checks, so those
    // abort paths still report threats and set the cooldown when the order has already changed.
    TeamOrders.Order currentOrder = TeamOrders.getOrder(teamId);

    if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.SUPPRESSION) {
        return false;
    }
    try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}

// If the registered zone is more than 5 blocks from the cached one, the goal ends, so the next
// start caches the new zone. For example, a cached (0,64,0) and a registered (6,64,0) are 6 apart,
// which restarts the goal. A removed registry entry gives null and skips this test.
Vec3 zone = TEAM_FIRE_ZONES.get(teamId);
if (zone != null && fireZone != null) {
    double fireZoneDistChange = fireZone.m_82554_(zone);
    if (fireZoneDistChange > 5.0) {
        // Fire zone moved - restart goal with new position
                                if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.warn("[Suppression] {} - Fire zone MOVED by {} blocks - RESTARTING goal",
                    mob.m_7755_().getString(), String.format("%.1f", fireZoneDistChange));
        }
        return false;
    }
}
    // If we see a valid enemy, report it as a threat and keep going.
    try {
        // A visible real threat is reported with the SUPPRESSION order attached, and the goal
        // keeps running.
        LivingEntity cur = mob.m_5448_();
        if (cur != null && cur.m_6084_()
                && !isSuppressionTarget(cur)
                && isValidThreat(cur, teamId)
                && DetectionUtil.isSeenBy(mob, cur)) {
            softYieldStop = false;
            TeamOrders.reportThreat(teamId, cur.m_20182_(), cur.m_7755_().getString(), mob.m_9236_().m_46467_(), cur.m_20148_(), TeamOrders.Order.SUPPRESSION);
        }
    } catch (Throwable ignored) {}

    // If we were attacked by a hostile we currently don't see, report the threat,
    // clear the team's suppression state and stop with a cooldown.
    LivingEntity lastAttacker = mob.m_21188_();
    // An attacker the mob cannot see is friendly if it shares the team, belongs to an allied
    // nonzero team, or is the leader. Team 0 never counts as allied here.
    if (lastAttacker != null && lastAttacker.m_6084_() && !DetectionUtil.isSeenBy(this.mob, lastAttacker)) {
        int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
        boolean friendly =
                attackerTeam == teamId
                        || (attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam))
                        || lastAttacker == leader;

        if (!friendly) {
            // If the reaction controller does not yet allow reacting, the goal ends without the
            // threat report, stand cleanup or cooldown below.
            if (!com.weldalin.apexcore.ai.ReactionController.canReactToEnemy(this.mob, lastAttacker)) {
                return false;
            }

            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.debug("[Suppression] {} - YIELDING to flee: Attacked by unseen enemy {} (allowing flee goal + team coordination)",
                        mob.m_7755_().getString(), lastAttacker.m_7755_().getString());
            }

            // The threat is reported first. clearSuppressionForTeam then removes the team's stands
            // and its registered zone for every member, not just this mob.
            TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
            clearSuppressionForTeam(teamId);

            // The reaction state and target are reset, the persistent flag
            // tm_suppression_interrupted is set on the mob, and start is blocked for 80
            // start-check calls.
            ReactionController.resetEnemy(this.mob);
            mob.m_6710_(null);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-unseen-attacker-clear");
            try { this.mob.getPersistentData().m_128379_("tm_suppression_interrupted", true); } catch (Throwable ignored) {}
            suppressionCooldownTicks = 80;

            return false;
        }
    }

    // Low HP check: still abort suppression if HP <= 25%
    float maxH = mob.m_21233_();
    // Guarding maxH > 0 avoids dividing by zero. At 5 of 20 health the ratio is exactly 0.25,
    // which already aborts.
    if (maxH > 0.0f) {
        float hpRatio = mob.m_21223_() / maxH;
        if (hpRatio <= 0.25f) {
            

            // A living last attacker is reported as a threat before the abort, without the
            // friendly test used above.
            if (lastAttacker != null && lastAttacker.m_6084_()) {
                TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
            }
            // Unlike the unseen-attacker path, this abort leaves the team's stands and fire zone
            // in place; only this mob stops and waits out the cooldown.
            suppressionCooldownTicks = 80;
            return false;
        }
    }

    // A changed order ends the goal here, after the abort paths above have had their chance to
    // report.
    if (currentOrder != TeamOrders.Order.SUPPRESSION) {
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info("[Suppression] {} - SUPPRESSIVE FIRE STOPPED: Order changed to {}",
                    this.mob.m_7755_().getString(), currentOrder);
        }
        return false;
    }

    // Only a leader that was resolved is checked. The goal stops if that leader died or now
    // belongs to a different team.
    if (leader != null && (!leader.m_6084_() || TeamManager.getTeamId(leader.m_20148_()) != teamId)) {
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.debug("[Suppression] {} - SUPPRESSIVE FIRE STOPPED: Leader invalid",
                    mob.m_7755_().getString());
        }
        return false;
    }

    if (rangedAttackMob == null) {
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info("[Suppression] {} - STOPPING: Lost ranged attack capability",
                    mob.m_7755_().getString());
        }
        return false;
    }



// Wave schedule. phase = now - (start + delay), slot = phase / hold, and the active wave is slot %
// 2. A mob rests while its waveGroup equals the active wave. For example, with start 1000, delay
// 20, hold 100 and now 1150, phase is 130 and slot is 1, so group 1 rests while group 0 fires.
long now    = mob.m_9236_().m_46467_();
int cfgDelay = com.weldalin.apexcore.config.TeamConfig.COMMON.suppressionWaveInitialDelay.get();
int cfgHold  = com.weldalin.apexcore.config.TeamConfig.COMMON.suppressionWaveHold.get();
int cfgPeekStopMargin = com.weldalin.apexcore.config.TeamConfig.COMMON.suppressionPeekStopMargin.get();

long phase   = now - (suppressionStartGameTime + cfgDelay);

// Before the delay ends, or when the hold is zero or negative, no one rests; a zero hold would
// otherwise divide by zero.
if (phase >= 0 && cfgHold > 0) {
    long slot = phase / cfgHold;                  // глобальный индекс слота
    int  activeWave = (int)(slot % 2L);             // чей слот сейчас активен (0 или 1)
    restingWave = (waveGroup == activeWave);

    // On the first call of each rest slot, the mob looks for team cover between itself and the
    // zone, using the planner's SUPPRESSION mode with its arguments 12.0, 2 and 32.
    if (restingWave) {
        // WAVE HOLD: отдых.
        if (lastWaveSlot != slot) {
            try {
                if (fireZone != null) {
                    Vec3 hide = com.weldalin.apexcore.ai.TacticalCoverPlanner.findTeamCover(mob, teamId,
                            com.weldalin.apexcore.ai.TacticalCoverPlanner.Mode.SUPPRESSION,
                            mob.m_20182_(),
                            fireZone,
                            12.0, 2, 32
                    ).map(com.weldalin.apexcore.ai.TacticalCoverPlanner.CoverPlan::position).orElse(null);

                    if (hide != null) {
                        // Only move to cover if a path fits the path budget and the strongpoint lease allows it.
                        BlockPos hb = new BlockPos((int)Math.floor(hide.f_82479_), (int)Math.floor(hide.f_82480_), (int)Math.floor(hide.f_82481_));
                        boolean ok = false;
                        // A path attempt uses the level's shared path budget. When the budget is
                        // used up, no path is computed and the mob stays put for this slot.
                        if (com.weldalin.apexcore.ai.PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
                            ok = mob.m_21573_().m_7864_(hb, 0) != null;
                        }
                        // The move happens only when a path was found and, for a leased run, the
                        // lease manager accepts the cover block as a replacement position near the
                        // zone's block.
                        if (ok && (strongpointGeneration <= 0L
                                || com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager.requestValidatedReplacement(
                                        teamId,
                                        mob.m_20148_(),
                                        strongpointGeneration,
                                        hb,
                                        net.minecraft.core.BlockPos.m_274446_(fireZone),
                                        strongpointGeneration))) {
                            com.weldalin.apexcore.ai.TacticalCoverPlanner.moveToCover(mob, hide, 1.0);
                        }
                    }

                    // The peek deadline is now + max(20, hold - margin); with a hold of 100 and a
                    // margin of 10 it is now + 90. It is written to persistent data and to
                    // SuppressionPeekCache even when no cover was found.
                    long peekUntil = now + Math.max(20, cfgHold - cfgPeekStopMargin);
                    mob.getPersistentData().m_128356_("TM_SuppressPeekUntil", peekUntil);
                    try { com.weldalin.apexcore.ai.SuppressionPeekCache.set(mob, peekUntil); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[Suppression] {} - SOFT-YIELD wave hold for {} ticks (wave {})",
                        mob.m_7755_().getString(), cfgHold, waveGroup);
            }
        }
    } else {
        // Продолжаем стрелять
        softYieldStop = false;
    }
    // Updated on every scheduled call, so the cover logic above fires only when the slot index
    // changes.
    lastWaveSlot = slot;
} else {
    // Outside the schedule the mob always counts as firing.
    restingWave = false;
}

// Reaching the end means every abort test passed.
return true;
}

    /**
     * Per-tick behavior, in priority order: refresh the heatmap, engage the last attacker, engage
     * a visible enemy, drop a stale stand, turn toward the look point, stop drifting, then fire
     * and report readiness. The first two cases return early and skip turning, firing and
     * readiness for that tick.
     */
    @Override
    public void m_8037_() {
        if (rangedAttackMob == null) {
            return;
        }
        int teamId = TeamManager.getTeamId(mob.m_20148_());

// At most every 10 game ticks, the fire zone is written to the malice heatmap with 2.5 times the
// configured enemy weight, 1.5 times the radius, and an expiry 40 ticks ahead. Successive writes
// therefore overlap. For example, a weight of 1.0 and a radius of 8 give 2.5 and 12.
if (fireZone != null && com.weldalin.apexcore.config.TeamConfig.COMMON.enableMalice.get()) {
    long now = mob.m_9236_().m_46467_();
    if (lastMaliceAddTick < 0 || (now - lastMaliceAddTick) >= 10L) {
        lastMaliceAddTick = now;
        double weight = com.weldalin.apexcore.config.TeamConfig.COMMON.maliceEnemyWeight.get() * 2.5;
        double radius = com.weldalin.apexcore.config.TeamConfig.COMMON.maliceEnemyRadius.get() * 1.5;
        long ttl = now + 40L;
        com.weldalin.apexcore.ai.MaliceHeatmap.add(mob.m_9236_(), fireZone.f_82479_, fireZone.f_82480_, fireZone.f_82481_, weight, radius, ttl);
    }
}
        // 0) LAST ATTACKER OVERRIDE: if last attacker is valid threat, prioritize them (any distance).
        LivingEntity lastAttacker = mob.m_21188_();
        // A living last attacker that counts as a valid threat overrides suppression at any
        // distance, with no visibility test. Navigation stops, the attacker becomes the target,
        // the mob turns aggressive and the team is told of the threat.
        if (lastAttacker != null && lastAttacker.m_6084_() && isValidThreat(lastAttacker, teamId)) {

            // While the reaction controller holds back, the tick ends here, so the mob neither
            // turns nor fires this tick.
            if (!com.weldalin.apexcore.ai.ReactionController.canReactToEnemy(this.mob, lastAttacker)) {
                return;
            }
            mob.m_21573_().m_26573_();
            mob.m_6710_(lastAttacker);
            mob.m_6703_(lastAttacker);
            mob.m_21561_(true);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-last-attacker");
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeLookWriter(teamId, mob.m_20148_(), "suppression-last-attacker");
            TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());

            return;
        }

        // 1) ENEMY PRIORITY: if we see a valid enemy in fire zone, prioritize them over armor stands
        LivingEntity enemy = findVisibleEnemy();
        if (enemy != null) {

            if (!com.weldalin.apexcore.ai.ReactionController.canReactToEnemy(this.mob, enemy)) {
                return;
            }
            mob.m_6710_(enemy);
            mob.m_6703_(enemy);
            mob.m_21561_(true);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-visible-enemy");
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeLookWriter(teamId, mob.m_20148_(), "suppression-visible-enemy");
            TeamOrders.reportThreat(teamId, enemy.m_20182_(), enemy.m_7755_().getString(), mob.m_9236_().m_46467_(), enemy.m_20148_());

            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 20 == 0) {
                ApexCoreMod.LOGGER.warn("[Suppression] ★★★ {} PRIORITY TARGET: {} at {}m - ENGAGING!",
                        this.mob.m_7755_().getString(), enemy.m_7755_().getString(),
                        String.format("%.1f", mob.m_20270_(enemy)));
            }
            return;
        }

        // A stand target more than 8 blocks from the current zone belongs to an older zone, so it
        // is dropped before the look point is chosen.
        LivingEntity currentTarget = mob.m_5448_();
        if (currentTarget != null && currentTarget.m_6084_() && isSuppressionTarget(currentTarget) && fireZone != null) {
            double distToFireZone = currentTarget.m_20182_().m_82554_(fireZone);
            if (distToFireZone > 8.0) {
                // This is a stale armor stand from a moved fire zone - CLEAR IMMEDIATELY
                if (TeamConfig.COMMON.debug.get()) {
                    ApexCoreMod.LOGGER.warn("[Suppression] {} - STALE armor stand detected in tick() ({}m from fire zone) - CLEARING",
                        this.mob.m_7755_().getString(), String.format("%.1f", distToFireZone));
                }
                mob.m_6710_(null);
                com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-stale-stand-clear");
                currentTarget = null;
            }
        }
        // Look point selection: the current live target raised by 0.9 blocks; otherwise the first
        // live stand in the team list at the same height; otherwise the zone center raised by 1.5
        // blocks.
        Vec3 lookTarget = null;

        if (currentTarget != null && currentTarget.m_6084_()) {

            lookTarget = currentTarget.m_20182_().m_82520_(0, 0.9, 0);
        } else {


            List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
            if (targets != null && !targets.isEmpty()) {
                for (LivingEntity stand : targets) {
                    if (stand != null && stand.m_6084_()) {
                        lookTarget = stand.m_20182_().m_82520_(0, 0.9, 0);
                        break;
                    }
                }
            }


            if (lookTarget == null && fireZone != null) {
                lookTarget = new Vec3(fireZone.f_82479_, fireZone.f_82480_ + 1.5, fireZone.f_82481_);
            }
        }
        // Rotate toward the current look target

        if (lookTarget != null) {
            // The look control gets the point with 30-degree limits, and the body is then turned
            // by hand as well, so the mob still turns although the goal claims no look flag.
            mob.m_21563_().m_24950_(lookTarget.f_82479_, lookTarget.f_82480_, lookTarget.f_82481_, 30.0f, 30.0f);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeLookWriter(teamId, mob.m_20148_(), "suppression-look-target");



            double dx = lookTarget.f_82479_ - mob.m_20185_();
            double dy = lookTarget.f_82480_ - mob.m_20188_();
            double dz = lookTarget.f_82481_ - mob.m_20189_();

            // Calculate horizontal distance for pitch calculation
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);

            // Same yaw and pitch formulas as in start, measured from the eyes to the look point.
            float targetYaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            float targetPitch = (float) -(Math.atan2(dy, horizontalDist) * (180.0 / Math.PI)); 

            float currentYaw = mob.m_146908_();
            float currentPitch = mob.m_146909_();
            // Wrapping the differences to ±180 makes the mob turn the short way. For example,
            // going from 170 to -170 gives +20 instead of -340.
            float yawDiff = net.minecraft.util.Mth.m_14177_(targetYaw - currentYaw);
            float pitchDiff = net.minecraft.util.Mth.m_14177_(targetPitch - currentPitch);

            // Each tick closes this fraction of the remaining angle: 0.6 when the main-hand item
            // id contains "crossbow", otherwise 0.3. A 40-degree gap shrinks by 24 or by 12
            // degrees on the first tick.
            float rotationSpeed = mob.m_21205_().m_41720_().toString().contains("crossbow") ? 0.6f : 0.3f;

            mob.m_146922_(currentYaw + yawDiff * rotationSpeed);
            mob.m_146926_(currentPitch + pitchDiff * rotationSpeed);


            // Head and body yaw are set to the new yaw so the whole model faces the point.
            mob.m_5616_(mob.m_146908_());
            mob.m_5618_(mob.m_146908_());

            // Debug logging
            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 20 == 0) {
                if (Math.abs(yawDiff) > 5.0f || Math.abs(pitchDiff) > 5.0f) {
                    ApexCoreMod.LOGGER.info("[Suppression] {} - Rotating toward target: Yaw diff={}, Pitch diff={}",
                            mob.m_7755_().getString(),
                            String.format("%.1f°", yawDiff),
                            String.format("%.1f°", pitchDiff));
                }
            }
        }

        // A threat reported within the last 200 game ticks, or a live target, lets the mob keep
        // moving. Without either, navigation stops and horizontal velocity is zeroed while
        // vertical velocity is kept, so falling still works.
        boolean hasRecentThreat = false;
        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
        if (threat != null) {
            long currentTime = mob.m_9236_().m_46467_();
            hasRecentThreat = (currentTime - threat.time) < 200;
        }
        LivingEntity curTgtForLock = mob.m_5448_();
        boolean hasCombatTarget = curTgtForLock != null && curTgtForLock.m_6084_();

        if (!hasRecentThreat && !hasCombatTarget) {
            mob.m_21573_().m_26573_();
            mob.m_20334_(0, mob.m_20184_().f_82480_, 0);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeMoveWriter(teamId, mob.m_20148_(), "suppression-idle-stop");
        }

        if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 60 == 0) {
            ApexCoreMod.LOGGER.info("[Suppression] {} - Locked in place (no movement)", mob.m_7755_().getString());
        }
        
        if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
            List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
            if (targets != null) {
                long aliveCount = targets.stream().filter(t -> t != null && t.m_6084_()).count();
                ApexCoreMod.LOGGER.debug("[Suppression] {} - Team {} has {} armor stand targets ({} alive)",
                        mob.m_7755_().getString(), teamId, targets.size(), aliveCount);
            } else {
                ApexCoreMod.LOGGER.debug("[Suppression] {} - Team {} has NO armor stand targets in registry",
                        mob.m_7755_().getString(), teamId);
            }
        }
        
        // Firing runs before the readiness report, and the readiness report still runs when no
        // target was set.
        performSuppressiveFire();

        markSuppressionReadiness();

    }

    /**
     * Suppression dummies are identified only by SuppressionDummyUtil's tag, not by entity type.
     */
    private boolean isSuppressionTarget(LivingEntity entity) {
        if (entity == null) return false;
        return SuppressionDummyUtil.isSuppressionDummy(entity);
    }

    /**
     * Chooses what the mob shoots at. A resting mob keeps only a real hostile target and otherwise
     * clears it. A firing mob also keeps a real hostile; when there is none, it takes the nearest
     * valid team stand within the configured range, turns aggressive and stands still.
     */
    private void performSuppressiveFire() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) {
            return;
        }
        if (restingWave) {
            LivingEntity existing = mob.m_5448_();
            // Any armor stand, tagged or not, and any suppression dummy is excluded from the
            // kept-hostile case.
            if (existing != null && existing.m_6084_()
                    && !(existing instanceof ArmorStand)
                    && !isSuppressionTarget(existing)) {
                mob.m_21561_(true);
                com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeFireWriter(teamId, mob.m_20148_(), "suppression-existing-hostile");
                return;
            }
            // Clearing the target keeps a resting mob from shooting at stands during its hold
            // slot.
            mob.m_6710_(null);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-clear-existing-hostile");
            return;
        }

        // Keep an already-visible hostile target, but never replace it with a decoration stand.
        // The armor stand is only a ranged-fire aim point when no hostile combat target exists.
        LivingEntity existing = mob.m_5448_();
        if (existing != null && existing.m_6084_()
                && !(existing instanceof ArmorStand)
                && !isSuppressionTarget(existing)) {
            mob.m_21561_(true);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeFireWriter(teamId, mob.m_20148_(), "suppression-keep-existing-hostile");
            return;
        }

        List<LivingEntity> suppressionTargets = TEAM_SUPPRESSION_TARGETS.get(teamId);

        LivingEntity suppressionTarget = findBestSuppressionTarget(suppressionTargets);

        if (suppressionTarget != null && suppressionTarget.m_6084_()) {
            if (fireZone != null) {
                // Stands farther than 8 blocks from the zone are treated as left over from a moved
                // zone; the target is cleared and nothing is fired this tick.
                double distToFireZone = suppressionTarget.m_20182_().m_82554_(fireZone);
                if (distToFireZone > 8.0) {
                    // This is a stale armor stand from a moved fire zone - REJECT IMMEDIATELY
                    if (TeamConfig.COMMON.debug.get()) {
                        ApexCoreMod.LOGGER.warn("[Suppression] {} - Armor stand is {} blocks from fire zone - STALE TARGET, SKIPPING",
                                this.mob.m_7755_().getString(), String.format("%.1f", distToFireZone));
                    }
                    mob.m_6710_(null);
                    com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-far-stand-clear");
                    return; // Don't target stale armor stands
                }
            }

            double distance = mob.m_20270_(suppressionTarget);
            double cfgMaxRange = com.weldalin.apexcore.config.TeamConfig.COMMON.suppressionMaxRange.get();
            // The configured maximum range is compared with straight-line distance in blocks; a
            // stand beyond it clears the target.
            if (distance > cfgMaxRange) {
                if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
                    ApexCoreMod.LOGGER.debug("[Suppression] {} - Armor stand too far ({}), not targeting",
                            mob.m_7755_().getString(), String.format("%.1f", distance));
                }
                mob.m_6710_(null);
                com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-far-enemy-clear");
                return;
            }

            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
                int standTeam = TeamManager.getTeamId(suppressionTarget.m_20148_());
                ApexCoreMod.LOGGER.info("[Suppression] {} (team {}) - Targeting armor stand (team {}) at distance {}",
                        mob.m_7755_().getString(), teamId, standTeam,
                        String.format("%.1f", distance));
            }

            LivingEntity oldTarget = mob.m_5448_();
            // The stand becomes the ranged target and the mob turns aggressive, which lets its own
            // ranged attack logic shoot at the stand.
            mob.m_6710_(suppressionTarget);
            mob.m_21561_(true);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-proxy-target");
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeProxyReplacement(teamId, mob.m_20148_(), "suppression-proxy-target");

            // Navigation stops and horizontal velocity is zeroed so the mob fires from where it
            // stands.
            mob.m_21573_().m_26573_();
            mob.m_20334_(0, mob.m_20184_().f_82480_, 0);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeMoveWriter(teamId, mob.m_20148_(), "suppression-proxy-stop");

            // Comparing with the previous target only decides which debug message is logged.
            if (oldTarget != suppressionTarget) {
                if (TeamConfig.COMMON.debug.get()) {
                    ApexCoreMod.LOGGER.warn("[Suppression] ★★★ {} SWITCHING TARGET: {} -> armor stand at {}",
                            this.mob.m_7755_().getString(),
                            oldTarget != null ? oldTarget.m_7755_().getString() : "NULL",
                            String.format("%.1fm", distance));
                }
            } else {
                if (mob.f_19797_ % 40 == 0 && TeamConfig.COMMON.debug.get()) {
                    ApexCoreMod.LOGGER.info("[Suppression] ★ {} maintaining target: armor stand at {}",
                            mob.m_7755_().getString(), String.format("%.1fm", distance));
                }
            }
        } else {

            if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 40 == 0) {
                ApexCoreMod.LOGGER.warn("[Suppression] {} - NO TARGETS AVAILABLE (suppressionTarget was null or dead)",
                        this.mob.m_7755_().getString());
            }
            // With no usable stand, the target is cleared so the mob does not hold on to a stale
            // aim point.
            mob.m_6710_(null);
            com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(teamId, mob.m_20148_(), "suppression-no-target-clear");
        }
    }
    /**
     * Reserves a FIRING_LANE slot for the SUPPRESS task at the mob's current position, with the
     * team's primary target UUID if one exists and the value 120. Nothing is reserved without a
     * positive team or a fire zone. The game time falls back to 0 and the target to null when a
     * lookup throws.
     */
    private void reserveSuppressionSlot(int teamId) {
        if (teamId <= 0 || this.fireZone == null) return;
        long now = 0L;
        try { now = this.mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        java.util.UUID target = null;
        try { target = SquadCoordinator.getPrimaryTargetUuid(teamId); } catch (Throwable ignored) {}

        // Suppression = volume/lane fire. Treat it as a lane reservation rather than melee slots.
        SquadCoordinator.reserveSlot(
                teamId,
                this.mob,
                SquadCoordinator.TaskType.SUPPRESS,
                SquadCoordinator.SlotType.FIRING_LANE,
                this.mob.m_20182_(),
                target,
                now,
                120
        );
    }

    /**
     * Reports this member as ready for the team's suppress task when the coordinator's isTaskReady
     * accepts its ticket, position, the value 9.0, a clear ray and a safe lane. After marking
     * ready, it expires stale team tickets, and when isTaskForceReady passes with the arguments 1
     * and 0.34 it begins a SUPPRESS commit window with the value 80. This runs every tick.
     */
    private void markSuppressionReadiness() {
        if (this.fireZone == null) return;

        SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(this.mob.m_20148_());
        boolean clearRay = hasClearRayToFireZone();
        // The lane runs from the mob's eyes to the zone raised by 1.2 blocks, and it is checked
        // against teammates' mid-body points with a tolerance of 1.25.
        boolean laneSafe = com.weldalin.apexcore.team.TacticalReadinessPolicy.isLaneSafe(
                this.mob.m_20299_(1.0f),
                this.fireZone.m_82520_(0.0D, 1.2D, 0.0D),
                friendlyLanePositions(TeamManager.getTeamId(this.mob.m_20148_())),
                1.25D
        );

        if (!SquadCoordinator.isTaskReady(
                ticket,
                this.mob.m_20182_(),
                9.0D,
                clearRay,
                laneSafe)) return;

        SquadCoordinator.markTaskReady(this.mob.m_20148_());

        long now = currentGameTime();
        int teamId = TeamManager.getTeamId(this.mob.m_20148_());

        SquadCoordinator.expireStaleTickets(teamId, now);

        // Open the commit window once the suppress task force is ready.
        if (SquadCoordinator.isTaskForceReady(teamId, SquadCoordinator.TaskType.SUPPRESS, 1, 0.34D)) {
            SquadCoordinator.beginCommitWindow(teamId, SquadCoordinator.TaskType.SUPPRESS, now, 80);
        }
    }

    /**
     * Returns 0 when the level cannot be read, so callers never see an exception.
     */
    private long currentGameTime() {
        try {
            return this.mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Casts a block-collision ray from the mob's eyes to the zone raised by 1.2 blocks, ignoring
     * fluids. A miss, or no hit result, means the ray is clear; any exception counts as blocked,
     * which holds back readiness.
     */
    private boolean hasClearRayToFireZone() {
        if (this.fireZone == null) return false;
        try {
            net.minecraft.world.phys.Vec3 from = this.mob.m_20299_(1.0f);
            net.minecraft.world.phys.Vec3 to = this.fireZone.m_82520_(0.0D, 1.2D, 0.0D);
            net.minecraft.world.phys.HitResult hit = this.mob.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                    from,
                    to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    this.mob
            ));
            return hit == null || hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Collects the mid-body points (position plus half the bounding-box height) of teammates that
     * could stand in the firing lane. It leaves out this mob, dead members, members that cannot
     * take squad tasks, downed members and members tagged tm_reviving_lock. A team id of zero or
     * less gives an empty list.
     */
    private java.util.List<net.minecraft.world.phys.Vec3> friendlyLanePositions(int teamId) {
        java.util.List<net.minecraft.world.phys.Vec3> positions = new java.util.ArrayList<>();
        if (teamId <= 0) return positions;
        com.weldalin.apexcore.team.TeamManager.forEachMemberEntity(teamId, e -> {
            net.minecraft.world.entity.LivingEntity living = e;
            if (living == this.mob || !living.m_6084_()
                    || !TeamParticipationPolicy.canReceiveSquadTask(living)) return;
            try {
                if (com.weldalin.apexcore.downed.DownedManager.isEnabled()
                        && com.weldalin.apexcore.downed.DownedManager.isDowned(living)) return;
            } catch (Throwable ignored) {}
            try {
                if (living.m_19880_().contains("tm_reviving_lock")) return;
            } catch (Throwable ignored) {}
            positions.add(living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.5D, 0.0D));
        });
        return positions;
    }

    /**
     * Keeps the live stands that lie within 8 blocks of the zone (every live stand when there is
     * no zone) and returns the one with the smallest squared distance to the mob. On a tie the
     * earlier stand wins. For example, stands 3 and 5 blocks away give 9 and 25, so the first is
     * chosen. A null, empty or fully filtered list gives null.
     */
    private LivingEntity findBestSuppressionTarget(List<LivingEntity> targets) {
        if (targets == null || targets.isEmpty()) return null;

        List<LivingEntity> validTargets = new ArrayList<>();
        int staleCount = 0;

        for (LivingEntity target : targets) {
            if (target != null && target.m_6084_()) {
                if (fireZone != null) {
                    double distToFireZone = target.m_20182_().m_82554_(fireZone);
                    // The stale count is only tallied; stale stands are skipped.
                    if (distToFireZone > 8.0) {
                        staleCount++;
                        continue;
                    }
                }

                validTargets.add(target);
            }
        }

        
        if (validTargets.isEmpty()) return null;

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (LivingEntity target : validTargets) {
            double dist = mob.m_20280_(target);
            if (dist < closestDist) {
                closestDist = dist;
                closest = target;
            }
        }

        return closest;
    }

    /**
     * Finds the enemy to engage this tick. It first tries the team's last reported threat, then
     * the cached enemy, and only then runs a throttled area scan. The result is cached, even when
     * null. Without a fire zone it returns null and does no scanning.
     */
    private LivingEntity findVisibleEnemy() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());

        // A missing zone is resolved and published here as well, so tick can recover a zone that
        // start could not find.
        if (fireZone == null) {
            try {
                fireZone = com.weldalin.apexcore.team.BattlefieldAnchorResolver.resolveAnchor(teamId, mob.m_9236_(), mob.m_9236_().m_46467_(), TeamOrders.getLastThreat(teamId), mob.m_5448_());
                if (fireZone != null) TEAM_FIRE_ZONES.put(teamId, fireZone);
            } catch (Throwable ignored) {}
        }
        if (fireZone == null) return null;

        // STABILIZATION: prefer last reported threat (stable target) if still valid.
        try {
            // The last reported threat is preferred while it is alive, a valid threat and visible,
            // so teammates reporting the same entity keep engaging it instead of switching between
            // targets.
            TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
            if (threat != null && threat.entityUuid != null) {
                LivingEntity reported = findReportedThreatEntity(threat);
                if (reported != null && reported.m_6084_() && isValidThreat(reported, teamId) && tm_isVisibleCandidate(reported)) {
                    cachedVisibleEnemy = reported;
                    return reported;
                }
            }
        } catch (Throwable ignored) {}

        // Reuse cached enemy briefly if still visible.
        if (cachedVisibleEnemy != null) {
            try {
                // A cached enemy that is still alive is returned without checks on most ticks;
                // visibility is rechecked only when the mob's tick count is a multiple of 5, and
                // the cache is dropped once that check fails.
                if (!cachedVisibleEnemy.m_6084_()) {
                    cachedVisibleEnemy = null;
                } else if ((mob.f_19797_ % 5) == 0) {
                    boolean fovOk;
                    if (cachedVisibleEnemy instanceof net.minecraft.world.entity.player.Player pl) {
                        fovOk = com.weldalin.apexcore.ai.DetectionUtil.canDetectPlayer(mob, pl)
                                && com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(mob, pl);
                    } else if (cachedVisibleEnemy instanceof net.minecraft.world.entity.Mob m) {
                        fovOk = com.weldalin.apexcore.ai.DetectionUtil.canDetectMob(mob, m)
                                && com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(mob, m);
                    } else {
                        fovOk = com.weldalin.apexcore.ai.DetectionUtil.isTargetInFov(mob, cachedVisibleEnemy);
                    }
                    if (!fovOk && !com.weldalin.apexcore.ai.DetectionUtil.hasSmartLineOfSight(mob, cachedVisibleEnemy)) {
                        cachedVisibleEnemy = null;
                    }
                }
                if (cachedVisibleEnemy != null) return cachedVisibleEnemy;
            } catch (Throwable ignored) {
                cachedVisibleEnemy = null;
            }
        }

        // The cooldown is used only after both cheaper sources missed; while it is positive the
        // scan is skipped and null is returned.
        if (visibleEnemyScanCooldown > 0) {
            visibleEnemyScanCooldown--;
            return null;
        }
        // The cooldown is reloaded before the budget check, so a scan denied by the budget still
        // waits a full interval.
        visibleEnemyScanCooldown = tm_resolveEnemyScanIntervalTicks();

        // Lightweight 360 scan (short) to keep performance, but still "everything around".
        double searchRadius = 24.0;

        double mobX = mob.m_20185_(), mobY = mob.m_20186_(), mobZ = mob.m_20189_();
        double fx = fireZone.f_82479_, fy = fireZone.f_82480_, fz = fireZone.f_82481_;

        // An entity is kept if it is within 16 blocks of the fire zone or within 24 blocks of the
        // mob, and skipped only when it is outside both. Because the query box surrounds the mob,
        // entities near the zone but outside the box are never found.
        double fireLimit2 = 16.0 * 16.0;
        double mobLimit2  = 24.0 * 24.0;

        // Skip the scan when the team's tick budget is used up.
        try {
            if (mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                // When the team's per-tick budget is spent, the scan is abandoned and null is
                // returned.
                if (!com.weldalin.apexcore.perf.TeamTickBudget.tryConsume(sl, teamId)) {
                    return null;
                }
            }
        } catch (Throwable ignored) {}

        boolean useEnemyCache = false;
        try {
            useEnemyCache = com.weldalin.apexcore.config.TeamConfig.COMMON.perfEnabled.get()
                    && com.weldalin.apexcore.config.TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
        } catch (Throwable ignored) { useEnemyCache = false; }

        boolean useTickCache = false;
        try {
            useTickCache = com.weldalin.apexcore.config.TeamConfig.COMMON.perfEnabled.get()
                    && com.weldalin.apexcore.config.TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) { useTickCache = false; }

        net.minecraft.world.phys.AABB box = mob.m_20191_().m_82400_(searchRadius);

        List<LivingEntity> entities;
        // There are three candidate sources. The team enemy cache already filters for hostiles, so
        // the threat test is skipped for its results. The tick entity cache returns all living
        // entities near the mob. The direct level query filters out the mob, the leader, dead
        // entities and armor stands.
        if (useEnemyCache && mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            entities = com.weldalin.apexcore.perf.TeamEnemyQueryCache.getEnemies(sl, teamId, mob.m_20182_(), searchRadius, 16, 512);
        } else if (useTickCache && mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            entities = com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(sl, mob.m_20182_(), searchRadius, 16, 512);
        } else {
            entities = mob.m_9236_().m_6443_(
                    LivingEntity.class,
                    box,
                    e -> e != null && e != mob && e != leader && e.m_6084_()
                            && !(e instanceof ArmorStand)
            );
        }

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (LivingEntity entity : entities) {
            if (entity == null || !entity.m_6084_() || entity == mob || entity == leader) continue;
            // Cached results are not bounded by this exact box, so entities outside it are
            // dropped.
            if ((useTickCache || useEnemyCache) && !entity.m_20191_().m_82381_(box)) continue;
            if (entity instanceof ArmorStand) continue;

            // The enemy cache already filters for hostiles.
            if (!useEnemyCache && !isValidThreat(entity, teamId)) continue;

            // Squared distances to the zone and to the mob are compared with squared limits, which
            // avoids square roots inside the loop.
            double dxF = entity.m_20185_() - fx, dyF = entity.m_20186_() - fy, dzF = entity.m_20189_() - fz;
            double d2F = dxF*dxF + dyF*dyF + dzF*dzF;

            double dxM = entity.m_20185_() - mobX, dyM = entity.m_20186_() - mobY, dzM = entity.m_20189_() - mobZ;
            double d2M = dxM*dxM + dyM*dyM + dzM*dzM;

            if (d2F > fireLimit2 && d2M > mobLimit2) continue;

            if (!tm_isVisibleCandidate(entity)) continue;

            // Closest by squared distance to the mob; the debug log takes the square root to print
            // blocks.
            double dist = mob.m_20280_(entity);
            if (dist < closestDist) {
                closestDist = dist;
                closest = entity;
            }
        }

        if (TeamConfig.COMMON.debug.get() && closest != null && mob.f_19797_ % 20 == 0) {
            ApexCoreMod.LOGGER.warn("[Suppression] {} - ENEMY DETECTED in fire zone: {} at {}m",
                    mob.m_7755_().getString(), closest.m_7755_().getString(),
                    String.format("%.1f", Math.sqrt(closestDist)));
        }

        // Caching a null result means the next call goes straight to the scan cooldown.
        cachedVisibleEnemy = closest;
        return closest;
    }

    /**
     * Try to resolve the last-reported threat entity directly by UUID so it can be
     * treated as a stable priority target (no switching).
     */
    private LivingEntity findReportedThreatEntity(TeamOrders.ThreatInfo threat) {
        // Resolves the last reported threat by UUID. The direct server lookup accepts a live
        // entity within 48 blocks of the mob, which is 2304 in squared distance. Otherwise a box
        // around the zone, ±24 across and ±8 vertically, is searched for the exact UUID, and
        // entities across training arenas are skipped. Without a zone or a UUID it returns null.
        if (threat == null || threat.entityUuid == null || fireZone == null) return null;

        // Scan radius is 24 or MAX_SUPPRESSION_RANGE, whichever is smaller
        double scanRadius = Math.min(MAX_SUPPRESSION_RANGE, 24.0);

        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                fireZone.f_82479_ - scanRadius, fireZone.f_82480_ - 8.0, fireZone.f_82481_ - scanRadius,
                fireZone.f_82479_ + scanRadius, fireZone.f_82480_ + 8.0, fireZone.f_82481_ + scanRadius
        );

        // Try a direct entity lookup by UUID first, then a cached/narrow AABB list fallback.
        try {
            if (mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                net.minecraft.world.entity.Entity ent = sl.m_8791_(threat.entityUuid);
                if (ent instanceof LivingEntity le && le.m_6084_()) {
                    // Only treat as stable if still within range of this mob.
                    double r = 48.0;
                    if (mob.m_20280_(le) <= r * r) return le;
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: small AABB query for exact UUID match only
        boolean useTickCache = false;
        try {
            useTickCache = com.weldalin.apexcore.config.TeamConfig.COMMON.perfEnabled.get()
                    && com.weldalin.apexcore.config.TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) { useTickCache = false; }

        List<LivingEntity> entities;
        // The tick-cache list is centered on the mob, not the zone, so its entries are cut down to
        // the zone box below.
        if (useTickCache && mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            entities = com.weldalin.apexcore.perf.TickEntityQueryCache.getLiving(sl, mob.m_20182_(), scanRadius, 16, 512);
        } else {
            entities = mob.m_9236_().m_6443_(
                    LivingEntity.class,
                    box,
                    e -> e != null && e != mob && e.m_6084_() && e.m_20148_().equals(threat.entityUuid)
            );
        }

        for (LivingEntity e : entities) {
            if (e == null || !e.m_6084_() || e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;

            if (com.weldalin.apexcore.training.TrainingIsolation.shouldDenyCrossArenaInteraction(mob, e)) continue;
            if (e.m_20148_().equals(threat.entityUuid)) return e;
        }

        return null;
    }

    /**
     * Decides whether an entity may be fought, in this order. Training-arena isolation and
     * bleeding players give false. The global suppression team id gives true. The mob's own team
     * gives false. An allied team gives false unless it is secretly hostile. With passive
     * targeting prevented, a teamless entity counts only if it is a player that last hurt this
     * mob. For example, a teamless villager is rejected, while a teamless player who just hit the
     * mob is accepted.
     */
    private boolean isValidThreat(LivingEntity entity, int teamId) {
        if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, entity)) {
            return false;
        }
        if (entity instanceof Player p && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(p)) {
            return false;
        }

        int targetTeam = TeamManager.getTeamId(entity.m_20148_());
        // This id is checked before the same-team and alliance tests, so it always counts as a
        // threat except for the arena and bleeding checks above.
        if (targetTeam == SUPPRESSION_TEAM_ID) {
            return true;
        }

        if (targetTeam == teamId) {
            return false;
        }

        // Allies are protected unless they are secretly hostile.
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)) {

            if (!AllianceManager.isSecretHostile(teamId, targetTeam)) {
                return false;
            }
        }

        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
            boolean selfDefense = (entity instanceof Player p && mob.m_21188_() == p);
            if (!selfDefense) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stop. It always drops the lease generation. With soft yield set, it keeps the target and
     * aggression. A leader keeps a live, non-dummy, valid target. In every other case it stops
     * navigation, clears the target, turns aggression off and notifies the execution observer.
     */
    @Override
    public void m_8041_() {
        strongpointGeneration = 0L;
        if (this.softYieldStop) {
            this.softYieldStop = false;
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.info("[Suppression] {} - SOFT-YIELD stop (keeping target & aggro)", mob.m_7755_().getString());
            }
            return;
        }

        // If leader has current target - don't clear it
        try {
            int teamId = TeamManager.getTeamId(mob.m_20148_());
            // The leader's real target survives the stop so the team keeps its focus when
            // suppression ends.
            if (teamId > 0 && TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) {
                LivingEntity cur = mob.m_5448_();
                if (cur != null && cur.m_6084_() && !isSuppressionTarget(cur) && isValidThreat(cur, teamId)) {
                    return;
                }
            }
        } catch (Throwable ignored) {}

        mob.m_21573_().m_26573_();
        this.target = null;
        mob.m_6710_(null);
        mob.m_21561_(false);
        com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeTargetWriter(TeamManager.getTeamId(mob.m_20148_()), mob.m_20148_(), "suppression-stop-clear");
        com.weldalin.apexcore.team.execution.ShadowExecutionObserver.observeFireWriter(TeamManager.getTeamId(mob.m_20148_()), mob.m_20148_(), "suppression-stop-fire");
    }

    /**
     * Clear suppression state for a specific team (public API)
     */
    public static void clearSuppressionForTeam(int teamId) {

        // Removes the team's stands from the world and drops both its stand list and fire zone
        // from the registries.
        removeTeamSuppressionTargets(teamId);

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info("[Suppression] Cleared suppression state for team {}", teamId);
        }
    }

    /**
     * Set fire zone for a team
     */
    public static void setFireZoneForTeam(int teamId, Vec3 zone) {
        // A null zone removes the entry. Running goals compare their cached zone with this entry
        // on each continue check, so moving it by more than 5 blocks restarts them.
        if (zone == null) {
            TEAM_FIRE_ZONES.remove(teamId);
        } else {

            TEAM_FIRE_ZONES.put(teamId, zone);
        }
    }

    /**
     * Get fire zone for a team
     */
    public static Vec3 getFireZoneForTeam(int teamId) {
        // Returns the shared zone, or null when the team has none.
        return TEAM_FIRE_ZONES.get(teamId);
    }

    /**
     * Spawn suppression targets as armor stands around fire zone.
     * Cleans up previous targets first, then spawns new ones.
     */
    public static void spawnSuppressionTargets(int teamId, Vec3 fireZone, ServerLevel serverLevel) {
        // Replaces the team's stands with a new set of 12 around the given zone and registers
        // both. Old stands are removed before the throttled orphan scan, so that scan does not see
        // them. Each stand is invisible, without gravity, silent, invulnerable, a marker, tagged
        // as a dummy and given a synthetic team id.
        if (fireZone == null || serverLevel == null) {

            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.warn("[Suppression] Cannot spawn targets: fireZone={}, serverLevel={}",
                        fireZone, serverLevel);
            }
            return;
        }



        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.warn("[Suppression] Spawning NEW armor stands at {} for team {} - CLEANING OLD ONES FIRST",
                    fireZone, teamId);
        }

        removeTeamSuppressionTargets(teamId);
        maybeScanForOrphanedArmorStands(serverLevel);

        List<LivingEntity> armorStands = new ArrayList<>();

        // Synthetic team id for all suppression dummies (unique per squad).
        final int zombieTeamId = -(teamId + 1);

        // Points follow a Fibonacci sphere. t runs from 0 to 1 over i/11, yNorm runs from +1 down
        // to -1, and the ring radius is sqrt(1 - yNorm²). Each point turns by the golden angle π(3
        // - √5), about 2.4 radians. For example, i = 0 gives yNorm 1 and radius 0, so that stand
        // sits 2.4 + 1.2 = 3.6 blocks straight above the zone, and i = 11 sits 1.2 blocks below
        // it.
        for (int i = 0; i < SUPPRESSION_STAND_COUNT; i++) {
            // Uniform spherical spiral (Fibonacci). Deterministic, performant, and covers around the zone.
            double n = Math.max(1, SUPPRESSION_STAND_COUNT);
            double t = (n <= 1.0) ? 0.5 : ((double) i / (n - 1.0));      // 0..1
            double yNorm = 1.0 - 2.0 * t;                                 // +1..-1
            double r = Math.sqrt(Math.max(0.0, 1.0 - yNorm * yNorm));     // ring radius

            final double golden = Math.PI * (3.0 - Math.sqrt(5.0));
            double theta = golden * i;

            double offsetX = Math.cos(theta) * r * SUPPRESSION_SPREAD_RADIUS;
            double offsetZ = Math.sin(theta) * r * SUPPRESSION_SPREAD_RADIUS;
            // Vertical offsets are scaled by 0.6 of the spread radius, while horizontal offsets
            // use the full radius.
            double offsetY = yNorm * SUPPRESSION_SPREAD_RADIUS * 0.60;   // mostly horizontal, small vertical variety

            // Create invisible marker armor stand
            ArmorStand armorStand = new ArmorStand(EntityType.f_20529_, serverLevel);

            // Position armor stand in spread pattern around fire zone
            armorStand.m_6034_(
                    fireZone.f_82479_ + offsetX,
                    fireZone.f_82480_ + 1.2 + offsetY,
                    fireZone.f_82481_ + offsetZ
            );

            // Configure armor stand as invisible marker
            armorStand.m_6842_(true);  // Invisible
            armorStand.m_20242_(true);  // No gravity
            // Silent dummy - suppresses damage/impact/death/step sounds
            armorStand.m_20225_(true);  // Silent

            armorStand.m_20331_(true);  // Invulnerable

            // Set marker via accessor, falling back to reflection
            try {
                ((ArmorStandAccessor) armorStand).teammanagement$setMarker(true);
            } catch (Throwable invokeError) {
                // If the accessor call fails, setMarker is invoked by reflection. If both fail,
                // the stand stays a non-marker, which is only logged in debug mode.
                try {
                    java.lang.reflect.Method m = armorStand.getClass().getDeclaredMethod("setMarker", boolean.class);
                    m.setAccessible(true);
                    m.invoke(armorStand, true);
                } catch (Throwable reflectError) {
                    if (TeamConfig.COMMON.debug.get()) {
                        ApexCoreMod.LOGGER.warn("[Suppression] Failed to set ArmorStand marker (invoker+reflection): {} / {}", invokeError.toString(), reflectError.toString());
                    }
                }
            }
            armorStand.m_21153_(20.0f);  // 10 hearts

            // The stand's UUID is registered under the synthetic team, so team lookups on the
            // stand return that id.
            com.weldalin.apexcore.team.TeamManager.setTeamId(armorStand.m_20148_(), zombieTeamId);

            // Mark with persistent data for identification
            CompoundTag persistentData = armorStand.getPersistentData();
            // Persistent tags record the owning team, the time of creation and the stand's index
            // in the spiral, alongside the type and version strings.
            persistentData.m_128405_("SuppressionTeamId", teamId);
            persistentData.m_128359_("SuppressionTeamName", getTeamName(teamId));
            persistentData.m_128356_("SuppressionCreated", serverLevel.m_46467_());
            persistentData.m_128359_("SuppressionType", "armor_stand");
            persistentData.m_128359_("SuppressionVersion", "3.0");
            persistentData.m_128405_("SuppressionIndex", i);

            // Tag the stand so it is recognised as a suppression dummy.
            try { com.weldalin.apexcore.util.SuppressionDummyUtil.markSuppressionDummy(armorStand); } catch (Throwable ignored) {}

            // The stand is added to the world before being recorded in the list and the UUID set;
            // the set membership is what protects it from the orphan scan.
            serverLevel.m_7967_(armorStand);
            armorStands.add(armorStand);
            try { TM_SUPPRESSION_STANDS.add(armorStand.m_20148_()); } catch (Throwable ignored) {}

        }

        // The new list replaces any previous one, and the zone is published again so running goals
        // stay consistent with the stands.
        TEAM_SUPPRESSION_TARGETS.put(teamId, armorStands);
        TEAM_FIRE_ZONES.put(teamId, fireZone);

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.warn("[Suppression] Registered {} armor stands for team {} at fire zone {}",
                    armorStands.size(), teamId, fireZone);
        }
    }

    /**
     * Remove suppression targets for a team - WITH THOROUGH CLEANUP
     */
    public static void removeTeamSuppressionTargets(int teamId) {
        // Discards every live stand in the team's list and takes every listed UUID, dead or alive,
        // out of the stand set. It then removes the team's list and fire zone even when there was
        // no list.
        List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);

        if (targets != null) {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.warn("[Suppression] Cleaning up {} armor stands for team {} - REMOVING FROM WORLD",

                        targets.size(), teamId);
            }

            int removed = 0;
            for (LivingEntity target : targets) {
                if (target != null) {
                    try { TM_SUPPRESSION_STANDS.remove(target.m_20148_()); } catch (Throwable ignored) {}
                    if (target.m_6084_()) {

                        target.m_142687_(Entity.RemovalReason.DISCARDED);
                        removed++;
                    } else {

                        if (TeamConfig.COMMON.debug.get()) {
                            ApexCoreMod.LOGGER.warn("[Suppression] Armor stand already dead: {}", target);
                        }
                    }
                }
            }

            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.warn("[Suppression] Removed {} / {} armor stands for team {}",
                        removed, targets.size(), teamId);
            }
        } else {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.warn("[Suppression] No armor stands found in registry for team {}", teamId);
            }
        }

        TEAM_SUPPRESSION_TARGETS.remove(teamId);
        TEAM_FIRE_ZONES.remove(teamId);
    }


    /**
     * Runs the full orphan scan at most once per 1200 game ticks (60 seconds at 20 ticks per
     * second) for each dimension. The default of -999999 makes the first scan happen. A game time
     * of zero or less, or a missing dimension key, scans on every call.
     */
    private static void maybeScanForOrphanedArmorStands(ServerLevel level) {
        if (level == null) return;
        long now = 0L;
        try { now = level.m_46467_(); } catch (Throwable ignored) { now = 0L; }
        ResourceKey<Level> dim = null;
        try { dim = level.m_46472_(); } catch (Throwable ignored) { dim = null; }
        if (dim == null) {
            scanForOrphanedArmorStands(level);
            return;
        }
        // For a game time of 5000 and a last scan at 4000, the difference is 1000, which is under
        // 1200, so the scan is skipped.
        long last = TM_LAST_ORPHAN_SCAN_TICK.getOrDefault(dim, -999999L);
        // Only do a full world scan every ~60 seconds per dimension.
        if (now > 0 && (now - last) < 1200L) return;
        TM_LAST_ORPHAN_SCAN_TICK.put(dim, now);
        scanForOrphanedArmorStands(level);
    }

    /**
     * Removes every team's stands and then clears both registries, including zones of teams that
     * had no stand list. Removing keys while looping over the ConcurrentHashMap key set is
     * allowed, because its iterators are weakly consistent.
     */
    public static void removeAllSuppressionTargets() {
        if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
            ApexCoreMod.LOGGER.warn("[Suppression] Cleaning up ALL suppression targets ({} teams in registry)",
                    TEAM_SUPPRESSION_TARGETS.size());
        }

        for (int teamId : TEAM_SUPPRESSION_TARGETS.keySet()) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.warn("[Suppression] Removing team {} targets", teamId);
            }
            removeTeamSuppressionTargets(teamId);
        }

        TEAM_SUPPRESSION_TARGETS.clear();
        TEAM_FIRE_ZONES.clear();

        if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
            ApexCoreMod.LOGGER.warn("[Suppression] Registry cleared - all teams removed");
        }
    }

    /**
     * Helper: Find and remove orphaned suppression armor stands in world
     */
    public static void scanForOrphanedArmorStands(ServerLevel level) {
        // Walks every entity in the level and discards armor stands that carry the suppression
        // dummy tag but are not in the UUID set, such as stands kept from an earlier session whose
        // registry was lost. The cost grows with the total entity count, which is why the scan is
        // throttled.
        int orphanCount = 0;

        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ArmorStand armorStand) {
                if (SuppressionDummyUtil.isSuppressionDummy(armorStand)) {
                    boolean inRegistry = false;
                    try { inRegistry = TM_SUPPRESSION_STANDS.contains(armorStand.m_20148_()); } catch (Throwable ignored) {}
                    if (inRegistry) {
                        continue;
                    }
                    orphanCount++;

                    if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                        ApexCoreMod.LOGGER.warn("[Suppression] ORPHANED armor stand found at {} (not in registry!)",
                                armorStand.m_20182_());
                    }

                    // Remove orphaned stand
                    armorStand.m_142687_(Entity.RemovalReason.DISCARDED);
                }
            }
        }

        if (orphanCount > 0) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.warn("[Suppression] Found and removed {} ORPHANED armor stands", orphanCount);
            }
        } else {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.info("[Suppression] No orphaned armor stands found");
            }
        }
    }

    private static void removeTeamSuppressionTarget(int teamId) {
        // Delegates to removeTeamSuppressionTargets
        removeTeamSuppressionTargets(teamId);
    }

    /**
     * The team name stored on stands is just the decimal team id.
     */
    private static String getTeamName(int teamId) {
        return String.valueOf(teamId);
    }

    /**
     * Returns the supplier's value, or the fallback when the value is null or the call throws.
     */
    private static boolean safeBool(java.util.function.Supplier<Boolean> supplier, boolean fallback) {
        try {
            Boolean value = supplier.get();
            return value != null ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
