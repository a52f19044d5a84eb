// Stand-in for com.example.soundattract.los.OptimizedLOS (Minecraft/Forge/mod API, not the real one): called members only.
package com.example.soundattract.los;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class OptimizedLOS {
 public static boolean hasLineOfSight(Level level, Vec3 from, Vec3 to, Mob viewer) { return false; }
}
