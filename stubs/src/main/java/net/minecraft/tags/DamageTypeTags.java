// Stand-in for net.minecraft.tags.DamageTypeTags (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "damage_type"));
    public static final TagKey<DamageType> f_268490_ = TagKey.m_203882_(DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "bypasses_armor")); // BYPASSES_ARMOR
}
