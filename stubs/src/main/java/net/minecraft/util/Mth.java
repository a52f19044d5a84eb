// Stand-in for net.minecraft.util.Mth (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.util;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Mth {
 public static double m_14008_(double v, double min, double max) { return 0.0; }
 public static float m_14177_(float deg) { return 0f; }
}
