// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue, min, max;

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }
    public double m_22082_() { return defaultValue; } // getDefaultValue()
    public double m_6740_(double v) { return Math.max(min, Math.min(max, v)); } // sanitizeValue
    @Override public String toString() { return descriptionId; }
}
