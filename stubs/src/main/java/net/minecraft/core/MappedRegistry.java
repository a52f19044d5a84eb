// Stand-in for net.minecraft.core.MappedRegistry (Minecraft API, not the real one): a map-backed registry
// that the stand-in host registers its entity types and items into.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    /** defaultKey: the id getKey answers for an unregistered value (vanilla DefaultedRegistry), may be null. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byId.put(id, value);
        byValue.put(value, new Holder.Reference<>(ResourceKey.m_135785_(key, id), value));
        return value;
    }

    /** The value's holder (builtInRegistryHolder), null while unregistered. */
    public synchronized Holder.Reference<T> holder(T value) { return byValue.get(value); }

    public synchronized T get(ResourceLocation id) { return byId.get(id); }

    @Override public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.m_205785_().m_135782_() : defaultKey;
    }
    @Override public synchronized Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    @Override public synchronized Iterator<T> iterator() { return List.copyOf(byId.values()).iterator(); }
    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
