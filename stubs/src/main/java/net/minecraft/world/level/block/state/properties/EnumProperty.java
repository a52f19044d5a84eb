// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, List<T> values) { super(name, values); }
    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> cls) { // create(name, class)
        return new EnumProperty<>(name, List.of(cls.getEnumConstants()));
    }
}
