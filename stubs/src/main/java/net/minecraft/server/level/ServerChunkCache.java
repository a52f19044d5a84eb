// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    public ChunkMap f_8325_;
}
