// Stand-in for net.minecraft.server.level.ChunkMap (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
 public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) { return null; }
}
