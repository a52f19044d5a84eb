/*
 * Makes a grounded mob hop onto a nearby position 0.4 to 1.2 blocks above its feet by triggering
 * its jump control. A lighter predicate checks only the height window and whether the mob is
 * grounded.
 */
package com.weldalin.apexcore.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CombatMovementHelper {

    private CombatMovementHelper() {
    }

    public static boolean tryStepUp(Mob mob, Vec3 targetPos) {
        try {
            double yDiff = targetPos.f_82480_ - mob.m_20186_();
            if (yDiff < 0.4 || yDiff > 1.2) {
                return false;
            }

            // Sampled 0.1 below the target so that a target resting on a top face falls inside
            // that block: a target y of 65.0 reads the block at y 64, which must have a collision
            // shape.
            BlockPos targetBlock = BlockPos.m_274561_(
                    targetPos.f_82479_,
                    targetPos.f_82480_ - 0.1,
                    targetPos.f_82481_
            );
            BlockState stateAtFeet = mob.m_9236_().m_8055_(targetBlock);

            if (stateAtFeet.m_60812_(mob.m_9236_(), targetBlock).m_83281_()) {
                return false;
            }

            double hDist = Math.sqrt(
                    Math.pow(targetPos.f_82479_ - mob.m_20185_(), 2) +
                            Math.pow(targetPos.f_82481_ - mob.m_20189_(), 2)
            );
            if (hDist > 1.5) {
                return false;
            }

            // Grounding is checked last, after every geometry check has passed, and any exception
            // in the checks or the jump is swallowed as false.
            if (!mob.m_20096_()) {
                return false;
            }

            mob.m_21569_().m_24901_();
            return true;

        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Ignores the block and the horizontal distance, so this can be true where tryStepUp refuses.
     */
    public static boolean requiresStepUp(Mob mob, Vec3 targetPos) {
        double yDiff = targetPos.f_82480_ - mob.m_20186_();
        return yDiff >= 0.4 && yDiff <= 1.2 && mob.m_20096_();
    }
}
