/*
 * Decides whether a mob may climb a wall, given either a direction or a known base block and
 * height. Both paths require a climb-capable team mob, a wall block that is not air, a height that
 * StrategicClimbManager accepts, and landing space above the wall. The direction path first
 * measures the height with a downward ray.
 */
package com.weldalin.apexcore.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ClimbFeasibilityChecker {

    private static final float JUMP_STRENGTH = 0.42f;

    private static final float MAX_CLIMB_MULTIPLIER = 15.0f;

    public static boolean isClimbFeasible(Mob mob, Vec3 wallDirection) {
        if (!StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            return false;
        }

        // The direction is snapped to the nearest axis direction, and the wall is the block next
        // to the mob's own block on that side; for example, (0.7, 0, 0.3) picks east.
        BlockPos wallPos = mob.m_20183_().m_121945_(Direction.m_122366_(wallDirection.f_82479_, wallDirection.f_82480_, wallDirection.f_82481_));
        BlockState wallState = mob.m_9236_().m_8055_(wallPos);
        if (wallState.m_60795_()) return false;

        double wallHeight = measureWallHeight(mob, wallPos);
        // A ray with no hit yields 0, which is rejected here.
        if (wallHeight <= 0) return false;

        if (!StrategicClimbManager.isClimbHeightFeasible(mob, wallHeight)) {
            return false;
        }

        if (!hasLandingSpace(mob, wallPos, wallHeight)) {
            return false;
        }

        return true;
    }

    public static boolean isClimbFeasible(Mob mob, BlockPos wallBase, int wallHeight) {
        // The caller supplies the base and an integer height, so no ray is cast, and a null base
        // or a non-positive height fails before any world lookup.
        if (wallBase == null || wallHeight <= 0) {
            return false;
        }
        if (!StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            return false;
        }
        BlockState wallState = mob.m_9236_().m_8055_(wallBase);
        if (wallState.m_60795_()) return false;

        if (!StrategicClimbManager.isClimbHeightFeasible(mob, wallHeight)) {
            return false;
        }

        if (!hasLandingSpace(mob, wallBase, wallHeight)) {
            return false;
        }
        return true;
    }

    private static double measureWallHeight(Mob mob, BlockPos wallBase) {
        // Casts from 32 blocks above the centre of the base block down to it, against colliders
        // only with fluids ignored; no hit within 32 gives a height of 0.
        Vec3 start = new Vec3(wallBase.m_123341_() + 0.5, wallBase.m_123342_(), wallBase.m_123343_() + 0.5);
        Vec3 end = start.m_82520_(0, 32, 0);
        ClipContext context = new ClipContext(end, start, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob);
        // Example: a base at y 64 whose column is first hit at y 67 gives a height of 3.0.
        BlockHitResult hit = mob.m_9236_().m_45547_(context);

        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            return hit.m_82450_().f_82480_ - start.f_82480_;
        }
        return 0;
    }

    private static boolean hasLandingSpace(Mob mob, BlockPos wallBase, double wallHeight) {
        // Example: a base at y 64 with height 3.0 puts topPos at y 68, and y 68, 69 and 70 are
        // then checked for a block that is not air, passes the state check and has air directly
        // above it. The fraction is dropped first, so a height of 3.9 also starts at y 68.
        BlockPos topPos = wallBase.m_6630_((int) wallHeight + 1);

        for (int dy = 0; dy < 3; dy++) {
            BlockPos checkPos = topPos.m_6630_(dy);
            BlockState state = mob.m_9236_().m_8055_(checkPos);
            if (!state.m_60795_() && state.m_60804_(mob.m_9236_(), checkPos)) {
                if (mob.m_9236_().m_8055_(checkPos.m_7494_()).m_60795_()) {
                    return true;
                }
            }
        }

        // If none of the three positions qualifies there is no landing, so the climb is refused.
        return false;
    }
}
