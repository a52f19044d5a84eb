package com.weldalin.apexcore.ai.intent;

import com.weldalin.apexcore.ai.WalkabilityGraph;
import com.weldalin.apexcore.config.TeamConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Decides whether to use intent-driven IntentAStar or the ground A* fallback.
 */
public final class IntentPlanner {

    /**
     * Used only when config cannot be read: 40 ticks, or 2 seconds at 20 TPS.
     */
    private static final int STUCK_THRESHOLD_TICKS = 40;

    /** Which planner produced the result. */
    public enum PlannerKind { GROUND_ASTAR, INTENT_ASTAR }

    /** Result wrapper carrying the chosen planner, produced edges, and diagnostic reason. */
    public record PlannerSelection(PlannerKind kind,
                                   java.util.List<WalkabilityGraph.GraphEdge> edges,
                                   String reason) {}

    private IntentPlanner() {}

    /**
     * Top-level selector: checks wantedness, builds cost model, invokes IntentAStar,
     * and falls back to GROUND_ASTAR on failure (when configured).
     *
     * @param mob    the mob
     * @param start  the start position
     * @param goal   the goal position
     * @param ctx    the intent context (built via buildContext)
     * @return a PlannerSelection with the chosen planner, edges (if INTENT succeeded), and reason
     */
    public static PlannerSelection selectPlanner(Mob mob,
            BlockPos start,
            BlockPos goal,
            IntentContext ctx) {
        // Fast check: is intent wanted at all?
        if (!intentWanted(ctx)) {
            // A rejected request carries the reason set by buildContext or intentWanted. It is
            // null only for a null context.
            return new PlannerSelection(PlannerKind.GROUND_ASTAR, null, ctx == null ? null : ctx.skipReason);
        }

        // Build role-aware cost model
        RoleAwareCostModel.Role role = RoleAwareCostModel.detect(mob);

        // Try intent-driven A*
        List<WalkabilityGraph.GraphEdge> edges = IntentAStar.search(mob, start, goal, role, ctx);
        // An empty edge list counts as a failure, the same as null.
        if (edges != null && !edges.isEmpty()) {
            // Success only clears the failure counter; it does not lift an active cooldown.
            IntentState.recordShortcutSuccess(mob);
            return new PlannerSelection(PlannerKind.INTENT_ASTAR, edges, "intent_success");
        }

        // Intent failed — record and decide whether to fallback
        IntentState.recordShortcutFailure(mob, getCurrentTick(mob));
        // The failure counts toward the two-strike cooldown even when ground A* then takes over.
        boolean fallback = isFallbackEnabled();
        // With fallback off, kind stays INTENT_ASTAR but edges is null, so callers must check
        // edges and not just kind.
        return fallback
                ? new PlannerSelection(PlannerKind.GROUND_ASTAR, null, "intent_failed_fallback")
                : new PlannerSelection(PlannerKind.INTENT_ASTAR, null, "intent_failed_no_fallback");
    }

    /**
     * If config cannot be read, fallback defaults to on.
     */
    private static boolean isFallbackEnabled() {
        try {
            return TeamConfig.COMMON.intentFallbackToGroundAStar.get();
        } catch (Exception e) {
            return true; // Default safe
        }
    }

    /**
     * Check whether intent-driven pathfinding is wanted for this context.
     * Sets ctx.skipReason if not wanted for debuggability.
     */
    static boolean intentWanted(IntentContext ctx) {
        // Order matters: the cooldown check comes before the config check so its reason is kept,
        // and the triggers return on the first match.
        if (ctx == null)
            return false;

        // Cooldown check — caller already set skipReason if on cooldown
        if (ctx.skipReason != null && ctx.skipReason.equals("cooldown")) {
            return false;
        }

        // Config guard
        if (isConfigDisabled()) {
            ctx.skipReason = "disabled";
            return false;
        }

        // Trigger: target moved significantly → shortcut
        if (ctx.targetMovedSignificantly)
            return true;

        // Trigger: ground A* failed recently → shortcut
        if (ctx.groundAStarFailedRecently)
            return true;

        // Trigger: mob is stuck long enough → shortcut
        int stuckThreshold = getStuckThreshold();
        // Inclusive: at threshold 40, a mob stuck exactly 40 ticks triggers.
        if (ctx.stuckTicks >= stuckThreshold)
            return true;

        // Trigger: target is significantly above (combat context) → shortcut for climbing
        if (ctx.inCombat && ctx.targetVerticalDiff > 1.5 && ctx.targetHorizontalDist < 16.0) {
            // In combat only, the target must be more than 1.5 blocks above and under 16 blocks
            // away in X/Z.
            return true;
        }

        // Trigger: target is well below and nearby (combat context) → need path down
        if (ctx.inCombat && ctx.targetVerticalDiff < -2.0 && ctx.targetHorizontalDist < 12.0) {
            // The target must be more than 2 blocks below and under 12 away, a tighter range than
            // the climb case.
            return true;
        }

        // No trigger met → no intent shortcut needed
        ctx.skipReason = "not_wanted";
        return false;
    }

    /**
     * If config cannot be read, intent pathfinding stays enabled.
     */
    private static boolean isConfigDisabled() {
        try {
            return !TeamConfig.COMMON.intentPathfindingEnabled.get();
        } catch (Exception e) {
            return false; // Default enabled if config not loaded
        }
    }

    private static int getStuckThreshold() {
        try {
            return TeamConfig.COMMON.intentStuckTickThreshold.get();
        } catch (Exception e) {
            return STUCK_THRESHOLD_TICKS; // Default
        }
    }

    /**
     * Builds the intent context for a mob and its target from the per-mob intent state.
     *
     * @param mob the mob to build context for
     * @param target the target position
     * @param inCombat whether mob is in combat mode
     * @param targetInBuilding whether target is inside a building
     * @return fully-populated IntentContext, or null if mob or target is null
     */
    public static IntentContext buildContext(Mob mob,
            Vec3 target,
            boolean inCombat,
            boolean targetInBuilding) {
        if (mob == null || target == null) {
            return null;
        }

        // Get current game tick for state checks
        long now = getCurrentTick(mob);

        // Populate per-mob state fields from IntentState
        boolean onCooldown = IntentState.isOnCooldown(mob, now);
        boolean groundAStarFailed = IntentState.groundAStarFailedRecently(mob, now);
        // These calls change per-mob state. The target check replaces the cached target and the
        // stuck check records the position. So a second buildContext call with the same target
        // sees no target movement.
        boolean targetMoved = IntentState.targetMovedSignificantly(mob, target);
        int stuckTicks = getStuckTicks(mob);

        // Calculate derived fields
        double dy = target.f_82480_ - mob.m_20186_();
        double horizontalDist = Math.sqrt((target.f_82479_ - mob.m_20185_()) * (target.f_82479_ - mob.m_20185_()) +
                (target.f_82481_ - mob.m_20189_()) * (target.f_82481_ - mob.m_20189_()));

        IntentContext ctx = new IntentContext(
                mob,
                target,
                inCombat,
                targetInBuilding,
                stuckTicks,
                targetMoved,
                groundAStarFailed,
                dy,
                horizontalDist);

        // Set skipReason if on cooldown (special case for quick rejection)
        if (onCooldown) {
            // Cooldown is passed through skipReason, which intentWanted checks first.
            ctx.skipReason = "cooldown";
        }

        return ctx;
    }

    /**
     * Returns 0 without a level, so cooldown and failure-window checks then compare against tick
     * 0.
     */
    private static long getCurrentTick(Mob mob) {
        if (mob == null || mob.m_9236_() == null) {
            return 0;
        }
        return mob.m_9236_().m_46467_();
    }

    /**
     * Side effect: records the mob's position, which resets the stuck count if it moved.
     */
    private static int getStuckTicks(Mob mob) {
        if (mob == null || mob.m_9236_() == null) {
            return 0;
        }
        long now = mob.m_9236_().m_46467_();
        // Update position tracking
        IntentState.updatePosition(mob, now);
        // Return current stuck ticks
        return IntentState.getStuckTicks(mob);
    }
}
