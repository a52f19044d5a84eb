/*
 * Checks the common config's stored version when that config loads or reloads, through the mod
 * event bus. If the stored version differs from the current one, it logs notes chosen by the old
 * version, writes the current version back and saves the spec, so the next check finds it up to
 * date. A static flag confines the work to the first common-config event until resetMigrationCheck
 * clears it.
 */
package com.weldalin.apexcore.config;

import com.weldalin.apexcore.ApexCoreMod;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "apexcore", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConfigMigration {
    private ConfigMigration() {}

    private static final String CURRENT_VERSION = "1.6.1";
    /**
     * Static and shared by both handlers, so a reload that follows the initial load does nothing
     * unless resetMigrationCheck ran in between.
     */
    private static boolean migrationChecked = false;

    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        // Events for this mod's other config types are ignored; only the COMMON config holds
        // configVersion.
        if (event.getConfig().getType() == ModConfig.Type.COMMON) {
            performMigration();
        }
    }

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getType() == ModConfig.Type.COMMON) {
            performMigration();
        }
    }

    private static void performMigration() {
        if (migrationChecked) {
            return;
        }
        // The flag is set before any reading or saving, so an exception later in this method is
        // not retried on the next event.
        migrationChecked = true;

        String configVersion = TeamConfig.COMMON.configVersion.get();

        // An exact string match is required, so any different stored value, including an older
        // one, goes through migrateFrom.
        if (CURRENT_VERSION.equals(configVersion)) {
            ApexCoreMod.LOGGER.info("Config version {} is up to date", configVersion);
            return;
        }

        ApexCoreMod.LOGGER.info("Migrating config from version {} to {}", configVersion, CURRENT_VERSION);

        migrateFrom(configVersion);

        // The version must be set before save, so that the saved file carries the current version
        // and later loads return early at the equality check.
        TeamConfig.COMMON.configVersion.set(CURRENT_VERSION);

        TeamConfig.SPEC.save();

        ApexCoreMod.LOGGER.info("Config migration complete!");
    }

    /**
     * The branches are independent ifs testing distinct strings, so at most one branch matches for
     * a given value. A null or empty version is treated like 1.0.0. An unrecognised version
     * matches no branch and gets only the closing line.
     */
    private static void migrateFrom(String oldVersion) {
        if (oldVersion == null || oldVersion.isEmpty() || "1.0.0".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration from 1.0.0...");
        }

        if ("1.0.1".equals(oldVersion) || "1.0.2".equals(oldVersion) || "1.0.3".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        if ("1.0.4".equals(oldVersion) || "1.0.5".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        if ("1.0.6".equals(oldVersion) || "1.0.7".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        if ("1.0.8".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration from 1.0.8...");
            ApexCoreMod.LOGGER.info("Added Guerrilla directive configuration options");
            ApexCoreMod.LOGGER.info("Added prevent_passive_targeting option (default: true) - prevents targeting entities not in any team");
            ApexCoreMod.LOGGER.info("Changed hud_overlay_anchor default from HOTBAR to CROSSHAIR");
        }

        if ("1.0.9".equals(oldVersion) || "1.4.0".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration to 1.5.0 defaults (HUD toggles, deserter, overlay timing)");
            ApexCoreMod.LOGGER.info("Changed hud_overlay_anchor default to AIR_LEVEL for better compatibility with shader mods");
            ApexCoreMod.LOGGER.info("Added hud.options toggles: show_self_info, show_team_info, show_health_percentage, show_task_display");
            ApexCoreMod.LOGGER.info("Added deserter thresholds: deserter.distance_threshold, deserter.grace_ticks");
            ApexCoreMod.LOGGER.info("Bumped config_version to 1.5.0");
        }

        if ("1.5.0".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration to 1.5.1 defaults (ranged_ai and look_at_sound settings)");
            ApexCoreMod.LOGGER.info("Added ranged_ai.maintain_eye_contact and look_yaw/pitch_speed");
            ApexCoreMod.LOGGER.info("Added ranged_ai.gun strafe/skirmish thresholds and speeds");
            ApexCoreMod.LOGGER.info("Added look_at_sound enabled + scan/yaw/pitch speeds");
            ApexCoreMod.LOGGER.info("Added overlay.ally_marker.deserter_marker_color_argb for Deserter marker color");
            ApexCoreMod.LOGGER.info("Added overlay.ally_marker.deserter_marker_range for Deserter marker distance");
            ApexCoreMod.LOGGER.info("Bumped config_version to 1.5.1");
        }

        if ("1.5.1".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration to 1.6.1 defaults (overlay + config version sync)");
            ApexCoreMod.LOGGER.info("Added overlay.ally_marker.deserter_marker_range for Deserter marker distance");
            ApexCoreMod.LOGGER.info("Bumped config_version to 1.6.1");
        }

        if ("1.6.1".equals(oldVersion)) {
            ApexCoreMod.LOGGER.info("Applying migration to 1.6.2 defaults (reaction delay system)");
            ApexCoreMod.LOGGER.info("Added reaction_delay.enabled toggle");
            ApexCoreMod.LOGGER.info("Added reaction_delay.min_ticks and reaction_delay.max_ticks");
            ApexCoreMod.LOGGER.info("Bumped config_version to 1.6.2");
        }

        ApexCoreMod.LOGGER.info("New config keys have been added with default values");
    }

    /**
     * After this runs, the next COMMON Loading or Reloading event repeats the whole check,
     * including the save when versions differ.
     */
    public static void resetMigrationCheck() {
        migrationChecked = false;
    }
}
