// Stand-in for net.minecraftforge.registries.IForgeRegistry (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    /** The value under the id, or null. */
    V getValue(ResourceLocation key);
    /** The value's id (the registry's default id when unregistered). */
    ResourceLocation getKey(V value);
    void register(ResourceLocation key, V value);
}
