// Stand-in for net.minecraftforge.eventbus.api.EventPriority (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.eventbus.api;

/** Listeners run in this order (ordinal ascending). */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;
}
