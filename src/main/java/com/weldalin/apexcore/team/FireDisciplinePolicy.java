package com.weldalin.apexcore.team;

/**
 * Pure gate deciding whether a team member should hold fire.
 *
 * Holds fire when the lane is unsafe, OR when an entry-commit is active AND
 * the shooter's task differs from the task owning the commit. A shooter
 * targeting the suppression dummy is always allowed to shoot.
 *
 * Never throws.
 */
public final class FireDisciplinePolicy {

    private FireDisciplinePolicy() {}

    /**
     * @param commitActive    {@code true} when a pincer/suppression entry
     *                        commit is currently active
     * @param laneSafe        {@code true} when the lane to the target is clear
     * @param targetIsDummy   {@code true} when the shooter's target is the
     *                        suppression dummy (shooting allowed regardless)
     * @param shooterTask     current task of the shooting mob
     * @param commitShooterTask task that owns the active entry-commit (exempt)
     * @return {@code true} when the shooter should hold fire; {@code false} when
     *         it may proceed normally
     */
    public static boolean shouldHoldFire(boolean commitActive,
                                         boolean laneSafe,
                                         boolean targetIsDummy,
                                         SquadCoordinator.TaskType shooterTask,
                                         SquadCoordinator.TaskType commitShooterTask) {
        // The dummy check comes first, so a dummy target is shot even down an unsafe lane.
        if (targetIsDummy) return false; // dummy may always be shot
        if (!laneSafe) return true;       // unsafe lane — always hold
        // Past this point the lane is safe. A null task on either side, or a commit owned by NONE,
        // counts as unowned and lets the shooter fire.
        if (!commitActive) return false;  // no commit — free to fire
        // Commit active — only the committing task may fire
        if (shooterTask == null || commitShooterTask == null
                || commitShooterTask == SquadCoordinator.TaskType.NONE) return false;
        return shooterTask != commitShooterTask;
    }
}
