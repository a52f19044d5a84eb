// Stand-in for net.minecraftforge.registries.RegistryObject (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class RegistryObject<T> implements Supplier<T> {
 public T get() { return null; }
 public boolean isPresent() { return false; }
}
