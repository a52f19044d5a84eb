/*
 * Watches the held TaCZ gun each client tick through reflection. It notices when a bolt or reload
 * operation starts and asks the server for a weapon snapshot when that operation looks stuck.
 * onClientTick reads synced operator values and local data-holder fields and feeds them to
 * startSession or observeOperationTransitions; shouldRequestSnapshot then decides whether to send
 * a C2STaczWeaponSnapshotRequest, which is capped per operation and spaced by a configured
 * interval. handleAuthoritativeSnapshot receives the server reply, checks it against the
 * TaczWeaponReconciliationState and the current slot, item and gun, and only then writes the
 * server stack into the selected slot and clears the local bolt, reload and lock state. All state
 * is static and shared by both entry points; init must succeed first, and any reflective failure
 * turns the whole bridge off through disableAfterAdapterFailure.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationKey;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationType;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponReconciliationState;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponSnapshotIdentity;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2STaczWeaponSnapshotRequest;
import com.weldalin.apexcore.network.msg.S2CTaczBlockedShootResync;
import com.weldalin.apexcore.network.msg.S2CTaczWeaponSnapshot;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Observes local TaCZ gun state (bolt actions and reloads) that can be locked by
 * the client gun system. It requests an authoritative server snapshot and applies
 * the result only when the captured operation context still matches the current
 * client session and held weapon.
 */
@Mod.EventBusSubscriber(modid = "apexcore", value = Dist.CLIENT)
public final class ClientTaczBlockedShootResyncBridge {

    /**
     * Caps the requests sent for one operation. The counter is cleared by beginOperation,
     * resetOperationTiming and a committed snapshot, so a fourth request needs a new operation.
     */
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    private static final int MAX_REQUESTS_PER_OPERATION = 3;
    /**
     * A mismatch of local bolting without synced bolting must last this many ticks before it alone
     * triggers a request; for example, one first seen at tick 100 qualifies at tick 102.
     */
    private static final long TERMINAL_MISMATCH_GRACE_TICKS = 2L;

    /**
     * initTried latches true on the first init call, so later calls just return available. A
     * failed lookup or a later disableAfterAdapterFailure therefore keeps the bridge off for the
     * rest of the class's life.
     */
    private static boolean initTried;
    private static boolean available;
    /**
     * Ensures only the first adapter failure is logged at warn or error level; later ones drop to
     * debug.
     */
    private static boolean loggedAdapterFailure;

    /**
     * Reflective handles filled by init. They stay null until init succeeds, which is why every
     * entry point calls init before using them.
     */
    private static Class<?> iGunClass;
    static Method fromLivingEntity;
    private static Method fromLocalPlayer;
    private static Method getLocalDataHolder;
    private static Method getSynIsBolting;
    static Method getSynShootCoolDown;
    static Method getSynDrawCoolDown;
    static Method getSynMeleeCoolDown;
    static Method getSynSprintTime;
    static Method getSynReloadState;
    private static Method getGunId;
    private static Method reloadStateGetStateType;
    private static Method reloadStateGetCountDown;
    private static Constructor<?> reloadStateConstructor;
    private static Object reloadStateKey;
    private static Method reloadStateKeySetValue;
    private static Object isBoltingKey;
    private static Method isBoltingKeySetValue;
    static Field localIsBolting;
    static Field localClientStateLock;
    private static Field localLockedCondition;
    static Field localLockTimestamp;
    static Field localClientShootTimestamp;

    /**
     * Per-session reconciliation state; null means no session. A new one with a random UUID is
     * built whenever the player or level object changes.
     */
    private static TaczWeaponReconciliationState reconciliation;
    /**
     * The player and level this session belongs to, compared by reference each tick.
     */
    private static LocalPlayer observedPlayer;
    private static ClientLevel observedLevel;
    /**
     * Values seen on the previous tick; observeOperationTransitions compares the current tick
     * against them to find rising edges and weapon changes. The stack is compared by reference, so
     * a different ItemStack instance in the same slot counts as a change.
     */
    private static ItemStack observedStack;
    private static int observedSlot = -1;
    private static String observedItemId = "";
    private static String observedGunId = "";
    /**
     * Long.MIN_VALUE marks that no shoot timestamp has been seen yet.
     */
    private static long observedShootTimestamp = Long.MIN_VALUE;
    private static boolean observedLocalBolting;
    private static boolean observedSyncedBolting;
    private static boolean observedReloading;
    /**
     * Tick the active operation began, or -1 when there is none; ageTicks treats -1 as age 0.
     */
    private static long operationStartTick = -1L;
    /**
     * Tick when the bolt mismatch was first seen, or -1 while no mismatch is present.
     */
    private static long terminalMismatchStartTick = -1L;
    /**
     * Long.MIN_VALUE means no request has been sent yet, which intervalElapsed treats as already
     * elapsed.
     */
    private static long lastRequestTick = Long.MIN_VALUE;
    private static int requestsForOperation;

    private ClientTaczBlockedShootResyncBridge() {
    }

    /**
     * Per-tick driver: it gates on config and client state, samples the TaCZ operator and local
     * data holder, updates the operation model, and sends at most one snapshot request.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick is processed once.
        if (event.phase != TickEvent.Phase.END) return;
        // When config turns the feature off, the session is dropped so stale state is not reused
        // if it is turned on again.
        if (!safeEnabled()) {
            resetSession();
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level, player or f_91066_ there is no usable context, so the session is
        // cleared rather than kept.
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.f_91066_ == null) {
            resetSession();
            return;
        }
        // If init failed or was disabled, the method returns without resetting, because the
        // reflective handles used below would be null.
        if (!init()) return;

        try {
            LocalPlayer player = minecraft.f_91074_;
            ClientLevel level = minecraft.f_91073_;
            ItemStack stack = player.m_21205_();
            int selectedSlot = player.m_150109_().f_35977_;
            String itemId = itemId(stack);
            String gunId = gunId(stack);
            // A non-TaCZ item, or one without an item id or gun id, ends the session; the next gun
            // tick starts a fresh one with a new session id.
            if (!isTaczGun(stack) || itemId.isEmpty() || gunId.isEmpty()) {
                resetSession();
                return;
            }

            Object operator = fromLivingEntity.invoke(null, player);
            Object dataHolder = localDataHolder(player);
            // If either TaCZ object is missing, this tick is skipped without updating observed
            // state, so the next tick compares against the last full sample.
            if (operator == null || dataHolder == null) return;

            Object reloadState = getSynReloadState.invoke(operator);
            boolean reloading = isReloading(reloadState);
            boolean syncedBolting = Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
            boolean localBolting = localIsBolting.getBoolean(dataHolder);
            long shootTimestamp = localClientShootTimestamp.getLong(dataHolder);
            // asLong and asFloat turn missing or non-numeric values into -1, which the reload
            // check treats as a cleared cooldown.
            long shootCooldown = asLong(getSynShootCoolDown.invoke(operator));
            long drawCooldown = asLong(getSynDrawCoolDown.invoke(operator));
            long meleeCooldown = asLong(getSynMeleeCoolDown.invoke(operator));
            float sprintTime = asFloat(getSynSprintTime.invoke(operator));
            // Level game time is the clock for every tick age and interval in this class.
            long now = level.m_46467_();

            // Any change of player or level instance replaces the whole session instead of
            // comparing against the old one.
            if (reconciliation == null || observedPlayer != player || observedLevel != level) {
                startSession(player, level, stack, selectedSlot, itemId, gunId, shootTimestamp,
                        localBolting, syncedBolting, reloading, now);
            } else {
                observeOperationTransitions(stack, selectedSlot, itemId, gunId, shootTimestamp,
                        localBolting, syncedBolting, reloading, now);
            }

            TaczWeaponOperationKey active = reconciliation == null ? null
                    : reconciliation.activeOperation().orElse(null);
            // With no active operation there is nothing to reconcile, so only the observed values
            // are refreshed.
            if (active == null) {
                updateObservedState(stack, selectedSlot, itemId, gunId, shootTimestamp,
                        localBolting, syncedBolting, reloading);
                return;
            }

            // Input counts as held when either of the two f_91066_ entries reports m_90857_ true;
            // a null entry counts as not held.
            boolean attackDown = minecraft.f_91066_.f_92096_ != null
                    && minecraft.f_91066_.f_92096_.m_90857_();
            boolean useDown = minecraft.f_91066_.f_92095_ != null
                    && minecraft.f_91066_.f_92095_.m_90857_();
            boolean inputDown = attackDown || useDown;
            // Age is measured from the most recent beginOperation, not from the start of the
            // session.
            long operationAge = ageTicks(now, operationStartTick);
            boolean requestSnapshot = shouldRequestSnapshot(active.operationType(), localBolting,
                    syncedBolting, reloading, inputDown, shootCooldown, drawCooldown, meleeCooldown,
                    operationAge, now);
            // Three gates must all pass: the state looks stuck, fewer than
            // MAX_REQUESTS_PER_OPERATION requests were sent for this operation, and the configured
            // interval has passed. For example, with interval 20 and requests at ticks 130, 150
            // and 170, no fourth request is sent until a new operation resets the counter.
            if (requestSnapshot && requestsForOperation < MAX_REQUESTS_PER_OPERATION
                    && intervalElapsed(now, lastRequestTick, safeRequestIntervalTicks())) {
                // The registered id is sent together with the active operation key and that
                // operation's age.
                long requestId = reconciliation.registerRequest();
                NetworkHandler.sendToServer(new C2STaczWeaponSnapshotRequest(requestId, active,
                        operationAge));
                requestsForOperation++;
                lastRequestTick = now;
                // attempt shows the count after the increment, for example 1/3 for the first
                // request.
                LOGGER.warn("[client] tacz_snapshot_request requestId={} session={} generation={} "
                                + "type={} player={} slot={} item={} gun={} operationAge={} "
                                + "localBolting={} syncedBolting={} reloading={} reload={}({}ms) "
                                + "shootCd={} drawCd={} meleeCd={} sprint={} attempt={}/{}",
                        requestId, active.sessionId(), active.generation(), active.operationType(),
                        safeName(player), selectedSlot, itemId, gunId, operationAge,
                        localBolting, syncedBolting, reloading, reloadStateTypeName(reloadState),
                        reloadCountdown(reloadState), shootCooldown, drawCooldown, meleeCooldown,
                        sprintTime, requestsForOperation, MAX_REQUESTS_PER_OPERATION);
            }

            // Observed values are stored last, so the next tick's edge checks compare against this
            // tick.
            updateObservedState(stack, selectedSlot, itemId, gunId, shootTimestamp, localBolting,
                    syncedBolting, reloading);
        } catch (Throwable t) {
            // Any failure, including a throwing reflective call, disables the bridge and clears
            // the session.
            disableAfterAdapterFailure("tick", t);
        }
    }

    /**
     * Applies a server snapshot only after a chain of checks. Each rejection retires the request
     * id and logs a reason; only a snapshot that passes every check is written into the inventory
     * and the local TaCZ state.
     */
    public static void handleAuthoritativeSnapshot(S2CTaczWeaponSnapshot msg) {
        // Without a session there is nothing the snapshot could belong to, so it is dropped
        // silently.
        if (!safeEnabled() || reconciliation == null || !init()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        try {
            LocalPlayer player = minecraft.f_91074_;
            ItemStack currentStack = player.m_21205_();
            int selectedSlot = player.m_150109_().f_35977_;
            String currentItemId = itemId(currentStack);
            String currentGunId = gunId(currentStack);
            // Bundles the request id, operation key, server revision and the server's own validity
            // flag for validate.
            TaczWeaponSnapshotIdentity identity = new TaczWeaponSnapshotIdentity(
                    msg.requestId, msg.operationKey, msg.serverRevision, msg.snapshotValid);
            TaczWeaponReconciliationState.Validation validation =
                    reconciliation.validate(identity, selectedSlot, currentItemId, currentGunId);
            if (!validation.accepted()) {
                reconciliation.retireRequest(msg.requestId);
                logRejectedSnapshot(player, msg, validation.decision().name());
                return;
            }
            // Only a finished server state is applied, because applyTerminalOperationState below
            // clears the local bolt, reload and lock state unconditionally.
            if (!isTerminalSnapshot(msg)) {
                reconciliation.retireRequest(msg.requestId);
                logRejectedSnapshot(player, msg, "SERVER_OPERATION_ACTIVE");
                return;
            }
            // The server's reported slot, item and gun must match the operation key, and the
            // server stack itself must be a TaCZ gun carrying those same ids.
            if (!snapshotContextMatches(msg)) {
                reconciliation.retireRequest(msg.requestId);
                logRejectedSnapshot(player, msg, "SNAPSHOT_CONTEXT_MISMATCH");
                return;
            }
            // validate runs again after the message-only checks, right before anything is written.
            // A failure here is logged with a PRECOMMIT_ prefix to tell it apart from the first
            // check.
            TaczWeaponReconciliationState.Validation finalValidation =
                    reconciliation.validate(identity, selectedSlot, currentItemId, currentGunId);
            if (!finalValidation.accepted()) {
                reconciliation.retireRequest(msg.requestId);
                logRejectedSnapshot(player, msg, "PRECOMMIT_" + finalValidation.decision().name());
                return;
            }

            // The m_41777_ result, not the message's own stack, goes into the slot and into
            // observedStack.
            ItemStack authoritativeStack = msg.authoritativeStack.m_41777_();
            Object dataHolder = localDataHolder(player);
            if (dataHolder == null) {
                logRejectedSnapshot(player, msg, "NO_LOCAL_DATA_HOLDER");
                return;
            }

            // The order is slot write and terminal state first, then commit. The observed fields
            // below are refreshed only once commit succeeds.
            player.m_150109_().m_6836_(selectedSlot, authoritativeStack);
            applyTerminalOperationState(player, dataHolder, msg.operationKey.operationType());
            if (!reconciliation.commit(finalValidation)) {
                LOGGER.error("[client] tacz_snapshot_commit_failed requestId={} generation={} revision={} player={}",
                        msg.requestId, msg.operationKey.generation(), msg.serverRevision, safeName(player));
                return;
            }
            // Aligning the observed values with the written stack makes the next tick compare
            // against that stack rather than the one it replaced.
            observedStack = authoritativeStack;
            observedSlot = selectedSlot;
            observedItemId = msg.serverItemId;
            observedGunId = msg.serverGunId;
            // Timing is cleared as after a finished operation, so request limits start fresh.
            operationStartTick = -1L;
            terminalMismatchStartTick = -1L;
            requestsForOperation = 0;
            lastRequestTick = Long.MIN_VALUE;
            LOGGER.warn("[client] tacz_snapshot_applied requestId={} session={} generation={} type={} "
                            + "revision={} player={} slot={} item={} gun={} stackCount={} "
                            + "serverBolting={} serverReloading={} serverReload={}({}ms) "
                            + "serverShootCd={} serverDrawCd={} serverMeleeCd={} serverSprint={} stuckTicks={}",
                    msg.requestId, msg.operationKey.sessionId(), msg.operationKey.generation(),
                    msg.operationKey.operationType(), msg.serverRevision, safeName(player),
                    selectedSlot, msg.serverItemId, msg.serverGunId, authoritativeStack.m_41613_(),
                    msg.serverBolting, msg.serverReloading, msg.serverReloadStateType,
                    msg.serverReloadCountdown, msg.serverShootCooldown, msg.serverDrawCooldown,
                    msg.serverMeleeCooldown, msg.serverSprintTime, msg.clientStuckTicks);
        } catch (Throwable t) {
            disableAfterAdapterFailure("apply", t);
        }
    }

    /**
     * The older resync reply is only logged at debug and changes no state.
     */
    public static void handleServerResync(S2CTaczBlockedShootResync msg) {
        LOGGER.debug("[client] ignored legacy TaCZ blocked-shoot response requestId={}",
                msg.clientRequestId);
    }

    /**
     * Starts a session with a random id and seeds the observed values from this tick. It opens an
     * operation if one is already under way, and bolting takes precedence over reloading when both
     * are true.
     */
    private static void startSession(LocalPlayer player, ClientLevel level, ItemStack stack,
                                     int selectedSlot, String itemId, String gunId,
                                     long shootTimestamp, boolean localBolting,
                                     boolean syncedBolting, boolean reloading, long now) {
        reconciliation = new TaczWeaponReconciliationState(UUID.randomUUID());
        observedPlayer = player;
        observedLevel = level;
        updateObservedState(stack, selectedSlot, itemId, gunId, shootTimestamp, localBolting,
                syncedBolting, reloading);
        resetOperationTiming();
        if (localBolting || syncedBolting) {
            beginOperation(TaczWeaponOperationType.BOLT, selectedSlot, itemId, gunId, now);
        } else if (reloading) {
            beginOperation(TaczWeaponOperationType.RELOAD, selectedSlot, itemId, gunId, now);
        }
        LOGGER.debug("[client] started TaCZ reconciliation session={} player={}",
                reconciliation.sessionId(), safeName(player));
    }

    /**
     * Turns differences between this tick and the observed values into operation starts and ends
     * on the session.
     */
    private static void observeOperationTransitions(ItemStack stack, int selectedSlot, String itemId,
                                                    String gunId, long shootTimestamp,
                                                    boolean localBolting, boolean syncedBolting,
                                                    boolean reloading, long now) {
        // A change in slot, stack instance, item id or gun id means the held weapon changed. The
        // old operation is then invalidated, and a new one opens only if a flag is already set.
        boolean weaponContextChanged = selectedSlot != observedSlot
                || stack != observedStack
                || !itemId.equals(observedItemId)
                || !gunId.equals(observedGunId);
        if (weaponContextChanged) {
            reconciliation.invalidateOperation();
            resetOperationTiming();
            if (localBolting || syncedBolting) {
                beginOperation(TaczWeaponOperationType.BOLT, selectedSlot, itemId, gunId, now);
            } else if (reloading) {
                beginOperation(TaczWeaponOperationType.RELOAD, selectedSlot, itemId, gunId, now);
            }
        }

        // A new positive shoot timestamp counts as a shot and starts a BOLT operation; a timestamp
        // of 0 or below is ignored.
        if (shootTimestamp > 0L
                && shootTimestamp != observedShootTimestamp) {
            beginOperation(TaczWeaponOperationType.BOLT, selectedSlot, itemId, gunId, now);
        }
        // These are rising edges, and several may fire in one tick; each beginOperation call
        // restarts the local age and the request counter.
        if (reloading && !observedReloading) {
            beginOperation(TaczWeaponOperationType.RELOAD, selectedSlot, itemId, gunId, now);
        }
        if ((localBolting && !observedLocalBolting) || (syncedBolting && !observedSyncedBolting)) {
            beginOperation(TaczWeaponOperationType.BOLT, selectedSlot, itemId, gunId, now);
        }

        // Reconciles the result with the current flags: it opens an operation if a flag is set but
        // none is active, and closes the active one only once all three flags are false. Otherwise
        // the operation stays open; for example, a BOLT operation remains while reloading is true.
        TaczWeaponOperationKey active = reconciliation.activeOperation().orElse(null);
        if (active == null) {
            if (localBolting || syncedBolting) {
                beginOperation(TaczWeaponOperationType.BOLT, selectedSlot, itemId, gunId, now);
            } else if (reloading) {
                beginOperation(TaczWeaponOperationType.RELOAD, selectedSlot, itemId, gunId, now);
            }
        } else if (active.operationType() == TaczWeaponOperationType.BOLT
                && !localBolting && !syncedBolting && !reloading) {
            reconciliation.invalidateOperation();
            resetOperationTiming();
        } else if (active.operationType() == TaczWeaponOperationType.RELOAD
                && !reloading && !localBolting && !syncedBolting) {
            reconciliation.invalidateOperation();
            resetOperationTiming();
        }
    }

    /**
     * Each start resets timing and request counters, so the age and the request limits apply per
     * operation.
     */
    private static void beginOperation(TaczWeaponOperationType type, int selectedSlot, String itemId,
                                       String gunId, long now) {
        reconciliation.beginOperation(type, selectedSlot, itemId, gunId);
        operationStartTick = now;
        terminalMismatchStartTick = -1L;
        lastRequestTick = Long.MIN_VALUE;
        requestsForOperation = 0;
    }

    private static boolean shouldRequestSnapshot(TaczWeaponOperationType type, boolean localBolting,
                                                 boolean syncedBolting, boolean reloading,
                                                 boolean inputDown, long shootCooldown,
                                                 long drawCooldown, long meleeCooldown,
                                                 long operationAge, long now) {
        // Bolt: request when local bolting persists while the synced state no longer
        // reports it, or when input is held while bolting past the stuck threshold.
        if (type == TaczWeaponOperationType.BOLT) {
            boolean terminalMismatch = localBolting && !syncedBolting && !reloading;
            // Side effect: the mismatch start tick is kept across calls. It starts on the first
            // mismatching tick and is cleared as soon as the mismatch ends.
            terminalMismatchStartTick = terminalMismatch
                    ? (terminalMismatchStartTick < 0L ? now : terminalMismatchStartTick)
                    : -1L;
            long mismatchAge = ageTicks(now, terminalMismatchStartTick);
            // Example: a mismatch first seen at tick 100 has age 0 at 100, 1 at 101 and 2 at 102,
            // when it counts as persistent.
            boolean persistentTerminalMismatch = terminalMismatch
                    && mismatchAge >= TERMINAL_MISMATCH_GRACE_TICKS;
            // safeStuckTicks reads the config on every call.
            boolean thresholdExceededWhileBlocked = (localBolting || syncedBolting)
                    && inputDown
                    && operationAge >= safeStuckTicks();
            return persistentTerminalMismatch || thresholdExceededWhileBlocked;
        }
        // The bolt mismatch timer does not carry into reload handling.
        terminalMismatchStartTick = -1L;

        // Reload: request only once the other cooldowns have cleared and input is
        // held past the stuck threshold.
        boolean otherGatesClear = shootCooldown <= 0L
                && drawCooldown <= 0L
                && meleeCooldown <= 0L;
        // Example with stuck ticks 30: a reload started at tick 50, with input held and all
        // cooldowns at 0 or -1, requests from tick 80 on.
        return reloading && inputDown && otherGatesClear && operationAge >= safeStuckTicks();
    }

    /**
     * Terminal means the server reports no bolting, no reloading and a reload state exactly equal
     * to NOT_RELOADING; any other state string, including UNKNOWN, fails.
     */
    private static boolean isTerminalSnapshot(S2CTaczWeaponSnapshot msg) {
        return !msg.serverBolting && !msg.serverReloading
                && "NOT_RELOADING".equals(msg.serverReloadStateType);
    }

    private static boolean snapshotContextMatches(S2CTaczWeaponSnapshot msg) {
        // A null or m_41619_ stack fails first, so the later id reads have a stack to inspect. The
        // remaining checks compare the server-reported values with the operation key, then with
        // the stack itself.
        if (msg.authoritativeStack == null || msg.authoritativeStack.m_41619_()) return false;
        if (msg.serverSelectedSlot != msg.operationKey.selectedSlot()) return false;
        if (!msg.serverItemId.equals(msg.operationKey.itemId())) return false;
        if (!msg.serverGunId.equals(msg.operationKey.gunId())) return false;
        return isTaczGun(msg.authoritativeStack)
                && msg.serverItemId.equals(itemId(msg.authoritativeStack))
                && msg.serverGunId.equals(gunId(msg.authoritativeStack));
    }

    /**
     * Clears both the synced and local copies of the operation flag, then the local lock fields.
     * Reflective errors propagate to the caller's catch, which disables the bridge.
     */
    private static void applyTerminalOperationState(LocalPlayer player, Object dataHolder,
                                                    TaczWeaponOperationType type)
            throws ReflectiveOperationException {
        // BOLT clears the synced and local bolting flags; RELOAD sets the synced reload state to a
        // freshly constructed ReloadState.
        if (type == TaczWeaponOperationType.BOLT) {
            isBoltingKeySetValue.invoke(isBoltingKey, player, Boolean.FALSE);
            localIsBolting.setBoolean(dataHolder, false);
        } else if (type == TaczWeaponOperationType.RELOAD) {
            reloadStateKeySetValue.invoke(reloadStateKey, player, reloadStateConstructor.newInstance());
        }
        // The lock fields are cleared for both types: lock off, condition null and timestamp -1.
        localClientStateLock.setBoolean(dataHolder, false);
        localLockedCondition.set(dataHolder, null);
        localLockTimestamp.setLong(dataHolder, -1L);
    }

    /**
     * Looks up every TaCZ class, method, field and synced key by name. Any missing one makes the
     * whole adapter unavailable rather than partly usable.
     */
    static boolean init() {
        if (initTried) return available;
        initTried = true;
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            Class<?> clientOperatorClass = Class.forName(
                    "com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
            Class<?> localDataHolderClass = Class.forName(
                    "com.tacz.guns.client.gameplay.LocalPlayerDataHolder");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");

            fromLivingEntity = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            fromLocalPlayer = clientOperatorClass.getMethod("fromLocalPlayer", LocalPlayer.class);
            getLocalDataHolder = clientOperatorClass.getMethod("getDataHolder");
            getSynIsBolting = operatorClass.getMethod("getSynIsBolting");
            getSynShootCoolDown = operatorClass.getMethod("getSynShootCoolDown");
            getSynDrawCoolDown = operatorClass.getMethod("getSynDrawCoolDown");
            getSynMeleeCoolDown = operatorClass.getMethod("getSynMeleeCoolDown");
            getSynSprintTime = operatorClass.getMethod("getSynSprintTime");
            getSynReloadState = operatorClass.getMethod("getSynReloadState");
            getGunId = iGunClass.getMethod("getGunId", ItemStack.class);

            localIsBolting = localDataHolderClass.getField("isBolting");
            localClientStateLock = localDataHolderClass.getField("clientStateLock");
            localLockedCondition = localDataHolderClass.getField("lockedCondition");
            localLockTimestamp = localDataHolderClass.getField("lockTimestamp");
            localClientShootTimestamp = localDataHolderClass.getField("clientShootTimestamp");

            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            reloadStateGetCountDown = reloadStateClass.getMethod("getCountDown");
            reloadStateConstructor = reloadStateClass.getConstructor();
            Field reloadKeyField = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData")
                    .getField("RELOAD_STATE_KEY");
            // The key objects are read from static fields with get(null), and setValue is looked
            // up on each key's runtime class with (Entity, Object) parameters.
            reloadStateKey = reloadKeyField.get(null);
            reloadStateKeySetValue = reloadStateKey.getClass().getMethod("setValue",
                    Entity.class, Object.class);

            Field boltingKeyField = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData")
                    .getField("IS_BOLTING_KEY");
            isBoltingKey = boltingKeyField.get(null);
            isBoltingKeySetValue = isBoltingKey.getClass().getMethod("setValue",
                    Entity.class, Object.class);
            // available becomes true only after every lookup has succeeded.
            available = true;
        } catch (Throwable t) {
            available = false;
            // Only the exception class name is logged here.
            if (!loggedAdapterFailure) {
                loggedAdapterFailure = true;
                LOGGER.warn("[client] TaCZ authoritative reconciliation unavailable: {}",
                        t.getClass().getName());
            }
        }
        return available;
    }

    /**
     * Works in two steps, client operator from the player and then its data holder, and returns
     * null if the first step yields null.
     */
    static Object localDataHolder(LocalPlayer player) throws ReflectiveOperationException {
        Object clientOperator = fromLocalPlayer.invoke(null, player);
        return clientOperator == null ? null : getLocalDataHolder.invoke(clientOperator);
    }

    /**
     * Depends on iGunClass from init, so before init it reports false for every stack.
     */
    static boolean isTaczGun(ItemStack stack) {
        return stack != null && !stack.m_41619_() && iGunClass != null
                && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * Returns the registry key as a string, or empty for a null, m_41619_ or unregistered item; an
     * empty id makes onClientTick end the session.
     */
    static String itemId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "";
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? "" : id.toString();
    }

    /**
     * Returns an empty string for non-guns or on any failure of the reflective call, and never
     * throws.
     */
    private static String gunId(ItemStack stack) {
        if (!isTaczGun(stack) || getGunId == null) return "";
        try {
            Object id = getGunId.invoke(stack.m_41720_(), stack);
            return id == null ? "" : id.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    static boolean isReloading(Object reloadState) {
        return reloadTypeIsReloading(reloadStateTypeName(reloadState));
    }

    /**
     * reloadStateTypeName yields UNKNOWN on null or failure, so an unreadable state counts as not
     * reloading.
     */
    private static boolean reloadTypeIsReloading(String stateTypeName) {
        return stateTypeName != null
                && !"NOT_RELOADING".equals(stateTypeName)
                && !"UNKNOWN".equals(stateTypeName);
    }

    /**
     * Returns the string form of the state type, or UNKNOWN when the state, the handle or the
     * result is null or the call throws.
     */
    static String reloadStateTypeName(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetStateType == null) return "UNKNOWN";
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            return stateType == null ? "UNKNOWN" : String.valueOf(stateType);
        } catch (Throwable ignored) {
            return "UNKNOWN";
        }
    }

    /**
     * Returns -1 when the state is null, the call fails or the value is not a Number.
     */
    static long reloadCountdown(Object reloadState) {
        try {
            return reloadState == null ? -1L : asLong(reloadStateGetCountDown.invoke(reloadState));
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Copies one tick's sample into the observed fields that the next tick's edge detection
     * compares against.
     */
    private static void updateObservedState(ItemStack stack, int selectedSlot, String itemId,
                                            String gunId, long shootTimestamp,
                                            boolean localBolting, boolean syncedBolting,
                                            boolean reloading) {
        observedStack = stack;
        observedSlot = selectedSlot;
        observedItemId = itemId;
        observedGunId = gunId;
        observedShootTimestamp = shootTimestamp;
        observedLocalBolting = localBolting;
        observedSyncedBolting = syncedBolting;
        observedReloading = reloading;
    }

    /**
     * Returns the session and every observed value to its initial value, and also resets
     * ClientTaczSnapshotFaultInjector.
     */
    private static void resetSession() {
        ClientTaczSnapshotFaultInjector.reset();
        reconciliation = null;
        observedPlayer = null;
        observedLevel = null;
        observedStack = null;
        observedSlot = -1;
        observedItemId = "";
        observedGunId = "";
        observedShootTimestamp = Long.MIN_VALUE;
        observedLocalBolting = false;
        observedSyncedBolting = false;
        observedReloading = false;
        resetOperationTiming();
    }

    /**
     * Clears only the per-operation timing and request counters; the session and the observed
     * values are kept.
     */
    private static void resetOperationTiming() {
        operationStartTick = -1L;
        terminalMismatchStartTick = -1L;
        lastRequestTick = Long.MIN_VALUE;
        requestsForOperation = 0;
    }

    /**
     * Gives age 0 when no start is set or the clock moved backwards; for example, start 100 and
     * now 130 give 30.
     */
    private static long ageTicks(long now, long start) {
        return start < 0L || now < start ? 0L : now - start;
    }

    /**
     * True when no request has been sent or the clock went backwards; for example, last 200 and
     * interval 20 give false at 215 and true at 220.
     */
    private static boolean intervalElapsed(long now, long last, long interval) {
        return last == Long.MIN_VALUE
                || now < last
                || now - last >= interval;
    }

    /**
     * Returns -1 for null or non-Number values.
     */
    static long asLong(Object value) {
        return value instanceof Number number ? number.longValue() : -1L;
    }

    static float asFloat(Object value) {
        return value instanceof Number number ? number.floatValue() : -1.0F;
    }

    /**
     * Either of the two config switches enables the bridge, and it stays enabled if the config
     * cannot be read.
     */
    private static boolean safeEnabled() {
        try {
            return TeamConfig.COMMON.taczBlockedShootResyncEnabled.get()
                    || TeamConfig.COMMON.taczBoltingResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The blocked-shoot stuck setting wins when that switch is on, otherwise the bolting one is
     * used; values below 1 become 1, and a config read failure gives 30.
     */
    private static long safeStuckTicks() {
        try {
            if (TeamConfig.COMMON.taczBlockedShootResyncEnabled.get()) {
                return Math.max(1, TeamConfig.COMMON.taczBlockedShootResyncStuckTicks.get());
            }
            return Math.max(1, TeamConfig.COMMON.taczBoltingResyncStuckTicks.get());
        } catch (Throwable ignored) {
            return 30L;
        }
    }

    /**
     * Chooses the request interval the same way as safeStuckTicks, at least 1, with 20 when the
     * config cannot be read.
     */
    private static long safeRequestIntervalTicks() {
        try {
            if (TeamConfig.COMMON.taczBlockedShootResyncEnabled.get()) {
                return Math.max(1, TeamConfig.COMMON.taczBlockedShootResyncRequestIntervalTicks.get());
            }
            return Math.max(1, TeamConfig.COMMON.taczBoltingResyncRequestIntervalTicks.get());
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    /**
     * Turns the bridge off without touching initTried, so init keeps returning false. The first
     * failure is logged at error with its stack trace, later ones only at debug by class name.
     */
    static void disableAfterAdapterFailure(String phase, Throwable t) {
        available = false;
        resetSession();
        if (!loggedAdapterFailure) {
            loggedAdapterFailure = true;
            LOGGER.error("[client] disabled TaCZ authoritative reconciliation after {} failure",
                    phase, t);
        } else {
            LOGGER.debug("[client] TaCZ authoritative reconciliation {} failure: {}",
                    phase, t.getClass().getName());
        }
    }

    /**
     * Logs both the server's view and the client's current session, slot and ids; callers must
     * ensure reconciliation is non-null.
     */
    private static void logRejectedSnapshot(LocalPlayer player, S2CTaczWeaponSnapshot msg,
                                            String reason) {
        LOGGER.warn("[client] tacz_snapshot_rejected requestId={} session={} generation={} type={} "
                        + "revision={} reason={} serverValid={} serverReason={} player={} "
                        + "currentSession={} currentGeneration={} lastAppliedRevision={} "
                        + "slot={} item={} gun={} serverSlot={} serverItem={} serverGun={} "
                        + "serverBolting={} serverReloading={} stuckTicks={}",
                msg.requestId, msg.operationKey.sessionId(), msg.operationKey.generation(),
                msg.operationKey.operationType(), msg.serverRevision, reason,
                msg.snapshotValid, msg.rejectionReason, safeName(player),
                reconciliation.sessionId(), reconciliation.generation(),
                reconciliation.lastAppliedServerRevision(), player.m_150109_().f_35977_,
                itemId(player.m_21205_()), gunId(player.m_21205_()),
                msg.serverSelectedSlot, msg.serverItemId, msg.serverGunId,
                msg.serverBolting, msg.serverReloading, msg.clientStuckTicks);
    }

    /**
     * Falls back to fixed text if either call throws, so a failure here does not reach the logging
     * caller.
     */
    private static String safeName(LocalPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
