/*
 * Probes the blocks in front of a mob along its look direction and reports a step-height
 * obstruction or a missing floor. When SprintifyCompat reports presence, only the floor probe
 * runs. Otherwise a solid collision shape at foot level ahead is checked first, and the floor
 * probe runs only if that finds nothing in range.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.compat.SprintifyCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 障碍物检测工具
 */
public final class ObstacleDetector {
    private ObstacleDetector() {}

    public enum ObstacleType {
        NONE,           // 无障碍物
        WALL_AHEAD,     // 前方有墙
        GAP_AHEAD      // 前方有洞
    }

    /**
     * 检查前方是否有障碍物
     */
    public static ObstacleType checkAhead(Mob mob) {
        if (mob == null || mob.m_9236_() == null) return ObstacleType.NONE;

        // 如果 Sprintify 存在，使用简化检查
        if (SprintifyCompat.isPresent()) {
            return checkForGap(mob, mob.m_20154_().m_82541_(), mob.m_146892_());
        }

        Vec3 lookDir = mob.m_20154_().m_82541_();
        Vec3 eyePos = mob.m_146892_();
        // The probe is 1.5 blocks ahead horizontally, at the mob's foot level. The full look vector
        // is normalized first, so looking steeply up or down shortens the reach.
        Vec3 checkPos = new Vec3(eyePos.f_82479_ + lookDir.f_82479_ * 1.5, mob.m_20186_(), eyePos.f_82481_ + lookDir.f_82481_ * 1.5);

        BlockPos blockPos = BlockPos.m_274446_(checkPos);
        BlockState state = mob.m_9236_().m_8055_(blockPos);
        VoxelShape shape = state.m_60812_(mob.m_9236_(), blockPos);

        if (!shape.m_83281_()) {
            // Example: with feet at y=64.0, a full block at 64 has its top at 65 (difference 1.0)
            // and a bottom slab has its top at 64.5 (difference 0.5); both report WALL_AHEAD.
            // Shapes whose top is less than 0.5 or more than 1.5 above the feet fall through to
            // the floor probe.
            double blockTopY = blockPos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            double mobFootY = mob.m_20186_();
            double heightDiff = blockTopY - mobFootY;

            // 高度差在 0.5~1.5 之间时报告为 WALL_AHEAD
            if (heightDiff >= 0.5 && heightDiff <= 1.5) {
                return ObstacleType.WALL_AHEAD;
            }
        }

        // 检查洞
        return checkForGap(mob, lookDir, eyePos);
    }

    private static ObstacleType checkForGap(Mob mob, Vec3 lookDir, Vec3 eyePos) {
        // The probe sits 2 blocks ahead of the eyes and 1 block below them. Example: eyes at 65.62
        // put it at y 64.62, so blocks 64 and 63 are tested. A steep look direction shortens the
        // horizontal reach because lookDir is not flattened.
        Vec3 checkPos = eyePos.m_82520_(lookDir.f_82479_ * 2.0, -1.0, lookDir.f_82481_ * 2.0);
        BlockPos floorPos = BlockPos.m_274446_(checkPos);

        // 检查前方是否有地面
        boolean hasFloor = false;
        // Tests the probed block and the one directly below; any non-empty collision shape in
        // either counts as floor.
        for (int dy = 0; dy >= -1; dy--) {
            BlockPos check = floorPos.m_7918_(0, dy, 0);
            if (!mob.m_9236_().m_8055_(check).m_60812_(mob.m_9236_(), check).m_83281_()) {
                hasFloor = true;
                break;
            }
        }

        if (!hasFloor) {
            return ObstacleType.GAP_AHEAD;
        }

        return ObstacleType.NONE;
    }
}
