// Stand-in for com.mojang.brigadier.builder.ArgumentBuilder (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.builder;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.Command;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
 public T then(ArgumentBuilder<S, ?> argument) { return null; }
 public T executes(Command<S> command) { return null; }
 public T requires(Predicate<S> requirement) { return null; }
}
