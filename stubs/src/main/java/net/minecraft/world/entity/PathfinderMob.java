// Stand-in for net.minecraft.world.entity.PathfinderMob (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public abstract class PathfinderMob extends Mob {
}
