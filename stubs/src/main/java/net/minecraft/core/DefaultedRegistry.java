// Stand-in for net.minecraft.core.DefaultedRegistry (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface DefaultedRegistry<T> extends Registry<T> {
}
