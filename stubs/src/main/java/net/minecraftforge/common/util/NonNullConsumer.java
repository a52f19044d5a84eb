// Stand-in for net.minecraftforge.common.util.NonNullConsumer (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.util;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface NonNullConsumer<T> {
  void accept(T t) ;
}
