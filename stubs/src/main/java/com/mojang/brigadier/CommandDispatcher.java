// Stand-in for com.mojang.brigadier.CommandDispatcher (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
 public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) { return null; }
}
