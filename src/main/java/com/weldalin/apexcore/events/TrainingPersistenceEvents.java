/*
 * Persists training arena state as one NBT file, training_arenas.dat, in the world's
 * data/team_management folder, and keeps the previous write as training_arenas.dat.bak. At server
 * start the file is read back into TrainingArenaManager. World saves and server stop write
 * TrainingArenaManager.snapshotToTag(), but only from the level whose m_46472_() is
 * Level.f_46428_, so each save writes the file once. Loading prefers the main file and turns to
 * the backup when the main file is missing or cannot be read.
 */
package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.training.TrainingArenaManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles saving and loading of all training arena data.
 * <p>
 * Saves to: {world}/data/team_management/training_arenas.dat
 * <ul>
 *   <li>Loads on server start</li>
 *   <li>Saves on world save and server stop</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "apexcore")
public final class TrainingPersistenceEvents {

    private TrainingPersistenceEvents() {}

    private static final String FILENAME = "training_arenas.dat";

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld == null) return;
        loadFromWorld(overworld);
    }

    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Only save once (during overworld save)
        if (level.m_46472_() != Level.f_46428_) return;

        saveToWorld(level);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The break ensures only the first matching level is saved.
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_46472_() == Level.f_46428_) {
                saveToWorld(level);
                break;
            }
        }
    }

    private static void saveToWorld(ServerLevel level) {
        try {
            Path dir = level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data/team_management");
            // On a first save this creates the folder; if the folder already exists it leaves it
            // as is.
            Files.createDirectories(dir);
            Path filePath = dir.resolve(FILENAME);
            Path backupPath = dir.resolve(FILENAME + ".bak");

            // Rotating the current file to .bak before writing keeps the previous data for
            // loadFromWorld if the new write fails partway. A failed rotation is ignored and the
            // write still goes ahead.
            if (Files.exists(filePath)) {
                try {
                    Files.deleteIfExists(backupPath);
                    Files.move(filePath, backupPath);
                } catch (IOException ignored) {}
            }

            CompoundTag tag = TrainingArenaManager.snapshotToTag();
            NbtIo.m_128944_(tag, filePath.toFile());

        } catch (IOException e) {
            ApexCoreMod.LOGGER.error("Failed to save training arenas", e);
        }
    }

    private static void loadFromWorld(ServerLevel level) {
        try {
            Path dir = level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data/team_management");
            Path filePath = dir.resolve(FILENAME);
            Path backupPath = dir.resolve(FILENAME + ".bak");

            // If neither file exists, restoreFromTag is never called.
            if (!Files.exists(filePath)) {
                if (!Files.exists(backupPath)) return;
                filePath = backupPath;
            }

            CompoundTag tag;
            try {
                tag = NbtIo.m_128937_(filePath.toFile());
            } catch (IOException e) {
                // The read error is rethrown if it came from the backup itself or if no backup
                // exists. Otherwise the backup is read once as a second chance, and if that read
                // also fails, the outer catch logs it.
                if (filePath.equals(backupPath) || !Files.exists(backupPath)) {
                    throw e;
                }
                tag = NbtIo.m_128937_(backupPath.toFile());
            }

            TrainingArenaManager.restoreFromTag(tag);
            ApexCoreMod.LOGGER.info("Restored training arenas from {}", filePath);

        } catch (IOException e) {
            // An IOException from any read or write step is logged, and restoreFromTag is skipped.
            ApexCoreMod.LOGGER.error("Failed to load training arenas", e);
        }
    }
}
