// Stand-in for net.minecraftforge.common.util.LazyOptional (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.util;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class LazyOptional<T> {
 public boolean isPresent() { return false; }
 public T orElse(T other) { return null; }
 public void ifPresent(NonNullConsumer<? super T> consumer) {}
}
