/*
 * Runs the shared world-border nudge as a MOVE goal for one mob. It starts when the mob is under
 * NUDGE_START from the edge or outside it, and it keeps ticking WorldBorderHelper's inward move
 * until the mob is NUDGE_RELEASE inside or MAX_TICKS pass.
 */
package com.weldalin.apexcore.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Walks a team mob back inside the world border when it stands near or past it.
 */
public class WorldBorderNudgeGoal extends Goal {
    /**
     * Caps one run at 200 ticks, though canUse may start the goal again straight away.
     */
    private static final int MAX_TICKS = 200;
    private final Mob mob;
    private final double speed;
    private int ticks;

    public WorldBorderNudgeGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    private double signedDistance() {
        try {
            WorldBorder border = mob.m_9236_().m_6857_();
            return WorldBorderHelper.computeSignedDistance(border, mob.m_20185_(), mob.m_20189_());
        } catch (Throwable ignored) {
            // Any failure reading the border counts as far inside, so the goal neither starts nor
            // continues.
            return Double.MAX_VALUE;
        }
    }

    @Override
    public boolean m_8036_() {
        return mob.m_6084_() && signedDistance() < WorldBorderHelper.NUDGE_START;
    }

    @Override
    public boolean m_8045_() {
        // This uses the wider release distance, so a mob 3 blocks inside keeps going even though
        // it would not start there.
        return mob.m_6084_() && ticks < MAX_TICKS && signedDistance() < WorldBorderHelper.NUDGE_RELEASE;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
    }

    @Override
    public void m_8037_() {
        ticks++;
        WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed);
    }

    @Override
    public void m_8041_() {
        // Clears the path so the helper's last inward move does not outlive the goal.
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
    }
}
