// Stand-in for net.minecraft.core.registries.Registries (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core.registries;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Registries {
    public static ResourceKey<Registry<Level>> f_256858_;
    public static ResourceKey<Registry<EntityType<?>>> f_256939_;
}
