// Stand-in for net.minecraftforge.fml.config.ModConfig (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.config;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ModConfig {
 public ModConfig.Type getType() { return null; }
    public enum Type {
        COMMON;
    }
}
