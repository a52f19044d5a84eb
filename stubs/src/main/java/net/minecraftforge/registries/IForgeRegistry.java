// Stand-in for net.minecraftforge.registries.IForgeRegistry (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
 default V getValue(ResourceLocation key) { return null; }
 default ResourceLocation getKey(V value) { return null; }
}
