package com.weldalin.apexcore.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Whether a gunner's shot at the target would only pass through breakable glass, so the gun goal
 * may treat it as a direct line of fire and shoot the glass out.
 */
public final class LineOfFirePolicy {
    static final double MAX_RANGE = 64.0;
    /** More panes than this in the way is a glass wall, not a window. */
    static final int MAX_GLASS_BLOCKS = 3;

    private LineOfFirePolicy() {}

    /**
     * True when the ray from the shooter's eyes to the target's eyes or chest meets at least one
     * glass block, at most MAX_GLASS_BLOCKS, and nothing else that collides.
     */
    public static boolean isBreakableGlassDirectFire(Mob shooter, LivingEntity target) {
        if (shooter == null || target == null || !target.m_6084_()) return false;
        Level level = shooter.m_9236_();
        if (level == null || target.m_9236_() != level) return false;
        if (shooter.m_20280_(target) > MAX_RANGE * MAX_RANGE) return false;
        Vec3 eye = shooter.m_20299_(1.0f);
        return glassOnly(level, eye, target.m_20299_(1.0f))
                || glassOnly(level, eye, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
    }

    private static boolean glassOnly(Level level, Vec3 from, Vec3 to) {
        final int[] glass = {0};
        final boolean[] blocked = {false};
        DdaVoxelLos.walk(from, to, (pos, t) -> {
            BlockState state = level.m_8055_(pos);
            if (state.m_60812_(level, pos).m_83281_()) return true;
            if (DetectionUtil.isGlass(state) && ++glass[0] <= MAX_GLASS_BLOCKS) return true;
            blocked[0] = true;
            return false;
        });
        return !blocked[0] && glass[0] > 0;
    }
}
