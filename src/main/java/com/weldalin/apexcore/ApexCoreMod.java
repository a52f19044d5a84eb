/*
 * Bootstraps the mod: the constructor attaches registries, moves and registers the common config
 * and subscribes listeners, after which events are forwarded to the team, climb, command and
 * performance classes. Common setup initialises networking and reflection and raises the stored
 * config version. Perf is started at setup and at each server start, and cleared at server stop.
 * Registry entries saved under the legacy namespace are remapped to current items and sounds.
 */
package com.weldalin.apexcore;

import com.mojang.logging.LogUtils;
import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.command.TeamCommands;
import com.weldalin.apexcore.commands.CortexCommands;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.gametest.DirectiveFullTickBenchmarkGameTests;
import com.weldalin.apexcore.gametest.StrategicClimbManagerGameTest;
import com.weldalin.apexcore.integration.SoundAttractIntegrator;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.perf.Perf;
import com.weldalin.apexcore.playbook.TacticalPlaybookCommands;
import com.weldalin.apexcore.registry.ModItems;
import com.weldalin.apexcore.registry.ModSounds;
import com.weldalin.apexcore.team.TeamCombatEvents;
import com.weldalin.apexcore.team.TeamGlowHighlighter;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamTargetingEvents;
import com.weldalin.apexcore.training.TrainingCommands;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.slf4j.Logger;

@Mod(ApexCoreMod.MOD_ID)
public class ApexCoreMod {
    public static final String MOD_ID = "apexcore";

    /**
     * Namespace searched in onMissingMappings, so saved entries under the old identifier resolve
     * to this mod's item and sound.
     */
    public static final String LEGACY_MOD_ID = "teammanagement";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Together with CONFIG_SUBFOLDER this gives both the path registered with Forge and the two
     * paths that migrateConfigFile moves between.
     */
    private static final String CONFIG_FILENAME = "sat-team-common.toml";
    private static final String CONFIG_SUBFOLDER = "team_management";


    public ApexCoreMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        modBus.addListener(this::commonSetup);
        modBus.addListener(this::registerGameTests);

        ModItems.REGISTER.register(modBus);
        ModSounds.REGISTER.register(modBus);

        // Runs before registerConfig so that Forge finds the moved file in the subfolder instead
        // of generating a default there.
        migrateConfigFile();
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TeamConfig.SPEC, CONFIG_SUBFOLDER + "/" + CONFIG_FILENAME);

        // Registering the instance subscribes its own @SubscribeEvent methods; passing a class
        // subscribes that class's static ones.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(TeamManager.class);
        MinecraftForge.EVENT_BUS.register(TeamCombatEvents.class);
        MinecraftForge.EVENT_BUS.register(SoundAttractIntegrator.class);
        MinecraftForge.EVENT_BUS.register(TeamTargetingEvents.class);
        MinecraftForge.EVENT_BUS.register(TeamGlowHighlighter.class);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the block to the main thread after parallel setup, and the steps
        // inside run in the order written.
        event.enqueueWork(() -> {
            NetworkHandler.init();
            SoundAttractIntegrator.initReflection();
            migrateConfig();
            if (TeamConfig.COMMON.forceMandatoryQuantifiedPerformance()) {
                LOGGER.warn("[Config] Forced mandatory Quantified performance settings on; legacy off switches are ignored.");
            }
            Perf.start();
        });
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Called again at each server start after the earlier setup call, and paired with
        // Perf.clear at stop.
        Perf.start();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        Perf.clear();
    }

    private void registerGameTests(RegisterGameTestsEvent event) {
        event.register(DirectiveFullTickBenchmarkGameTests.class);
        event.register(StrategicClimbManagerGameTest.class);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in both START and END phases, so keeping only END on the server side
        // runs the climb manager once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.side.isClient()) {
            return;
        }
        StrategicClimbManager.tick();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        TeamCommands.register(event.getDispatcher());
        CortexCommands.register(event.getDispatcher());
        TrainingCommands.register(event.getDispatcher());
        TacticalPlaybookCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onMissingMappings(MissingMappingsEvent event) {
        // Only team_stick and player_recovery are remapped, and any other missing legacy entry is
        // left unhandled here.
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, LEGACY_MOD_ID)) {
            if ("team_stick".equals(mapping.getKey().m_135815_())) {
                mapping.remap(ModItems.TEAM_STICK.get());
            }
        }
        for (MissingMappingsEvent.Mapping<SoundEvent> mapping : event.getMappings(ForgeRegistries.Keys.SOUND_EVENTS, LEGACY_MOD_ID)) {
            if ("player_recovery".equals(mapping.getKey().m_135815_())) {
                mapping.remap(ModSounds.PLAYER_RECOVERY.get());
            }
        }
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side levels are skipped, so both hooks run only for server-side entities.
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity entity) {
            TeamManager.onEntityJoin(entity);
        }
        // Mobs are LivingEntities too, so a mob is registered with TeamManager before it reaches
        // the climb manager.
        if (event.getEntity() instanceof Mob mob) {
            StrategicClimbManager.onMobJoin(mob);
        }
    }

    /**
     * Missing parts read as 0 and extra parts are ignored, but any unparseable part zeroes all
     * three. For example, "1.6" gives [1,6,0] and "1.6.1-beta" gives [0,0,0].
     */
    private static int[] parseVer(String v) {
        try {
            String[] p = v.split("\\.");
            int a = p.length > 0 ? Integer.parseInt(p[0]) : 0;
            int b = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            int c = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            return new int[]{a, b, c};
        } catch (Exception e) {
            return new int[]{0, 0, 0};
        }
    }

    /**
     * Compares major, then minor, then patch, stopping at the first difference, and equal versions
     * give false. Example: "1.5.9" against "1.6.1" stops at 5 < 6 and returns true.
     */
    private static boolean lessThan(String a, String b) {
        int[] A = parseVer(a);
        int[] B = parseVer(b);
        if (A[0] != B[0]) {
            return A[0] < B[0];
        }
        if (A[1] != B[1]) {
            return A[1] < B[1];
        }
        return A[2] < B[2];
    }

    private static void migrateConfig() {
        String ver = TeamConfig.COMMON.configVersion.get();
        String target = "1.6.1";
        // An unparseable stored version counts as 0.0.0 and is overwritten, while 1.6.1 or newer
        // is left alone.
        if (lessThan(ver, target)) {
            LOGGER.warn("[Config] Migrating config_version {} -> {}. New HUD/overlay options will auto-populate.", ver, target);
            TeamConfig.COMMON.configVersion.set(target);
        }
    }

    /**
     * On IOException it only logs, so any step already done stays in place, and the constructor
     * still goes on to register the config.
     */
    private static void migrateConfigFile() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();

            Path oldConfig = configDir.resolve(CONFIG_FILENAME);
            Path newConfigDir = configDir.resolve(CONFIG_SUBFOLDER);
            Path newConfig = newConfigDir.resolve(CONFIG_FILENAME);

            // If the new file exists, an old file in the root is left untouched and never read.
            if (Files.exists(newConfig)) {
                // Already in the new location.
                return;
            }

            if (!Files.exists(oldConfig)) {
                // No config to migrate; Forge will generate a fresh one in the new folder.
                return;
            }

            // Create the new subfolder and move the config file.
            Files.createDirectories(newConfigDir);
            Files.move(oldConfig, newConfig, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("[Config] Migrated config file from {} to {}", oldConfig, newConfig);

            // Also move any associated .bak file if present.
            Path oldBak = configDir.resolve(CONFIG_FILENAME + ".bak");
            // The backup is moved only after the main file has moved, so a lone backup stays in
            // the root.
            if (Files.exists(oldBak)) {
                Files.move(oldBak, newConfigDir.resolve(CONFIG_FILENAME + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("[Config] Failed to migrate config file: {}", e.getMessage());
        }
    }
}
