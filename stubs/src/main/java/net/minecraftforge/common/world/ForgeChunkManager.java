// Stand-in for net.minecraftforge.common.world.ForgeChunkManager (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.world;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerLevel;

public class ForgeChunkManager {
 public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) { return false; }
}
