/*
 * Answers line-of-sight and block-scan queries along a straight segment between two points.
 * firstSolid sends a collider-only, fluid-ignoring ClipContext to the level and wraps any hit in a
 * Hit. walk steps through every integer block cell the segment crosses and calls a visitor for
 * each one. firstClimbableWallBase runs walk with a visitor that checks each block and the block
 * above it. The methods keep no state between calls.
 */
package com.weldalin.apexcore.ai;

import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * LOS & voxel traversal helpers:
 * - firstSolid: vanilla collider ray (fast default)
 * - walk: voxel traversal
 */
public final class DdaVoxelLos {
    private DdaVoxelLos() {}

    /** Collider-based first solid hit (vanilla behavior). */
    public static Optional<Hit> firstSolid(Level level, Vec3 from, Vec3 to, Entity ignore) {
        // A null level or endpoint gives empty instead of throwing, and so does a MISS result, so
        // callers only ever see real block hits.
        if (level == null || from == null || to == null) return Optional.empty();
        ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignore);
        BlockHitResult res = level.m_45547_(ctx);
        if (res == null || res.m_6662_() == HitResult.Type.MISS) return Optional.empty();
        Vec3 hp = res.m_82450_();
        // The Hit carries the hit block position, the hit point, and the value of
        // hp.m_82554_(from) as its distance.
        return Optional.of(new Hit(res.m_82425_(), hp, hp.m_82554_(from)));
    }

    /** Voxels walked along segment (inclusive). Visitor returns false to stop early. */
    public static void walk(Vec3 from, Vec3 to, BiPredicate<BlockPos, Double> visitor) {
        if (from == null || to == null || visitor == null) return;
        // Cells come from floor, so negative coordinates land in the right block: -0.2 maps to
        // cell -1, not 0.
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_);
        int endY = (int) Math.floor(to.f_82480_);
        int endZ = (int) Math.floor(to.f_82481_);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        // The start cell is visited first, with parameter 0, before any length check. A visitor
        // returning false here ends the walk.
        if (!visitor.test(cursor, 0.0)) return;
        if (x == endX && y == endY && z == endZ) return;

        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Start and end are known to be in different cells here, but they can still be a hair
        // apart across a boundary, and that would make the divisions below blow up.
        if (len < 1.0e-9) return;

        int sx = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int sy = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        int sz = dz > 0 ? 1 : (dz < 0 ? -1 : 0);

        // dx is not normalised, so tDelta is the fraction of the whole segment needed to cross one
        // full cell on that axis, and t runs from 0 at from to 1 at to. An axis with no movement
        // gets infinity, so it is never chosen.
        double tDeltaX = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double tDeltaY = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double tDeltaZ = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);

        // tMax is the t at which the segment first crosses a cell boundary on that axis. Example:
        // from (0.5,0.5,0.5) to (2.5,0.5,0.5) gives dx=2, tDeltaX=0.5 and tMaxX=0.5*0.5=0.25, so
        // the walk visits x=0 at t=0, x=1 at t=0.25 and x=2 at t=0.75, then stops at the end cell.
        // Moving in the negative direction from an exact integer gives tMax 0, so the first step
        // happens at t=0.
        double tMaxX = sx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? Math.floor(from.f_82479_) + 1 - from.f_82479_ : from.f_82479_ - Math.floor(from.f_82479_)) * tDeltaX);
        double tMaxY = sy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? Math.floor(from.f_82480_) + 1 - from.f_82480_ : from.f_82480_ - Math.floor(from.f_82480_)) * tDeltaY);
        double tMaxZ = sz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? Math.floor(from.f_82481_) + 1 - from.f_82481_ : from.f_82481_ - Math.floor(from.f_82481_)) * tDeltaZ);

        while (true) {
            // The axis with the nearest boundary steps next. On a tie X steps first and Y follows
            // at the same t, so a corner crossing also visits the cell beside the corner.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += sx;
                // A crossing past t=1 lies beyond the end point, so the walk stops without
                // visiting that cell. The coordinate was already bumped but is not used again.
                if (tMaxX > 1.0) break;
                cursor.m_122178_(x, y, z);
                // The visitor gets the shared mutable cursor and the t at which the segment enters
                // the cell. That t is a fraction of the segment, not a block distance.
                if (!visitor.test(cursor, tMaxX)) break;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += sy;
                if (tMaxY > 1.0) break;
                cursor.m_122178_(x, y, z);
                if (!visitor.test(cursor, tMaxY)) break;
                tMaxY += tDeltaY;
            } else {
                z += sz;
                if (tMaxZ > 1.0) break;
                cursor.m_122178_(x, y, z);
                if (!visitor.test(cursor, tMaxZ)) break;
                tMaxZ += tDeltaZ;
            }
            // Reaching the end cell stops the walk, but only after the end cell itself has been
            // visited.
            if (x == endX && y == endY && z == endZ) break;
        }
    }

    /**
     * Scan segment (voxel traversal) for first "solid-walkable wall base".
     * Definition:
     * - BLK(base) is solid (COLLIDER shape non-empty)
     * - BLK(base+1) has no collision shape
     * The scan stops at the first solid block, whether or not it qualifies.
     */
    public static Optional<BlockPos> firstClimbableWallBase(Level level, Vec3 from, Vec3 to, Entity ignore) {
        if (level == null) return Optional.empty();
        // A one-element array lets the lambda hand its result out, because locals captured by a
        // lambda must be effectively final.
        final BlockPos[] result = new BlockPos[1];
        walk(from, to, (pos, dist) -> {
            try {
                BlockState s0 = level.m_8055_(pos);
                // Blocks that pass this check are skipped and the scan goes on. The first block
                // that fails it ends the scan, whichever way the check below goes.
                if (s0.m_60812_(level, pos).m_83281_()) return true; // 空气/无碰撞：继续
                BlockPos yPlus = pos.m_7494_();
                BlockState s1 = level.m_8055_(yPlus);
                if (s1.m_60812_(level, yPlus).m_83281_()) {
                    // 上一格无碰撞：当前格作为候选
                    result[0] = pos.m_7949_();
                    return false; // 停止扫描
                }
                // A solid block with a blocked cell above ends the scan with no result, so only
                // the first solid block on the segment is ever considered.
                return false;
            } catch (Throwable t) {
                // Any failure while reading a block state ends the scan and leaves the result
                // empty.
                return false;
            }
        });
        return Optional.ofNullable(result[0]);
    }

    /**
     * firstSolid is the hit block, hitPoint the exact contact point, and distance the value
     * measured from the ray start.
     */
    public record Hit(BlockPos firstSolid, Vec3 hitPoint, double distance) {}
}
