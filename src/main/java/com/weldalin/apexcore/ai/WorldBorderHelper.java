package com.weldalin.apexcore.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * World-border geometry and the shared "walk back inside" move used by the movement goals.
 */
public final class WorldBorderHelper {
    /** A mob closer than this to the border (or outside it) is nudged inward. */
    static final double NUDGE_START = 2.0;
    /** Once nudging, it continues until the mob is this far inside, so it does not flicker. */
    static final double NUDGE_RELEASE = 4.0;
    /** How far past the border line the nudge aims. */
    private static final double INWARD_STEP = 6.0;
    private static final int REISSUE_TICKS = 10;

    /** Mob -> last tick a nudge move was issued; presence means "nudging". */
    private static final Map<Mob, Long> NUDGING = new WeakHashMap<>();

    private WorldBorderHelper() {}

    /** Distance to the nearest border edge: positive inside, negative outside. */
    public static double computeSignedDistance(WorldBorder border, double x, double z) {
        return computeSignedDistance(border, x, z, 0.0);
    }

    /** As above minus a margin, so a point within the margin of the edge reads negative. */
    public static double computeSignedDistance(WorldBorder border, double x, double z, double margin) {
        if (border == null) return Double.MAX_VALUE;
        double dx = Math.min(x - border.m_61955_(), border.m_61957_() - x);
        double dz = Math.min(z - border.m_61956_(), border.m_61958_() - z);
        return Math.min(dx, dz) - margin;
    }

    /**
     * Clamps x/z into the border shrunk by margin; a border narrower than twice the margin gives
     * its centre. With keepY false, y is snapped to the floor of its block.
     */
    public static Vec3 clampToInside(WorldBorder border, Vec3 pos, double margin, boolean keepY) {
        if (border == null || pos == null) return pos;
        double y = keepY ? pos.f_82480_ : Math.floor(pos.f_82480_);
        double x = clampAxis(pos.f_82479_, border.m_61955_(), border.m_61957_(), margin);
        double z = clampAxis(pos.f_82481_, border.m_61956_(), border.m_61958_(), margin);
        if (x == pos.f_82479_ && z == pos.f_82481_ && y == pos.f_82480_) return pos;
        return new Vec3(x, y, z);
    }

    private static double clampAxis(double v, double min, double max, double margin) {
        double lo = min + margin, hi = max - margin;
        if (lo > hi) return (min + max) * 0.5;
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * When the mob is near or past the border, moves it toward the border centre and returns true
     * (callers then skip their own move). Returns false when the mob is comfortably inside.
     */
    public static boolean maybeNudgeTowardWorldCenter(Mob mob, double speed) {
        if (mob == null) return false;
        Level level = mob.m_9236_();
        if (level == null) return false;
        WorldBorder border = level.m_6857_();
        if (border == null) return false;
        double signed = computeSignedDistance(border, mob.m_20185_(), mob.m_20189_());
        Long last = NUDGING.get(mob);
        if (signed >= (last != null ? NUDGE_RELEASE : NUDGE_START)) {
            NUDGING.remove(mob);
            return false;
        }
        long now = level.m_46467_();
        // Re-issue the move only every few ticks while the previous one is still running.
        if (last != null && now - last < REISSUE_TICKS && !mob.m_21573_().m_26571_()) return true;
        Vec3 dest = inwardTarget(border, mob.m_20182_(), signed);
        boolean ok = false;
        try { ok = mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, speed); } catch (Throwable ignored) {}
        // Path refused (e.g. the mob is outside where no path starts): steer directly.
        if (!ok) mob.m_21566_().m_6849_(dest.f_82479_, dest.f_82480_, dest.f_82481_, speed);
        NUDGING.put(mob, now);
        return true;
    }

    /** A point on the line to the border centre, INWARD_STEP past the edge, kept inside with a margin. */
    static Vec3 inwardTarget(WorldBorder border, Vec3 pos, double signed) {
        double cx = (border.m_61955_() + border.m_61957_()) * 0.5;
        double cz = (border.m_61956_() + border.m_61958_()) * 0.5;
        double dx = cx - pos.f_82479_, dz = cz - pos.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-6) return new Vec3(cx, pos.f_82480_, cz);
        double step = Math.min(len, Math.max(0.0, -signed) + INWARD_STEP);
        Vec3 dest = new Vec3(pos.f_82479_ + dx / len * step, pos.f_82480_, pos.f_82481_ + dz / len * step);
        return clampToInside(border, dest, NUDGE_RELEASE, true);
    }
}
