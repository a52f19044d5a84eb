// Stand-in for net.minecraftforge.registries.MissingMappingsEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Posted with the ids a loaded world names but no registry holds; handlers may remap them. */
public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(List<Mapping<?>> mappings) { this.mappings = mappings; }

    @SuppressWarnings("unchecked")
    public <T> List<MissingMappingsEvent.Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registry, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings)
            if (m.registry.equals(registry) && m.key.m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        return out;
    }

    public static class Mapping<T> {
        private final ResourceKey<? extends Registry<T>> registry;
        private final ResourceLocation key;
        private T target;

        public Mapping(ResourceKey<? extends Registry<T>> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }
        public ResourceLocation getKey() { return key; }
        public ResourceKey<? extends Registry<T>> registryStandIn() { return registry; }
        public void remap(T target) { this.target = target; }
        /** The remap target, or null when no handler remapped this id. */
        public T getTarget() { return target; }
    }
}
