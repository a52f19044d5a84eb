// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.chunk.storage;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkSerializer {
 public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) { return null; }
}
