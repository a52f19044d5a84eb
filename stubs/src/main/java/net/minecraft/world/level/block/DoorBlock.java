// Stand-in for net.minecraft.world.level.block.DoorBlock (Minecraft/Forge/mod API, not the real one): called members only.
// A closed door: it blocks movement but is not a full cube.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = DirectionProperty.horizontalStandIn("facing");
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);

    public DoorBlock(String id) {
        super(id, Shapes.block(), false, f_52726_, f_52730_);
        m_49959_(m_49966_().m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }
}
