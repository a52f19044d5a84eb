package com.weldalin.apexcore.ai.intent;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Per-mob intent state — read at the start of a pathfinding request and consumed by IntentPlanner.
 */
public final class IntentContext {
    /**
     * Snapshot of one request. Every field except skipReason is fixed at construction; skipReason
     * may be cooldown, disabled or not_wanted.
     */
    public final Mob mob;
    public final Vec3 target;
    public final boolean inCombat;
    public final boolean targetInBuilding;
    public final int stuckTicks;
    public final boolean targetMovedSignificantly;
    public final boolean groundAStarFailedRecently;
    /**
     * As filled by IntentPlanner.buildContext: target Y minus mob Y, positive when the target is
     * above.
     */
    public final double targetVerticalDiff;
    /**
     * Distance in X and Z only.
     */
    public final double targetHorizontalDist;

    /** Set by {@link IntentPlanner#intentWanted} to record why the planner will fall back. */
    public String skipReason;

    public IntentContext(Mob mob,
                         Vec3 target,
                         boolean inCombat,
                         boolean targetInBuilding,
                         int stuckTicks,
                         boolean targetMovedSignificantly,
                         boolean groundAStarFailedRecently,
                         double targetVerticalDiff,
                         double targetHorizontalDist) {
        this.mob = mob;
        this.target = target;
        this.inCombat = inCombat;
        this.targetInBuilding = targetInBuilding;
        this.stuckTicks = stuckTicks;
        this.targetMovedSignificantly = targetMovedSignificantly;
        this.groundAStarFailedRecently = groundAStarFailedRecently;
        this.targetVerticalDiff = targetVerticalDiff;
        this.targetHorizontalDist = targetHorizontalDist;
    }

    /**
     * Unsupported factory — callers must use {@link IntentPlanner#buildContext(Mob, Vec3, boolean, boolean)}.
     */
    public static IntentContext from(Mob mob, Vec3 target) {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException(
                "Use IntentPlanner.buildContext instead");
    }
}
