/*
 * Checks interrupt causes in a fixed order and returns the first match as the reason. Player
 * order, an unavailable member and a recovery interrupt preempt any option. A directly perceived
 * hostile or recent damage preempts only OBSERVE and SUPPRESS. When nothing applies, the decision
 * is not preempted and has an empty reason.
 */
package com.weldalin.apexcore.cortex.strongpoint;

/**
 * Pure combat-priority policy. It only decides whether strongpoint behavior
 * should yield to combat.
 */
public final class StrongpointCombatPreemption {
    private StrongpointCombatPreemption() {}

    public record Decision(boolean preempted, String reason) {}

    public static Decision decide(StrongpointOption option, boolean explicitPlayerOrder,
                                  boolean memberUnavailable,
                                  boolean directlyPerceivedHostile,
                                  boolean recentlyDamaged) {
        // This overload passes recoveryInterrupt as false.
        return decide(option, explicitPlayerOrder, memberUnavailable, false, directlyPerceivedHostile,
                recentlyDamaged);
    }

    public static Decision decide(StrongpointOption option, boolean explicitPlayerOrder,
                                  boolean memberUnavailable, boolean recoveryInterrupt,
                                  boolean directlyPerceivedHostile,
                                  boolean recentlyDamaged) {
        if (explicitPlayerOrder) return new Decision(true, "explicit_player_order");
        if (memberUnavailable) return new Decision(true, "member_unavailable");
        if (recoveryInterrupt) return new Decision(true, "recovery_interrupt");
        // A hostile that is both perceived and recently damaging reports direct_hostile_target,
        // because this check comes first.
        if ((option == StrongpointOption.OBSERVE || option == StrongpointOption.SUPPRESS)
                && directlyPerceivedHostile) {
            return new Decision(true, "direct_hostile_target");
        }
        if ((option == StrongpointOption.OBSERVE || option == StrongpointOption.SUPPRESS) && recentlyDamaged) {
            return new Decision(true, "recent_incoming_damage");
        }
        return new Decision(false, "");
    }
}
