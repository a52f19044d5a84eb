// Stand-in for net.minecraftforge.registries.ForgeRegistry (Forge, not the real one): a Forge view over a vanilla
// map-backed registry, so ForgeRegistries.ITEMS and BuiltInRegistries.ITEM hold the same entries.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final MappedRegistry<V> registry;

    public ForgeRegistry(ResourceKey<Registry<V>> key, MappedRegistry<V> registry) {
        this.key = key;
        this.registry = registry;
    }

    public ResourceKey<Registry<V>> getRegistryKey() { return key; }
    /** Old ids remapped on a MissingMappingsEvent, as Forge's aliases: they name the target's entry. */
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public void aliasStandIn(ResourceLocation from, V to) { aliases.put(from, getKey(to)); }
    @Override public V getValue(ResourceLocation id) {
        V v = registry.get(id);
        return v != null || !aliases.containsKey(id) ? v : registry.get(aliases.get(id));
    }
    @Override public ResourceLocation getKey(V value) { return registry.m_7981_(value); }
    @Override public void register(ResourceLocation id, V value) { registry.register(id, value); }
    public boolean containsKey(ResourceLocation id) { return registry.get(id) != null; }
    @Override public Iterator<V> iterator() { return registry.iterator(); }
}
