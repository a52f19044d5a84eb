/*
 * Persists WarRoom state as an NBT file at data/team_management/warroom.dat under the server's
 * world folder, and keeps the previous copy as warroom.dat.bak. Saves run on level save events and
 * when the server stops, but only for the Level.f_46428_ dimension, so one file serves all
 * dimensions. Loads run when that level loads and again once the server has started, after
 * onServerStarting has cleared WarRoom's runtime state. Setting either benchmark system property
 * to "true" makes onServerStarted clear state instead of loading.
 */
package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.cortex.WarRoom;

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
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "apexcore")
public class WarRoomPersistenceEvents {

    private static final String WARROOM_FILENAME = "warroom.dat";

    /**
     * 世界保存时持久化 WarRoom 状态
     */
    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        // Skips levels for which m_5776_ returns true; the instanceof check below then limits
        // saving to ServerLevel instances.
        if (event.getLevel().m_5776_()) return;

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        // 只在主世界保存一次（避免多维度重复保存）
        if (serverLevel.m_46472_() != Level.f_46428_) return;

        saveToWorld(serverLevel);
    }

    /**
     * 服务器启动时，先清空遗留的运行时状态
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Clearing here, before anything is loaded, keeps state left from an earlier server run
        // from mixing with what is loaded later.
        WarRoom.clearRuntimeState();
    }

    /**
     * 服务器完全启动后，加载 WarRoom 状态（或全量 tickBenchmark：完全清空世界相关运行时）
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // In benchmark mode the method returns before loading, so the state stays empty even
        // though onWorldLoad may already have loaded it from disk.
        if (isDirectiveFullTickBenchmark()) {
            // 全 Tick 性能基准：只清空运行时状态，不从磁盘加载
            WarRoom.clearRuntimeState();
            return;
        }
        // Reloads from disk even if onWorldLoad already did; a null level leaves state as it is.
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld == null) return;
        loadFromWorld(overworld);
    }

    /**
     * 服务器停止时，保存 WarRoom 状态
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Stops at the first Level.f_46428_ match, so at most one save happens per stop.
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_46472_() == Level.f_46428_) {
                saveToWorld(level);
                break;
            }
        }
    }

    /**
     * 主世界加载时，从磁盘加载 WarRoom
     */
    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (serverLevel.m_46472_() != Level.f_46428_) return;

        loadFromWorld(serverLevel);
    }

    // ===== 内部方法 =====

    /**
     * 将 WarRoom 序列化并保存到磁盘
     * <p>
     * 保存时先将旧主文件轮转为 {@code .bak} 备份，确保主文件意外损坏时仍有数据可用。
     *
     * 存储路径：world/data/team_management/warroom.dat
     */
    private static void saveToWorld(ServerLevel level) {
        try {
            Path dataDir = level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data/team_management");
            // Does nothing if the folder already exists, and throws to the outer catch if it
            // cannot be created.
            Files.createDirectories(dataDir);

            Path filePath = dataDir.resolve(WARROOM_FILENAME);
            Path backupPath = dataDir.resolve(WARROOM_FILENAME + ".bak");

            // 步骤 1：将旧的主文件轮转为备份（保障数据安全）
            if (Files.exists(filePath)) {
                try {
                    // The old backup must go first because Files.move without REPLACE_EXISTING
                    // throws when the target exists.
                    Files.deleteIfExists(backupPath);
                    Files.move(filePath, backupPath);
                } catch (IOException e) {
                    ApexCoreMod.LOGGER.warn("Failed to rotate WarRoom backup", e);
                    // 备份失败不阻止保存新数据，但记录警告
                }
            }

            // 步骤 2：序列化当前状态到主文件
            CompoundTag tag = WarRoom.save();
            // If rotation failed, the main file is overwritten here; if writing throws, the outer
            // catch logs it and the .bak from step 1 is the newest copy left.
            NbtIo.m_128944_(tag, filePath.toFile());

            ApexCoreMod.LOGGER.debug("Saved WarRoom to {}", filePath);
        } catch (IOException e) {
            ApexCoreMod.LOGGER.error("Failed to save WarRoom", e);
        }
    }

    /**
     * 从磁盘加载 WarRoom 状态。
     * <p>
     * 加载时若主文件缺失或损坏，自动从 {@code .bak} 备份恢复。
     * 仅在主文件和备份都不存在时才重置为空。
     */
    private static void loadFromWorld(ServerLevel level) {
        try {
            Path dataDir = level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data/team_management");
            Path filePath = dataDir.resolve(WARROOM_FILENAME);
            Path backupPath = dataDir.resolve(WARROOM_FILENAME + ".bak");

            // 确定数据来源：主文件优先，备份兜底
            Path sourcePath = null;
            // The main file wins whenever it exists, even if it is corrupt; that case is handled
            // by the read fallback below.
            if (Files.exists(filePath)) {
                sourcePath = filePath;
            } else if (Files.exists(backupPath)) {
                ApexCoreMod.LOGGER.warn("WarRoom file missing, attempting to restore from backup...");
                sourcePath = backupPath;
            }

            if (sourcePath == null) {
                ApexCoreMod.LOGGER.info("No existing WarRoom file, starting fresh");
                // Clears state only when neither file exists; a failed read never reaches this
                // line.
                WarRoom.clearRuntimeState();
                return;
            }

            CompoundTag tag;
            try {
                tag = NbtIo.m_128937_(sourcePath.toFile());
            } catch (IOException primaryError) {
                // 主文件读取失败时自动从备份恢复
                if (sourcePath.equals(backupPath) || !Files.exists(backupPath)) {
                    throw primaryError; // 备份也不可用，继续抛出
                }
                ApexCoreMod.LOGGER.error("Main WarRoom file corrupted, falling back to backup!", primaryError);
                tag = NbtIo.m_128937_(backupPath.toFile());
            }

            WarRoom.load(tag);

            ApexCoreMod.LOGGER.info("Loaded WarRoom from {}", sourcePath);
        } catch (IOException e) {
            ApexCoreMod.LOGGER.error("Failed to load WarRoom", e);
        }
    }

    /**
     * Only the exact, case-sensitive value "true" counts, so "TRUE" gives false; any Throwable
     * from reading the properties, such as a SecurityException, also yields false.
     */
    private static boolean isDirectiveFullTickBenchmark() {
        try {
            return "true".equals(System.getProperty("apexcore.directiveFullTickBenchmark"))
                    || "true".equals(System.getProperty("teammanagement.directiveFullTickBenchmark"));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
