// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.levelgen;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;
    }
}
