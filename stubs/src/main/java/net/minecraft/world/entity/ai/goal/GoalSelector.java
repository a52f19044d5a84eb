// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector (Minecraft/Forge/mod API, not the real one): called members only.
// As vanilla: each flag (MOVE, LOOK, JUMP, TARGET) is held by at most one running goal; a goal starts when it can
// be used and every goal holding its flags is interruptable with a worse priority, which are then stopped.
package net.minecraft.world.entity.ai.goal;

import java.util.*;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean m_8036_() { return false; }
    });
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

 public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
 public void m_25363_(Goal goal) {
        for (WrappedGoal w : List.copyOf(availableGoals)) if (w.m_26015_() == goal && w.m_7620_()) w.m_8041_();
        availableGoals.removeIf(w -> w.m_26015_() == goal);
    }
 public Set<WrappedGoal> m_148105_() { return availableGoals; }

    /** Full update: stop goals that cannot continue, start goals that can, then tick the running ones. */
    public void tickStandIn() {
        List<WrappedGoal> goals = List.copyOf(availableGoals);
        for (WrappedGoal w : goals) if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        lockedFlags.values().removeIf(w -> !w.m_7620_());
        for (WrappedGoal w : goals) {
            if (w.m_7620_() || !availableGoals.contains(w) || !canReplaceAll(w) || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) {
                lockedFlags.getOrDefault(f, NO_GOAL).m_8041_();
                lockedFlags.put(f, w);
            }
            w.m_8056_();
        }
        tickRunningGoalsStandIn(true);
    }
    private boolean canReplaceAll(WrappedGoal w) {
        for (Goal.Flag f : w.m_7684_()) if (!lockedFlags.getOrDefault(f, NO_GOAL).m_26002_(w)) return false;
        return true;
    }
    /** Ticks the running goals: all of them, or (in between full updates) those that need every tick. */
    public void tickRunningGoalsStandIn(boolean all) {
        for (WrappedGoal w : List.copyOf(availableGoals)) if (w.m_7620_() && (all || w.m_183429_())) w.m_8037_();
    }
}
