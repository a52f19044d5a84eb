// Stand-in for net.minecraft.world.level.block.state.properties.Property (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with its allowed values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) { this.name = name; this.values = List.copyOf(values); }
    public String m_61708_() { return name; } // getName()
    public List<T> m_6908_() { return values; } // getPossibleValues()
    /** The value as written in NBT/commands ("north", "upper"). */
    public String m_6940_(T value) { return value.toString().toLowerCase(java.util.Locale.ROOT); } // getName(T)
    public T parseStandIn(String s) {
        for (T v : values) if (m_6940_(v).equals(s)) return v;
        return null;
    }
    @Override public String toString() { return name; }
}
