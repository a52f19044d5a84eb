// Stand-in for com.mojang.brigadier.context.CommandContext (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.context;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class CommandContext<S> {
 public S getSource() { return null; }
}
