/*
 * Logs, side by side, the shooting state a client reports after TaCZ refused a local shot and the
 * matching state the server holds for that player, read through reflection. handleRequest
 * throttles per player through TaczShootDiagnosticPolicy and resolves the TaCZ API once. It then
 * reads the operator's bolting flag, cooldowns, sprint time and reload state, and writes one warn
 * line; nothing is sent back to the client. Method handles and availability flags are static and
 * shared, and any reflective failure turns the bridge off for the rest of the process.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.network.msg.C2STaczShootDiagnosticRequest;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 诊断用：记录 TaCZ 本地射击拒绝时，服务端对应冷却和 sprintTime 的真实值。
 */
public final class ServerTaczShootDiagnosticBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    /**
     * Tick of the last logged diagnostic per player UUID; acceptPacket is its only reader and
     * writer.
     */
    private static final Map<UUID, Long> LAST_ACCEPTED_TICK_BY_PLAYER = new ConcurrentHashMap<>();

    /**
     * init() runs only once, and a later failure in handleRequest clears available, so the
     * diagnostic then stays off.
     */
    private static boolean initTried = false;
    private static boolean available = false;

    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynSprintTime;
    private static Method getSynReloadState;
    private static Method reloadStateGetStateType;
    private static Method reloadStateGetCountDown;

    private ServerTaczShootDiagnosticBridge() {}

    /**
     * The throttle runs before init(), so a request still stamps the player's tick even when TaCZ
     * could not be resolved.
     */
    public static void handleRequest(ServerPlayer player, C2STaczShootDiagnosticRequest msg) {
        if (player == null || msg == null || player.m_9236_().m_5776_()) return;
        if (!acceptPacket(player)) return;
        if (!init()) return;

        try {
            boolean holding = isHoldingTaczGun(player);
            // Sentinels that reach the log when no gun is held or the operator is null: -1 for
            // numbers and UNKNOWN for the reload type.
            boolean bolting = false;
            long shootCd = -1L;
            long drawCd = -1L;
            long meleeCd = -1L;
            float sprintTime = -1.0F;
            boolean reloading = false;
            String reloadType = "UNKNOWN";
            long reloadCountdown = -1L;

            if (holding) {
                Object operator = fromLivingEntity.invoke(null, player);
                if (operator != null) {
                    bolting = Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
                    shootCd = asLong(getSynShootCoolDown.invoke(operator));
                    drawCd = asLong(getSynDrawCoolDown.invoke(operator));
                    meleeCd = asLong(getSynMeleeCoolDown.invoke(operator));
                    sprintTime = asFloat(getSynSprintTime.invoke(operator));
                    Object reloadState = getSynReloadState.invoke(operator);
                    reloading = isReloading(reloadState);
                    reloadType = reloadStateTypeName(reloadState);
                    reloadCountdown = reloadCountdown(reloadState);
                }
            }

            // Client fields are logged exactly as received in the message, followed by the server
            // group, so both sides of one blocked shot sit on the same line.
            LOGGER.warn(
                    "[server] {} TaCZ blocked-shoot diagnostic clientTick={} slot={} held={} inputShoot={} inputUse={} client={{lock={} shootRecorded={} bolting={} shootCd={} drawCd={} meleeCd={} reloading={} reload={}({}ms) sprintTime={} clientShootCd={} lockAgeMs={} shootAgeMs={} drawAgeMs={}}} server={{holding={} bolting={} shootCd={} drawCd={} meleeCd={} reloading={} reload={}({}ms) sprintTime={}}}",
                    safeName(player), msg.clientGameTick, msg.selectedSlot, msg.heldItemId,
                    msg.shootIntentDown, msg.aimOrUseDown,
                    msg.clientStateLock, msg.shootRecorded, msg.clientBolting,
                    msg.clientSynShootCooldown, msg.clientSynDrawCooldown, msg.clientSynMeleeCooldown,
                    msg.clientReloading, msg.clientReloadStateType, msg.clientReloadCountdown,
                    msg.clientSprintTime, msg.clientShootCooldown, msg.clientLockAgeMs,
                    msg.clientShootAgeMs, msg.clientDrawAgeMs,
                    holding, bolting, shootCd, drawCd, meleeCd, reloading, reloadType, reloadCountdown, sprintTime
            );
        } catch (Throwable t) {
            // Any failure disables the bridge for good, because initTried is already true.
            available = false;
            LOGGER.debug("[server] {} TaCZ blocked-shoot diagnostic failed: {}", safeName(player), t.getClass().getName());
        }
    }

    /**
     * Compared with the resync bridge, this lookup also needs getSynSprintTime and
     * ReloadState.getCountDown; if any lookup throws, available stays false.
     */
    private static boolean init() {
        if (initTried) return available;
        initTried = true;
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            fromLivingEntity = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            getSynIsBolting = operatorClass.getMethod("getSynIsBolting");
            getSynShootCoolDown = operatorClass.getMethod("getSynShootCoolDown");
            getSynDrawCoolDown = operatorClass.getMethod("getSynDrawCoolDown");
            getSynMeleeCoolDown = operatorClass.getMethod("getSynMeleeCoolDown");
            getSynSprintTime = operatorClass.getMethod("getSynSprintTime");
            getSynReloadState = operatorClass.getMethod("getSynReloadState");
            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            reloadStateGetCountDown = reloadStateClass.getMethod("getCountDown");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    private static boolean acceptPacket(ServerPlayer player) {
        UUID id = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        Long last = LAST_ACCEPTED_TICK_BY_PLAYER.get(id);
        // 由 TaczShootDiagnosticPolicy 限流，避免日志量爆炸。
        if (last != null && now >= last && !TaczShootDiagnosticPolicy.shouldSendDiagnostic(last, now)) return false;
        // Reached on a first request, when the policy allows it, or when now is below the stored
        // tick, which skips the policy; the tick is stored only on acceptance.
        LAST_ACCEPTED_TICK_BY_PLAYER.put(id, now);
        return true;
    }

    private static boolean isHoldingTaczGun(ServerPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        return !(stack == null || stack.m_41619_()) && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * Looks up isReloading on the state type's runtime class at each call; null input, a missing
     * method or any error yields false.
     */
    private static boolean isReloading(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetStateType == null) return false;
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            if (stateType == null) return false;
            Method isReloading = stateType.getClass().getMethod("isReloading");
            return Boolean.TRUE.equals(isReloading.invoke(stateType));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the state type's string form, or UNKNOWN when the state or its type is null or reading
     * fails.
     */
    private static String reloadStateTypeName(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetStateType == null) return "UNKNOWN";
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            return stateType == null ? "UNKNOWN" : String.valueOf(stateType);
        } catch (Throwable ignored) {
            return "UNKNOWN";
        }
    }

    /**
     * Countdown as a long, or -1 when the state is null, the handle is missing, the value is
     * non-numeric, or the call throws.
     */
    private static long reloadCountdown(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetCountDown == null) return -1L;
            return asLong(reloadStateGetCountDown.invoke(reloadState));
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    private static long asLong(Object value) { return value instanceof Number n ? n.longValue() : -1L; }
    /**
     * Defaults to -1.0F, so a sprint time that could not be read stands apart from a real 0 in the
     * log.
     */
    private static float asFloat(Object value) { return value instanceof Number n ? n.floatValue() : -1.0F; }
    private static String safeName(ServerPlayer player) {
        try { return player.m_6302_() + "/" + player.m_20148_(); } catch (Throwable ignored) { return "unknown-player"; }
    }
}
