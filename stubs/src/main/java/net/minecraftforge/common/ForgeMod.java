// Stand-in for net.minecraftforge.common.ForgeMod (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    /** Forge's extra step height, in blocks (default 0, range -512..512). */
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = RegistryObject.of(
        ResourceLocation.fromNamespaceAndPath("forge", "step_height_addition"), new Attribute("forge.stepHeight", 0.0, -512.0, 512.0));
}
