// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.chunk;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ChunkAccess {
}
