/*
 * Builds the mod's key mappings and registers them with Forge while the key-mapping registration
 * event runs. The public static fields stay null until register has run, so input code may read
 * them only after that event. Every mapping uses one shared category key, which groups them
 * together in the controls screen.
 */
package com.weldalin.apexcore.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keybinding registry.
 */
public final class Keybinds {

    /**
     * Each field is assigned once, inside register, and holds the live mapping afterwards.
     */
    public static KeyMapping ONSLAUGHT;
    public static KeyMapping RETREAT;
    public static KeyMapping AMBUSH;
    public static KeyMapping PINCER;
    public static KeyMapping LOOKOUT;
    public static KeyMapping MARCH;
    public static KeyMapping SUPPRESSION;
    public static KeyMapping CYCLE_TEAM;
    public static KeyMapping TOGGLE_OVERHEAD_INFO;
    public static KeyMapping TOGGLE_TEAM_HUD;
    public static KeyMapping HYPERSLIDE_CRAWL;

    private Keybinds() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        // Defaults are GLFW key codes, and the translation keys name each action in the controls
        // screen. Players can rebind any of them, so input checks should query the mapping rather
        // than a raw key code.
        ONSLAUGHT = new KeyMapping("key.apexcore.onslaught", GLFW.GLFW_KEY_B, "key.categories.apexcore");
        RETREAT = new KeyMapping("key.apexcore.retreat", GLFW.GLFW_KEY_R, "key.categories.apexcore");
        AMBUSH = new KeyMapping("key.apexcore.ambush", GLFW.GLFW_KEY_J, "key.categories.apexcore");
        PINCER = new KeyMapping("key.apexcore.pincer", GLFW.GLFW_KEY_P, "key.categories.apexcore");
        LOOKOUT = new KeyMapping("key.apexcore.lookout", GLFW.GLFW_KEY_L, "key.categories.apexcore");
        MARCH = new KeyMapping("key.apexcore.march", GLFW.GLFW_KEY_M, "key.categories.apexcore");
        SUPPRESSION = new KeyMapping("key.apexcore.suppression", GLFW.GLFW_KEY_G, "key.categories.apexcore");

        CYCLE_TEAM = new KeyMapping("key.apexcore.cycle_team", GLFW.GLFW_KEY_TAB, "key.categories.apexcore");
        TOGGLE_OVERHEAD_INFO = new KeyMapping("key.apexcore.toggle_overhead_info", GLFW.GLFW_KEY_O, "key.categories.apexcore");
        TOGGLE_TEAM_HUD = new KeyMapping("key.apexcore.toggle_team_hud", GLFW.GLFW_KEY_H, "key.categories.apexcore");
        // Takes its default from an InputConstants key value rather than a GLFW constant like the
        // others.
        HYPERSLIDE_CRAWL = new KeyMapping(
            "key.apexcore.hyperslide_crawl",
            InputConstants.f_84822_.m_84873_(),
            "key.categories.apexcore"
        );

        // A mapping must be passed to event.register to show in the controls screen and receive
        // input. A new binding therefore needs both a constructor line above and a call here.
        // Eleven mappings are registered, one for each field.
        event.register(ONSLAUGHT);
        event.register(RETREAT);
        event.register(AMBUSH);
        event.register(PINCER);
        event.register(LOOKOUT);
        event.register(MARCH);
        event.register(SUPPRESSION);
        event.register(CYCLE_TEAM);
        event.register(TOGGLE_OVERHEAD_INFO);
        event.register(TOGGLE_TEAM_HUD);
        event.register(HYPERSLIDE_CRAWL);
    }
}
