// Stand-in for net.minecraft.core.Vec3i (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Vec3i {
 public int m_123341_() { return 0; }
 public int m_123342_() { return 0; }
 public int m_123343_() { return 0; }
 public double m_123331_(Vec3i other) { return 0.0; }
 public double m_203193_(Position p) { return 0.0; }
 public double m_203198_(double x, double y, double z) { return 0.0; }
 public String m_123344_() { return null; }
}
