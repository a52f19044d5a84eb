// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core.registries;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static DefaultedRegistry<EntityType<?>> f_256780_;
    public static DefaultedRegistry<Item> f_257033_;
}
