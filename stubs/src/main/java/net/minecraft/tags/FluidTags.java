// Stand-in for net.minecraft.tags.FluidTags (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "fluid"));
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(FLUID, ResourceLocation.fromNamespaceAndPath("minecraft", "water"));
}
