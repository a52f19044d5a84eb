// Stand-in for net.minecraftforge.registries.MissingMappingsEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {
 public <T> List<MissingMappingsEvent.Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registry, String namespace) { return null; }
    public static class Mapping<T> {
 public ResourceLocation getKey() { return null; }
 public void remap(T target) {}
    }
}
