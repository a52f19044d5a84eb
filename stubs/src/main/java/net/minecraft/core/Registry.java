// Stand-in for net.minecraft.core.Registry (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
 default ResourceLocation m_7981_(T value) { return null; }
 default Optional<T> m_6612_(ResourceLocation id) { return null; }
}
