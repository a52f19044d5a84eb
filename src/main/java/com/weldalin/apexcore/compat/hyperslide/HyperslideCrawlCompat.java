/*
 * Corrects Hyperslide's crawl flag at the end of each player tick. It reads the crawl-from-slide
 * flag through HyperslideReflection, asks HyperslideCrawlPolicy for an Action, and then clears the
 * flag and pose or forces crawl without sliding. On the client branch the key comes from a keybind
 * found by reflection, and each change is sent as C2SHyperslideCrawlKeyState. On the server the
 * key comes from SERVER_CRAWL_KEYS, which setServerCrawlKey fills, so the server sees the key only
 * after the client has sent a change. A reflection failure is logged at most once, and only when
 * debug config is on.
 */
package com.weldalin.apexcore.compat.hyperslide;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SHyperslideCrawlKeyState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Separates ApexCore's crawl keybind from Hyperslide's slide+crawl shortcut.
 *
 * <p>Hyperslide sets its crawl state from sliding. This bridge reverses that implicit crawl when
 * the ApexCore crawl key is not held, and enables crawl without sliding when it is.
 */
@Mod.EventBusSubscriber(modid = "apexcore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HyperslideCrawlCompat {
    private static final String HYPERSLIDE_MOD_ID = "hyperslide";
    /**
     * Holds only players whose key is down, keyed by m_20148_(). A release removes the entry, so a
     * missing player reads as key up.
     */
    private static final Map<UUID, Boolean> SERVER_CRAWL_KEYS = new ConcurrentHashMap<>();
    /**
     * Set after the first logged failure and never reset, so at most one debug message is written.
     */
    private static boolean loggedReflectionFailure;
    /**
     * The last key state sent to the server. It is null until the first send, so the first active
     * tick always sends, and one static value serves the single local player.
     */
    private static Boolean lastSentClientCrawlKey;

    private HyperslideCrawlCompat() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Running in the END phase at LOWEST priority puts this after the other handlers of the
        // same event, so this correction is the last change to the crawl flag this tick.
        if (event == null || event.phase != TickEvent.Phase.END || event.player == null) return;

        boolean enabled = isEnabled();
        boolean loaded = ModList.get().isLoaded(HYPERSLIDE_MOD_ID);
        Player player = event.player;
        // The local key state belongs only to the local player, so other players are left alone here.
        if (isRemotePlayerOnClient(player)) return;

        // This runs before the variables are read, because on the client it also sends key
        // changes, and those must go out even when the read fails.
        boolean crawlKeyDown = crawlKeyDown(player, enabled, loaded);
        // If the variables can't be read, nothing is changed and the failure may be logged.
        HyperslideReflection.read(player).ifPresentOrElse(state -> {
            switch (HyperslideCrawlPolicy.decide(enabled, loaded, crawlKeyDown, state.crawlStateFromSlide())) {
                // Undo the implicit crawl unless the player is bleeding out under PlayerRevive.
                case CLEAR_CRAWL_AND_RESET_POSE -> {
                    if (!PlayerReviveCompat.isPlayerBleeding(player)) {
                        clearImplicitCrawl(player);
                    }
                }
                case ENABLE_CRAWL -> HyperslideReflection.setCrawlWithoutSlide(player);
                case NONE -> {}
            }
        }, HyperslideCrawlCompat::logReflectionFailureIfNeeded);
    }

    /** Records the separate crawl key state for a player on the server side. */
    public static void setServerCrawlKey(Player player, boolean down) {
        if (player == null) return;
        // Removing on release rather than storing false keeps the map from growing with players
        // who aren't holding the key.
        if (down) SERVER_CRAWL_KEYS.put(player.m_20148_(), true);
        else SERVER_CRAWL_KEYS.remove(player.m_20148_());
    }

    private static void clearImplicitCrawl(Player player) {
        // setCrawl syncs the variables itself, so the pose reset below only adjusts the entity.
        HyperslideReflection.setCrawl(player, false);
        try {
            // The pose is reset only when it is SWIMMING and m_20072_() is false, and m_6210_()
            // runs after the pose change. Errors are swallowed because the crawl flag is already
            // cleared.
            if (player.m_20089_() == Pose.SWIMMING && !player.m_20072_()) {
                player.m_20124_(Pose.STANDING);
                player.m_6210_();
            }
        } catch (Throwable ignored) {}
    }

    private static boolean isEnabled() {
        // If reading the config throws, the compat stays enabled.
        try { return TeamConfig.COMMON.hyperslideSeparateCrawlKey.get(); }
        catch (Throwable ignored) { return true; }
    }

    private static boolean isDebugEnabled() {
        // If reading the config throws, debug logging stays off.
        try { return TeamConfig.COMMON.hyperslideCompatDebug.get(); }
        catch (Throwable ignored) { return false; }
    }

    private static boolean isClientCrawlKeyDown(Player player) {
        try {
            // Any failure, including a missing Keybinds class or field, reads as key up.
            if (player == null || !player.m_9236_().m_5776_()) return false;

            Class<?> keybinds = Class.forName("com.weldalin.apexcore.client.Keybinds");
            Object keyMapping = keybinds.getField("HYPERSLIDE_CRAWL").get(null);
            if (keyMapping == null) return false;

            Object result = keyMapping.getClass().getMethod("isDown").invoke(keyMapping);
            // A non-Boolean result also counts as key up.
            return result instanceof Boolean down && down;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isRemotePlayerOnClient(Player player) {
        // Off the client branch, every player counts as local. If LocalPlayer can't be loaded, the
        // player is also treated as local.
        if (!player.m_9236_().m_5776_()) return false;
        try {
            return !Class.forName("net.minecraft.client.player.LocalPlayer").isInstance(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean crawlKeyDown(Player player, boolean enabled, boolean loaded) {
        if (player == null) return false;
        // Only the client branch reads the keybind and syncs it. The server trusts only the map.
        if (player.m_9236_().m_5776_()) {
            boolean down = isClientCrawlKeyDown(player);
            syncClientKeyState(enabled, loaded, down);
            return down;
        }
        return SERVER_CRAWL_KEYS.getOrDefault(player.m_20148_(), false);
    }

    private static void syncClientKeyState(boolean enabled, boolean loaded, boolean down) {
        // Only send key changes while the compat is enabled and Hyperslide is loaded.
        if (!enabled || !loaded) return;
        // Example: the key is held for three ticks and then released. That sends true once and
        // false once, not four packets.
        if (lastSentClientCrawlKey == null || lastSentClientCrawlKey != down) {
            lastSentClientCrawlKey = down;
            try {
                // The value is recorded before sending, so a failed send isn't retried until the
                // key changes again.
                NetworkHandler.sendToServer(new C2SHyperslideCrawlKeyState(down));
            } catch (Throwable ignored) {
            }
        }
    }

    private static void logReflectionFailureIfNeeded() {
        // A failure is recorded only if initialization threw. If the capability value had the
        // wrong type, nothing is recorded and nothing is logged.
        if (loggedReflectionFailure || !isDebugEnabled()) return;
        HyperslideReflection.lastInitializationFailure().ifPresent(t -> {
            loggedReflectionFailure = true;
            ApexCoreMod.LOGGER.debug("Hyperslide crawl compat is inactive because Hyperslide variables could not be reached", t);
        });
    }
}
