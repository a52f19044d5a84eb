// Stand-in for net.minecraft.tags.FluidTags (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.tags;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static TagKey<Fluid> f_13131_;
}
