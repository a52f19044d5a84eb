/*
 * Clears a training participant's sprint state on the server when a shoot-intent packet arrives
 * while a TaCZ gun is held and TaczShootSprintBridgePolicy says the server sprint should be
 * cleared. handleShootIntent checks training membership, a per-player throttle and a one-time
 * reflective lookup before asking the policy. It then resets the player's sprint flag and writes
 * the public sprint fields of TaCZ's ShooterDataHolder. Handles and flags are static and shared,
 * and any failure turns the bridge off for the rest of the process.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.training.TrainingIsolation;

import java.lang.reflect.Field;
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
 * 反射访问 TaCZ IGunOperator ShooterDataHolder，避免 ApexCore 对 TaCZ 产生强依赖。
 */
public final class ServerTaczShootSprintBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    private static boolean initTried = false;
    private static boolean available = false;

    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getDataHolder;
    private static Method getSynSprintTime;
    private static Field sprintTimeS;
    private static Field sprintTimestamp;

    /**
     * Tick of the last accepted shoot intent per player UUID, read and written only by
     * acceptPacket.
     */
    private static final Map<UUID, Long> LAST_ACCEPTED_TICK_BY_PLAYER = new ConcurrentHashMap<>();

    private ServerTaczShootSprintBridge() {}

    /**
     * The throttle runs before init(), so even without TaCZ an accepted packet updates the
     * player's stamp.
     */
    public static void handleShootIntent(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) return;
        if (!TrainingIsolation.isTrainingParticipant(player)) return;
        if (!acceptPacket(player)) return;
        if (!init()) return;

        try {
            if (!isHoldingTaczGun(player)) return;
            Object operator = fromLivingEntity.invoke(null, player);
            if (operator == null) return;
            float sprintTime = asFloat(getSynSprintTime.invoke(operator));
            // A call here is itself the shoot intent, so both flags passed to the policy are fixed
            // to true and only sprintTime varies.
            boolean clientIntent = true;
            boolean hasSprintTime = TaczShootSprintBridgePolicy.shouldClearServerSprint(true, clientIntent, sprintTime);
            if (!hasSprintTime) return;

            Object dataHolder = getDataHolder.invoke(operator);
            if (dataHolder == null) return;

            // 同时清除原版疾跑状态和服务端 TaCZ 的 sprintTime。
            player.m_6858_(false);
            // Writes happen in order: the sprint flag, then sprintTimeS set to 0, then
            // sprintTimestamp set to -1. A throw partway leaves the earlier writes in place and
            // disables the bridge.
            sprintTimeS.setFloat(dataHolder, 0.0F);
            sprintTimestamp.setLong(dataHolder, -1L);

            LOGGER.warn("[server] {} cleared optional TaCZ shoot-intent sprintTime={} while firing",
                    safeName(player), sprintTime);
        } catch (Throwable t) {
            available = false;
            LOGGER.debug("[server] {} optional TaCZ shoot-intent sprint clear failed: {}", safeName(player), t.getClass().getName());
        }
    }

    /**
     * getField finds only public fields, so init succeeds only if both ShooterDataHolder fields
     * are public.
     */
    private static boolean init() {
        if (initTried) return available;
        initTried = true;
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            Class<?> dataHolderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
            fromLivingEntity = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            getDataHolder = operatorClass.getMethod("getDataHolder");
            getSynSprintTime = operatorClass.getMethod("getSynSprintTime");
            sprintTimeS = dataHolderClass.getField("sprintTimeS");
            sprintTimestamp = dataHolderClass.getField("sprintTimestamp");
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
        // 最小间隔由 TaczShootSprintBridgePolicy 决定。
        if (last != null && !TaczShootSprintBridgePolicy.shouldAcceptServerShootIntent(last, now)) return false;
        // There is no now >= last check here, so when the clock reads earlier than the stored
        // tick, the policy decides whether to accept.
        LAST_ACCEPTED_TICK_BY_PLAYER.put(id, now);
        return true;
    }

    private static boolean isHoldingTaczGun(ServerPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        return !(stack == null || stack.m_41619_()) && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    private static float asFloat(Object value) {
        // Falls back to 0.0F rather than -1, so a non-numeric sprint time reaches the policy as
        // zero.
        return value instanceof Number n ? n.floatValue() : 0.0F;
    }

    private static String safeName(ServerPlayer player) {
        try { return player.m_6302_() + "/" + player.m_20148_(); } catch (Throwable ignored) { return "unknown-player"; }
    }
}
