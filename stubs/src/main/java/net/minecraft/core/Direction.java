// Stand-in for net.minecraft.core.Direction (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum Direction {
    UP, NORTH, SOUTH, WEST, EAST;
 public Direction m_122424_() { return null; }
 public Direction m_122427_() { return null; }
 public Direction m_122428_() { return null; }
 public int m_122429_() { return 0; }
 public int m_122431_() { return 0; }
 public static Direction m_122366_(double x, double y, double z) { return null; }
    public enum Axis {
        Y;
    }
}
