/*
 * Answers a client's blocked-shoot resync request by reading the player's TaCZ gun state on the
 * server through reflection and sending it back as S2CTaczBlockedShootResync, echoing the request
 * id, stuck ticks and slot. handleRequest checks side, arguments and config, resolves the TaCZ
 * methods once through init, and rate-limits each player by game tick. It then gathers operator
 * and item state, falling back to -1, false or "UNKNOWN". If resolution or any later reflective
 * call fails, available becomes false and later requests are ignored. The client-reported values
 * in the request only shape the rate limit and the log line.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2STaczBlockedShootResyncRequest;
import com.weldalin.apexcore.network.msg.S2CTaczBlockedShootResync;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerTaczBlockedShootResyncBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * Game tick of each player's last accepted request, keyed by UUID; entries are overwritten on
     * acceptance and are not removed here.
     */
    private static final Map<UUID, Long> LAST_ACCEPTED_TICK_BY_PLAYER = new ConcurrentHashMap<>();

    /**
     * initTried makes the reflective lookup run only on the first call; available records its
     * outcome and is also cleared by any later failure in handleRequest.
     */
    private static boolean initTried;
    private static boolean available;
    /**
     * Also read by isTaczGun, so while it is null every stack counts as not a gun.
     */
    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynSprintTime;
    private static Method getSynReloadState;
    private static Method hasBulletInBarrel;
    private static Method getCurrentAmmoCount;
    private static Method reloadStateGetStateType;
    private static Method reloadStateGetCountDown;

    private ServerTaczBlockedShootResyncBridge() {
    }

    public static void handleRequest(ServerPlayer player, C2STaczBlockedShootResyncRequest msg) {
        // Returns early on null input, when m_5776_ of the player's level reports true, or when
        // the feature is configured off.
        if (player == null || msg == null || player.m_9236_().m_5776_() || !safeEnabled()) {
            return;
        }
        if (!init()) {
            return;
        }
        try {
            boolean holdingTaczGun = isHoldingTaczGun(player);
            // The rate check runs before any gun state is read, and it records the tick as soon as
            // it accepts. A request that fails later still counts toward the limit, and a rejected
            // one gets no reply.
            if (!acceptPacket(player, requestIntervalTicks(holdingTaczGun, msg))) {
                return;
            }
            // These defaults are sent unchanged when no gun is held or the operator is null, so
            // the client can tell a missing value from a real zero.
            String reloadStateType = "UNKNOWN";
            long reloadCountdown = -1L;
            boolean bolting = false;
            long shootCooldown = -1L;
            long drawCooldown = -1L;
            long meleeCooldown = -1L;
            float sprintTime = -1.0F;
            boolean hasBullet = false;
            int ammoCount = -1;
            String serverHeldItemId = heldItemId(player);

            if (holdingTaczGun) {
                // fromLivingEntity is called as a static method, with a null receiver.
                Object operator = fromLivingEntity.invoke(null, player);
                if (operator != null) {
                    Object reloadState = getSynReloadState.invoke(operator);
                    reloadStateType = reloadStateTypeName(reloadState);
                    reloadCountdown = reloadCountdown(reloadState);
                    bolting = Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
                    shootCooldown = asLong(getSynShootCoolDown.invoke(operator));
                    drawCooldown = asLong(getSynDrawCoolDown.invoke(operator));
                    meleeCooldown = asLong(getSynMeleeCoolDown.invoke(operator));
                    sprintTime = asFloat(getSynSprintTime.invoke(operator));
                }
                // Barrel and ammo come from the main-hand gun if there is one, otherwise from the
                // off-hand gun.
                ItemStack stack = currentTaczGunStack(player);
                if (stack != null && !stack.m_41619_()) {
                    // hasBulletInBarrel and getCurrentAmmoCount are called on the item instance,
                    // with the stack as their argument.
                    hasBullet = Boolean.TRUE.equals(hasBulletInBarrel.invoke(stack.m_41720_(), stack));
                    ammoCount = asInt(getCurrentAmmoCount.invoke(stack.m_41720_(), stack));
                }
            }

            NetworkHandler.sendTo(player, new S2CTaczBlockedShootResync(
                    msg.requestId,
                    holdingTaczGun,
                    reloadStateType,
                    reloadCountdown,
                    bolting,
                    shootCooldown,
                    drawCooldown,
                    meleeCooldown,
                    sprintTime,
                    hasBullet,
                    ammoCount,
                    serverHeldItemId,
                    msg.clientStuckTicks,
                    msg.selectedSlot));

            LOGGER.warn(
                    "[server] {} replied TaCZ blocked-shoot resync requestId={} holding={} serverReload={}({}ms) serverBolting={} shootCd={} drawCd={} meleeCd={} sprintTime={} serverBarrel={} serverAmmo={} serverHeld={} clientReload={}({}ms) clientBolting={} clientShootCd={} clientDrawCd={} clientMeleeCd={} clientSprintTime={} stuckTicks={} slot={} held={}",
                    safeName(player), msg.requestId, holdingTaczGun, reloadStateType, reloadCountdown, bolting,
                    shootCooldown, drawCooldown, meleeCooldown, sprintTime, hasBullet, ammoCount, serverHeldItemId,
                    msg.clientReloadStateType, msg.clientReloadCountdown, msg.clientBolting, msg.clientShootCooldown,
                    msg.clientDrawCooldown, msg.clientMeleeCooldown, msg.clientSprintTime, msg.clientStuckTicks,
                    msg.selectedSlot, msg.heldItemId);
        } catch (Throwable t) {
            // Because initTried is already true, clearing available makes init return false, so
            // every later request stops at that check.
            available = false;
            LOGGER.debug("[server] {} optional TaCZ blocked-shoot resync failed: {}", safeName(player), t.getClass().getName());
        }
    }

    /**
     * Resolves every TaCZ class and method by name. All of them must be found before available
     * becomes true, and a single missing one leaves the bridge off.
     */
    private static boolean init() {
        if (initTried) {
            return available;
        }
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
            hasBulletInBarrel = iGunClass.getMethod("hasBulletInBarrel", ItemStack.class);
            getCurrentAmmoCount = iGunClass.getMethod("getCurrentAmmoCount", ItemStack.class);
            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            reloadStateGetCountDown = reloadStateClass.getMethod("getCountDown");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    /**
     * Example with interval 20: after an acceptance at tick 100, a request at tick 115 is rejected
     * because 15 is less than 20, and one at tick 120 is accepted and stored. If the current tick
     * is below the stored one, the request is accepted and the stored tick replaced.
     */
    private static boolean acceptPacket(ServerPlayer player, long interval) {
        UUID playerId = player.m_20148_();
        long currentTick = player.m_284548_().m_46467_();
        Long previousTick = LAST_ACCEPTED_TICK_BY_PLAYER.get(playerId);
        if (previousTick != null && currentTick >= previousTick && currentTick - previousTick < interval) {
            return false;
        }
        LAST_ACCEPTED_TICK_BY_PLAYER.put(playerId, currentTick);
        return true;
    }

    /**
     * When the client's reported state matches the policy's completed-bolt-probe shape, the
     * interval drops to 2 ticks; otherwise the configured interval applies. The two false
     * arguments are fixed here, and only the client's own reload name, bolting, cooldowns and
     * sprint time are passed in.
     */
    private static long requestIntervalTicks(boolean holdingTaczGun, C2STaczBlockedShootResyncRequest msg) {
        boolean completedBoltProbe = TaczBlockedShootResyncPolicy.isCompletedBoltProbeShape(
                holdingTaczGun,
                false,
                false,
                reloadTypeIsReloading(msg.clientReloadStateType),
                msg.clientBolting,
                msg.clientShootCooldown,
                msg.clientDrawCooldown,
                msg.clientMeleeCooldown,
                msg.clientSprintTime);
        return completedBoltProbe ? 2L : safeRequestIntervalTicks();
    }

    private static boolean isHoldingTaczGun(ServerPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static ItemStack currentTaczGunStack(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        if (isTaczGun(main)) {
            return main;
        }
        ItemStack off = player.m_21206_();
        return isTaczGun(off) ? off : ItemStack.f_41583_;
    }

    private static boolean isTaczGun(ItemStack stack) {
        return stack != null && !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * Returns the registry id of the held gun only, not of an arbitrary held item. The result is
     * "" when neither hand holds a gun, the item has no key, or the lookup throws.
     */
    private static String heldItemId(ServerPlayer player) {
        try {
            ItemStack stack = currentTaczGunStack(player);
            if (stack == null || stack.m_41619_()) {
                return "";
            }
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return key == null ? "" : key.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String reloadStateTypeName(Object reloadState) {
        try {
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
            if (reloadState == null || reloadStateGetCountDown == null) {
                return -1L;
            }
            return asLong(reloadStateGetCountDown.invoke(reloadState));
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Only null, NOT_RELOADING and UNKNOWN count as not reloading, and any other state name counts
     * as reloading.
     */
    private static boolean reloadTypeIsReloading(String stateTypeName) {
        return stateTypeName != null
                && !"NOT_RELOADING".equals(stateTypeName)
                && !"UNKNOWN".equals(stateTypeName);
    }

    /**
     * A null or non-numeric result maps to -1; asInt narrows through intValue, so long values
     * outside the int range wrap.
     */
    private static long asLong(Object value) {
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static int asInt(Object value) {
        return value instanceof Number number ? number.intValue() : -1;
    }

    private static float asFloat(Object value) {
        return value instanceof Number number ? number.floatValue() : -1.0F;
    }

    /**
     * If the config cannot be read, the feature counts as enabled.
     */
    private static boolean safeEnabled() {
        try {
            return TeamConfig.COMMON.taczBlockedShootResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * The configured value is raised to at least 1, so 0 becomes 1, and 20 ticks is used when the
     * config cannot be read.
     */
    private static long safeRequestIntervalTicks() {
        try {
            return Math.max(1, TeamConfig.COMMON.taczBlockedShootResyncRequestIntervalTicks.get());
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    /**
     * Formats the player as name/UUID for log lines, with a fixed text if either call throws.
     */
    private static String safeName(ServerPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
