/*
 * Answers a client's TaCZ weapon snapshot request on the server. handleRequest checks the config
 * switches and a one-time reflective lookup of TaCZ's IGunOperator, IGun and ReloadState methods.
 * It then stamps a per-player revision and compares the live main-hand item with the request's
 * operationKey. When they match, it reads the operator's bolting, reload, cooldown and sprint
 * values. Once past the early gates, an S2CTaczWeaponSnapshot echoing requestId, operationKey and
 * clientStuckTicks is sent whether the context matched or not. The reflection handles and the
 * available flag are static and shared: init fills them, and any Throwable during a request clears
 * available so later requests return early.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2STaczWeaponSnapshotRequest;
import com.weldalin.apexcore.network.msg.S2CTaczWeaponSnapshot;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerTaczWeaponSnapshotBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * One revision counter per player UUID, created on that player's first request; nothing in
     * this class removes entries.
     */
    private static final Map<UUID, AtomicLong> REVISION_BY_PLAYER = new ConcurrentHashMap<>();

    /**
     * initTried limits init to a single lookup attempt; available records whether it succeeded and
     * is also cleared by handleRequest after a failure.
     */
    private static boolean initTried;
    private static boolean available;
    /**
     * Reflection handles resolved by init; any left null by a failed lookup is checked for in
     * isTaczGun, gunId and reloadStateTypeName.
     */
    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynSprintTime;
    private static Method getSynReloadState;
    private static Method getGunId;
    private static Method reloadStateGetStateType;
    private static Method reloadStateGetCountDown;

    private ServerTaczWeaponSnapshotBridge() {
    }

    public static void handleRequest(ServerPlayer player, C2STaczWeaponSnapshotRequest msg) {
        // Returns without replying for a null player, a true player.m_9236_().m_5776_(), both
        // resync switches off, or a failed init.
        if (player == null || player.m_9236_().m_5776_() || !safeEnabled() || !init()) {
            return;
        }

        // The revision is taken before any validation, so rejected requests and requests that
        // later throw still consume one.
        long revision = nextRevision(player.m_20148_());
        // A non-positive value means the counter wrapped past Long.MAX_VALUE (see nextRevision);
        // no reply is sent then.
        if (revision <= 0L) {
            LOGGER.error("[server] {} TaCZ snapshot revision exhausted; refusing reconciliation", safeName(player));
            return;
        }

        try {
            int selectedSlot = player.m_150109_().f_35977_;
            ItemStack mainHand = player.m_21205_();
            String liveItemId = itemId(mainHand);
            String liveGunId = gunId(mainHand);
            boolean holdingTaczGun = isTaczGun(mainHand);
            // Valid needs a TaCZ gun in the main hand, the same slot the request recorded, and
            // matchesContext agreeing on slot, item id and gun id; otherwise rejectionReason names
            // the first failing check.
            boolean valid = holdingTaczGun && selectedSlot == msg.operationKey.selectedSlot()
                    && msg.operationKey.matchesContext(selectedSlot, liveItemId, liveGunId);
            String reason = valid ? "OK"
                    : rejectionReason(holdingTaczGun, selectedSlot, liveItemId, liveGunId, msg);

            // Defaults sent when the context is invalid or no operator exists: false flags,
            // UNKNOWN state, and -1 for every numeric field.
            boolean bolting = false;
            boolean reloading = false;
            String reloadStateType = "UNKNOWN";
            long reloadCountdown = -1L;
            long shootCooldown = -1L;
            long drawCooldown = -1L;
            long meleeCooldown = -1L;
            float sprintTime = -1f;

            if (valid) {
                // fromLivingEntity is invoked with a null receiver, as a static method; a null
                // operator turns the reply invalid with reason NO_OPERATOR.
                Object operator = fromLivingEntity.invoke(null, player);
                if (operator == null) {
                    valid = false;
                    reason = "NO_OPERATOR";
                } else {
                    Object reloadState = getSynReloadState.invoke(operator);
                    reloadStateType = reloadStateTypeName(reloadState);
                    reloadCountdown = reloadCountdown(reloadState);
                    reloading = reloadTypeIsReloading(reloadStateType);

                    // Boolean.TRUE.equals treats a null or non-Boolean result as not bolting, and
                    // asLong and asFloat turn non-Number results into -1.
                    bolting = Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
                    shootCooldown = asLong(getSynShootCoolDown.invoke(operator));
                    drawCooldown = asLong(getSynDrawCoolDown.invoke(operator));
                    meleeCooldown = asLong(getSynMeleeCoolDown.invoke(operator));
                    sprintTime = asFloat(getSynSprintTime.invoke(operator));
                }
            }

            // Only a valid reply carries the held stack, taken through m_41777_(); an invalid one
            // carries ItemStack.f_41583_.
            ItemStack carriedWeapon = valid ? mainHand.m_41777_() : ItemStack.f_41583_;
            NetworkHandler.sendTo(player, new S2CTaczWeaponSnapshot(
                    msg.requestId,
                    msg.operationKey,
                    revision,
                    valid,
                    reason,
                    selectedSlot,
                    liveItemId,
                    liveGunId,
                    carriedWeapon,
                    bolting,
                    reloading,
                    reloadStateType,
                    reloadCountdown,
                    shootCooldown,
                    drawCooldown,
                    meleeCooldown,
                    sprintTime,
                    msg.clientStuckTicks));
            // Logged at warn level for every reply, valid or rejected, together with the client's
            // reported stuck ticks.
            LOGGER.warn(
                    "[server] tacz_snapshot requestId={} generation={} type={} revision={} valid={} reason={} player={} slot={} item={} gun={} bolting={} reloading={} reload={}({}ms) shootCd={} drawCd={} meleeCd={} sprint={} stuckTicks={}",
                    msg.requestId,
                    msg.operationKey.generation(),
                    msg.operationKey.operationType(),
                    revision,
                    valid,
                    reason,
                    safeName(player),
                    selectedSlot,
                    liveItemId,
                    liveGunId,
                    bolting,
                    reloading,
                    reloadStateType,
                    reloadCountdown,
                    shootCooldown,
                    drawCooldown,
                    meleeCooldown,
                    sprintTime,
                    msg.clientStuckTicks);
        } catch (Throwable t) {
            // Any Throwable from reflection or sending disables further requests: initTried stays
            // true, so init keeps returning this cleared flag.
            available = false;
            LOGGER.error("[server] {} disabled TaCZ authoritative snapshots after adapter failure", safeName(player), t);
        }
    }

    private static boolean init() {
        // Later calls return the cached outcome without retrying the lookup.
        if (initTried) {
            return available;
        }
        initTried = true;
        try {
            // Resolves every TaCZ class and method by name; a missing one leaves available false
            // and is logged only at debug level with the exception class name.
            Class<?> gunOperatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            fromLivingEntity = gunOperatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            getSynIsBolting = gunOperatorClass.getMethod("getSynIsBolting");
            getSynShootCoolDown = gunOperatorClass.getMethod("getSynShootCoolDown");
            getSynDrawCoolDown = gunOperatorClass.getMethod("getSynDrawCoolDown");
            getSynMeleeCoolDown = gunOperatorClass.getMethod("getSynMeleeCoolDown");
            getSynSprintTime = gunOperatorClass.getMethod("getSynSprintTime");
            getSynReloadState = gunOperatorClass.getMethod("getSynReloadState");
            getGunId = iGunClass.getMethod("getGunId", ItemStack.class);

            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            reloadStateGetCountDown = reloadStateClass.getMethod("getCountDown");
            // Set only after every lookup above has succeeded.
            available = true;
        } catch (Throwable t) {
            available = false;
            LOGGER.debug("[server] TaCZ authoritative snapshots unavailable: {}", t.getClass().getName());
        }
        return available;
    }

    // Wraps to a negative value once exhausted; handleRequest refuses non-positive revisions.
    private static long nextRevision(UUID playerId) {
        // The first call for a player yields 1, because a new AtomicLong starts at 0.
        AtomicLong counter = REVISION_BY_PLAYER.computeIfAbsent(playerId, ignored -> new AtomicLong());
        // Incrementing inside updateAndGet gives concurrent requests from one player distinct
        // values; after Long.MAX_VALUE the next value is Long.MIN_VALUE.
        return counter.updateAndGet(current -> current == Long.MAX_VALUE ? Long.MIN_VALUE : current + 1L);
    }

    private static boolean isTaczGun(ItemStack stack) {
        // Checks the item object against the reflected IGun interface; false for a null stack, a
        // true m_41619_(), or an unset iGunClass.
        return stack != null
                && !stack.m_41619_()
                && iGunClass != null
                && iGunClass.isInstance(stack.m_41720_());
    }

    private static String itemId(ItemStack stack) {
        // An empty string rather than null, so the equals comparisons in rejectionReason never
        // meet null.
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        // The registry key becomes text through ResourceLocation.toString, in namespace:path form.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? "" : key.toString();
    }

    private static String gunId(ItemStack stack) {
        // Calls getGunId on the item with the stack as argument; a non-gun stack, a missing
        // handle, a null result or a thrown error all give an empty string.
        if (!isTaczGun(stack) || getGunId == null) {
            return "";
        }
        try {
            Object result = getGunId.invoke(stack.m_41720_(), stack);
            return result == null ? "" : result.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String rejectionReason(
            boolean holdingTaczGun,
            int selectedSlot,
            String liveItemId,
            String liveGunId,
            C2STaczWeaponSnapshotRequest msg) {
        // Checks run in the same order as the validity test, so the reason names the first
        // mismatch; CONTEXT_MISMATCH covers a matchesContext rejection that none of these field
        // comparisons explains.
        if (!holdingTaczGun) {
            return "NOT_TACZ_GUN";
        }
        if (selectedSlot != msg.operationKey.selectedSlot()) {
            return "SLOT_CHANGED";
        }
        if (!liveItemId.equals(msg.operationKey.itemId())) {
            return "ITEM_CHANGED";
        }
        if (!liveGunId.equals(msg.operationKey.gunId())) {
            return "GUN_CHANGED";
        }
        return "CONTEXT_MISMATCH";
    }

    private static String reloadStateTypeName(Object reloadState) {
        try {
            // Returns the text of getStateType(), or UNKNOWN when the state, the handle or the
            // result is null or the call throws.
            if (reloadState == null || reloadStateGetStateType == null) {
                return "UNKNOWN";
            }
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            return stateType == null ? "UNKNOWN" : String.valueOf(stateType);
        } catch (Throwable ignored) {
            return "UNKNOWN";
        }
    }

    private static long reloadCountdown(Object reloadState) {
        try {
            // A null reloadStateGetCountDown also yields -1, because invoking it throws and the
            // error is caught.
            return reloadState == null ? -1L : asLong(reloadStateGetCountDown.invoke(reloadState));
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    private static boolean reloadTypeIsReloading(String stateTypeName) {
        // Any state text other than NOT_RELOADING or UNKNOWN counts as reloading.
        return stateTypeName != null
                && !"NOT_RELOADING".equals(stateTypeName)
                && !"UNKNOWN".equals(stateTypeName);
    }

    private static long asLong(Object value) {
        // Null and non-Number inputs give -1, the same value used for fields that are never read.
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static float asFloat(Object value) {
        return value instanceof Number number ? number.floatValue() : -1f;
    }

    private static boolean safeEnabled() {
        try {
            // The bridge answers when either the blocked-shoot or the bolting resync switch is on;
            // if reading the config throws, it counts as enabled.
            return TeamConfig.COMMON.taczBlockedShootResyncEnabled.get()
                    || TeamConfig.COMMON.taczBoltingResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static String safeName(ServerPlayer player) {
        try {
            // Label built from m_6302_() and the UUID, with a fixed fallback so building it inside
            // the error path never throws.
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
