// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft/Forge/mod API, not the real one): called members only.
// An effect may change one attribute by amount * (amplifier + 1) while active (slowness: -15% speed per level).
package net.minecraft.world.effect;

import java.util.UUID;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    public final String idStandIn;
    final Attribute attribute;
    final UUID modifierId;
    final double amount;
    final AttributeModifier.Operation operation;

    public MobEffect(String id, Attribute attribute, String modifierId, double amount, AttributeModifier.Operation operation) {
        this.idStandIn = id;
        this.attribute = attribute;
        this.modifierId = modifierId == null ? null : UUID.fromString(modifierId);
        this.amount = amount;
        this.operation = operation;
    }
}
