// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.builder;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}
