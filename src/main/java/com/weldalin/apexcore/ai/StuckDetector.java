package com.weldalin.apexcore.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Utility to detect if a mob is stuck:
 * - Repeated horizontal collisions across ticks (mob.horizontalCollision)
 * - Very low movement delta across several ticks
 *
 * State is evaluated at most once per game tick; repeated calls in the same tick
 * return the cached result.
 */
public final class StuckDetector {
    private StuckDetector() {}

    private static final class StuckState {
        int collisionTicks = 0;
        Vec3 lastPos = Vec3.f_82478_;
        int stillTicks = 0;
        long lastCheckTick = 0L;
    }

    private static final Map<Mob, StuckState> STATES = new WeakHashMap<>();

    /**
     * Returns true when the mob appears stuck:
     * - horizontalCollision true for 3+ consecutive checks
     * - squared movement < 0.01 for 5+ consecutive checks
     *
     * Note: call frequently enough (every tick or every few ticks).
     */
    public static boolean isStuck(Mob mob) {
        // The mob key is held weakly, so its entry can be dropped once nothing else references the
        // mob; clear() removes it at once.
        if (mob == null || mob.m_9236_() == null) return false;

        long now = mob.m_9236_().m_46467_();
        StuckState state = STATES.computeIfAbsent(mob, k -> new StuckState());

        // A fresh state has lastCheckTick 0, so a first call at game time 0 lands here and reports
        // not stuck without recording anything.
        if (state.lastCheckTick == now) {
            // already computed for this tick
            return (state.collisionTicks >= 3) || (state.stillTicks >= 5);
        }

        // update state
        state.lastCheckTick = now;

        // Update collision counter
        boolean colliding = false;
        // Any failure reading the flag counts as not colliding, which resets the run.
        try { colliding = mob.f_19862_; } catch (Throwable ignored) { colliding = false; }
        if (colliding) {
            // Counts consecutive checks, not ticks: if calls skip ticks, three checks can span
            // more than three ticks.
            state.collisionTicks++;
        } else {
            state.collisionTicks = 0;
        }

        // Update movement/still detection
        Vec3 currentPos = mob.m_20182_();
        // The reference comparison against the initial sentinel skips the first check, which only
        // records a position. Stillness therefore needs six checks: one to seed, then five more.
        if (state.lastPos != Vec3.f_82478_) {
            double delta = currentPos.m_82557_(state.lastPos);
            // The value is compared to 0.01, which is 0.1 squared, so moving under 0.1 per check
            // counts as standing still.
            if (delta < 0.01) state.stillTicks++;
            else state.stillTicks = 0;
        }
        state.lastPos = currentPos;

        return (state.collisionTicks >= 3) || (state.stillTicks >= 5);
    }

    /**
     * Clear cached state for a mob.
     */
    public static void clear(Mob mob) {
        STATES.remove(mob);
    }
}
