// Stand-in for com.mojang.brigadier.arguments.StringArgumentType (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.arguments;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
 public static StringArgumentType string() { return null; }
 public static StringArgumentType greedyString() { return null; }
 public static String getString(CommandContext<?> ctx, String name) { return null; }
}
