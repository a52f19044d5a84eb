// Stand-in for net.minecraft.core.Holder (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    public static class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
 public ResourceKey<T> m_205785_() { return key; }
        @Override public T value() { return value; }
    }
}
