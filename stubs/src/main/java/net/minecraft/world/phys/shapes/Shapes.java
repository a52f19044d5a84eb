// Stand-in for net.minecraft.world.phys.shapes.Shapes (Minecraft API, not the real one): the shape factory the
// stand-in blocks use for their collision shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = create(List.of());
    private static final VoxelShape BLOCK = create(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB box) { return create(List.of(box)); }
    private static VoxelShape create(List<AABB> boxes) { return new VoxelShape(boxes) {}; }
}
