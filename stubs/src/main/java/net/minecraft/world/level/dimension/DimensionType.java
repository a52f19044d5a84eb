// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.dimension;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public class DimensionType {
 public static java.nio.file.Path m_196975_(ResourceKey<Level> dim, java.nio.file.Path root) { return null; }
}
