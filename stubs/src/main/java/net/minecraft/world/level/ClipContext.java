// Stand-in for net.minecraft.world.level.ClipContext (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
 public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {}
    protected ClipContext() {}
    public enum Block {
        COLLIDER;
    }
    public enum Fluid {
        NONE;
    }
}
