// Stand-in for net.minecraft.world.level.block.state.properties.DirectionProperty (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<net.minecraft.core.Direction> {
    protected DirectionProperty(String name, List<Direction> values) { super(name, values); }
    /** The horizontal facing property of doors and ladders. */
    public static DirectionProperty horizontalStandIn(String name) {
        return new DirectionProperty(name, List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    }
}
