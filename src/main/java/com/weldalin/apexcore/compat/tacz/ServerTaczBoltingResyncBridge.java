/*
 * Answers a client's bolting-resync request by reading the server's TaCZ gun state for that player
 * through reflection and sending it back in an S2CTaczBoltingResync packet. handleRequest first
 * checks the config switches, then a one-time reflective lookup, then a per-player tick throttle.
 * It then gathers operator state (bolting, cooldowns, reload) and stack state (barrel, ammo) for
 * the gun found in the player's hands. The Method handles and the availability flags are static
 * and shared by all calls, and any failure while reading turns the bridge off for the rest of the
 * process.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CTaczBoltingResync;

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

public final class ServerTaczBoltingResyncBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    /**
     * initTried makes the class lookup run only once, and available records whether it worked.
     * handleRequest also clears available on any later reflective failure, and since init() never
     * retries, the bridge then stays off.
     */
    private static boolean initTried = false;
    private static boolean available = false;

    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynReloadState;
    private static Method hasBulletInBarrel;
    private static Method getCurrentAmmoCount;
    private static Method reloadStateGetStateType;

    /**
     * Server tick of the last accepted request per player UUID, read and written only by
     * acceptPacket; the concurrent map allows calls from more than one thread.
     */
    private static final Map<UUID, Long> LAST_ACCEPTED_TICK_BY_PLAYER = new ConcurrentHashMap<>();

    private ServerTaczBoltingResyncBridge() {}

    /**
     * The config and reflection checks run before the throttle, so a disabled or unavailable
     * bridge never records a tick. requestId, clientStuckTicks and selectedSlot are passed back
     * unchanged in the reply.
     */
    public static void handleRequest(ServerPlayer player, long requestId, long clientStuckTicks, int selectedSlot) {
        if (player == null || player.m_9236_().m_5776_()) return;
        if (!safeEnabled()) return;
        if (!init()) return;

        try {
            boolean holding = isHoldingTaczGun(player);
            // Requests without a TaCZ gun use the configured throttle; requests while holding one
            // use a fixed shorter interval.
            if (!acceptPacket(player, requestIntervalTicks(holding))) return;

            // Defaults sent when no TaCZ gun is held or the operator is null: false flags, and -1
            // for cooldowns and ammo, the same -1 that asLong and asInt give for non-numeric
            // results.
            boolean serverBolting = false;
            long serverShootCooldown = -1L;
            long serverDrawCooldown = -1L;
            long serverMeleeCooldown = -1L;
            boolean serverReloading = false;
            boolean serverBarrel = false;
            int serverAmmo = -1;
            String serverHeldItemId = heldItemId(player);

            if (holding) {
                // fromLivingEntity is static, hence the null receiver; a null operator leaves the
                // operator fields at their defaults while the stack fields are still read.
                Object operator = fromLivingEntity.invoke(null, player);
                if (operator != null) {
                    serverBolting = Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
                    serverShootCooldown = asLong(getSynShootCoolDown.invoke(operator));
                    serverDrawCooldown = asLong(getSynDrawCoolDown.invoke(operator));
                    serverMeleeCooldown = asLong(getSynMeleeCoolDown.invoke(operator));
                    serverReloading = isReloading(getSynReloadState.invoke(operator));
                }
                ItemStack stack = currentTaczGunStack(player);
                if (stack != null && !stack.m_41619_()) {
                    // hasBulletInBarrel and getCurrentAmmoCount are instance methods of the item,
                    // so the item is the receiver and the stack is passed as the argument.
                    serverBarrel = Boolean.TRUE.equals(hasBulletInBarrel.invoke(stack.m_41720_(), stack));
                    serverAmmo = asInt(getCurrentAmmoCount.invoke(stack.m_41720_(), stack));
                }
            }

            NetworkHandler.sendTo(player, new S2CTaczBoltingResync(
                    requestId,
                    holding,
                    serverBolting,
                    serverShootCooldown,
                    serverDrawCooldown,
                    serverMeleeCooldown,
                    serverReloading,
                    serverBarrel,
                    serverAmmo,
                    serverHeldItemId,
                    clientStuckTicks,
                    selectedSlot
            ));
            // Logged at warn for every accepted request, so the throttle interval also bounds how
            // often this line appears per player.
            LOGGER.warn("[server] {} replied TaCZ bolting resync requestId={} holding={} serverBolting={} shootCd={} drawCd={} meleeCd={} reloading={} serverBarrel={} serverAmmo={} serverHeld={} clientStuckTicks={} clientSlot={}",
                    safeName(player), requestId, holding, serverBolting, serverShootCooldown, serverDrawCooldown, serverMeleeCooldown, serverReloading, serverBarrel, serverAmmo, serverHeldItemId, clientStuckTicks, selectedSlot);
        } catch (Throwable t) {
            // Any Throwable from reflection or sending disables the bridge for good, because
            // initTried is already true and init() will keep returning false.
            available = false;
            LOGGER.debug("[server] {} optional TaCZ bolting resync failed: {}", safeName(player), t.getClass().getName());
        }
    }

    /**
     * Resolves every TaCZ class and method in one pass; if any lookup throws, the catch leaves
     * available false and every later request stops at this check.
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
            getSynReloadState = operatorClass.getMethod("getSynReloadState");
            hasBulletInBarrel = iGunClass.getMethod("hasBulletInBarrel", ItemStack.class);
            getCurrentAmmoCount = iGunClass.getMethod("getCurrentAmmoCount", ItemStack.class);
            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    private static boolean isHoldingTaczGun(ServerPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    /**
     * Prefers the main-hand gun over the off-hand one, checking hands in the same order as
     * isHoldingTaczGun; with no gun in either hand it returns a fallback stack instead of null.
     */
    private static ItemStack currentTaczGunStack(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        if (isTaczGun(main)) return main;
        ItemStack off = player.m_21206_();
        if (isTaczGun(off)) return off;
        return ItemStack.f_41583_;
    }

    private static boolean isTaczGun(ItemStack stack) {
        // If iGunClass was never loaded it is null, and then no stack counts as a gun.
        return !(stack == null || stack.m_41619_()) && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * Registry id of the held TaCZ gun, or an empty string when no gun is found, the item has no
     * key, or anything throws, so the reply always gets a non-null id.
     */
    private static String heldItemId(ServerPlayer player) {
        try {
            ItemStack stack = currentTaczGunStack(player);
            if (stack == null || stack.m_41619_()) return "";
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return key == null ? "" : key.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Accepts when the player has no record, when at least minIntervalTicks have passed, or when
     * now is below the stored tick. For example, with last=100 and an interval of 20, now=110 is
     * rejected and now=120 is accepted and stored; a rejection leaves the stored tick unchanged.
     */
    private static boolean acceptPacket(ServerPlayer player, long minIntervalTicks) {
        UUID id = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        Long last = LAST_ACCEPTED_TICK_BY_PLAYER.get(id);
        if (last != null && now >= last && now - last < minIntervalTicks) {
            return false;
        }
        LAST_ACCEPTED_TICK_BY_PLAYER.put(id, now);
        return true;
    }

    /**
     * Holding a gun uses a fixed 2-tick interval; otherwise the configured interval applies.
     */
    private static long requestIntervalTicks(boolean tacz) {
        if (tacz) return 2L;
        return safeRequestIntervalTicks();
    }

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
     * Null or non-numeric results become -1, matching the defaults in handleRequest.
     */
    private static long asLong(Object value) {
        return value instanceof Number n ? n.longValue() : -1L;
    }

    private static int asInt(Object value) {
        return value instanceof Number n ? n.intValue() : -1;
    }

    /**
     * Enabled only when the bolting resync is on and the blocked-shoot resync is off; if reading
     * the config throws, it returns true.
     */
    private static boolean safeEnabled() {
        try {
            return TeamConfig.COMMON.taczBoltingResyncEnabled.get()
                    && !TeamConfig.COMMON.taczBlockedShootResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Clamped to at least 1 tick, so a configured 0 or a negative value becomes 1; falls back to
     * 20 ticks if the config can't be read.
     */
    private static long safeRequestIntervalTicks() {
        try {
            return Math.max(1L, TeamConfig.COMMON.taczBoltingResyncRequestIntervalTicks.get());
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    /**
     * Name and UUID for log lines, guarded so that logging from a catch block cannot throw again.
     */
    private static String safeName(ServerPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
