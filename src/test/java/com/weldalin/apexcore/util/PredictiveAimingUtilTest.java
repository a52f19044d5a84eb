/*
 * Checks getInterceptPoint with the shooter at the origin and a shot speed of 2: a crossing target
 * is led to the meeting point, a faster fleeing one is aimed at directly.
 */
package com.weldalin.apexcore.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PredictiveAimingUtilTest {

    @Test
    void leadsACrossingTargetToTheMeetingPoint() {
        // |(10, 0, t)| = 2t  ->  t = sqrt(100 / 3)
        Vec3 aim = PredictiveAimingUtil.getInterceptPoint(Vec3.f_82478_, new Vec3(10, 0, 0), new Vec3(0, 0, 1), 2.0);
        // t is about 5.77 and the target moves 1 per unit along z, so the aim is (10, 0, 5.77).
        assertEquals(Math.sqrt(100.0 / 3.0), aim.f_82481_, 1e-9);
        assertEquals(10.0, aim.f_82479_, 1e-9);
    }

    @Test
    void aimsAtTheTargetWhenTheShotCannotCatchUp() {
        Vec3 target = new Vec3(10, 0, 0);
        // The target's speed of 3 along x, away from the shooter, beats the shot's 2, so no
        // meeting time exists.
        Vec3 aim = PredictiveAimingUtil.getInterceptPoint(Vec3.f_82478_, target, new Vec3(3, 0, 0), 2.0);
        assertEquals(target.f_82479_, aim.f_82479_, 1e-9);
        assertEquals(0.0, aim.f_82481_, 1e-9);
    }
}
