// Stand-in for net.minecraftforge.registries.ForgeRegistries (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS =
        new ForgeRegistry<>(Keys.BLOCKS, net.minecraft.world.level.block.Blocks.REGISTRY);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Keys.ITEMS, BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(Keys.ENTITY_TYPES, BuiltInRegistries.f_256780_);
    /**
     * Backed by a new, empty registry rather than the game's sound registry as in Forge, so the
     * game's own sounds are not in it.
     */
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(Keys.SOUND_EVENTS, new MappedRegistry<>(Keys.SOUND_EVENTS, null));

    /** In the order the loader posts RegisterEvent. */
    public static final List<ForgeRegistry<?>> ALL =
        List.of((ForgeRegistry<?>) BLOCKS, (ForgeRegistry<?>) ITEMS, (ForgeRegistry<?>) ENTITY_TYPES, (ForgeRegistry<?>) SOUND_EVENTS);

    static {
        // The game's own items and entity types register themselves when their holder classes load.
        for (String holder : List.of("net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType")) {
            try {
                Class.forName(holder, true, ForgeRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "block"));
        public static final ResourceKey<Registry<Item>> ITEMS = Registries.ITEM;
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = Registries.f_256939_;
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "sound_event"));
    }
}
