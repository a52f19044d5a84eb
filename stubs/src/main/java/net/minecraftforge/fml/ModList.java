// Stand-in for net.minecraftforge.fml.ModList (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ModList {
 public static ModList get() { return null; }
 public boolean isLoaded(String modId) { return false; }
}
