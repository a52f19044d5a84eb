// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (Minecraft/Forge/mod API, not the real one): called members only.
// value = (base + sum of ADDITION) * product of (1 + MULTIPLY_TOTAL), clamped to the attribute's range.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double base;

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }
 public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
 public void m_22118_(AttributeModifier mod) {
        if (modifiers.putIfAbsent(mod.m_22209_(), mod) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
 public void m_22120_(UUID id) { modifiers.remove(id); }
 public void m_22100_(double value) { base = value; }
    public double m_22115_() { return base; } // getBaseValue()
    public double m_22135_() { // getValue()
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) v += m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) v *= 1 + m.m_22218_();
        return attribute.m_6740_(v);
    }
}
