package com.weldalin.apexcore.ai.intent;

import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Per-mob ephemeral state for intent-driven pathfinding.
 *
 * <p>State is held in a {@link WeakHashMap} keyed by the mob — entries are cleared
 * automatically once the mob is garbage-collected.
 */
public final class IntentState {

    /** 3 seconds at 20 TPS — prevents intent shortcut from thrashing. */
    public static final int COOLDOWN_TICKS = 60;
    /** If the target moves more than this many blocks² between requests → "moved significantly". */
    public static final double TARGET_MOVED_THRESHOLD_SQ = 64.0;  // 8 blocks
    /** Ground A* failure within this many ticks triggers intent shortcut on retry. */
    public static final int GROUND_ASTAR_FAIL_WINDOW_TICKS = 40;

    /** Per-mob ephemeral intent state. */
    public static final class PerMob {
        public Vec3 lastTarget;
        public long cooldownUntilTick;
        public long lastGroundAStarFailTick = Long.MIN_VALUE;
        public int consecutiveShortcutFailures;
        public Vec3 lastPosition;
        public long lastMoveTick;
        public int stuckTickAccumulator;
    }

    /**
     * Weak keys: an entry lives only while its mob is reachable elsewhere.
     */
    private static final WeakHashMap<Mob, PerMob> STATE = new WeakHashMap<>();

    private IntentState() {}

    /** Get or create the per-mob state for {@code mob}. */
    public static PerMob get(Mob mob) {
        // Creates an entry on first use. The read-only checks use STATE.get and do not create one.
        return STATE.computeIfAbsent(mob, m -> new PerMob());
    }

    /** Returns true if the mob is on cooldown (i.e. should skip intent shortcut). */
    public static boolean isOnCooldown(Mob mob, long now) {
        PerMob s = STATE.get(mob);
        // Exclusive at the end: a cooldown set until tick 160 holds through 159 and clears at 160.
        return s != null && now < s.cooldownUntilTick;
    }

    /**
     * Record a shortcut failure. After 2 consecutive failures, set cooldown for
     * {@link #COOLDOWN_TICKS} and reset the failure counter.
     */
    public static void recordShortcutFailure(Mob mob, long now) {
        PerMob s = get(mob);
        s.consecutiveShortcutFailures++;
        // Example: failures at ticks 100 and 110 set the cooldown until 170 and reset the count to
        // 0.
        if (s.consecutiveShortcutFailures >= 2) {
            s.cooldownUntilTick = now + COOLDOWN_TICKS;
            s.consecutiveShortcutFailures = 0;
        }
    }

    /** Record a successful shortcut — resets the consecutive-failure counter. */
    public static void recordShortcutSuccess(Mob mob) {
        // Does not create state and leaves any cooldown in place.
        PerMob s = STATE.get(mob);
        if (s != null) {
            s.consecutiveShortcutFailures = 0;
        }
    }

    /** Record a recent ground A* failure (timestamped for windowed checks). */
    public static void recordGroundAStarFail(Mob mob, long now) {
        get(mob).lastGroundAStarFailTick = now;
    }

    /** True if a ground A* failure was recorded within {@link #GROUND_ASTAR_FAIL_WINDOW_TICKS}. */
    public static boolean groundAStarFailedRecently(Mob mob, long now) {
        PerMob s = STATE.get(mob);
        // Inclusive window: a failure at tick 100 still counts at tick 140 but not at 141.
        return s != null && s.lastGroundAStarFailTick != Long.MIN_VALUE
                && (now - s.lastGroundAStarFailTick) <= GROUND_ASTAR_FAIL_WINDOW_TICKS;
    }

    /**
     * True if the supplied {@code newTarget} differs from the cached lastTarget by more than
     * sqrt({@link #TARGET_MOVED_THRESHOLD_SQ}). Updates the cached lastTarget as side-effect.
     */
    public static boolean targetMovedSignificantly(Mob mob, Vec3 newTarget) {
        if (newTarget == null) return false;
        PerMob s = get(mob);
        // The first sighting reports moved, so a mob's first request triggers the shortcut unless
        // it is on cooldown or disabled.
        if (s.lastTarget == null) {
            s.lastTarget = newTarget;
            return true;  // first call = "moved" by definition
        }
        // Strictly greater than 64: a target that moved exactly 8 blocks does not count.
        boolean moved = s.lastTarget.m_82557_(newTarget) > TARGET_MOVED_THRESHOLD_SQ;
        s.lastTarget = newTarget;
        return moved;
    }

    /**
     * Update mob's last-known position and stuck-tick accumulator.
     * The accumulator holds the ticks elapsed since the mob last moved more than 0.1 blocks.
     */
    public static void updatePosition(Mob mob, long now) {
        if (mob == null) return;
        PerMob s = get(mob);
        Vec3 current = mob.m_20182_();

        // The first observation only sets the baseline; the stuck count starts at 0.
        if (s.lastPosition == null) {
            s.lastPosition = current;
            s.lastMoveTick = now;
            s.stuckTickAccumulator = 0;
            return;
        }

        // Check if mob has moved significantly
        double distSq = s.lastPosition.m_82557_(current);
        // 0.01 is 0.1 squared. Distance is measured from the last position where a move was seen,
        // so small drift adds up until it passes 0.1 blocks. Otherwise the count is ticks since
        // that move: moved at 100, checked at 150 gives 50.
        if (distSq > 0.01) {  // Moved more than 0.1 blocks
            s.lastPosition = current;
            s.lastMoveTick = now;
            s.stuckTickAccumulator = 0;
        } else {
            // Still in stuck state, record ticks since last move
            s.stuckTickAccumulator = (int)(now - s.lastMoveTick);
        }
    }

    /**
     * Get the number of ticks the mob has been "stuck" (not moving).
     * Returns 0 if the mob is moving normally.
     */
    public static int getStuckTicks(Mob mob) {
        // Value from the last updatePosition call; it does not advance with time on its own.
        PerMob s = STATE.get(mob);
        return s != null ? s.stuckTickAccumulator : 0;
    }
}
