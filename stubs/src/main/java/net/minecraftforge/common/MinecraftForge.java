// Stand-in for net.minecraftforge.common.MinecraftForge (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game (FORGE) bus; the launcher replaces it with a fresh one on each start. */
    public static IEventBus EVENT_BUS = new EventBus();
}
