// Stand-in for net.minecraftforge.fml.LogicalSide (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum LogicalSide {
    ;
 public boolean isClient() { return false; }
}
