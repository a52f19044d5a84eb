/*
 * Runs TeamSuppressionGoal's orphaned armor stand scan whenever any ServerLevel loads, unloads or
 * saves, not just one dimension. Each handler skips levels where m_5776_ is true or that are not
 * ServerLevel instances. Only logging depends on the debug config flag; the cleanup calls always
 * run.
 */
package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.TeamSuppressionGoal;
import com.weldalin.apexcore.config.TeamConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "apexcore")
public class WorldCleanupEvents {

    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        if (event.getLevel().m_5776_()) return;

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.warn("[WorldCleanup] World {} loading - scanning for orphaned suppression armor stands",
                serverLevel.m_46472_().m_135782_());
        }

        // The scan is passed the level being loaded, so each dimension is scanned when it loads.
        TeamSuppressionGoal.scanForOrphanedArmorStands(serverLevel);

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info("[WorldCleanup] World load scan complete");
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) return;

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.warn("[WorldCleanup] World {} unloading - cleaning up ALL suppression targets",
                serverLevel.m_46472_().m_135782_());
        }

        // This call takes no level, so it runs the same whichever dimension unloads, and it comes
        // before the scan of this level.
        TeamSuppressionGoal.removeAllSuppressionTargets();

        TeamSuppressionGoal.scanForOrphanedArmorStands(serverLevel);

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info("[WorldCleanup] World unload cleanup complete");
        }
    }

    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (event.getLevel().m_5776_()) return;

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        if (TeamConfig.COMMON.debug.get()) {
            ApexCoreMod.LOGGER.info("[WorldCleanup] World {} saving - scanning for orphaned armor stands",
                serverLevel.m_46472_().m_135782_());
        }

        // Saving runs only the scan, without the target removal done on unload, and logs nothing
        // after it.
        TeamSuppressionGoal.scanForOrphanedArmorStands(serverLevel);
    }
}
