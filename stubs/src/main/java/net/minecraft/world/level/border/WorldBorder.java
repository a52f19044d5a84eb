// Stand-in for net.minecraft.world.level.border.WorldBorder (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.border;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class WorldBorder {
 public BorderStatus m_61954_() { return null; }
 public double m_61955_() { return 0.0; }
 public double m_61956_() { return 0.0; }
 public double m_61957_() { return 0.0; }
 public double m_61958_() { return 0.0; }
 public double m_61959_() { return 0.0; }
 public boolean m_156093_(double x, double z) { return false; }
}
