// Stand-in for net.minecraft.gametest.framework.GameTestGenerator (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public @interface GameTestGenerator {
}
