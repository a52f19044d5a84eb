// Stand-in for net.minecraftforge.registries.DeferredRegister (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) { return new DeferredRegister<>(reg, modid); }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        RegistryObject<I> obj = new RegistryObject<>(ResourceLocation.fromNamespaceAndPath(modid, name));
        entries.put(obj, sup);
        return obj;
    }

    /** The entries are created and registered when the mod bus posts this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        bus.register(new Object() {
            @SubscribeEvent
            public void onRegister(RegisterEvent event) {
                if (event.getForgeRegistry() == registry) addEntries();
            }
        });
    }

    /** Registries live as long as the process: entries bound by an earlier game start are kept as they are. */
    @SuppressWarnings("unchecked")
    private void addEntries() {
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            RegistryObject<T> obj = (RegistryObject<T>) e.getKey();
            if (obj.isPresent()) continue;
            T value = e.getValue().get();
            registry.register(obj.getId(), value);
            obj.bind(value);
        }
    }
}
