/*
 * Keeps per-team tactical orders, the latest threat ping, pincer and flank mission data, and a
 * short-lived entity lookup cache in static concurrent maps keyed by team id. Every order setter
 * follows the same path: it refuses a directive disabled in config, stores the order, and records
 * source, tick and issuer through noteOrderChange. That call forwards the change to the squad
 * coordinator, the execution runtime and strongpoint leases, and the setter then drops state that
 * belongs to other orders. reportThreat stores a ping for a team and its allies, merges
 * near-duplicates and messages player leaders, while getLastThreat expires that ping when it is
 * read. Permission helpers decide which teams a leading player may command, and three heuristics
 * suggest onslaught, pincer or ambush.
 */
package com.weldalin.apexcore.orders;

import com.weldalin.apexcore.ai.DetectionUtil;
import com.weldalin.apexcore.ai.EnemyRecoveryAwareness;
import com.weldalin.apexcore.ai.TeamSuppressionGoal;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.team.EnemyPressurePolicy;
import com.weldalin.apexcore.team.EnemyRecoveryInterruptPolicy;
import com.weldalin.apexcore.team.SquadCoordinator;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.execution.HierarchicalExecutionRuntime;
import com.weldalin.apexcore.team.execution.OrderRevision;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Team-wide order state, threat pings and command permissions.
 */
public final class TeamOrders {

    /**
     * Static holder only; no instances are created.
     */
    private TeamOrders() {}

    /**
     * NONE means no active order; getOrder also reports NONE for a stored order whose directive is
     * disabled in config.
     */
    public enum Order {
        NONE,
        RETREAT,
        ONSLAUGHT,
        AMBUSH,
        MARCH,
        SUPPRESSION,
        PINCER
    }

    /**
     * MIDDLE is the side getPincerPlank returns whenever a mob has no recorded assignment.
     */
    public enum PincerPlank {
        LEFT,
        MIDDLE,
        RIGHT
    }

    /**
     * NONE and ABORT count as inactive in isFlankMissionActive and clearPincerUnlessActiveMission.
     * Entering OFFGUARD, SURGE or REJOIN stamps that phase's entry tick in setFlankMission.
     */
    public enum PincerMissionPhase {
        NONE,
        FORM,
        STAGE,
        CONCEALED_TRAVERSE,
        READY,
        OFFGUARD,
        SURGE,
        REJOIN,
        ABORT
    }

    /**
     * Stored by noteOrderChange. PLAYER and COMMANDER revoke strongpoint leases, and STRONGPOINT
     * is what clearFromStrongpoint checks before clearing.
     */
    public enum OrderSource {
        UNKNOWN,
        PLAYER,
        COMMANDER,
        STRONGPOINT
    }

    /**
     * Signals judged fast-track by EnemyRecoveryInterruptPolicy expire at signalExpiresTick in
     * getLastThreat. HEALING_ITEM, SHIELDING_ITEM and ALLY_REVIVE replace the suggestion name in
     * leader messages.
     */
    public enum ThreatSignal {
        NONE,
        LOW_HEALTH,
        HEALTH_RECOVERY,
        HEALING_ITEM,
        SHIELDING_ITEM,
        ALLY_REVIVE
    }

    /**
     * Mutable per-team record whose plain fields are written without locking; only
     * plankAssignments is a concurrent map. The fields form three groups: the candidate focus
     * (reset by clearPincerCandidate), the issued pincer order, and the flank mission driven
     * through setFlankMission.
     */
    public static final class PincerState {
        public UUID candidateFocusUuid;
        public long candidateStartTick;
        public long lastSampleTick;
        public Vec3 candidateAnchorPos;

        /**
         * Only setPincerCooldownUntilTick writes this, clamped to zero or more, and clearPincer
         * leaves it untouched so a cooldown outlives a cleared pincer.
         */
        public long cooldownUntilTick;

        /**
         * Set by the two setPincerOrder methods together with the anchor, confidence, issue tick
         * and base direction below.
         */
        public UUID pincerTargetUuid;
        public Vec3 pincerAnchorPos;
        public double pincerAnchorConfidence;
        public long pincerIssuedTick;
        public Vec3 pincerBaseDir;

        public UUID flankerUuid;
        public Vec3 flankStagingPos;
        public Vec3 flankRoutePos;
        public Vec3 flankFinalPos;
        public PincerMissionPhase flankPhase = PincerMissionPhase.NONE;
        /**
         * Zero means no generation. A positive value is compared in setFlankMission to recognise
         * the same mission and in isFlankMissionActive to reject a stale one.
         */
        public long flankGeneration;
        /**
         * Zero means the mission never expires; once a positive value is passed, setFlankMission
         * forces ABORT and isFlankMissionActive reports false.
         */
        public long flankExpiryTick;
        /**
         * Entry ticks of OFFGUARD, SURGE and REJOIN; each is stamped once on first entry and kept
         * while the mission moves on.
         */
        public long flankOffguardTick;
        public long flankSurgeTick;
        public long flankRejoinTick;
        public String flankAbortReason;

        /**
         * Maps each mob's UUID to its side; cleared whenever a new pincer order is issued or the
         * pincer is cleared.
         */
        public final Map<UUID, PincerPlank> plankAssignments = new ConcurrentHashMap<>();
    }

    /**
     * Immutable snapshot of one ping; updates always replace the whole object in LAST_THREAT,
     * which is what lets two-argument remove detect a newer ping.
     */
    public static final class ThreatInfo {
        public final Vec3 pos;
        public final String name;
        public final long time;
        public final UUID entityUuid;
        public final Order suggestion;
        public final ThreatSignal signal;
        public final long signalExpiresTick;
        /**
         * The shorter constructors pass -1 here, so -1 marks a ping without a resource
         * observation.
         */
        public final int observedResourceCount;

        /**
         * Defaults to no suggestion, no signal, expiry tick 0 and resource count -1.
         */
        public ThreatInfo(Vec3 pos, String name, long time, UUID entityUuid) {
            this(pos, name, time, entityUuid, Order.NONE, ThreatSignal.NONE, 0L, -1);
        }

        public ThreatInfo(Vec3 pos, String name, long time, UUID entityUuid, Order suggestion) {
            this(pos, name, time, entityUuid, suggestion, ThreatSignal.NONE, 0L, -1);
        }

        public ThreatInfo(Vec3 pos, String name, long time, UUID entityUuid, Order suggestion, ThreatSignal signal, long signalExpiresTick, int observedResourceCount) {
            this.pos = pos;
            this.name = name;
            this.time = time;
            this.entityUuid = entityUuid;
            // Null suggestion or signal is normalised to NONE so later switches and comparisons
            // never see null from this constructor.
            this.suggestion = suggestion != null ? suggestion : Order.NONE;
            this.signal = signal != null ? signal : ThreatSignal.NONE;
            this.signalExpiresTick = signalExpiresTick;
            this.observedResourceCount = observedResourceCount;
        }
    }

    // Current order per team (thread-safe).
    private static final Map<Integer, Order> CURRENT = new ConcurrentHashMap<>();

    // Last threat ping per team (thread-safe).
    private static final Map<Integer, ThreatInfo> LAST_THREAT = new ConcurrentHashMap<>();

    // Optional retreat target per team (thread-safe).
    private static final Map<Integer, UUID> RETREAT_TARGET = new ConcurrentHashMap<>();

    // Optional march commander per team (UUID). Null means no specific commander.
    private static final Map<Integer, UUID> MARCH_COMMANDER = new ConcurrentHashMap<>();

    // Order source and timing metadata (thread-safe).
    private static final Map<Integer, OrderSource> LAST_ORDER_SOURCE = new ConcurrentHashMap<>();
    /**
     * Tick of the latest order change per team; read back as 0 when the team never received one.
     */
    private static final Map<Integer, Long> LAST_ORDER_TICK = new ConcurrentHashMap<>();
    private static final Map<Integer, UUID> LAST_ORDER_ISSUER = new ConcurrentHashMap<>();
    /**
     * Receives an OrderRevision on every order change and answers getOrderRevision; cleared as a
     * whole or per team by the clear methods.
     */
    private static final HierarchicalExecutionRuntime EXECUTION_RUNTIME = new HierarchicalExecutionRuntime();

    // Pincer/flank state per team (thread-safe).
    private static final Map<Integer, PincerState> PINCER = new ConcurrentHashMap<>();

    // Cache for entity lookups with dimension support (performance optimization).
    private static final class EntityCacheEntry {
        /**
         * Weak, so the cache alone never keeps an entity in memory.
         */
        private WeakReference<LivingEntity> ref;
        private ResourceKey<Level> dimension;
        /**
         * Server tick at which ref was last confirmed; the cached reference is only reused within
         * that same tick.
         */
        private long lastTick;
    }

    /**
     * Keyed by entity UUID; entries are refreshed in place and only dropped by clearAll.
     */
    private static final Map<UUID, EntityCacheEntry> ENTITY_CACHE = new ConcurrentHashMap<>();

    // Throttle allied player messages (thread-safe).
    private static final Map<UUID, Long> LAST_ALLIED_THREAT_MESSAGE_TICK = new ConcurrentHashMap<>();
    /**
     * Last entity each allied player was told about, letting a new target bypass the message
     * throttle.
     */
    private static final Map<UUID, UUID> LAST_ALLIED_THREAT_MESSAGE_ENTITY = new ConcurrentHashMap<>();

    /**
     * Clear all state.
     */
    public static void clearAll() {
        // Besides this class's maps, also resets SquadCoordinator and EnemyRecoveryAwareness for
        // every team.
        CURRENT.clear();
        LAST_THREAT.clear();
        RETREAT_TARGET.clear();
        MARCH_COMMANDER.clear();
        LAST_ORDER_SOURCE.clear();
        LAST_ORDER_TICK.clear();
        LAST_ORDER_ISSUER.clear();
        EXECUTION_RUNTIME.clear();
        PINCER.clear();
        ENTITY_CACHE.clear();
        LAST_ALLIED_THREAT_MESSAGE_TICK.clear();
        LAST_ALLIED_THREAT_MESSAGE_ENTITY.clear();
        SquadCoordinator.clear();
        EnemyRecoveryAwareness.clearAll();
    }

    /**
     * Team ids at or below zero are ignored. The entity cache and message throttles stay because
     * they are keyed by entity or player, not by team.
     */
    public static void clearRuntimeState(int teamId) {
        if (teamId <= 0) {
            return;
        }
        CURRENT.remove(teamId);
        LAST_THREAT.remove(teamId);
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        LAST_ORDER_SOURCE.remove(teamId);
        LAST_ORDER_TICK.remove(teamId);
        LAST_ORDER_ISSUER.remove(teamId);
        // Null and 0 are passed as the remaining arguments of invalidateTeam.
        EXECUTION_RUNTIME.invalidateTeam(teamId, null, 0L);
        PINCER.remove(teamId);
        LookoutManager.clear(teamId);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        SquadCoordinator.clear(teamId);
        // The current server may be null here; it is handed on as it is.
        EnemyRecoveryAwareness.clearTeam(ServerLifecycleHooks.getCurrentServer(), teamId);
    }

    /**
     * Drops the team's ping only when its signal is fast-track, and then also clears the squad's
     * primary target at tick now.
     */
    public static void clearRecoveryInterrupt(int teamId, long now) {
        ThreatInfo current = LAST_THREAT.get(teamId);
        if (current == null || !EnemyRecoveryInterruptPolicy.isFastTrack(current.signal)) {
            return;
        }
        // Two-argument remove only deletes the snapshot read above, so a ping stored concurrently
        // after the get survives.
        LAST_THREAT.remove(teamId, current);
        SquadCoordinator.clearPrimaryTarget(teamId, now);
    }

    /**
     * Returns 0 when no server is running or any call throws; callers treat 0 as an unknown tick.
     */
    private static long currentTick() {
        try {
            var server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return 0L;
            var overworld = server.m_129783_();
            if (overworld == null) return 0L;
            return overworld.m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * A config read that throws counts as enabled, so directives stay usable when config is
     * unavailable.
     */
    private static boolean isDirectiveEnabled(Order order) {
        try {
            return TeamConfig.COMMON.isDirectiveEnabled(order);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns true when the order must be refused. It also removes the team's current order and
     * the state of that specific directive, so a disabled order leaves the team with no order
     * rather than its previous one. NONE is never refused.
     */
    private static boolean rejectDisabledDirective(int teamId, Order order) {
        if (order == null || order == Order.NONE || isDirectiveEnabled(order)) {
            return false;
        }
        CURRENT.remove(teamId);
        if (order == Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        if (order == Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order == Order.PINCER) {
            clearPincer(teamId);
        }
        if (order == Order.SUPPRESSION) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        return true;
    }

    /**
     * Writes the source, tick and issuer metadata and pushes the change to the coordinator,
     * execution runtime and strongpoint leases; ids at or below zero are ignored.
     */
    private static void noteOrderChange(int teamId, Order order, OrderSource source, UUID issuer, long now) {
        if (teamId <= 0) return;
        if (source == null) {
            source = OrderSource.UNKNOWN;
        }
        LAST_ORDER_SOURCE.put(teamId, source);
        // A non-positive now falls back to currentTick, which is itself 0 without a server.
        if (now > 0L) {
            LAST_ORDER_TICK.put(teamId, now);
        } else {
            LAST_ORDER_TICK.put(teamId, currentTick());
        }
        // A null issuer removes the old one so getLastOrderIssuer never reports the issuer of an
        // earlier order.
        if (issuer != null) {
            LAST_ORDER_ISSUER.put(teamId, issuer);
        } else {
            LAST_ORDER_ISSUER.remove(teamId);
        }
        // The getOrDefault calls always find the tick stored just above; the fallback is never
        // reached in practice.
        SquadCoordinator.noteOrder(teamId, order, LAST_ORDER_TICK.getOrDefault(teamId, currentTick()));
        // The revision carries the team, order, source, issuer, tick and the UUID of the team's
        // current threat entity, or null when there is no ping.
        EXECUTION_RUNTIME.publishOrder(new OrderRevision(
                teamId,
                0L,
                order,
                source,
                issuer,
                LAST_ORDER_TICK.getOrDefault(teamId, currentTick()),
                "",
                "",
                LAST_THREAT.get(teamId) == null ? null : LAST_THREAT.get(teamId).entityUuid,
                null,
                0L));
        // Only player and commander orders revoke strongpoint leases; strongpoint and
        // unknown-source orders leave them in place.
        if (source == OrderSource.PLAYER) {
            StrongpointLeaseManager.revokeForPlayerOrder(teamId, LAST_ORDER_TICK.getOrDefault(teamId, currentTick()));
        } else if (source == OrderSource.COMMANDER) {
            StrongpointLeaseManager.revokeForCommanderOrder(teamId, LAST_ORDER_TICK.getOrDefault(teamId, currentTick()));
        }
    }

    /**
     * UNKNOWN when the team has never had an order recorded.
     */
    public static OrderSource getLastOrderSource(int teamId) {
        return LAST_ORDER_SOURCE.getOrDefault(teamId, OrderSource.UNKNOWN);
    }

    public static long getLastOrderTick(int teamId) {
        return LAST_ORDER_TICK.getOrDefault(teamId, 0L);
    }

    /**
     * Null when no order was recorded or the last one had no issuer.
     */
    public static UUID getLastOrderIssuer(int teamId) {
        return LAST_ORDER_ISSUER.get(teamId);
    }

    /**
     * Goes through setOrder with an unknown source, then clears the pincer unconditionally, which
     * also ends a running flank mission that setOrder alone would keep.
     */
    public static void clear(int teamId) {
        setOrder(teamId, Order.NONE);
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Unlike clear, this keeps an active flank mission, because it goes through
     * setOrderFromPlayer.
     */
    public static void clearFromPlayer(int teamId, UUID playerUuid, long now) {
        setOrderFromPlayer(teamId, Order.NONE, playerUuid, now);
    }

    public static void clearFromCommander(int teamId, UUID commanderUuid, long now) {
        setOrderFromCommander(teamId, Order.NONE, commanderUuid, now);
    }

    /**
     * PUBLIC_INTERFACE
     * Set a team order from a player.
     */
    public static void setOrderFromPlayer(int teamId, Order order, UUID playerUuid, long now) {
        // Invalid team ids are ignored silently, and a disabled directive clears the team's order
        // inside rejectDisabledDirective.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, order)) {
            return;
        }

        CURRENT.put(teamId, order);
        noteOrderChange(teamId, order, OrderSource.PLAYER, playerUuid, now);
        // Each order keeps only its own extra state: the retreat target, march commander,
        // suppression targets and pincer data of other orders are dropped.
        if (order != Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        if (order != Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order != Order.SUPPRESSION) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        // A running flank mission survives a non-pincer order; see clearPincerUnlessActiveMission.
        if (order != Order.PINCER) {
            clearPincerUnlessActiveMission(teamId);
        }
        LookoutManager.clear(teamId);
    }

    /**
     * PUBLIC_INTERFACE
     * Set a team order from a commander.
     */
    public static void setOrderFromCommander(int teamId, Order order, UUID commanderUuid, long now) {
        // Same sequence as setOrderFromPlayer, recorded with the COMMANDER source so strongpoint
        // leases are revoked for commander orders.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, order)) {
            return;
        }

        CURRENT.put(teamId, order);
        noteOrderChange(teamId, order, OrderSource.COMMANDER, commanderUuid, now);
        if (order != Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        if (order != Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order != Order.SUPPRESSION) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        if (order != Order.PINCER) {
            clearPincerUnlessActiveMission(teamId);
        }
        LookoutManager.clear(teamId);
    }

    /**
     * PUBLIC_INTERFACE
     * Set a team order from a Strongpoint.
     * Intended for lease-backed Strongpoint commands.
     */
    public static void setOrderFromStrongpoint(int teamId, Order order, UUID leaseId, long now) {
        // A lease id is required because it becomes the recorded issuer that clearFromStrongpoint
        // later matches against.
        if (teamId <= 0 || leaseId == null) return;
        if (rejectDisabledDirective(teamId, order)) {
            return;
        }

        CURRENT.put(teamId, order);
        noteOrderChange(teamId, order, OrderSource.STRONGPOINT, leaseId, now);
        if (order != Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        if (order != Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order != Order.SUPPRESSION) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        if (order != Order.PINCER) {
            clearPincerUnlessActiveMission(teamId);
        }
        // Unlike the player and commander setters, a strongpoint NONE order leaves lookouts in
        // place.
        if (order != Order.NONE) {
            LookoutManager.clear(teamId);
        }
    }

    /**
     * PUBLIC_INTERFACE
     * Strongpoint retreat order that also binds a retreat target.
     */
    public static void setRetreatOrderFromStrongpoint(int teamId, UUID retreatTargetUuid, UUID leaseId, long now) {
        // All three ids are required. clearPincer runs unconditionally here, so this retreat ends
        // even an active flank mission.
        if (teamId <= 0 || retreatTargetUuid == null || leaseId == null) return;
        if (rejectDisabledDirective(teamId, Order.RETREAT)) {
            return;
        }

        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, retreatTargetUuid);
        noteOrderChange(teamId, Order.RETREAT, OrderSource.STRONGPOINT, leaseId, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * PUBLIC_INTERFACE
     * Clear a Strongpoint-owned order only if the issuer lease still owns this team.
     */
    public static void clearFromStrongpoint(int teamId, UUID leaseId, long now) {
        if (teamId <= 0 || leaseId == null) return;
        // Clears only while the last order still came from a strongpoint with this same lease. For
        // example, if a player issued MARCH after lease A's order, the source is PLAYER and a late
        // clear from lease A does nothing.
        if (getLastOrderSource(teamId) != OrderSource.STRONGPOINT || !leaseId.equals(getLastOrderIssuer(teamId))) {
            return;
        }
        // NONE is stored explicitly instead of removing the entry, and no disabled-directive check
        // is needed since NONE is never refused.
        CURRENT.put(teamId, Order.NONE);
        noteOrderChange(teamId, Order.NONE, OrderSource.STRONGPOINT, leaseId, now);
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        clearPincer(teamId);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
    }

    /**
     * Records an UNKNOWN source with no issuer, and its tick comes from currentTick because now is
     * passed as 0.
     */
    public static void setOrder(int teamId, Order order) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, order)) {
            return;
        }
        CURRENT.put(teamId, order);
        noteOrderChange(teamId, order, OrderSource.UNKNOWN, null, 0L);
        if (order != Order.RETREAT) {
            RETREAT_TARGET.remove(teamId);
        }
        if (order != Order.MARCH) {
            MARCH_COMMANDER.remove(teamId);
        }
        if (order != Order.SUPPRESSION) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        if (order != Order.PINCER) {
            clearPincerUnlessActiveMission(teamId);
        }
        LookoutManager.clear(teamId);
    }

    /**
     * The same UUID becomes both the retreat target and the recorded issuer; the tick comes from
     * currentTick.
     */
    public static void setRetreatOrder(int teamId, UUID commanderUuid) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.RETREAT)) {
            return;
        }
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, commanderUuid);
        noteOrderChange(teamId, Order.RETREAT, OrderSource.UNKNOWN, commanderUuid, 0L);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincerUnlessActiveMission(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Null when no retreat target is bound for the team.
     */
    public static UUID getRetreatTarget(int teamId) {
        return RETREAT_TARGET.get(teamId);
    }

    /**
     * Convenience: set retreat order with an explicit target anchor for routines/behavior.
     */
    public static void setRetreatOrderFromPlayer(int teamId, UUID retreatTargetUuid, UUID playerUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.RETREAT)) {
            return;
        }
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, retreatTargetUuid);
        noteOrderChange(teamId, Order.RETREAT, OrderSource.PLAYER, playerUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincerUnlessActiveMission(teamId);
        LookoutManager.clear(teamId);
    }

    public static void setRetreatOrderFromCommander(int teamId, UUID retreatTargetUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.RETREAT)) {
            return;
        }
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, retreatTargetUuid);
        noteOrderChange(teamId, Order.RETREAT, OrderSource.COMMANDER, retreatTargetUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincerUnlessActiveMission(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * A null commanderUuid leaves whatever march commander was stored before; only a non-null one
     * replaces it.
     */
    public static void setMarchOrder(int teamId, UUID commanderUuid) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.MARCH)) {
            return;
        }
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) {
            MARCH_COMMANDER.put(teamId, commanderUuid);
        }
        noteOrderChange(teamId, Order.MARCH, OrderSource.UNKNOWN, commanderUuid, 0L);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincerUnlessActiveMission(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Null when no march commander is stored.
     */
    public static UUID getMarchCommander(int teamId) {
        return MARCH_COMMANDER.get(teamId);
    }

    /**
     * Set a March order and record the issuing commander (may be null if commander missing).
     */
    public static void setMarchOrderFromPlayer(int teamId, UUID commanderUuid, UUID playerUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.MARCH)) {
            return;
        }
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) {
            MARCH_COMMANDER.put(teamId, commanderUuid);
        }
        noteOrderChange(teamId, Order.MARCH, OrderSource.PLAYER, playerUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincerUnlessActiveMission(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * The commander UUID is stored both as the march commander, when non-null, and as the recorded
     * issuer.
     */
    public static void setMarchOrderFromCommander(int teamId, UUID commanderUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.MARCH)) {
            return;
        }
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) {
            MARCH_COMMANDER.put(teamId, commanderUuid);
        }
        noteOrderChange(teamId, Order.MARCH, OrderSource.COMMANDER, commanderUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincerUnlessActiveMission(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * computeIfAbsent creates at most one state per team even under concurrent callers.
     */
    private static PincerState getOrCreatePincer(int teamId) {
        return PINCER.computeIfAbsent(teamId, k -> new PincerState());
    }

    /**
     * Returns null for team ids at or below zero instead of creating state.
     */
    public static PincerState getOrCreatePincerState(int teamId) {
        if (teamId <= 0) return null;
        return getOrCreatePincer(teamId);
    }

    public static PincerState getPincerState(int teamId) {
        return PINCER.get(teamId);
    }

    public static long getPincerCooldownUntilTick(int teamId) {
        PincerState state = PINCER.get(teamId);
        return state == null ? 0L : state.cooldownUntilTick;
    }

    /**
     * Negative ticks are stored as 0, which reads as no cooldown.
     */
    public static void setPincerCooldownUntilTick(int teamId, long tick) {
        if (teamId <= 0) return;
        PincerState state = getOrCreatePincer(teamId);
        state.cooldownUntilTick = Math.max(0L, tick);
    }

    /**
     * Resets only the candidate focus fields; the issued pincer and the flank mission are kept.
     */
    public static void clearPincerCandidate(int teamId) {
        PincerState state = PINCER.get(teamId);
        if (state == null) return;
        state.candidateFocusUuid = null;
        state.candidateStartTick = 0L;
        state.lastSampleTick = 0L;
        state.candidateAnchorPos = null;
    }

    /**
     * Resets the pincer order, flank mission, plank assignments and candidate, but keeps the state
     * object and its cooldownUntilTick.
     */
    public static void clearPincer(int teamId) {
        PincerState state = PINCER.get(teamId);
        if (state == null) return;
        state.pincerTargetUuid = null;
        state.pincerAnchorPos = null;
        state.pincerAnchorConfidence = 0.0;
        state.pincerIssuedTick = 0L;
        state.pincerBaseDir = null;

        state.flankerUuid = null;
        state.flankStagingPos = null;
        state.flankRoutePos = null;
        state.flankFinalPos = null;
        state.flankPhase = PincerMissionPhase.NONE;
        state.flankGeneration = 0L;
        state.flankExpiryTick = 0L;
        state.flankOffguardTick = 0L;
        state.flankSurgeTick = 0L;
        state.flankRejoinTick = 0L;
        state.flankAbortReason = null;
        state.plankAssignments.clear();
        clearPincerCandidate(teamId);
    }

    /**
     * Keeps the pincer when a flanker is set, its phase is neither NONE nor ABORT, and the mission
     * has not expired at the current tick. Passing the state's own generation makes the generation
     * check pass, so only expiry matters there.
     */
    private static void clearPincerUnlessActiveMission(int teamId) {
        PincerState state = PINCER.get(teamId);
        if (state == null) return;
        long now = currentTick();
        if (state.flankerUuid != null
                && state.flankPhase != PincerMissionPhase.NONE
                && state.flankPhase != PincerMissionPhase.ABORT
                && isFlankMissionActive(teamId, now, state.flankGeneration)) {
            return;
        }
        clearPincer(teamId);
    }

    /**
     * Overwrites the whole flank mission in one call while keeping phase entry ticks consistent
     * across repeated updates of the same mission.
     */
    public static void setFlankMission(
            int teamId,
            UUID flankerUuid,
            Vec3 stagingPos,
            Vec3 routePos,
            Vec3 finalPos,
            PincerMissionPhase phase,
            long generation,
            long expiryTick,
            long nowTick,
            String abortReason) {
        if (teamId <= 0) return;
        PincerState state = getOrCreatePincer(teamId);
        // The old phase and entry ticks are captured before being overwritten, because the
        // stamping below decides from them.
        PincerMissionPhase previousPhase = state.flankPhase;
        long previousOffguardTick = state.flankOffguardTick;
        long previousSurgeTick = state.flankSurgeTick;
        long previousRejoinTick = state.flankRejoinTick;
        // True only when flanker and positive generation both match a mission that is still in a
        // live phase.
        boolean sameActiveMission = state.flankerUuid != null
                && flankerUuid != null
                && state.flankerUuid.equals(flankerUuid)
                && state.flankGeneration > 0L
                && generation > 0L
                && state.flankGeneration == generation
                && state.flankPhase != PincerMissionPhase.NONE
                && state.flankPhase != PincerMissionPhase.ABORT;
        // A FORM request for the same live mission that is already past FORM does not rewind it.
        // For example, with generation 3 in SURGE, a FORM call for generation 3 keeps SURGE and
        // its ticks.
        boolean preserveActivePhase = sameActiveMission && phase == PincerMissionPhase.FORM && state.flankPhase != PincerMissionPhase.FORM;
        state.flankerUuid = flankerUuid;
        state.flankStagingPos = stagingPos;
        state.flankRoutePos = routePos;
        state.flankFinalPos = finalPos;
        // A null phase is stored as NONE.
        state.flankPhase = preserveActivePhase ? state.flankPhase : (phase == null ? PincerMissionPhase.NONE : phase);
        // Negative generation and expiry are clamped to 0, which reads as no generation and no
        // expiry.
        state.flankGeneration = Math.max(0L, generation);
        state.flankExpiryTick = Math.max(0L, expiryTick);
        // On a phase change, entering OFFGUARD, SURGE or REJOIN stamps nowTick only if that phase
        // had no earlier tick and carries the other two over. Entering any other phase zeroes all
        // three. An unchanged or preserved phase keeps them as they were.
        if (!preserveActivePhase && state.flankPhase != previousPhase) {
            if (state.flankPhase == PincerMissionPhase.OFFGUARD) {
                state.flankOffguardTick = previousOffguardTick > 0L ? previousOffguardTick : nowTick;
                state.flankSurgeTick = previousSurgeTick;
                state.flankRejoinTick = previousRejoinTick;
            } else if (state.flankPhase == PincerMissionPhase.SURGE) {
                state.flankOffguardTick = previousOffguardTick;
                state.flankSurgeTick = previousSurgeTick > 0L ? previousSurgeTick : nowTick;
                state.flankRejoinTick = previousRejoinTick;
            } else if (state.flankPhase == PincerMissionPhase.REJOIN) {
                state.flankOffguardTick = previousOffguardTick;
                state.flankSurgeTick = previousSurgeTick;
                state.flankRejoinTick = previousRejoinTick > 0L ? previousRejoinTick : nowTick;
            } else {
                state.flankOffguardTick = 0L;
                state.flankSurgeTick = 0L;
                state.flankRejoinTick = 0L;
            }
        } else {
            state.flankOffguardTick = previousOffguardTick;
            state.flankSurgeTick = previousSurgeTick;
            state.flankRejoinTick = previousRejoinTick;
        }
        state.flankAbortReason = abortReason;
        // Runs last so an update arriving after expiry still aborts. For example, with expiry 1000
        // and nowTick 1001, any requested phase becomes ABORT.
        if (nowTick > 0L
                && state.flankExpiryTick > 0L
                && nowTick > state.flankExpiryTick) {
            state.flankPhase = PincerMissionPhase.ABORT;
        }
    }

    /**
     * A generation of 0 matches any mission, and an expiry of 0 or a nowTick of 0 skips the time
     * check. For example, with expiry 500, a nowTick of 500 is still active while 501 is not.
     */
    public static boolean isFlankMissionActive(int teamId, long nowTick, long generation) {
        PincerState state = PINCER.get(teamId);
        if (state == null) return false;
        if (state.flankPhase == PincerMissionPhase.NONE || state.flankPhase == PincerMissionPhase.ABORT) {
            return false;
        }
        if (generation > 0L && state.flankGeneration != generation) {
            return false;
        }
        return state.flankExpiryTick <= 0L || nowTick <= 0L || nowTick <= state.flankExpiryTick;
    }

    /**
     * Set a Pincer order from a player.
     */
    public static void setPincerOrderFromPlayer(int teamId, UUID targetUuid, Vec3 anchorPos, Vec3 baseDir, UUID playerUuid, long now) {
        // Replaces the pincer order fields with confidence 1.0 and clears plank assignments and
        // the candidate. Existing flank mission fields are left as they are for the flank logic to
        // overwrite.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.PINCER)) {
            return;
        }
        CURRENT.put(teamId, Order.PINCER);
        noteOrderChange(teamId, Order.PINCER, OrderSource.PLAYER, playerUuid, now);
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        LookoutManager.clear(teamId);
        // Falls back to the server tick when now is not positive.
        long issuedTick = now > 0L ? now : currentTick();

        PincerState state = getOrCreatePincer(teamId);
        state.pincerTargetUuid = targetUuid;
        state.pincerAnchorPos = anchorPos;
        state.pincerAnchorConfidence = 1.0;
        state.pincerIssuedTick = issuedTick;
        state.pincerBaseDir = baseDir;
        state.plankAssignments.clear();
        clearPincerCandidate(teamId);
    }

    /**
     * Set a Pincer order from a commander.
     */
    public static void setPincerOrderFromCommander(int teamId, UUID targetUuid, Vec3 anchorPos, Vec3 baseDir, UUID commanderUuid, long now) {
        // Same as the player variant, recorded with the COMMANDER source.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.PINCER)) {
            return;
        }
        CURRENT.put(teamId, Order.PINCER);
        noteOrderChange(teamId, Order.PINCER, OrderSource.COMMANDER, commanderUuid, now);
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        LookoutManager.clear(teamId);
        long issuedTick = now > 0L ? now : currentTick();

        PincerState state = getOrCreatePincer(teamId);
        state.pincerTargetUuid = targetUuid;
        state.pincerAnchorPos = anchorPos;
        state.pincerAnchorConfidence = 1.0;
        state.pincerIssuedTick = issuedTick;
        state.pincerBaseDir = baseDir;
        state.plankAssignments.clear();
        clearPincerCandidate(teamId);
    }

    /**
     * Returns MIDDLE for a null mob, a team without state, or an unassigned mob; the team id is
     * not validated on reads.
     */
    public static PincerPlank getPincerPlank(int teamId, UUID mobUuid) {
        if (mobUuid == null) {
            return PincerPlank.MIDDLE;
        }
        PincerState state = PINCER.get(teamId);
        if (state == null) {
            return PincerPlank.MIDDLE;
        }
        return state.plankAssignments.getOrDefault(mobUuid, PincerPlank.MIDDLE);
    }

    /**
     * A null plank is stored as MIDDLE, so reads and writes share one default.
     */
    public static void setPincerPlank(int teamId, UUID mobUuid, PincerPlank plank) {
        if (teamId <= 0) return;
        if (mobUuid == null) return;
        if (plank == null) {
            plank = PincerPlank.MIDDLE;
        }
        PincerState state = getOrCreatePincer(teamId);
        state.plankAssignments.put(mobUuid, plank);
    }

    /**
     * Config is rechecked on every read, so disabling a directive at runtime hides the stored
     * order without removing it.
     */
    public static Order getOrder(int teamId) {
        Order order = CURRENT.getOrDefault(teamId, Order.NONE);
        return isDirectiveEnabled(order) ? order : Order.NONE;
    }

    /**
     * Returns whatever the execution runtime holds for the team, as published by noteOrderChange.
     */
    public static OrderRevision getOrderRevision(int teamId) {
        return EXECUTION_RUNTIME.order(teamId);
    }

    /**
     * Report a threat/ping for the given team.
     */
    public static void reportThreat(int teamId, Vec3 pos, String name, long time, UUID entityUuid) {
        // Delegates with no suggestion.
        reportThreat(teamId, pos, name, time, entityUuid, Order.NONE);
    }

    /**
     * Report a threat/ping for the given team with suggested order.
     */
    public static void reportThreat(int teamId, Vec3 pos, String name, long time, UUID entityUuid, Order suggestion) {
        // Delegates with no signal, expiry tick 0 and resource count -1.
        reportThreat(teamId, pos, name, time, entityUuid, suggestion, ThreatSignal.NONE, 0L, -1);
    }

    /**
     * Stores the ping for the team, masks dummy targets, tells a player leader about suggested
     * openings, then shares the ping with allied teams unless the team is large enough to turn
     * sharing off.
     */
    public static void reportThreat(int teamId, Vec3 pos, String name, long time, UUID entityUuid, Order suggestion, ThreatSignal signal, long signalExpiresTick, int observedResourceCount) {
        if (teamId <= 0) return;
        // A suggestion for a disabled directive is downgraded to NONE before anything is stored or
        // announced.
        if (!isDirectiveEnabled(suggestion)) {
            suggestion = Order.NONE;
        }
        // A non-positive time falls back to the server tick.
        long now = time > 0L ? time : currentTick();

        // Throttle duplicate pings to reduce chat spam.
        // Duplicate if same entity + very close position within 10 ticks.
        try {
            // A ping counts as a near-duplicate when it has the same entity (or both have none),
            // arrives within 10 ticks, keeps the same signal or brings a non-NONE one, and its
            // suggestion is NONE or the same. Such a ping only refreshes the stored snapshot and
            // sends no messages.
            ThreatInfo prev = LAST_THREAT.get(teamId);
            if (prev != null) {
                boolean sameEntity = (entityUuid != null && entityUuid.equals(prev.entityUuid)) || (entityUuid == null && prev.entityUuid == null);
                if (sameEntity && (now - prev.time) < 10L) {
                    if (signal == prev.signal || signal != ThreatSignal.NONE) {
                        // Inside that window, a ping where either position is null is dropped
                        // entirely without updating anything.
                        if (pos == null || prev.pos == null) return;
                        double dx = pos.f_82479_ - prev.pos.f_82479_;
                        double dy = pos.f_82480_ - prev.pos.f_82480_;
                        double dz = pos.f_82481_ - prev.pos.f_82481_;
                        // 9.0 is 3 blocks squared. For example, positions 2 blocks apart give 4.0,
                        // which merges, while 4 blocks apart gives 16.0, which is treated as a new
                        // ping.
                        if (((dx * dx) + (dy * dy) + (dz * dz)) <= 9.0 && (suggestion == Order.NONE || suggestion == prev.suggestion)) {
                            // The merge keeps the earlier name and suggestion but takes the new
                            // position, tick, signal, expiry and resource count.
                            LAST_THREAT.put(teamId, new ThreatInfo(pos, prev.name, now, entityUuid, prev.suggestion, signal, signalExpiresTick, observedResourceCount));
                            if (entityUuid != null) {
                                SquadCoordinator.notePrimaryTarget(teamId, entityUuid, pos, now);
                            }
                            return;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        String effectiveName = name;

        // Check if target is a suppression dummy and mask it
        try {
            // When the entity resolves, its display name is replaced by a generic label if it is a
            // suppression dummy or if its team id equals -(teamId + 1); for example, team 4 checks
            // for -5.
            if (entityUuid != null) {
                LivingEntity e = findEntityByUuid(entityUuid);
                if (e != null) {
                    if (SuppressionDummyUtil.isSuppressionDummy(e)) {
                        effectiveName = "Suppression Target";
                    }
                    
                    // Also check if entity is a dummy of THIS team (propagating dummy info)
                    int targetTeam = TeamManager.getTeamId(e.m_20148_());
                    if (teamId > 0 && targetTeam == -(teamId + 1)) {
                        effectiveName = "Suppression Target";
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Replaces the team's previous ping unconditionally; the primary target is only updated
        // when both entity and position are known.
        ThreatInfo t = new ThreatInfo(pos, effectiveName, now, entityUuid, suggestion, signal, signalExpiresTick, observedResourceCount);
        LAST_THREAT.put(teamId, t);
        if (entityUuid != null && pos != null) {
            SquadCoordinator.notePrimaryTarget(teamId, entityUuid, pos, now);
        }
        
        // Notify commander of specific tactical opportunity
        if (suggestion != null && suggestion != Order.NONE) {
            try {
                // The leader message uses the signal's label when there is one and otherwise the
                // suggestion's name; only a ServerPlayer leader receives it.
                LivingEntity leader = TeamManager.getLeaderEntity(teamId);
                String label;
                switch (signal) {
                    case HEALING_ITEM -> label = "healing";
                    case SHIELDING_ITEM -> label = "shielding";
                    case ALLY_REVIVE -> label = "reviving";
                    default -> label = suggestion.name();
                }
                String action = label;
                if (leader instanceof net.minecraft.server.level.ServerPlayer player) {
                    String msg = "§c[Tactical] Target " + (effectiveName != null ? effectiveName : "Unknown") + " vulnerable to " + action + "!";
                    player.m_5661_(Component.m_237113_(msg), true);
                }
            } catch (Throwable ignored) {}
        }

        // Skip allied sharing and messages when the team is at or above the configured size.
        try {
            // A threshold of zero or less disables the size limit. A size lookup that throws
            // counts as 0 and keeps sharing on. Reaching the threshold returns before any ally is
            // touched.
            int disableAt = TeamConfig.COMMON.pingDisableWhenTeamSizeAtLeast.get();
            if (disableAt > 0) {
                int size = 0;
                try {
                    size = TeamManager.getTeamSize(teamId);
                } catch (Throwable ignored) {
                    size = 0;
                }
                if (size >= disableAt) {
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Notify allied teams
        Set<Integer> allies = AllianceManager.getAllianceMembers(teamId);
        // The Integer is unboxed for the comparison, so the reporting team is skipped if the
        // alliance set contains it.
        for (Integer allyTeamId : allies) {
            if (allyTeamId == teamId) continue; // Already notified above
            
            // Store threat for allies (so they can also use it for scoring if needed)
            LAST_THREAT.put(allyTeamId, t);
            if (entityUuid != null && pos != null) {
                SquadCoordinator.notePrimaryTarget(allyTeamId, entityUuid, pos, now);
            }
            
            // Notify ally leader if it's a player
            LivingEntity allyLeader = TeamManager.getLeaderEntity(allyTeamId);
            if (allyLeader instanceof net.minecraft.server.level.ServerPlayer player) {
                // A ping without a position is still stored for allies but produces no message,
                // since no distance or direction can be computed.
                if (pos == null) continue;
                long lastMsg = LAST_ALLIED_THREAT_MESSAGE_TICK.getOrDefault(player.m_20148_(), 0L);
                UUID lastEnt = LAST_ALLIED_THREAT_MESSAGE_ENTITY.get(player.m_20148_());
                // Messages to each allied player are limited to one per 20 ticks unless the target
                // changes. For example, with the last message at tick 100, a same-target ping at
                // 110 is skipped while a different target at 110 is sent.
                boolean allow = (now - lastMsg) >= 20L; // throttle to once per second
                if (!allow && entityUuid != null && (lastEnt == null || !entityUuid.equals(lastEnt))) {
                    allow = true; // different target -> allow immediate update
                }
                if (!allow) continue;
                // The throttle is recorded per player UUID; a ping without an entity clears the
                // remembered target, so the next ping naming an entity bypasses the throttle.
                LAST_ALLIED_THREAT_MESSAGE_TICK.put(player.m_20148_(), now);
                if (entityUuid != null) LAST_ALLIED_THREAT_MESSAGE_ENTITY.put(player.m_20148_(), entityUuid);
                else LAST_ALLIED_THREAT_MESSAGE_ENTITY.remove(player.m_20148_());

                // Calculate distance and direction
                Vec3 leaderPos = player.m_20182_();
                // Distance is horizontal only, since height is ignored. For example, dx 30 and dz
                // -40 gives 50m, and getDirection maps it to NE.
                double dx = pos.f_82479_ - leaderPos.f_82479_;
                double dz = pos.f_82481_ - leaderPos.f_82481_;
                double dist = Math.sqrt(dx * dx + dz * dz);
                
                // Direction string (N, NE, E, etc.)
                String dir = getDirection(dx, dz);
                
                String msg = "§6[Allied] Threat " + dir + " (" + (int)dist + "m)" + (effectiveName != null && !effectiveName.isEmpty() ? ": " + effectiveName : "");
                if (suggestion != null && suggestion != Order.NONE) {
                    String baseMsg = msg;
                    String label;
                    switch (signal) {
                        case HEALING_ITEM -> label = "healing";
                        case SHIELDING_ITEM -> label = "shielding";
                        case ALLY_REVIVE -> label = "reviving";
                        default -> label = suggestion.name();
                    }
                    // The signal label or suggestion name is appended after the base message.
                    msg = baseMsg + " §e(" + label + ")";
                }
                player.m_5661_(Component.m_237113_(msg), true);
            }
        }
    }

    /**
     * Converts a horizontal offset into one of eight compass sectors, each 45 degrees wide and
     * centred on its direction.
     */
    private static String getDirection(double dx, double dz) {
        double ang = Math.toDegrees(Math.atan2(dx, -dz)); // 0=N (-z), 90=E (+x), ...
        if (ang < 0) ang += 360.0;
        // Adding 22.5 centres each sector and & 7 wraps the top end. For example, 350 degrees
        // gives floor(372.5 / 45) = 8, and 8 & 7 = 0, which is N.
        int idx = (int) Math.floor((ang + 22.5) / 45.0) & 7;
        return switch (idx) {
            case 0 -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            default -> "NW";
        };
    }

    /**
     * Uses the entity's own position, name string and UUID with no suggestion; a null entity or
     * invalid team is ignored.
     */
    public static void reportThreat(int teamId, LivingEntity entity, long time) {
        if (teamId <= 0 || entity == null) return;
        reportThreat(teamId, entity.m_20182_(), entity.m_7755_().getString(), time, entity.m_20148_());
    }

    /**
     * Checks the stored ping when it is read and removes it once it is stale, so callers get
     * either a usable ping or null.
     */
    public static ThreatInfo getLastThreat(int teamId) {
        ThreatInfo t = LAST_THREAT.get(teamId);
        if (t == null) return null;

        long signalNow = 0L;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null && server.m_129783_() != null) {
                signalNow = server.m_129783_().m_46467_();
            }
        } catch (Throwable ignored) {
        }
        // A fast-track signal is dropped once the tick passes its expiry, and the squad's primary
        // target is cleared with it. Without a server the tick stays 0, so such a ping never
        // expires here.
        if (EnemyRecoveryInterruptPolicy.isFastTrack(t.signal) && signalNow > t.signalExpiresTick) {
            LAST_THREAT.remove(teamId, t);
            SquadCoordinator.clearPrimaryTarget(teamId, signalNow);
            return null;
        }

        // Optional: keep a last-seen target for ONSLAUGHT even if it moved out of LOS.
        // This enables short-term re-chasing.
        Order order = getOrder(teamId);
        // The remember window applies only under ONSLAUGHT; a missing or failing config value
        // gives 0, which turns it off.
        long rememberTicks = 0L;
        try {
            if (order == Order.ONSLAUGHT) {
                rememberTicks = Math.max(0L, (long) TeamConfig.COMMON.onslaughtRememberTargetTicks.get());
            }
        } catch (Throwable ignored) {
            rememberTicks = 0L;
        }

        // Order-context TTL: how long a threat stays valid as order context.
        // For ONSLAUGHT with remembering, a newer order tick is used as the base time.
        long ttl = 0L;
        try {
            ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
        } catch (Throwable ignored) {
            ttl = 0L;
        }

        // Under ONSLAUGHT with remembering, the longer of the two windows wins. For example, a ttl
        // of 100 and a remember window of 200 gives 200.
        long effectiveTtl = ttl;
        if (order == Order.ONSLAUGHT && rememberTicks > 0L) {
            effectiveTtl = Math.max(ttl, rememberTicks);
        }

        long now = 0L;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null && server.m_129783_() != null) {
                now = server.m_129783_().m_46467_();
            }
        } catch (Throwable ignored) {
            now = 0L;
        }

        // Under remembering ONSLAUGHT, a newer order restarts the clock. For example, with a ping
        // at 1000, an order at 1150, now at 1250 and remember 200, the elapsed 100 keeps the ping.
        long baseTime = t.time;
        if (order == Order.ONSLAUGHT && rememberTicks > 0L) {
            try {
                long orderTick = getLastOrderTick(teamId);
                if (orderTick > 0L) {
                    baseTime = Math.max(baseTime, orderTick);
                }
            } catch (Throwable ignored) {}
        }

        // If we have an entity UUID, validate it. If it's gone/dead, drop immediately.
        // If it's not currently present (unloaded/out of world or just not found), only keep it if we're
        // supposed to remember last-seen targets for ONSLAUGHT.
        if (t.entityUuid != null) {
            LivingEntity e = findEntityByUuid(t.entityUuid);
            // An entity that resolves but fails the m_6084_ check is dropped at once, whatever the
            // TTL.
            if (e != null && !e.m_6084_()) {
                LAST_THREAT.remove(teamId);
                return null;
            }
            // An entity that cannot be found is kept only under ONSLAUGHT with remembering, a
            // known tick, and elapsed time within the remember window.
            if (e == null) {
                boolean allowRemember = order == Order.ONSLAUGHT
                        && rememberTicks > 0L
                        && now > 0L
                        && (now - baseTime) <= rememberTicks;
                if (!allowRemember) {
                    LAST_THREAT.remove(teamId);
                    return null;
                }
            }
        }

        // A ttl of 0 or less, or an unknown tick, disables this expiry check.
        if (effectiveTtl > 0L && now > 0L) {
            if (now - baseTime > effectiveTtl) {
                LAST_THREAT.remove(teamId);
                return null;
            }
        }

        return t;
    }
    
    /**
     * Looks up an entity by UUID in three steps: a reference confirmed in the same server tick,
     * then the level recorded for it, then every level. Any exception yields null.
     */
    private static LivingEntity findEntityByUuid(UUID uuid) {
        try {
            // Try cache first
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;

            long nowTick = server.m_129921_();

            EntityCacheEntry cacheEntry = ENTITY_CACHE.get(uuid);
            // The cached reference is trusted only within the tick it was confirmed, so a later
            // tick always queries a level again.
            if (cacheEntry != null && cacheEntry.lastTick == nowTick) {
                LivingEntity cached = cacheEntry.ref == null ? null : cacheEntry.ref.get();
                if (cached != null && cached.m_6084_()) {
                    return cached;
                }
            }

            // Try the dimension hint first (fast path)
            if (cacheEntry != null && cacheEntry.dimension != null) {
                try {
                    ServerLevel level = server.m_129880_(cacheEntry.dimension);
                    if (level != null) {
                        var e = level.m_8791_(uuid);
                        // The hinted level is only accepted for an entity passing m_6084_;
                        // otherwise the search continues over all levels.
                        if (e instanceof LivingEntity le && le.m_6084_()) {
                            cacheEntry.ref = new WeakReference<>(le);
                            cacheEntry.lastTick = nowTick;
                            return le;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Fallback: search all levels
            for (ServerLevel level : server.m_129785_()) {
                var e = level.m_8791_(uuid);
                // This fallback accepts any LivingEntity without the m_6084_ check, which is how
                // getLastThreat can see a found but failing entity and drop it.
                if (e instanceof LivingEntity le) {
                    // An existing entry is reused and updated with the level where the entity was
                    // found.
                    EntityCacheEntry newCacheEntry = cacheEntry == null ? new EntityCacheEntry() : cacheEntry;
                    newCacheEntry.dimension = level.m_46472_();
                    newCacheEntry.ref = new WeakReference<>(le);
                    newCacheEntry.lastTick = nowTick;
                    ENTITY_CACHE.put(uuid, newCacheEntry);
                    return le;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * True only when the player's team id is positive and the team's leader UUID equals the
     * player's UUID.
     */
    public static boolean isLeader(ServerPlayer player) {
        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return false;
        UUID leader = TeamManager.getLeaderUUID(teamId);
        return leader != null && leader.equals(player.m_20148_());
    }
    
    /**
     * PUBLIC_INTERFACE
     * Return a list of teams that the given player, as team leader, can command.
     * Includes own team and allied teams where the leader is an Entity (not a Player).
     */
    public static List<Integer> getControllableTeams(ServerPlayer player) {
        List<Integer> result = new ArrayList<>();
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return result;
        
        UUID ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) {
            return result;
        }
        
        result.add(ownTeam);
        
        // Add allied teams with Entity leaders
        Set<Integer> allies = AllianceManager.getAllianceMembers(ownTeam);
        for (Integer allyTeamId : allies) {
            if (allyTeamId.equals(ownTeam)) continue;
            LivingEntity allyLeader = TeamManager.getLeaderEntity(allyTeamId);
            if (allyLeader != null && !(allyLeader instanceof ServerPlayer)) {
                result.add(allyTeamId);
            }
        }
        
        return result;
    }
    
    /**
     * PUBLIC_INTERFACE
     * Check if the given player can issue commands to the given team.
     */
    public static boolean canCommandTeam(ServerPlayer player, int teamId) {
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return false;
        
        UUID ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) {
            return false;
        }
        
        if (teamId == ownTeam) return true;
        
        // Check alliance
        if (AllianceManager.isAllied(ownTeam, teamId)) {
            LivingEntity allyLeader = TeamManager.getLeaderEntity(teamId);
            return allyLeader != null && !(allyLeader instanceof ServerPlayer);
        }
        
        return false;
    }

    /**
     * Simple heuristic for onslaught suggestion.
     * Delegates to EnemyPressurePolicy using the target's health.
     */
    public static boolean shouldSuggestOnslaught(LivingEntity mob, LivingEntity target) {
        if (!isDirectiveEnabled(Order.ONSLAUGHT)) return false;
        if (mob == null || target == null || !target.m_6084_()) return false;
        float hp = target.m_21223_();
        float max = target.m_21233_();
        return EnemyPressurePolicy.shouldSuggestOnslaught(hp, max, 0.0f, hp, false);
    }

    /**
     * Checks run in order: disabled directive or invalid pair gives false, a Player target or a
     * failing m_6072_ check gives true, and otherwise health above 60% gives true. For example, 13
     * of 20 is 0.65, which is true, while a maximum of 0 gives false.
     */
    public static boolean shouldSuggestPincer(LivingEntity mob, LivingEntity target) {
        if (!isDirectiveEnabled(Order.PINCER)) return false;
        if (mob == null || target == null || !target.m_6084_()) return false;
        
        // Always suggest pincer against players.
        if (target instanceof Player) return true;
        if (!target.m_6072_()) return true; 
        
        float hp = target.m_21223_();
        float max = target.m_21233_();
        // If target is strong (>60% hp), try to flank it.
        if (max > 0 && hp / max > 0.6f) return true;
        
        return false;
    }

    /**
     * Suggests ambush when the target does not see the mob; a DetectionUtil call that throws
     * leaves seen false and so also suggests it. A seen mob below 40% health still suggests it
     * while the target is above 20%. For example, a mob at 6/20 facing a target at 10/20 gives
     * true.
     */
    public static boolean shouldSuggestAmbush(LivingEntity mob, LivingEntity target) {
        if (!isDirectiveEnabled(Order.AMBUSH)) return false;
        if (mob == null || target == null || !target.m_6084_()) return false;
        
        boolean seen = false;
        try {
            seen = DetectionUtil.isSeenBy(target, mob);
        } catch (Throwable ignored) {}
        
        // Suggest ambush if the target does not see us
        if (!seen) return true;
        
        float myHp = mob.m_21223_();
        float myMax = mob.m_21233_();
        if (myMax > 0 && (myHp / myMax) < 0.4f) {
             // If we are hurt and the target is not about to die, ambush.
             float tHp = target.m_21223_();
             float tMax = target.m_21233_();
             if (tMax > 0 && (tHp / tMax) > 0.2f) return true; // Don't bother ambushing if they are about to die
        }
        
        return false;
    }
}
