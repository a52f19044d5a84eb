// Stand-in for net.minecraftforge.registries.ForgeRegistries (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    public static IForgeRegistry<Item> ITEMS;
    public static IForgeRegistry<Block> BLOCKS;
    public static IForgeRegistry<EntityType<?>> ENTITY_TYPES;
    public static IForgeRegistry<SoundEvent> SOUND_EVENTS;
    public static class Keys {
        public static ResourceKey<Registry<Item>> ITEMS;
        public static ResourceKey<Registry<SoundEvent>> SOUND_EVENTS;
    }
}
