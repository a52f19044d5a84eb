// Stand-in for net.minecraft.world.level.block.LadderBlock (Minecraft/Forge/mod API, not the real one): called members only.
// No collision; a living entity inside a ladder block climbs (see LivingEntity).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class LadderBlock extends Block {
    public static final DirectionProperty f_54337_ = DirectionProperty.horizontalStandIn("facing");

    public LadderBlock(String id) { super(id, Shapes.empty(), false, f_54337_); }
}
