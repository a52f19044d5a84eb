// Stand-in for net.minecraft.resources.ResourceKey (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.resources;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Registry;

public class ResourceKey<T> {
 public ResourceLocation m_135782_() { return null; }
 public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) { return null; }
}
