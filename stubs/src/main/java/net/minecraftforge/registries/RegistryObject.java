// Stand-in for net.minecraftforge.registries.RegistryObject (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    /** Bound to a value that exists without registry events (Forge's own entries). */
    public static <T> RegistryObject<T> of(ResourceLocation id, T value) {
        RegistryObject<T> o = new RegistryObject<>(id);
        o.value = value;
        return o;
    }

    /** The registered value; like Forge, asking before registration throws. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }
    public boolean isPresent() { return value != null; }
    public ResourceLocation getId() { return id; }
    void bind(T value) { this.value = value; }
}
