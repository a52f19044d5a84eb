// Stand-in for net.minecraft.core.DefaultedRegistry (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
