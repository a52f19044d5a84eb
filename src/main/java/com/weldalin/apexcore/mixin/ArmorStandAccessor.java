package com.weldalin.apexcore.mixin;

import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes ArmorStand's private setMarker(boolean), so TeamSuppressionGoal can turn its dummy
 * stands into markers (no hitbox, no collision).
 */
@Mixin(ArmorStand.class)
public interface ArmorStandAccessor {
    @Invoker("setMarker")
    void teammanagement$setMarker(boolean marker);
}
