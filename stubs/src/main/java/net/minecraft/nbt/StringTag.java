// Stand-in for net.minecraft.nbt.StringTag (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class StringTag implements Tag {
 public static StringTag m_129297_(String s) { return null; }
}
