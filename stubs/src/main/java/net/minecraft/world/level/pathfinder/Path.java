// Stand-in for net.minecraft.world.level.pathfinder.Path (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.pathfinder;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Path {
 public Node m_77375_(int i) { return null; }
 public Node m_77395_() { return null; }
 public int m_77398_() { return 0; }
 public boolean m_77403_() { return false; }
}
