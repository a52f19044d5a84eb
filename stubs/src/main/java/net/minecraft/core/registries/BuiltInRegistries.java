// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft/Forge/mod API, not the real one): called members only.
// Empty map-backed registries; the stand-in world registers its entity types and items into them.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static final MappedRegistry<EntityType<?>> f_256780_ =
            new MappedRegistry<>(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("minecraft", "pig"));
    public static final MappedRegistry<Item> f_257033_ =
            new MappedRegistry<>(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", "air"));
}
