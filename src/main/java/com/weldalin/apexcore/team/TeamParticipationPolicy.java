/*
 * Every participation check reduces to one rule: an entity may use team systems unless its team is
 * a dumb team or its role is DESERTER. The role overloads take the role and the dumb-team flag
 * directly. The entity overloads look up the team id through TeamManager, reject null, dead or
 * unteamed entities, then hand the role and the flag to the matching role overload through
 * withRole.
 */
package com.weldalin.apexcore.team;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** Team-system participation rules by team role and dumb-team state. */
public final class TeamParticipationPolicy {
    /**
     * Has the same shape as the (TeamRole, boolean) overloads, so withRole can dispatch to them by
     * method reference.
     */
    private interface RoleDecision {
        boolean test(TeamRole role, boolean dumbTeam);
    }

    private TeamParticipationPolicy() {}

    /**
     * True for any role on a dumb team and for DESERTER on any team; for example (LEADER, true)
     * and (DESERTER, false) are both disabled, while (MEMBER, false) is not.
     */
    public static boolean isHardDisabled(TeamRole role, boolean isDumbTeam) {
        return isDumbTeam || role == TeamRole.DESERTER;
    }

    public static boolean canUseTeamSystems(TeamRole role, boolean isDumbTeam) {
        return !isHardDisabled(role, isDumbTeam);
    }

    /**
     * Each capability check from here on returns exactly canUseTeamSystems, so the checks differ
     * only in name and callers can rely on them agreeing.
     */
    public static boolean canUseDirectiveGoal(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    public static boolean canLearn(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    public static boolean canEmitPing(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    public static boolean canRevive(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    public static boolean canBeRevived(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    public static boolean canBeDowned(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    public static boolean canReceiveSquadTask(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    public static boolean canUseCombatMovement(TeamRole role, boolean isDumbTeam) {
        return canUseTeamSystems(role, isDumbTeam);
    }

    /**
     * Same lookup as withRole but fixed to canUseTeamSystems; a team id of 0 or any negative id
     * counts as no team and yields false.
     */
    public static boolean isSquadParticipant(LivingEntity entity) {
        if (entity == null || !entity.isAlive()) return false;
        int id = TeamManager.getTeamId(entity.getUUID());
        if (id <= 0) return false;
        return canUseTeamSystems(TeamManager.getRole(entity.getUUID()), TeamManager.isDumbTeam(id));
    }

    public static boolean canUseDirectiveGoal(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canUseDirectiveGoal); }
    public static boolean canLearn(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canLearn); }
    public static boolean canEmitPing(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canEmitPing); }
    public static boolean canRevive(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canRevive); }
    public static boolean canBeRevived(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canBeRevived); }
    public static boolean canBeDowned(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canBeDowned); }
    public static boolean canReceiveSquadTask(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canReceiveSquadTask); }
    public static boolean canUseCombatMovement(LivingEntity entity) { return withRole(entity, TeamParticipationPolicy::canUseCombatMovement); }

    /**
     * UUID variant with no alive check, so it answers purely from what TeamManager holds for that
     * id, whether or not the entity is loaded.
     */
    public static boolean canReceiveSquadTask(UUID entityId) {
        if (entityId == null) return false;
        int id = TeamManager.getTeamId(entityId);
        if (id <= 0) return false;
        return canReceiveSquadTask(TeamManager.getRole(entityId), TeamManager.isDumbTeam(id));
    }

    /**
     * Shared guard for the entity overloads: null, dead, or a team id of zero or below returns
     * false before the decision runs, so a decision only ever sees teamed entities.
     */
    private static boolean withRole(LivingEntity entity, RoleDecision decision) {
        if (entity == null || !entity.isAlive()) return false;
        int id = TeamManager.getTeamId(entity.getUUID());
        if (id <= 0) return false;
        return decision.test(TeamManager.getRole(entity.getUUID()), TeamManager.isDumbTeam(id));
    }
}
