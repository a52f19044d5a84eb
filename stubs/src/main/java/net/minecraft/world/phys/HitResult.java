// Stand-in for net.minecraft.world.phys.HitResult (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.phys;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public abstract class HitResult {
 public HitResult.Type m_6662_() { return null; }
 public Vec3 m_82450_() { return null; }
    public enum Type {
        MISS, BLOCK;
    }
}
