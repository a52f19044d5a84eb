package com.weldalin.apexcore.team;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.ReactionController;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TeamTargetingEvents {
    private TeamTargetingEvents() {}

    /**
     * HIGHEST priority runs this before lower-priority listeners, so those listeners see the
     * cancellation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        LivingEntity newTarget = event.getNewTarget();
        if (newTarget == null) return;

        // Never aggro or hold focus on a player that the revive compat marks as bleeding out.
        if (newTarget instanceof Player pl && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) {
            event.setCanceled(true);
            return;
        }

    int mobTeam = TeamManager.getTeamId(mob.getUUID());
    if (mobTeam == 0) return; // not in a team
    int targetTeam = TeamManager.getTeamId(newTarget.getUUID());
    // Debug: log when a suppression armorstand is targeted
    if ("Suppression Target".equals(newTarget.getName().getString()) && TeamConfig.COMMON.debug.get()) {
        ApexCoreMod.LOGGER.debug("[Targeting] DEBUG: Suppression Target UUID={}, targetTeam={}, mobTeam={}", newTarget.getUUID(), targetTeam, mobTeam);
    }

    // Allow targeting of own team's suppression armorstand (negative targetTeam id) but block other entities of same team
    if (targetTeam == -(mobTeam + 1)) {
        if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[Targeting] Allowing targeting of team's own suppression armorstand: mobTeam={}, targetTeam={}", mobTeam, targetTeam);
        return;
    }

        // 1) Never let teammates target each other, regardless of faction.
        if (targetTeam != 0 && targetTeam == mobTeam) {
            if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[Targeting] {} blocked from targeting teammate {}", mob.getName().getString(), newTarget.getName().getString());
            event.setCanceled(true);
            return;
        }

        // 2) Allied-faction policy (non-secret) should not force immediate cross-team targeting.
        if (targetTeam != 0 && AllianceManager.isAllied(mobTeam, targetTeam)
            && !AllianceManager.isSecretHostile(mobTeam, targetTeam)) {
            if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[Targeting] {} blocked from targeting ally {}", mob.getName().getString(), newTarget.getName().getString());
            event.setCanceled(true);
        }

        // Special case: allow suppression team entities to bypass ReactionController
        if (targetTeam == Integer.MIN_VALUE) {
            if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[Targeting] Allowing targeting of suppression team entity {}", newTarget.getName().getString());
            return;
        }

        // Reaction window gating.
        if (!ReactionController.canReactToEnemy(mob, newTarget)) {
            if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[Targeting] {} delaying reaction to {} (reaction window)", mob.getName().getString(), newTarget.getName().getString());
            event.setCanceled(true);
            return;
        }

    // If configured, block targeting of non-team entities except in self-defense
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
            // Allow attacking the attacker (last damage cause)
            boolean isSelfDefense = false;
            // Any throwable from getLastHurtByMob counts as no self-defense, so the target is
            // blocked.
            try {
                LivingEntity last = mob.getLastHurtByMob();
                isSelfDefense = (last != null && last == newTarget);
            } catch (Throwable ignored) {
                isSelfDefense = false;
            }
            if (!isSelfDefense) {
                if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.debug("[Targeting] {} blocked from targeting non-team entity {}", mob.getName().getString(), newTarget.getName().getString());
                event.setCanceled(true);
            }
        }
    }
}
