// Stand-in for net.minecraft.core.SectionPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class SectionPos extends Vec3i {
 public static int m_123171_(int block) { return 0; }
 public static int m_235865_(double block) { return 0; }
 public static long m_123209_(int x, int y, int z) { return 0L; }
}
