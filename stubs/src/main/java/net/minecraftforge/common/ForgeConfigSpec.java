// Stand-in for net.minecraftforge.common.ForgeConfigSpec (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ForgeConfigSpec {
    public static class ConfigValue<T> implements Supplier<T> {
 public T get() { return null; }
 public void set(T value) {}
 public void save() {}
    }
    public static class IntValue extends ForgeConfigSpec.ConfigValue<Integer> {
    }
}
