// Stand-in for net.minecraft.world.phys.BlockHitResult (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    /** A hit on the face `direction` of the block at `pos`, at `location`. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(false, location, direction, pos); }
    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos pos) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.pos = pos;
    }
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(true, location, direction, pos); }
 public BlockPos m_82425_() { return pos; }
    public Direction getDirection() { return direction; }
    @Override public HitResult.Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
