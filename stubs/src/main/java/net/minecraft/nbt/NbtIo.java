// Stand-in for net.minecraft.nbt.NbtIo (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class NbtIo {
 public static CompoundTag m_128928_(DataInput in) throws IOException { return null; }
 public static CompoundTag m_128937_(File f) throws IOException { return null; }
 public static void m_128944_(CompoundTag t, File f) throws IOException {}
}
