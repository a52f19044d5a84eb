/*
 * Routes each action the cortex picks for a mob down one of three paths. Strategic actions become
 * team intents, and only the team's leader submits them. Tactical actions are stored per mob for
 * later readers, and movement abilities pass through a strongpoint gate. execute is the only
 * public entry point, and it catches and logs any exception from a path so the caller never sees
 * it.
 */
package com.weldalin.apexcore.cortex;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.team.TeamDirectiveCoordinator;
import com.weldalin.apexcore.team.TeamManager;

import java.util.UUID;

import net.minecraft.world.entity.Mob;

/**
 * Bridge between the AI Cortex and the actual Minecraft world.
 * It routes strategic, tactical and movement actions to their handlers.
 */
public class CortexActionExecutor {

    public static void execute(Mob mob, TacticalCortex.CortexAction action, CortexSensors.State state) {
        // Returns with no effect on null input or when the level's m_5776_ check is true; state
        // may be null and is passed on unchecked.
        if (mob == null || action == null || mob.m_9236_().m_5776_()) return;

        try {
            // The checks run in this order, so an action that reports more than one kind goes only
            // to the first matching path.
            if (action.isStrategic()) {
                executeStrategic(mob, action, state);
            } else if (action.isTactical()) {
                executeTactical(mob, action, state);
            } else if (action.isMovementAbility()) {
                executeMovementAbility(mob, action);
            }
        } catch (Throwable t) {
            ApexCoreMod.LOGGER.warn("Cortex executor failed for mob {}: {}", mob.m_20148_(), t.getMessage());
        }
    }

    private static void executeStrategic(Mob mob, TacticalCortex.CortexAction action, CortexSensors.State state) {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // A non-positive id counts as no team, so mobs without a team submit nothing.
        if (teamId <= 0) return;
        
        UUID currentLeader = TeamManager.getLeaderUUID(teamId);
        // Followers return here; only the mob whose UUID equals the stored leader UUID submits an
        // intent.
        if (currentLeader == null || !currentLeader.equals(mob.m_20148_())) return;

        long now = 0L;
        // If reading the game time throws, the intent is submitted with time 0.
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        TeamDirectiveCoordinator.submitCortexIntent(mob, action, state, now);
    }

    private static void executeTactical(Mob mob, TacticalCortex.CortexAction action, CortexSensors.State state) {

        // Store tactical decisions in state for tactical controllers
        CortexTacticalState.set(mob.m_20148_(), action, state);
    }

    private static void executeMovementAbility(Mob mob, TacticalCortex.CortexAction action) {
        // Safety gate for movement abilities
        if ((action == TacticalCortex.CortexAction.SLIDE || 
             action == TacticalCortex.CortexAction.BHOP || 
             action == TacticalCortex.CortexAction.VAULT)) {
             
            // With an active strongpoint envelope, check the step ahead against it
            if (StrongpointLeaseManager.hasActiveEnvelope(mob)) {
                 if (!TacticalCortex.allowsMovement(mob, mob.m_20182_().m_82549_(mob.m_20154_()))) {
                     return;
                 }
            }
        }
    }
}
