// Stand-in for net.minecraft.resources.ResourceKey (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public class ResourceKey<T> {
    // Interned like vanilla, so keys compare with == as well as equals.
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName, location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }
 public ResourceLocation m_135782_() { return location; }
    public ResourceLocation registry() { return registryName; }
 public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return intern(registry.location, id);
    }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation id) {
        return intern(ResourceLocation.fromNamespaceAndPath("minecraft", "root"), id);
    }
    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registry, ResourceLocation id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + id, k -> new ResourceKey<>(registry, id));
    }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
