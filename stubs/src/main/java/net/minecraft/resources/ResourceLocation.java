// Stand-in for net.minecraft.resources.ResourceLocation (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.resources;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ResourceLocation {
 public String m_135815_() { return null; }
 public String m_135827_() { return null; }
 public static ResourceLocation m_135820_(String s) { return null; }
 public static ResourceLocation fromNamespaceAndPath(String ns, String path) { return null; }
 public static ResourceLocation parse(String s) { return null; }
}
