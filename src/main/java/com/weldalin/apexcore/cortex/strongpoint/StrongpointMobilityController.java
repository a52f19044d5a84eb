/*
 * Tracks, for each member, when it arrived at its anchor, last moved meaningfully and last
 * repositioned, all within one lease generation. admit creates or resets that state and decides
 * whether the member may act now or must wait for the reposition cooldown. displacement pushes
 * back the stationary clock, and allowsLocalMove tests a block target against the policy radius.
 * Each state is tied to a generation, so state from an older lease is dropped or ignored.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class StrongpointMobilityController {
    /**
     * Keyed by member; access goes through synchronized methods because the map is a plain
     * HashMap.
     */
    private final Map<UUID, State> states = new HashMap<>();
    private final StrongpointMobilityBudgetPolicy policy;

    public StrongpointMobilityController(StrongpointMobilityBudgetPolicy policy) {
        this.policy = policy == null ? new StrongpointMobilityBudgetPolicy(100, 40, 3.0) : policy;
    }

    /**
     * The first call for a member or a new generation records the anchor and returns true.
     */
    public synchronized boolean admit(UUID member, long generation, BlockPos anchor,
                                      long now, boolean compromised) {
        if (member == null || generation <= 0L || anchor == null) return false;
        State old = states.get(member);
        if (old != null && old.generation != generation) states.remove(member);
        State state = states.get(member);
        if (state == null) {
            states.put(member, new State(generation, anchor, now, now, now));
            return true;
        }
        // Not compromised and not yet due: the member stays and is admitted. With budget 100 and
        // cooldown 40, a member admitted at tick 0 with no displacement becomes due at tick 100.
        if (!compromised
                && !policy.shouldReposition(now - state.lastMeaningfulTick, now - state.lastRepositionTick))
            return true;
        // A reposition re-anchors the member and resets both the displacement
        // and reposition timestamps, once the cooldown has passed.
        if (now - state.lastRepositionTick < policy.repositionCooldownTicks()) return false;
        // The arrival tick is kept while both timestamps move to now, so the stationary count
        // restarts from zero.
        states.put(member, new State(generation, anchor, state.arrivalTick, now, now));
        return true;
    }

    /**
     * Needs existing state of the same generation; offsets are whole-block differences compared to
     * the squared radius.
     */
    public synchronized boolean allowsLocalMove(UUID member, long generation, BlockPos anchor,
                                                BlockPos target, long now) {
        State state = states.get(member);
        if (state == null || state.generation != generation || anchor == null || target == null)
            return false;
        double radius = policy.localMovementRadiusBlocks();
        double dx = target.m_123341_() - anchor.m_123341_();
        double dy = target.m_123342_() - anchor.m_123342_();
        double dz = target.m_123343_() - anchor.m_123343_();
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * Recording meaningful movement delays the next reposition due to the stationary budget; other
     * generations are ignored.
     */
    public synchronized void displacement(UUID member, long generation, long now) {
        State state = states.get(member);
        if (state == null || state.generation != generation) return;
        states.put(member, new State(state.generation, state.anchor, state.arrivalTick,
                now, state.lastRepositionTick));
    }

    public synchronized void clearMember(UUID member) { states.remove(member); }
    public synchronized void clear() { states.clear(); }
    public StrongpointMobilityBudgetPolicy policy() { return policy; }

    private record State(long generation, BlockPos anchor, long arrivalTick,
                         long lastMeaningfulTick, long lastRepositionTick) {}
}
