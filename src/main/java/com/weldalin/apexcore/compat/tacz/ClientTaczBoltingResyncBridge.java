/*
 * Holds the client half of the TaCZ bolting resync: a client tick listener and a handler for
 * server resync messages, which today only check the tick phase and log at debug level. init
 * resolves TaCZ interfaces, methods and the bolting data key by reflection once and records
 * success in available. Helpers test the player's held stacks against the resolved gun interface,
 * read reload state reflectively and keep a watch made of tick markers and an active range of
 * request ids. Config readers fall back to fixed defaults or to enabled when reading the config
 * throws.
 */
package com.weldalin.apexcore.compat.tacz;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.msg.S2CTaczBoltingResync;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
 * Client side of the TaCZ bolting resync.
 *
 * Direct mutation of TaCZ synced entity data on the client is disabled: the tick
 * handler does nothing and server resync responses are only logged. The reflective
 * lookups and watch state below are kept but not driven.
 */
@Mod.EventBusSubscriber(modid = "apexcore", value = Dist.CLIENT)
public final class ClientTaczBoltingResyncBridge {

    /**
     * handleServerResync writes its debug messages to this named logger.
     */
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    /** Legacy direct synced-data mutation stays switched off. */
    private static final boolean LEGACY_MUTATION_DISABLED = true;

    /**
     * initTried stays true even after a failed lookup, so init never retries and available stays
     * false from then on.
     */
    private static boolean initTried = false;
    private static boolean available = false;

    /**
     * Assigned before the later lookups in init, so it can be set while available is false, and
     * isTaczGun still matches gun items in that case.
     */
    private static Class<?> iGunClass;

    // IGunOperator.fromLivingEntity(LivingEntity)
    private static Method fromLivingEntity;

    // IGunOperator read-only state.
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynReloadState;

    private static Method setBulletInBarrel; // IGun.setBulletInBarrel(ItemStack, boolean)

    // ReloadState.getStateType().isReloading()
    private static Method reloadStateGetStateType;

    // ModSyncedEntityData.IS_BOLTING_KEY and its setValue(Entity, Object).
    private static Object isBoltingKey;
    private static Method isBoltingKeySetValue;

    /**
     * -1 means no watch is running; resetWatch puts both markers back to this value.
     */
    private static long stuckStartTick = -1L;
    private static long completedBoltProbeStartTick = -1L;

    private static long lastRequestTick = -9999L;
    /**
     * Ids start at 1, so -1 in the two active-range fields below can only mean that no episode is
     * open.
     */
    private static long nextRequestId = 1L;
    private static long activeRequestFirstId = -1L;
    private static long activeRequestLastId = -1L;

    private ClientTaczBoltingResyncBridge() {}

    /**
     * The phase check is the only work done here; both branches end the method with the same
     * effect.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Legacy no-op: the client neither probes, re-requests nor mutates TaCZ synced fields.
        if (event.phase != TickEvent.Phase.END) return;
    }

    /**
     * The request id is logged without being checked against isCurrentRequestEpisode.
     */
    public static void handleServerResync(S2CTaczBoltingResync msg) {
        // Legacy repair protocol is disabled; the response is only logged.
        LOGGER.debug("[client] ignored legacy TaCZ bolting response requestId={}", msg.clientRequestId);
    }

    private static boolean init() {
        if (initTried) return available;
        initTried = true;

        // Any Throwable, such as a missing class, method or field, leaves available false.
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");

            fromLivingEntity = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            getSynIsBolting = operatorClass.getMethod("getSynIsBolting");
            getSynShootCoolDown = operatorClass.getMethod("getSynShootCoolDown");
            getSynDrawCoolDown = operatorClass.getMethod("getSynDrawCoolDown");
            getSynMeleeCoolDown = operatorClass.getMethod("getSynMeleeCoolDown");
            getSynReloadState = operatorClass.getMethod("getSynReloadState");

            setBulletInBarrel = iGunClass.getMethod("setBulletInBarrel", ItemStack.class, boolean.class);

            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");

            Class<?> modSyncedEntityDataClass = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData");
            Field keyField = modSyncedEntityDataClass.getField("IS_BOLTING_KEY");
            // get(null) reads a static field, and setValue is then looked up on the runtime class
            // of the object the field holds.
            isBoltingKey = keyField.get(null);
            isBoltingKeySetValue = isBoltingKey.getClass().getMethod("setValue", Entity.class, Object.class);

            // Reached only after every lookup above has succeeded.
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }

        return available;
    }

    private static boolean isHoldingTaczGun(LocalPlayer player) {
        // True exactly when currentTaczGunStack would return a non-empty stack.
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static ItemStack currentTaczGunStack(LocalPlayer player) {
        ItemStack main = player.m_21205_();
        if (isTaczGun(main)) return main;

        ItemStack off = player.m_21206_();
        if (isTaczGun(off)) return off;

        // Returns the shared empty stack rather than null, so callers can test it with the same
        // emptiness check used for real stacks.
        return ItemStack.f_41583_;
    }

    private static boolean isTaczGun(ItemStack stack) {
        // The order makes null stacks, empty stacks and an unresolved gun interface give false
        // before isInstance is reached.
        return stack != null
                && !stack.m_41619_()
                && iGunClass != null
                && iGunClass.isInstance(stack.m_41720_());
    }

    private static String heldItemId(LocalPlayer player) {
        try {
            ItemStack stack = currentTaczGunStack(player);
            if (stack == null || stack.m_41619_()) return "";
            // An item with no registry key yields an empty string, and so does any exception
            // raised on the way.
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return key == null ? "" : key.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isReloading(Object reloadState) {
        try {
            // false covers an unresolved method, a null state, a null state type, a missing
            // isReloading method and any result that is not Boolean.TRUE.
            if (reloadState == null || reloadStateGetStateType == null) return false;
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            if (stateType == null) return false;
            // Resolved on every call from the runtime class of the state type, not cached by init.
            Method isReloading = stateType.getClass().getMethod("isReloading");
            return Boolean.TRUE.equals(isReloading.invoke(stateType));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static long asLong(Object value) {
        // For example, Integer 5 gives 5L, while null or a String gives -1.
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static void resetWatch() {
        stuckStartTick = -1L;
        completedBoltProbeStartTick = -1L;
        resetRequestEpisode();
    }

    private static void resetRequestEpisode() {
        activeRequestFirstId = -1L;
        activeRequestLastId = -1L;
    }

    private static void markActiveRequest(long requestId) {
        // Example: marking 3 and then 5 gives the range [3,5]; marking 2 after that lowers the
        // first id and overwrites the last, giving [2,2].
        if (activeRequestFirstId < 0L || requestId < activeRequestFirstId) {
            activeRequestFirstId = requestId;
        }
        activeRequestLastId = requestId;
    }

    private static boolean isCurrentRequestEpisode(long requestId) {
        // Inclusive range test; while no episode is open the first id is -1, so every id is
        // rejected.
        return activeRequestFirstId >= 0L
                && requestId >= activeRequestFirstId
                && requestId <= activeRequestLastId;
    }

    /**
     * Enabled only when bolting resync is on and blocked-shoot resync is off; a config read that
     * throws counts as enabled.
     */
    private static boolean safeEnabled() {
        try {
            return TeamConfig.COMMON.taczBoltingResyncEnabled.get()
                    && !TeamConfig.COMMON.taczBlockedShootResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static long safeStuckTicks() {
        try {
            // Falls back to 30 ticks if reading the config throws.
            return TeamConfig.COMMON.taczBoltingResyncStuckTicks.get();
        } catch (Throwable ignored) {
            return 30L;
        }
    }

    private static long safeRequestIntervalTicks() {
        try {
            // Falls back to 20 ticks if reading the config throws.
            return TeamConfig.COMMON.taczBoltingResyncRequestIntervalTicks.get();
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    @SuppressWarnings("unused")
    private static String safeName(LocalPlayer player) {
        try {
            // Joins the two player values with a slash; any failure yields "unknown-player".
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
