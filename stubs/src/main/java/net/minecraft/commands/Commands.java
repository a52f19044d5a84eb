// Stand-in for net.minecraft.commands.Commands (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.commands;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
 public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return null; }
 public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return null; }
}
