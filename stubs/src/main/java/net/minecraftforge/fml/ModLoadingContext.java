// Stand-in for net.minecraftforge.fml.ModLoadingContext (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
 public static ModLoadingContext get() { return null; }
 public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {}
}
