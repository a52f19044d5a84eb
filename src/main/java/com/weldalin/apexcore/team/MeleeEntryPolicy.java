package com.weldalin.apexcore.team;

/**
 * Pure gate deciding whether a melee mob may use finishing or entry moves.
 * Entry requires a target, a safe lane and an active entry-commit.
 *
 * <p>Never throws. Never touches server state.
 */
public final class MeleeEntryPolicy {

    private MeleeEntryPolicy() {}

    /**
     * Determines whether this melee mob may use a finishing/entry move.
     *
     * @param pincerCommitActive  {@code true} when the pincer entry-commit gate is open
     * @param suppressionEntryActive {@code true} when the suppression entry-commit gate is open
     * @param laneSafe            {@code true} when the lane to the target is clear
     * @param hasTarget           {@code true} when a valid target is present
     * @return {@code true} when the entry gate is open; {@code false} otherwise
     */
    public static boolean isEntryGateOpen(boolean pincerCommitActive,
                                          boolean suppressionEntryActive,
                                          boolean laneSafe,
                                          boolean hasTarget) {
        // Target and lane are both required before either commit gate is considered.
        if (!hasTarget) return false;
        if (!laneSafe) return false;
        // Either gate alone is enough. With both closed there is no entry, even with a target and
        // a clear lane.
        return pincerCommitActive || suppressionEntryActive;
    }

    /**
     * Determines whether this mob may execute a melee finishing move.
     *
     * <p>Only squad members that are neither leaders nor ranged-capable qualify.
     *
     * @param role      the actor's team role (or null if not on a squad)
     * @param dumbTeam  the actor's dumb-team flag, passed to the participation policy
     * @param hasRanged {@code true} when the actor is a ranged-capable type
     * @return {@code true} when the actor is eligible to execute a finishing move
     */
    public static boolean canUseMeleeFinish(TeamRole role, boolean dumbTeam, boolean hasRanged) {
        // Participation is checked first, so a mob refused here is refused whatever its role or
        // weapons.
        if (!TeamParticipationPolicy.canReceiveSquadTask(role, dumbTeam)) return false;
        if (role == TeamRole.LEADER) return false; // leaders never finish
        return !hasRanged; // ranged-capable mobs do not use melee finishing moves
    }
}
