// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

 public AttributeModifier(UUID id, String name, double amount, AttributeModifier.Operation op) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = op;
    }
    public UUID m_22209_() { return id; } // getId()
    public double m_22218_() { return amount; } // getAmount()
    public Operation m_22217_() { return operation; } // getOperation()
    @Override public String toString() { return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}"; }
    /**
     * Vanilla's MULTIPLY_BASE is absent here, so only these two operations exist.
     */
    public enum Operation {
        ADDITION, MULTIPLY_TOTAL;
    }
}
