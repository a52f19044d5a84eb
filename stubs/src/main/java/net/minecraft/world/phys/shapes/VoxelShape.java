// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.phys.shapes;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Direction;

public abstract class VoxelShape {
 public boolean m_83281_() { return false; }
 public double m_83297_(Direction.Axis axis) { return 0.0; }
}
