/*
 * Picks, runs and learns from combat actions for team mobs on the server, running once every
 * configured number of ticks for each mob. Each pass of tick first applies a reward that was
 * computed asynchronously for an earlier transition. It then senses a state, takes an action from
 * WarRoom and a terrain action from TerrainQTable (or random ones in training arenas), merges and
 * filters them, executes the result, and queues the reward for the previous action. Per-mob memory
 * is held in static concurrent maps keyed by UUID, and one exploration rate is shared by all mobs.
 * A second path follows live hits between mobs and turns kills, target switches and combat
 * timeouts into terminal rewards.
 */
package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.CoverCommitmentPolicy;
import com.weldalin.apexcore.ai.ObstacleDetector;
import com.weldalin.apexcore.ai.StuckDetector;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.close.CloseCombatCoordinator;
import com.weldalin.apexcore.cortex.close.CloseCombatObservation;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.terrain.StrategicPositionType;
import com.weldalin.apexcore.cortex.terrain.TerrainAction;
import com.weldalin.apexcore.cortex.terrain.TerrainQTable;
import com.weldalin.apexcore.downed.ReviveRiskPolicy;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.PerfExecutor;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.training.TrainingArenaManager;
import com.weldalin.apexcore.training.TrainingIsolation;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TacticalCortex {

    /**
     * The four predicate methods sort these actions into groups, and tick uses isDirective to
     * decide which actions only a team leader may choose.
     */
    public enum CortexAction {
        // Directive macros
        AGGRESSIVE, DEFENSIVE,
        // Tactical actions (kept per-mob)
        STRAFE_LEFT, STRAFE_RIGHT, BACKPEDAL, RUSH, FLANK, HOLD_POSITION,
        // Movement abilities
        SLIDE, BHOP, CLIMB_HIGH, VAULT,
        // Range control actions
        CLOSE_RANGE, MEDIUM_RANGE, LONG_RANGE,
        // Downed teammate
        REVIVE_ALLY,
        // Position-aware retreat
        RETREAT_TO_SAFETY,
        // No action
        NONE;

        /**
         * Four actions count as directives. RUSH is one of them, so a non-leader whose merged
         * action is RUSH holds position instead.
         */
        public boolean isDirective() {
            return this == AGGRESSIVE || this == DEFENSIVE || this == RUSH || this == RETREAT_TO_SAFETY;
        }

        /**
         * True for the same four actions as isDirective.
         */
        public boolean isStrategic() {
            return this == AGGRESSIVE || this == DEFENSIVE || this == RUSH || this == RETREAT_TO_SAFETY;
        }

        /**
         * Eight actions count as tactical. RUSH, the movement abilities, REVIVE_ALLY and NONE are
         * not among them.
         */
        public boolean isTactical() {
            return this == STRAFE_LEFT || this == STRAFE_RIGHT || this == BACKPEDAL
                    || this == FLANK || this == CLOSE_RANGE || this == MEDIUM_RANGE
                    || this == LONG_RANGE || this == HOLD_POSITION;
        }

        public boolean isMovementAbility() {
            return this == SLIDE || this == BHOP || this == CLIMB_HIGH || this == VAULT;
        }
    }

    /**
     * Only four actions depend on config, through three team orders: ONSLAUGHT gates both
     * AGGRESSIVE and RUSH. A null action and every other constant count as enabled. The result
     * decides whether an action may run and whether it may be credited with a reward.
     */
    public static boolean isActionEnabled(CortexAction action) {
        if (action == null) return true;
        switch (action) {
            case AGGRESSIVE, RUSH -> {
                return TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.ONSLAUGHT);
            }
            case DEFENSIVE -> {
                return TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION);
            }
            case RETREAT_TO_SAFETY -> {
                return TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.RETREAT);
            }
            default -> {
                return true;
            }
        }
    }

    // UUID -> context memory
    private static final Map<UUID, CortexContext> MEMORY = new ConcurrentHashMap<>();
    /**
     * Holds at most one open lesson per attacker UUID. recordLiveCombatHit opens a lesson, and it
     * closes on a kill, a combat timeout or a switch to another victim.
     */
    private static final Map<UUID, LiveCombatLesson> LIVE_COMBAT_LESSONS = new ConcurrentHashMap<>();
    /**
     * Holds the latest contact per attacker. Each hit and each failed lesson refreshes it, a kill
     * removes it, and tickLiveCombatLessons prunes entries older than
     * LIVE_COMBAT_RECENT_MEMORY_TICKS.
     */
    private static final Map<UUID, RecentCombatContact> RECENT_COMBAT_CONTACTS = new ConcurrentHashMap<>();
    /**
     * One coordinator shared by all mobs. When it activates for a mob, it takes over that mob's
     * tick.
     */
    private static final CloseCombatCoordinator CLOSE_COMBAT_COORDINATOR =
            new CloseCombatCoordinator(20.0D, 40);

    // Shared epsilon across all mobs
    private static double currentEpsilon = 1.0;
    /**
     * These constants feed computeLiveCombatTimeoutTicks: a base of 80 ticks, plus up to 160 ticks
     * for distance, plus 120 ticks while the target is locked, clamped to at most 360.
     */
    private static final long LIVE_COMBAT_MIN_TIMEOUT_TICKS = 80L;
    private static final long LIVE_COMBAT_TARGET_LOCK_BONUS_TICKS = 120L;
    private static final long LIVE_COMBAT_DISTANCE_BONUS_MAX_TICKS = 160L;
    private static final double LIVE_COMBAT_DISTANCE_BONUS_PER_BLOCK = 2.5D;
    private static final long LIVE_COMBAT_MAX_TIMEOUT_TICKS = 360L;
    /**
     * How long a contact counts as recent, checked against the contact's lastObservedTick.
     */
    private static final long LIVE_COMBAT_RECENT_MEMORY_TICKS = 200L;

    /**
     * Returns the shared value that tick decays on every pass. Arena mobs explore with
     * TrainingArenaManager's epsilon instead.
     */
    public static double getCurrentEpsilonLive() {
        return currentEpsilon;
    }

    /**
     * The value is not clamped. If it is set at or below the configured minimum, decay stops. If
     * it is set above, decay resumes on the next pass.
     */
    public static void setCurrentEpsilon(double epsilon) {
        currentEpsilon = epsilon;
    }

    /**
     * If reading the config throws, the cortex counts as enabled.
     */
    public static boolean isTacticalCortexEnabled() {
        return safeEnableTacticalCortex();
    }

    /**
     * If reading the config throws, vaulting counts as disabled.
     */
    public static boolean isVaultAbilityEnabled() {
        return safeEnableVaultAbility();
    }

    /**
     * Master entry point: safely call tick(mob) from your mob's tick event.
     */
    public static void tick(Mob mob) {
        // Only run on server side
        if (mob.m_9236_().f_46443_) {
            return;
        }
        if (!(mob.m_9236_() instanceof ServerLevel)) {
            return;
        }
        if (!safeEnableTacticalCortex()) {
            return;
        }

        // Cheap validity and team membership checks
        try {
            // Basic validity
            if (mob.m_21525_())
                return; // isNoAi()
            if (!mob.m_6084_())
                return; // isAlive()
            if (mob.m_20159_())
                return; // isPassenger()

            // Team management check
            UUID mobId = mob.m_20148_();
            // A team id of zero or less means the mob has no team. The team must also exist and
            // the mob must pass canLearn. Any exception in these checks skips the whole tick.
            int teamId = TeamManager.getTeamId(mobId);
            if (teamId <= 0)
                return;
            if (!TeamManager.teamExists(teamId))
                return;
            if (!TeamParticipationPolicy.canLearn(mob))
                return;
        } catch (Throwable ignored) {
            return; // Paranoid catch - something was invalid
        }

        // The interval must be positive, because a zero would make the modulo below throw outside
        // any try. Example: with an interval of 4, only ticks where the mob's counter is 0, 4, 8
        // and so on continue.
        int interval = safeInt(() -> Integer.valueOf(
                TeamConfig.COMMON.tacticalCortexTickInterval.get()), 1);
        if (mob.f_19797_ % interval != 0) {
            return;
        }

        // Create memory
        UUID id = mob.m_20148_();
        // The context is created only after every gate has passed. Until then,
        // accumulateDamageDealt and accumulateEvasionReward find no context and do nothing.
        CortexContext ctx = MEMORY.computeIfAbsent(id, k -> new CortexContext());

        // Sense
        CortexSensors.State state = CortexSensors.sense(mob);
        CloseCombatObservation closeObservation = CortexSensors.senseCloseCombatObservation(mob, state);
        boolean inArena = TrainingIsolation.getArenaId(mob) != null;

        // Applied before choosing, so weights learned from a finished reward already affect this
        // pass's WarRoom and TerrainQTable queries.
        applyPendingReward(mob, ctx, inArena);

        // Close combat is handled by the coordinator instead of exploration.
        if (CLOSE_COMBAT_COORDINATOR.shouldActivate(isRangedState(state), closeObservation)) {
            // The early return leaves the context untouched and queues no reward. The next
            // learning pass therefore measures its transition from the last state recorded before
            // close combat began.
            CLOSE_COMBAT_COORDINATOR.tick(mob, closeObservation);
            return;
        }

        // Exploration rate (arena uses its own training epsilon)
        double eps = inArena ? TrainingArenaManager.getTrainingEpsilon() : currentEpsilon;
        try {
            // A frozen training config forces pure exploitation, even inside an arena.
            if (safeTrainingFrozen()) {
                eps = 0.0;
            }
        } catch (Throwable ignored) {
            // If config isn't loaded yet, treat training as not frozen.
        }
        // Example: with eps 0.2, about one arena pass in five picks both actions at random.
        boolean isRandom = inArena && (Math.random() < eps);

        // Use WarRoom for tactical decisions (STRAFE_LEFT/RIGHT, BACKPEDAL,
        // HOLD_POSITION, etc.)
        CortexAction action;
        if (isRandom) {
            // Random passes pick uniformly from the enabled cortex actions and also pick a random
            // terrain action. wasLastRandom records that both choices were exploratory.
            action = randomEnabledAction();
        } else {
            action = WarRoom.getBestAction(state);
        }

        // Picks uniformly over all TerrainAction constants.
        TerrainAction terrainAction = isRandom
            ? TerrainAction.values()[(int) (Math.random() * TerrainAction.values().length)]
            : TerrainQTable.getBestAction(state, mob);

        // Order matters here. The merge may yield RETREAT_TO_SAFETY, which the mask may lower to
        // HOLD_POSITION. Anything still disabled then becomes NONE.
        CortexAction mergedAction = mergeWithTerrainAction(action, terrainAction, state);
        mergedAction = maskUnsafeAutonomousRetreat(mergedAction, state);
        // Disabled directives fall back to NONE.
        if (!isActionEnabled(mergedAction)) {
            mergedAction = CortexAction.NONE;
        }
        // Vaulting overrides every other choice whenever it is off cooldown and shouldVault holds.
        // It comes after the enabled check because VAULT is always enabled.
        if (mergedAction != CortexAction.VAULT && !isVaultOnCooldown(mob) && shouldVault(mob)) {
            mergedAction = CortexAction.VAULT;
        }

        // Team discipline: directive macros can move the whole fireteam, so only the
        // leader may choose them; other members hold position instead.
        boolean isLeader = TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER;
        // Non-leaders turn any directive into HOLD_POSITION, including a RUSH that comes from the
        // reload rule in mergeWithTerrainAction.
        CortexAction actualAction = mergedAction;
        CortexAction previousAction = ctx.lastAction;
        if (!isLeader && mergedAction.isDirective()) {
            actualAction = CortexAction.HOLD_POSITION;
        }

        // Execute
        CortexActionExecutor.execute(mob, actualAction, state);

        // This must run before lastState and lastAction are overwritten. It uses them as the start
        // of the transition and uses the state sensed now as its end.
        queueRewardComputation(mob, ctx, state, inArena);

        ctx.currentDecision = actualAction;
        ctx.lastState = state;
        // Only remember an enabled action. When a disabled action is requested, we still execute
        // the enabled fallback for this tick but avoid crediting the disabled action for later.
        ctx.lastAction = isActionEnabled(actualAction) ? actualAction : previousAction;
        // Stored so that the next queued snapshot carries the terrain action for the TerrainQTable
        // update.
        ctx.lastTerrainAction = terrainAction;
        ctx.wasLastRandom = isRandom;

        // Defaults apply when the config is missing or throws: a floor of 0.05 and a decay of
        // 0.9995.
        double minE = safeDouble(() -> Double.valueOf(
                TeamConfig.COMMON.tacticalCortexMinEpsilon.get()), 0.05D);
        double decay = safeDouble(() -> Double.valueOf(
                TeamConfig.COMMON.tacticalCortexEpsilonDecay.get()), 0.9995D);
        double oldEps = currentEpsilon;
        boolean decayed = false;
        // Every cortex pass of every mob multiplies the shared rate. Example: from 1.0 at a decay
        // of 0.9995, it takes about 5990 passes to reach 0.05. The last step may land slightly
        // below the floor.
        if (currentEpsilon > minE) {
            currentEpsilon *= decay;
            decayed = true;
        }

        // This log fires only when the pass falls on a mob counter divisible by 200.
        if (TeamConfig.COMMON.debug.get() && mob.f_19797_ % 200 == 0) {
            ApexCoreMod.LOGGER.debug("[TacticalCortex] Epsilon: {} -> {} (min={}, decay={}, mob={})", new Object[] {
                    String.format("%.4f", Double.valueOf(oldEps)),
                    String.format("%.4f", Double.valueOf(currentEpsilon)),
                    String.format("%.2f", Double.valueOf(minE)),
                    String.format("%.4f", Double.valueOf(decay)),
                    mob.m_7755_().getString()
            });
        }

        if (TeamConfig.COMMON.debug.get() && oldEps > minE && !decayed) {
            ApexCoreMod.LOGGER.debug(
                    "[TacticalCortex] Epsilon did not decay for {} (current={}, min={}, interval={}, inArena={})",
                    new Object[] {
                        mob.m_7755_().getString(),
                        String.format("%.6f", Double.valueOf(oldEps)),
                        String.format("%.6f", Double.valueOf(minE)),
                        Integer.valueOf(interval),
                        Boolean.valueOf(TrainingIsolation.getArenaId(mob) != null)
                });
            return;
        }

        if (TeamConfig.COMMON.debug.get()
                && decayed && (currentEpsilon == oldEps || currentEpsilon < 0.0)) {
            ApexCoreMod.LOGGER.debug("[TacticalCortex] Epsilon edge case for {} (old={}, new={}, min={}, decay={})", new Object[] {
                    mob.m_7755_().getString(),
                    String.format("%.6f", Double.valueOf(oldEps)),
                    String.format("%.6f", Double.valueOf(currentEpsilon)),
                    String.format("%.6f", Double.valueOf(minE)),
                    String.format("%.6f", Double.valueOf(decay))
            });
        }
    }

    /**
     * Does nothing while no snapshot is pending or its future is still running. The pending reward
     * is applied at most once.
     */
    private static void applyPendingReward(Mob mob, CortexContext ctx, boolean inArena) {
        if (ctx == null || ctx.pendingRewardFuture == null || ctx.pendingRewardSnapshot == null) {
            return;
        }
        if (!ctx.pendingRewardFuture.isDone()) {
            return;
        }
        Double rewardValue;
        try {
            // On a future that completed exceptionally, getNow throws. The catch turns that into
            // null, and the snapshot is then dropped unlearned.
            rewardValue = ctx.pendingRewardFuture.getNow(null);
        } catch (Throwable ignored) {
            rewardValue = null;
        }
        if (rewardValue == null) {
            ctx.pendingRewardFuture = null;
            ctx.pendingRewardSnapshot = null;
            return;
        }

        // The pending pair is cleared before any update runs, so an update that throws cannot
        // cause the same reward to be applied twice.
        CortexRewardCalculator.RewardSnapshot snapshot = ctx.pendingRewardSnapshot;
        ctx.pendingRewardFuture = null;
        ctx.pendingRewardSnapshot = null;

        CortexSensors.State oldState = snapshot.oldState();
        CortexSensors.State newState = snapshot.newState();
        CortexAction action = snapshot.action();
        // An action whose directive was disabled after the snapshot was queued gets no credit.
        if (oldState == null || newState == null || action == null || !isActionEnabled(action)) {
            return;
        }

        double reward = rewardValue.doubleValue();
        // The transition is marked terminal if the mob fails the liveness check now, when the
        // reward is applied.
        boolean isTerminal = !mob.m_6084_();
        // One reward value feeds WarRoom, TerrainQTable, the shared decision record and the async
        // logger.
        WarRoom.updateWeights(oldState, action, reward, newState, isTerminal);
        TerrainQTable.update(oldState, snapshot.terrainAction(), reward, newState);
        CortexSharedState.recordDecision(
                mob,
                oldState,
                action,
                reward,
                snapshot.wasRandom(),
                inArena);
        CortexLogger.logAsync(mob, oldState, action, reward);
    }

    private static void queueRewardComputation(Mob mob, CortexContext ctx, CortexSensors.State currentState,
            boolean inArena) {
        if (ctx == null || mob == null || currentState == null) {
            return;
        }
        CortexSensors.State oldState = ctx.lastState;
        CortexAction previousAction = ctx.lastAction;
        TerrainAction previousTerrainAction = ctx.lastTerrainAction;
        // With no learnable previous action, the accumulated damage and evasion bonuses are thrown
        // away instead of being carried forward.
        if (oldState == null || previousAction == null || previousAction == CortexAction.NONE
                || !isActionEnabled(previousAction)) {
            ctx.pendingDamageDealt = 0.0;
            ctx.pendingEvasionReward = 0.0;
            return;
        }

        // While an earlier computation is still running, this pass learns nothing. The pending
        // bonuses are left in place, so they join the next snapshot.
        if (ctx.pendingRewardFuture != null && !ctx.pendingRewardFuture.isDone()) {
            return;
        }

        // Copies keep the snapshot fixed while the reward is computed elsewhere and while later
        // passes sense new states.
        CortexSensors.State oldSnapshot = copyState(oldState);
        CortexSensors.State newSnapshot = copyState(currentState);
        // Example: 8 accumulated damage at the default weight of 0.5 gives a damageBonus of 4.0. A
        // null config value unboxes with an exception inside safeGet and falls back to 0.5.
        double damageBonus = ctx.pendingDamageDealt
                * safeGet(() -> TeamConfig.COMMON.cortexRewardDamageDealt.get(), 0.5);
        double evasionBonus = ctx.pendingEvasionReward;
        ctx.pendingDamageDealt = 0.0;
        ctx.pendingEvasionReward = 0.0;

        // The scenario id stays null when the lookup throws.
        String scenarioId = null;
        try {
            scenarioId = TrainingArenaManager.getScenarioIdForEntity(mob);
        } catch (Throwable ignored) {
        }

        CortexRewardCalculator.RewardSnapshot snapshot = new CortexRewardCalculator.RewardSnapshot(
                oldSnapshot,
                newSnapshot,
                previousAction,
                previousTerrainAction,
                damageBonus,
                evasionBonus,
                false,
                ctx.wasLastRandom,
                scenarioId);
        // The snapshot is stored next to its future, because applyPendingReward needs both to
        // learn.
        ctx.pendingRewardSnapshot = snapshot;
        // The task is submitted under a name built from the mob's UUID.
        ctx.pendingRewardFuture = PerfExecutor.submit(
                "cortex-reward-" + mob.m_20148_(),
                () -> CortexRewardCalculator.calculate(snapshot));
    }

    /**
     * Only the listed fields are copied. Any State field left out keeps its default in snapshots.
     * The raycast array is cloned, and every other field is assigned directly.
     */
    private static CortexSensors.State copyState(CortexSensors.State state) {
        if (state == null) {
            return null;
        }
        CortexSensors.State copy = new CortexSensors.State();
        copy.healthPercent = state.healthPercent;
        copy.shieldPercent = state.shieldPercent;
        copy.hasAmmo = state.hasAmmo;
        copy.enemyDistance = state.enemyDistance;
        copy.enemyLookingAtMe = state.enemyLookingAtMe;
        copy.enemyShielded = state.enemyShielded;
        copy.enemyReloading = state.enemyReloading;
        copy.isTouchingWater = state.isTouchingWater;
        copy.isNearBorder = state.isNearBorder;
        copy.hasHighGround = state.hasHighGround;
        copy.isAllyDownedNearby = state.isAllyDownedNearby;
        copy.isOutnumbered = state.isOutnumbered;
        copy.hasSuspectedEnemyMemory = state.hasSuspectedEnemyMemory;
        copy.hasRememberedCover = state.hasRememberedCover;
        copy.hasThirdPartyOpportunity = state.hasThirdPartyOpportunity;
        copy.weaponType = state.weaponType;
        copy.optimalRangeMin = state.optimalRangeMin;
        copy.optimalRangeMax = state.optimalRangeMax;
        copy.downedAllyDistance = state.downedAllyDistance;
        copy.downedAllyId = state.downedAllyId;
        copy.isChasingScent = state.isChasingScent;
        copy.enclosureLevel = state.enclosureLevel;
        copy.strategicPositionType = state.strategicPositionType;
        copy.coverDirections = state.coverDirections;
        copy.enclosedSides = state.enclosedSides;
        copy.hasCeiling = state.hasCeiling;
        copy.nearestCoverDistance = state.nearestCoverDistance;
        copy.isInSniperPosition = state.isInSniperPosition;
        copy.raycastDistances = state.raycastDistances == null ? null : state.raycastDistances.clone();
        copy.isInCorridor = state.isInCorridor;
        copy.raycastCorridorThreshold = state.raycastCorridorThreshold;
        return copy;
    }

    /**
     * Returns the most recent action the cortex chose for this mob.
     */
    public static CortexAction getCurrentDecision(Mob mob) {
        // Mobs that may not learn, and mobs with no context yet, report NONE.
        if (!TeamParticipationPolicy.canLearn(mob)) {
            return CortexAction.NONE;
        }
        CortexContext ctx = MEMORY.get(mob.m_20148_());
        return ctx != null ? ctx.currentDecision : CortexAction.NONE;
    }

    /**
     * Check if mob should execute vault (obstacle ahead or stuck).
     * Requires the vault ability config flag to be enabled.
     */
    private static boolean shouldVault(Mob mob) {
        // The config flag and the mob's m_20096_ check must both pass. Any obstacle type ahead
        // other than NONE triggers a vault, and failing that, being stuck does.
        if (!safeEnableVaultAbility())
            return false;
        if (!mob.m_20096_())
            return false;

        ObstacleDetector.ObstacleType obstacle = ObstacleDetector.checkAhead(mob);
        if (obstacle != ObstacleDetector.ObstacleType.NONE) {
            return true;
        }

        return StuckDetector.isStuck(mob);
    }

    /**
     * Draws up to twice as many times as there are constants, with replacement, so NONE can be
     * drawn as well. It returns NONE if every draw was disabled.
     */
    private static CortexAction randomEnabledAction() {
        CortexAction[] actions = CortexAction.values();
        for (int i = 0; i < actions.length * 2; i++) {
            CortexAction action = actions[(int) (Math.random() * actions.length)];
            if (isActionEnabled(action)) return action;
        }
        return CortexAction.NONE;
    }

    /**
     * Holds the time of each mob's last vault. Only recordVault writes it, and forget does not
     * clear it.
     */
    private static final Map<UUID, Long> VAULT_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * A mob with no entry counts as having vaulted at time 0. Example: now 1000, last vault 980
     * and a cooldown of 40 give 20 < 40, so the vault is still cooling down.
     */
    private static boolean isVaultOnCooldown(Mob mob) {
        long now = mob.m_9236_().m_46467_();
        long lastVault = VAULT_COOLDOWNS.getOrDefault(mob.m_20148_(), 0L);
        int cooldown = safeInt(() -> Integer.valueOf(
                TeamConfig.COMMON.vaultCooldownTicks.get()), 40);
        return (now - lastVault) < cooldown;
    }

    /**
     * Records the level's current time value as the last vault, which isVaultOnCooldown reads. A
     * mob without a level is skipped.
     */
    public static void recordVault(Mob mob) {
        if (mob != null && mob.m_9236_() != null) {
            VAULT_COOLDOWNS.put(mob.m_20148_(), mob.m_9236_().m_46467_());
        }
    }

    /**
     * Merge the tactical action (from WarRoom) with the terrain action (from
     * TerrainQTable).
     * Terrain actions can override tactical actions for positioning decisions.
     */
    private static CortexAction mergeWithTerrainAction(CortexAction tactical, TerrainAction terrain,
                                                       CortexSensors.State state) {
        // === SURVIVAL OVERRIDE: health <30% and terrain says retreat to cover ->
        // let the cover commitment policy decide between cover, holding and retreat ===
        if (state.healthPercent < 0.3
                && terrain == TerrainAction.RETREAT_TO_COVER) {
            // Travel time assumes 0.2 blocks per tick. Example: cover 3.0 blocks away gives
            // ceil(15.0) = 15 ticks. An infinite or NaN distance gives Integer.MAX_VALUE.
            double coverDistance = state.nearestCoverDistance;
            int travelTicks = Double.isFinite(coverDistance)
                    ? (int) Math.ceil(Math.max(0.0D, coverDistance) / 0.2D)
                    : Integer.MAX_VALUE;
            // The facts are built from the sensed state: the border flag,
            // outnumbered-without-ammo, whether an enemy distance was sensed (non-negative), ammo,
            // whether a finite cover distance exists, the distance and its travel ticks, plus
            // fixed constants.
            CoverCommitmentPolicy.Decision decision = CoverCommitmentPolicy.decide(
                    new CoverCommitmentPolicy.Facts(
                            false,
                            state.isNearBorder,
                            state.isOutnumbered && !state.hasAmmo,
                            state.enemyDistance >= 0.0D,
                            state.hasAmmo,
                            Double.isFinite(coverDistance),
                            true,
                            coverDistance,
                            travelTicks,
                            false));
            // The switch covers all three decisions. An EMERGENCY_RETREAT still goes through
            // maskUnsafeAutonomousRetreat in tick.
            return switch (decision) {
                case TAKE_COVER -> CortexAction.BACKPEDAL;
                case HOLD_AND_FIGHT -> CortexAction.HOLD_POSITION;
                case EMERGENCY_RETREAT -> CortexAction.RETREAT_TO_SAFETY;
            };
        }

        // === BELIEF-DRIVEN OPPORTUNITY: enemy is reloading and we are healthy ->
        // RUSH or CLOSE_RANGE ===
        if (state.enemyReloading && state.healthPercent > 0.4) {
            // The rules are checked in order and the first match wins. Example: at 0.5 health with
            // the enemy reloading, STRAFE_LEFT becomes RUSH, and a non-leader then holds position.
            if (tactical == CortexAction.STRAFE_LEFT || tactical == CortexAction.STRAFE_RIGHT
                    || tactical == CortexAction.HOLD_POSITION || tactical == CortexAction.BACKPEDAL
                    || tactical == CortexAction.NONE) {
                return CortexAction.RUSH;
            }
            // Range-keeping choices are pulled in to close range instead of rushing.
            if (tactical == CortexAction.LONG_RANGE || tactical == CortexAction.MEDIUM_RANGE) {
                return CortexAction.CLOSE_RANGE;
            }
        }

        // === POSITION-AWARE: In sniper nest with ammo -> prefer HOLD_POSITION (snipe
        // from best spot) ===
        if (state.strategicPositionType == StrategicPositionType.SNIPER_NEST
                && state.hasAmmo && terrain == TerrainAction.STAY) {
            // Holding applies only when the terrain table also says STAY. A sniper nest without
            // ammo falls through to the later rules.
            return CortexAction.HOLD_POSITION;
        }

        // === FLANKING: Terrain says flank AND tactical says FLANK -> high confidence ===
        if ((terrain == TerrainAction.FLANK_LEFT || terrain == TerrainAction.FLANK_RIGHT)
                && tactical == CortexAction.FLANK) {
            return CortexAction.FLANK;
        }

        // === High ground: keep AGGRESSIVE ===
        if (terrain == TerrainAction.CLAIM_HIGH_GROUND && tactical == CortexAction.AGGRESSIVE) {
            return CortexAction.AGGRESSIVE;
        }

        // Default: trust the tactical action
        return tactical;
    }

    /**
     * A failed config read leaves the cortex on.
     */
    private static boolean safeEnableTacticalCortex() {
        try {
            return TeamConfig.COMMON.enableTacticalCortex.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A failed read counts as not frozen, so exploration still happens.
     */
    private static boolean safeTrainingFrozen() {
        try {
            return TeamConfig.COMMON.trainingFrozen.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A failed read keeps vaulting off.
     */
    private static boolean safeEnableVaultAbility() {
        try {
            return TeamConfig.COMMON.enableVaultAbility.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null value or an exception both produce the fallback.
     */
    private static int safeInt(Supplier<Integer> supplier, int fallback) {
        try {
            Integer value = supplier.get();
            return value != null ? value.intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static double safeDouble(Supplier<Double> supplier, double fallback) {
        try {
            Double value = supplier.get();
            return value != null ? value.doubleValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Null arguments refuse movement. Otherwise StrongpointLeaseManager decides.
     */
    public static boolean allowsMovement(Mob mob, Vec3 target) {
        return mob != null && target != null && StrongpointLeaseManager.allowsMovement(mob, target);
    }

    /**
     * Only RETREAT_TO_SAFETY is changed. It survives near the border, or when health is below 0.30
     * while outnumbered and out of ammo. Example: at 0.25 health, outnumbered but with ammo, it
     * becomes HOLD_POSITION.
     */
    static CortexAction maskUnsafeAutonomousRetreat(CortexAction action, CortexSensors.State state) {
        if (action != CortexAction.RETREAT_TO_SAFETY || state == null) {
            return action;
        }
        boolean teamEmergency = state.isNearBorder
                || (state.healthPercent < 0.30D && state.isOutnumbered && !state.hasAmmo);
        return teamEmergency ? action : CortexAction.HOLD_POSITION;
    }

    /**
     * Clear memory for a given UUID (in case mob unloaded permanently).
     */
    public static void forget(UUID id) {
        // Only the context map is cleared. Vault cooldowns, live lessons and recent contacts are
        // kept.
        MEMORY.remove(id);
    }

    /**
     * Terminal reward for death/win (no next state is available).
     */
    public static void applyTerminalReward(Mob mob, double reward, boolean isKill) {
        // Callers without arena information are treated as being in an arena.
        applyTerminalReward(mob, reward, isKill, true);
    }

    /**
     * The arena terminal record is written before the canLearn check, so it counts even for mobs
     * that may not learn. The learning update uses the last state and action with no next state,
     * and TerrainQTable is not touched.
     */
    public static void applyTerminalReward(Mob mob, double reward, boolean isKill, boolean inArena) {
        if (mob == null) {
            return;
        }
        if (inArena) {
            CortexSharedState.recordTerminalReward(isKill, reward);
        }
        if (!TeamParticipationPolicy.canLearn(mob)) {
            return;
        }
        CortexContext ctx = MEMORY.get(mob.m_20148_());
        if (ctx == null || ctx.lastState == null || ctx.lastAction == null || ctx.lastAction == CortexAction.NONE) {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.debug(
                        "[TacticalCortex] Terminal reward skipped for {} (arena={}, kill={}, reward={}, ctx={}, lastState={}, lastAction={})",
                        new Object[] {
                            mob.m_7755_().getString(),
                            Boolean.valueOf(inArena),
                            Boolean.valueOf(isKill),
                            Double.valueOf(reward),
                            Boolean.valueOf(ctx != null),
                            Boolean.valueOf(ctx != null && ctx.lastState != null),
                            ctx != null ? ctx.lastAction : null
                    });
            }
            return;
        }

        // A kill also resets the damage-since-kill counter through recordCombatKill.
        if (!isActionEnabled(ctx.lastAction)) return;
        WarRoom.updateWeights(ctx.lastState, ctx.lastAction, reward, null, true);
        CortexSharedState.recordDecision(mob, ctx.lastState, ctx.lastAction, reward, false, inArena);
        if (isKill) {
            recordCombatKill(mob);
        }
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.debug(
                    "[TacticalCortex] Terminal reward applied for {} (arena={}, kill={}, reward={}, action={})",
                    new Object[] {
                        mob.m_7755_().getString(),
                        Boolean.valueOf(inArena),
                        Boolean.valueOf(isKill),
                        Double.valueOf(reward),
                        ctx.lastAction
                });
        }
    }

    /**
     * Works like applyTerminalReward but marks the update as non-terminal. The context is not
     * changed, so the same last action can still receive its queued reward later.
     */
    public static void applyImmediateReward(Mob mob, double reward, boolean inArena) {
        if (mob == null) {
            return;
        }
        if (!TeamParticipationPolicy.canLearn(mob)) {
            return;
        }
        CortexContext ctx = MEMORY.get(mob.m_20148_());
        if (ctx == null || ctx.lastState == null || ctx.lastAction == null || ctx.lastAction == CortexAction.NONE) {
            if (TeamConfig.COMMON.debug.get()) {
                ApexCoreMod.LOGGER.debug(
                        "[TacticalCortex] Immediate reward skipped for {} (arena={}, reward={}, ctx={}, lastState={}, lastAction={})",
                        new Object[] {
                            mob.m_7755_().getString(),
                            Boolean.valueOf(inArena),
                            Double.valueOf(reward),
                            Boolean.valueOf(ctx != null),
                            Boolean.valueOf(ctx != null && ctx.lastState != null),
                            ctx != null ? ctx.lastAction : null
                    });
            }
            return;
        }

        if (!isActionEnabled(ctx.lastAction)) return;
        WarRoom.updateWeights(ctx.lastState, ctx.lastAction, reward, null, false);
        CortexSharedState.recordDecision(mob, ctx.lastState, ctx.lastAction, reward, false, inArena);
        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.debug(
                    "[TacticalCortex] Immediate reward applied for {} (arena={}, reward={}, action={})",
                    new Object[] {
                        mob.m_7755_().getString(),
                        Boolean.valueOf(inArena),
                        Double.valueOf(reward),
                        ctx.lastAction
                });
        }
    }

    /**
     * Ignored for mobs that may not learn and for victims without a usable level. Each call
     * atomically replaces the attacker's lesson, then refreshes its recent contact.
     */
    public static void recordLiveCombatHit(Mob attacker, LivingEntity victim, double damage, long now) {
        if (attacker == null || victim == null) {
            return;
        }
        if (!TeamParticipationPolicy.canLearn(attacker)) {
            return;
        }
        if (victim.m_9236_() == null || victim.m_9236_().m_5776_()) {
            return;
        }

        UUID attackerId = attacker.m_20148_();
        UUID victimId = victim.m_20148_();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> levelKey = victim.m_9236_().m_46472_();
        // Example: a victim at 15 health taking 6 damage is recorded with 9 remaining, and
        // maxHealth is never below 1.
        double remainingHealth = Math.max(0.0D, (double) victim.m_21223_() - damage);
        double maxHealth = Math.max(1.0D, (double) victim.m_21233_());
        double distance = safeDistance(attacker, victim);
        boolean targetLocked = isTargetLocked(attacker, victim);
        LiveCombatLesson current = LIVE_COMBAT_LESSONS.compute(attackerId, (id, existing) -> {
            // A switch to a new victim while the old lesson is still inside its timeout ends the
            // old lesson as a failed kill. An older lesson is replaced without any reward.
            if (existing != null && !existing.victimId().equals(victimId)
                    && (now - existing.lastEngagementTick()) <= computeLiveCombatTimeoutTicks(existing)) {
                finalizeLiveCombatLesson(attacker, existing, false, "target_switched", victim.m_9236_().m_7654_(), now);
            }
            // Each hit starts a fresh lesson. Both engagement ticks are set to now, and the damage
            // field adds this hit to earlier damage against the same victim. Example: remaining
            // health of 15 and a 6 damage hit gives remainingHealth 9. A 20 damage hit gives 0,
            // never a negative value.
            double totalDamage = damage;
            if (existing != null && existing.victimId().equals(victimId)) {
                totalDamage += existing.totalDamage();
            }
            return new LiveCombatLesson(
                    attackerId,
                    victimId,
                    levelKey,
                    remainingHealth,
                    maxHealth,
                    now,
                    now,
                    victim.m_20182_().f_82479_,
                    victim.m_20182_().f_82480_,
                    victim.m_20182_().f_82481_,
                    distance,
                    targetLocked,
                    totalDamage,
                    victim.m_7755_().getString());
        });
        // The contact takes the lesson's running damage total, so it matches the lesson just
        // stored.
        RECENT_COMBAT_CONTACTS.put(attackerId, new RecentCombatContact(
                attackerId,
                victimId,
                levelKey,
                remainingHealth,
                maxHealth,
                now,
                victim.m_20182_().f_82479_,
                victim.m_20182_().f_82480_,
                victim.m_20182_().f_82481_,
                distance,
                targetLocked,
                current.totalDamage(),
                victim.m_7755_().getString()));
    }

    /**
     * A kill with no open lesson for the attacker gives no live-combat reward.
     */
    public static void recordLiveCombatKill(Mob attacker, LivingEntity victim, long now) {
        if (attacker == null || victim == null) {
            return;
        }
        LiveCombatLesson lesson = LIVE_COMBAT_LESSONS.remove(attacker.m_20148_());
        if (lesson == null) {
            return;
        }
        finalizeLiveCombatLesson(attacker, lesson, true, "kill", victim.m_9236_() == null ? null : victim.m_9236_().m_7654_(), now);
    }

    /**
     * Iterates over copies of the entry sets, so entries can be removed or replaced during the
     * loop. Expired lessons end as failed kills, then stale contacts are pruned.
     */
    public static void tickLiveCombatLessons(MinecraftServer server, long now) {
        if (server == null) {
            return;
        }

        for (Map.Entry<UUID, LiveCombatLesson> entry : new ArrayList<>(LIVE_COMBAT_LESSONS.entrySet())) {
            LiveCombatLesson lesson = entry.getValue();
            if (lesson == null) {
                continue;
            }

            Mob attacker = null;
            LivingEntity victim = null;
            // If the level or either entity cannot be found, the lesson keeps its last observed
            // distance and counts as unlocked.
            ServerLevel level = server.m_129880_(lesson.levelKey());
            if (level != null) {
                Entity attackerEntity = level.m_8791_(lesson.attackerId());
                if (attackerEntity instanceof Mob mob) {
                    attacker = mob;
                }
                Entity victimEntity = level.m_8791_(lesson.victimId());
                if (victimEntity instanceof LivingEntity living) {
                    victim = living;
                }
            }

            boolean targetLocked = attacker != null && victim != null && isTargetLocked(attacker, victim);
            double distance = (victim != null && attacker != null)
                    ? safeDistance(attacker, victim) : lesson.lastObservedDistance();
            long timeoutTicks = computeLiveCombatTimeoutTicks(lesson, distance, targetLocked);

            // A locked target refreshes distance and health but keeps the engagement tick, so the
            // lock lengthens the timeout without renewing it. Example: a hit at tick 1000 at
            // distance 20 while locked gives 80 + 50 + 120 = 250, so the lesson expires at tick
            // 1250 unless another hit lands.
            if (targetLocked && attacker != null && victim != null) {
                LiveCombatLesson refreshed = lesson.withObservation(
                        now,
                        distance,
                        true,
                        Math.max(0.0D, (double) victim.m_21223_()),
                        Math.max(1.0D, (double) victim.m_21233_()));
                LIVE_COMBAT_LESSONS.put(entry.getKey(), refreshed);
                lesson = refreshed;
            }

            if ((now - lesson.lastEngagementTick()) < timeoutTicks) {
                continue;
            }

            // A null here means a kill or a new hit removed or replaced the lesson first, so
            // nothing is finalized twice.
            LiveCombatLesson removed = LIVE_COMBAT_LESSONS.remove(entry.getKey());
            if (removed == null) {
                continue;
            }
            // An unloaded attacker is null, and finalizeLiveCombatLesson then gives no reward.
            finalizeLiveCombatLesson(attacker, removed, false, "combat_timeout", server, now);
        }

        for (Map.Entry<UUID, RecentCombatContact> entry : new ArrayList<>(RECENT_COMBAT_CONTACTS.entrySet())) {
            RecentCombatContact contact = entry.getValue();
            if (contact == null) {
                continue;
            }
            // The two-argument remove keeps a contact that another thread replaced after the copy
            // was taken.
            if ((now - contact.lastObservedTick()) > LIVE_COMBAT_RECENT_MEMORY_TICKS) {
                RECENT_COMBAT_CONTACTS.remove(entry.getKey(), contact);
            }
        }
    }

    /**
     * Penalizes REVIVE_ALLY on the last sensed state, or on a freshly sensed one if the mob has
     * none yet. Client-side mobs, mobs that may not learn, and a disabled cortex are skipped.
     */
    public static void recordReviveBaitFailure(Mob mob, double damageAmount) {
        if (mob == null || mob.m_9236_() == null || mob.m_9236_().f_46443_) {
            return;
        }
        if (!TeamParticipationPolicy.canLearn(mob)) {
            return;
        }
        try {
            if (!safeEnableTacticalCortex()) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        CortexContext ctx = MEMORY.computeIfAbsent(mob.m_20148_(), k -> new CortexContext());
        CortexSensors.State state = ctx.lastState;
        if (state == null) {
            try {
                state = CortexSensors.sense(mob);
            } catch (Throwable ignored) {
                state = null;
            }
        }

        if (state == null) {
            return;
        }

        double falsePenalty = safeGet(() -> TeamConfig.COMMON.cortexPenaltyReviveFalse.get(), -5.0D);
        double healthPenalty = safeGet(() -> TeamConfig.COMMON.cortexPenaltyHealthLostMult.get(), 100.0D);

        // A maximum health of 20 is used only if reading the real value throws.
        double maxHealth = 20.0D;
        try {
            maxHealth = mob.m_21233_();
        } catch (Throwable ignored) {
        }

        double reward = ReviveRiskPolicy.baitFailureReward(falsePenalty, healthPenalty, damageAmount, maxHealth);
        // REVIVE_ALLY is updated whatever the mob's last action was. The decision is then switched
        // to RETREAT_TO_SAFETY, which getCurrentDecision reports until the next cortex pass
        // overwrites it.
        WarRoom.updateWeights(state, CortexAction.REVIVE_ALLY, reward, null, false);
        CortexSharedState.recordDecision(mob, state, CortexAction.REVIVE_ALLY, reward, false, false);

        // Abandon the revive and fall back to safety.
        ctx.currentDecision = CortexAction.RETREAT_TO_SAFETY;
    }

    /**
     * Record a real combat kill for a mob by resetting the damage it has dealt
     * since its last kill.
     */
    public static void recordCombatKill(Mob mob) {
        if (mob == null) {
            return;
        }
        // A mob that has never run a cortex pass has no counter to reset.
        CortexContext ctx = MEMORY.get(mob.m_20148_());
        if (ctx == null) {
            return;
        }
        ctx.combatDamageSinceKill = 0.0D;
    }

    /**
     * Any named weapon type other than "unknown" counts as ranged, and that tells the close-combat
     * coordinator whether to take over.
     */
    static boolean isRangedState(CortexSensors.State sensed) {
        if (sensed == null) {
            return false;
        }
        return sensed.weaponType != null && !"unknown".equals(sensed.weaponType);
    }

    /**
     * The per-mob state shared between tick, the reward methods and the damage and evasion
     * accumulators.
     */
    private static class CortexContext {
        CortexSensors.State lastState = null;
        /**
         * Starting at NONE means the first pass queues no reward.
         */
        CortexAction lastAction = CortexAction.NONE;
        CortexAction currentDecision = CortexAction.NONE;
        boolean wasLastRandom = false;
        // Accumulated damage dealt since the last reward computation
        double pendingDamageDealt = 0.0;
        // Accumulated evasion reward
        double pendingEvasionReward = 0.0;
        // Total damage dealt to enemies since last kill (for combat metrics)
        double combatDamageSinceKill = 0.0;
        /**
         * Set and cleared together with pendingRewardSnapshot.
         */
        CompletableFuture<Double> pendingRewardFuture = null;
        CortexRewardCalculator.RewardSnapshot pendingRewardSnapshot = null;
        /**
         * Defaults to STAY until a pass has chosen a terrain action.
         */
        TerrainAction lastTerrainAction = TerrainAction.STAY;
    }

    /**
     * A primitive-double getter for safeGet. A boxed config value that is null throws while
     * unboxing and takes the fallback.
     */
    @FunctionalInterface
    private interface ConfigGetter {
        double get();
    }

    /**
     * Accumulate damage dealt by this mob.
     * Damage is later converted to reward bonus during tick().
     */
    public static void accumulateDamageDealt(UUID mobId, double damage) {
        // Damage counts only once the mob has a context. pendingDamageDealt is emptied at the next
        // reward queue, while combatDamageSinceKill keeps growing until recordCombatKill.
        CortexContext ctx = MEMORY.get(mobId);
        if (ctx != null) {
            ctx.pendingDamageDealt += damage;
            ctx.combatDamageSinceKill += damage;
        }
    }

    /**
     * Accumulate evasion reward, added as a bonus to the next reward computation.
     */
    public static void accumulateEvasionReward(UUID mobId, double reward) {
        // Example: 4.0 pending plus 3.0 is capped to 5.0. Negative rewards are added without a
        // floor.
        CortexContext ctx = MEMORY.get(mobId);
        if (ctx != null) {
            ctx.pendingEvasionReward += reward;
            // Cap accumulation to prevent one action from dominating
            if (ctx.pendingEvasionReward > 5.0) {
                ctx.pendingEvasionReward = 5.0;
            }
        }
    }

    /**
     * Does nothing without an attacker. A live victim's current health replaces the last observed
     * value. A victim that is dead or not found keeps the recorded health.
     */
    private static void finalizeLiveCombatLesson(
            Mob attacker,
            LiveCombatLesson lesson,
            boolean kill,
            String reason,
            MinecraftServer server,
            long nowTick) {
        if (attacker == null || lesson == null) {
            return;
        }

        double remainingHealth = lesson.lastObservedRemainingHealth();
        double maxHealth = Math.max(1.0D, lesson.victimMaxHealth());
        if (server != null) {
            try {
                ServerLevel level = server.m_129880_(lesson.levelKey());
                if (level != null) {
                    Entity entity = level.m_8791_(lesson.victimId());
                    if (entity instanceof LivingEntity living && living.m_6084_()) {
                        remainingHealth = Math.max(0.0D, living.m_21223_());
                        maxHealth = Math.max(1.0D, living.m_21233_());
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Example: a failed kill with 9 health left and a penalty of 0.5 per health point gives
        // -4.5. A kill gives the configured kill reward.
        double reward = kill
                ? TeamConfig.COMMON.realWorldKillReward.get()
                : (-remainingHealth * TeamConfig.COMMON.realWorldFailedKillPenaltyPerRemainingHealth.get());
        // A zero reward, such as a failed lesson whose victim shows 0 health, skips learning.
        if (reward != 0.0D) {
            applyTerminalReward(attacker, reward, kill, false);
        }
        // After a failed kill the victim stays a recent opponent for
        // LIVE_COMBAT_RECENT_MEMORY_TICKS from nowTick. A kill forgets the contact.
        if (!kill) {
            RECENT_COMBAT_CONTACTS.put(attacker.m_20148_(), new RecentCombatContact(
                    lesson.attackerId(),
                    lesson.victimId(),
                    lesson.levelKey(),
                    remainingHealth,
                    maxHealth,
                    nowTick,
                    lesson.lastKnownX(),
                    lesson.lastKnownY(),
                    lesson.lastKnownZ(),
                    lesson.lastObservedDistance(),
                    lesson.targetLocked(),
                    lesson.totalDamage(),
                    lesson.victimName()));
        } else {
            RECENT_COMBAT_CONTACTS.remove(attacker.m_20148_());
        }

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info(
                    "[TacticalCortex] Live combat {}: attacker={}, victim={}, remainingHealth={}/{} damage={}, reward={}, reason={}",
                    kill ? "kill" : "failed_kill",
                    attacker.m_7755_().getString(),
                    lesson.victimName(),
                    String.format("%.1f", remainingHealth),
                    String.format("%.1f", maxHealth),
                    String.format("%.1f", lesson.totalDamage()),
                    String.format("%.2f", reward),
                    reason);
        }
    }

    /**
     * One open engagement between an attacker and a victim. Hits set both ticks and the position,
     * and withObservation changes only distance, lock and health.
     */
    private record LiveCombatLesson(
            UUID attackerId,
            UUID victimId,
            ResourceKey<Level> levelKey,
            double lastObservedRemainingHealth,
            double victimMaxHealth,
            long lastDamageTick,
            long lastEngagementTick,
            double lastKnownX,
            double lastKnownY,
            double lastKnownZ,
            double lastObservedDistance,
            boolean targetLocked,
            double totalDamage,
            String victimName) {

        // Updates the observed distance, lock and health; engagement ticks are kept.
        LiveCombatLesson withObservation(long now, double distance, boolean locked, double remainingHealth,
                double maxHealth) {
            return new LiveCombatLesson(
                    attackerId,
                    victimId,
                    levelKey,
                    remainingHealth,
                    maxHealth,
                    lastDamageTick,
                    lastEngagementTick,
                    lastKnownX,
                    lastKnownY,
                    lastKnownZ,
                    distance,
                    locked,
                    totalDamage,
                    victimName);
        }
    }

    /**
     * A snapshot of an attacker's latest engagement, kept so that recent-opponent checks outlive
     * the lesson.
     */
    private record RecentCombatContact(
            UUID attackerId,
            UUID victimId,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> levelKey,
            double lastObservedRemainingHealth,
            double victimMaxHealth,
            long lastObservedTick,
            double lastKnownX,
            double lastKnownY,
            double lastKnownZ,
            double lastObservedDistance,
            boolean targetLocked,
            double totalDamage,
            String victimName) {
    }

    /**
     * Uses the distance and lock stored in the lesson, as recordLiveCombatHit does when checking a
     * target switch.
     */
    private static long computeLiveCombatTimeoutTicks(LiveCombatLesson lesson) {
        return computeLiveCombatTimeoutTicks(
                lesson,
                lesson.lastObservedDistance(),
                lesson.targetLocked());
    }

    /**
     * Example: distance 30 while locked gives 80 + 75 + 120 = 275 ticks. Distance 100 caps the
     * bonus at 160. A NaN distance without a lock gives 80.
     */
    private static long computeLiveCombatTimeoutTicks(LiveCombatLesson lesson, double distance, boolean targetLocked) {
        long timeout = LIVE_COMBAT_MIN_TIMEOUT_TICKS;
        if (Double.isFinite(distance) && distance > 0.0D) {
            long distanceBonus = Math.round(Math.min(
                    LIVE_COMBAT_DISTANCE_BONUS_MAX_TICKS,
                    distance * LIVE_COMBAT_DISTANCE_BONUS_PER_BLOCK));
            timeout += distanceBonus;
        }
        if (targetLocked) {
            timeout += LIVE_COMBAT_TARGET_LOCK_BONUS_TICKS;
        }
        return Math.max(LIVE_COMBAT_MIN_TIMEOUT_TICKS, Math.min(LIVE_COMBAT_MAX_TIMEOUT_TICKS, timeout));
    }

    /**
     * Locked means the victim equals the entity returned by the attacker's m_5448_ call. An
     * exception counts as not locked.
     */
    private static boolean isTargetLocked(Mob attacker, LivingEntity victim) {
        if (attacker == null || victim == null) {
            return false;
        }
        try {
            return victim.equals(attacker.m_5448_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only if this victim is the attacker's recorded contact, in the same level, and seen
     * within the last 200 ticks of the given time.
     */
    public static boolean isRecentCombatOpponent(Mob attacker, LivingEntity victim, long now) {
        if (attacker == null || victim == null) {
            return false;
        }
        RecentCombatContact contact = RECENT_COMBAT_CONTACTS.get(attacker.m_20148_());
        if (contact == null) {
            return false;
        }
        if (!victim.m_20148_().equals(contact.victimId())) {
            return false;
        }
        if (victim.m_9236_() == null) {
            return false;
        }
        if (!victim.m_9236_().m_46472_().equals(contact.levelKey())) {
            return false;
        }
        return (now - contact.lastObservedTick()) <= LIVE_COMBAT_RECENT_MEMORY_TICKS;
    }

    /**
     * Checks the contact's age against the attacker's level time value. It does not compare the
     * victim or the level.
     */
    public static boolean hasRecentCombatContact(Mob attacker) {
        if (attacker == null) {
            return false;
        }
        RecentCombatContact contact = RECENT_COMBAT_CONTACTS.get(attacker.m_20148_());
        if (contact == null) {
            return false;
        }
        long now = 0L;
        try {
            now = attacker.m_9236_().m_46467_();
        } catch (Throwable ignored) {
        }
        return (now - contact.lastObservedTick()) <= LIVE_COMBAT_RECENT_MEMORY_TICKS;
    }

    /**
     * A NaN result means no distance, and computeLiveCombatTimeoutTicks then adds no distance
     * bonus.
     */
    private static double safeDistance(LivingEntity first, LivingEntity second) {
        if (first == null || second == null) {
            return Double.NaN;
        }
        try {
            return first.m_20270_(second);
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Any exception from the getter, including unboxing a null, returns the fallback.
     */
    private static double safeGet(ConfigGetter getter, double fallback) {
        try {
            return getter.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
