// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft/Forge/mod API, not the real one): called members only.
// Here a shape is a list of boxes in block-local coordinates (made by Shapes).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    protected final List<AABB> boxes;
    protected VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
 public boolean m_83281_() { return boxes.isEmpty(); }
    /** max(Axis): the largest coordinate of the shape on the axis, -infinity when empty. */
 public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis.choose(b.f_82291_, b.f_82292_, b.f_82293_));
        return max;
    }
    public List<AABB> toAabbs() { return boxes; }
}
