// Stand-in for com.mojang.brigadier.builder.RequiredArgumentBuilder (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.builder;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
}
