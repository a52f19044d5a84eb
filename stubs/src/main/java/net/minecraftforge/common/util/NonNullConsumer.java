// Stand-in for net.minecraftforge.common.util.NonNullConsumer (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
