/*
 * Per-climb record for one mob: fixed wall, target height, speed limit and a randomly drawn
 * rotation duration, plus mutable progress counters and a phase that starts at ACCEL.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public class ClimbState {
    /**
     * Held weakly so a stored state does not keep a removed mob alive, which means get() may
     * return null.
     */
    public final WeakReference<Mob> mobRef;
    public final BlockPos wallBase;
    public final double targetHeight;
    public final double maxSpeed;
    public final int rotationTicks;

    public Phase phase = Phase.ACCEL;
    public int ticksElapsed = 0;
    public int rotationProgress = 0;
    public int ticksWithoutCollision = 0;
    public double startY;
    public float targetYaw;
    public boolean completed = false;

    public enum Phase {
        IDLE, ACCEL, CRUISE, DECEL
    }

    public enum AbortReason {
        COMBAT, WALL_END, MAX_HEIGHT, ERROR, MANUAL
    }

    public ClimbState(Mob mob, BlockPos wallBase, double targetHeight) {
        this.mobRef = new WeakReference<>(mob);
        this.wallBase = wallBase;
        this.targetHeight = targetHeight;
        this.maxSpeed = TeamConfig.COMMON.climbMaxSpeed.get();

        int minRot = TeamConfig.COMMON.climbRotationTicksMin.get();
        int maxRot = TeamConfig.COMMON.climbRotationTicksMax.get();
        // Uniform draw in [min, max]: with min 5 and max 10, nextInt(6) gives 0 to 5, so the
        // result is 5 to 10 ticks.
        this.rotationTicks = minRot + mob.m_217043_().m_188503_(maxRot - minRot + 1);

        this.startY = mob.m_20186_();
        this.targetYaw = calculateYawToFaceWall(mob, wallBase);
    }

    private static float calculateYawToFaceWall(Mob mob, BlockPos wallBase) {
        double dx = (wallBase.m_123341_() + 0.5) - mob.m_20185_();
        double dz = (wallBase.m_123343_() + 0.5) - mob.m_20189_();
        // Turns the atan2 angle into yaw by subtracting 90: a wall straight along +z (dx 0, dz 1)
        // gives 90 - 90 = 0.
        return (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    }
}
