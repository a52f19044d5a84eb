// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.tree;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class LiteralCommandNode<S> {
}
