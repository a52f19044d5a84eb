// Stand-in for net.minecraft.core.Holder (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    public static class Reference<T> implements Holder<T> {
 public ResourceKey<T> m_205785_() { return null; }
    }
}
