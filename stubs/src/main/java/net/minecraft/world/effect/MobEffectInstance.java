// Stand-in for net.minecraft.world.effect.MobEffectInstance (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;

 public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }
    public MobEffect m_19544_() { return effect; } // getEffect()

    /** Applies (add) or removes the effect's attribute modifier on the entity. */
    public void applyStandIn(LivingEntity e, boolean add) {
        if (effect.attribute == null) return;
        AttributeInstance attr = e.m_21051_(effect.attribute);
        attr.m_22120_(effect.modifierId);
        if (add) attr.m_22118_(new AttributeModifier(effect.modifierId, effect.idStandIn, effect.amount * (amplifier + 1), effect.operation));
    }
    /** One tick; false once the effect ran out. */
    public boolean tickStandIn() { return --duration > 0; }
}
