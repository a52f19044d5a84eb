// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.util;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
 public static Vec3 m_148407_(PathfinderMob mob, int radius, int yRange, Vec3 avoid) { return null; }
}
