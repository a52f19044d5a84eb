// Stand-in for net.minecraftforge.fml.loading.FMLPaths (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.loading;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.pathfinder.Path;

public enum FMLPaths {
    CONFIGDIR;
 public java.nio.file.Path get() { return null; }
}
