// Stand-in for com.mojang.brigadier.arguments.ArgumentType (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.arguments;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface ArgumentType<T> {
}
