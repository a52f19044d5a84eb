// Stand-in for net.minecraft.world.effect.MobEffects (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.effect;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The game registers many more effects than these three.
 */
public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("minecraft:slowness", Attributes.f_22279_,
            "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19609_ = new MobEffect("minecraft:invisibility", null, null, 0, null); // INVISIBILITY
    public static final MobEffect GLOWING = new MobEffect("minecraft:glowing", null, null, 0, null);
}
