/*
 * Forge event handlers that turn lethal damage on eligible entities into a downed state, track
 * downed HP, apply the team and alliance friendly-fire settings, and pass combat, lookout, edge
 * and learning data to other managers. onLivingHurt, at LOWEST priority, handles most hits: it may
 * interrupt a mob's revive, cancel friendly hits, record damage, and then either spend downed HP
 * or down the entity by cancelling a hit it estimates as lethal. onLivingDeathDowned, at HIGHEST
 * priority, cancels a death and downs the entity when the hurt-stage estimate did not catch the
 * lethal hit. The two handlers share per-entity persistent data, mainly the tm_downed_force_death
 * flag that lets one final hit kill a downed entity. onLivingDeath then does cleanup and terminal
 * rewards for deaths that stay uncancelled.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointTacticalRuntime;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.downed.ReviveDangerMemory;
import com.weldalin.apexcore.downed.ReviveManager;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CDownedCoverPos;
import com.weldalin.apexcore.network.msg.S2CEnemyDamaged;
import com.weldalin.apexcore.network.msg.S2CShowOrderHud;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.team.strongpoint.StrongpointObservationService;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static handlers or helpers, and the private constructor means the class is never
 * instantiated.
 */
public final class TeamCombatEvents {

    /**
     * Used for the participant death warning and the debug reward trace in onLivingDeath.
     */
    private static final Logger LOGGER = LogManager.getLogger("TrainingArena");

    private TeamCombatEvents() {}

    
    /**
     * LOWEST priority places this after any higher-priority tick handlers, so the movement zeroing
     * below is the last write in this event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTickDownedFreeze(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e == null) return;
        if (e.m_9236_().m_5776_()) return;
        if (!DownedManager.isEnabled()) return;

        // Field-revive special: halt PillagerGunners under revive by zeroing movement.
        if (!e.m_6095_().m_204039_(DownedManager.PILLAGER_GUNNER_TAG)) return;
        if (!DownedManager.isDowned(e)) return;

        // If reading the game time throws, 0 is passed to isBeingRevived.
        long now = 0L;
        try { now = e.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        // Only freeze if currently being revived.
        if (!ReviveManager.isBeingRevived(e.m_20148_(), now)) return;
        if (!(e instanceof Mob m)) return;

        // Each step has its own try block, so one failing call does not skip the freezing steps
        // after it.
        try { com.weldalin.apexcore.downed.DownedManager.applyReviveFreezeSpeed(m, true); } catch (Throwable ignored) {}

        // Clear approach intent so nothing keeps steering into movement.
        try { m.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        try { m.m_21566_().m_24988_(0.0F, 0.0F); } catch (Throwable ignored) {}
        try { m.m_7910_(0.0f); } catch (Throwable ignored) {}
        // Keeps only the middle component of the current motion vector and zeroes the other two,
        // falling back to all zeros when the vector is null.
        try {
            Vec3 v = m.m_20184_();
            if (v != null) m.m_20334_(0.0, v.f_82480_, 0.0);
            else m.m_20334_(0.0, 0.0, 0.0);
        } catch (Throwable ignored) {}
    }

    
    /**
     * HIGHEST priority lets this cancel the death before default-priority handlers run, so
     * onLivingDeath, which returns on cancelled events, skips its death bookkeeping for an entity
     * that has just been downed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeathDowned(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null) return;
        if (victim.m_9236_().m_5776_()) return;
        if (event.isCanceled()) return;

        if (!DownedManager.isEnabled()) return;

        if (!DownedManager.isEligible(victim)) return;
        // When the deserter option is on, deserters and members of a positive team id for which
        // isDumbTeam is true are not downed and die normally. Any exception, including one from
        // reading the config, falls through to normal downing.
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                if (TeamManager.getRole(victim.m_20148_()) == TeamRole.DESERTER) {
                    return;
                }
                int tid = 0;
                try { tid = TeamManager.getTeamId(victim.m_20148_()); } catch (Throwable ignored) { tid = 0; }
                if (tid > 0 && TeamManager.isDumbTeam(tid)) {
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Persistent data carries the flag set by onLivingHurt when downed HP runs out, so both
        // handlers read and clear the same key.
        CompoundTag tag = victim.getPersistentData();

        // If a previous LivingHurt already let this death through, don't re-down it.
        if (tag.m_128471_("tm_downed_force_death")) {
            tag.m_128473_("tm_downed_force_death");
            return;
        }

        // An entity marked for illegal recovery is never downed again here and dies normally.
        if (DownedManager.isIllegalRecovery(victim)) return;

        // Prevent infinite downed cycle by reviving manually
        if (!DownedManager.isDowned(victim) && DownedManager.hasDownedSessionData(victim)) {
            // Marking the entity here makes the illegal-recovery checks in this handler and in
            // onLivingHurt let every later death through.
            DownedManager.markIllegalRecovery(victim);
            return;
        }

        // Don't re-apply if already downed (safety)
        if (DownedManager.isDowned(victim)) return;

        long now = 0L;
        try { now = victim.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        int downHp = DownedManager.getConfiguredDownedHp();
        int bleed = DownedManager.getConfiguredBleedOutTicks();
        // Math.max(1, bleed) keeps the bleed-out end at least one tick after now, even for a zero
        // or negative config value: now 1000 with bleed 0 gives 1001, and bleed 600 gives 1600.
        long until = now + Math.max(1, bleed);

        DownedManager.setDowned(victim, downHp, now, until);
        // resolveAttacker takes the causing entity, else the direct entity, and swaps a projectile
        // for its owner, matching the attacker resolution in onLivingHurt.
        awardKnockdownRewards(victim, resolveAttacker(event.getSource()));

        // Re-apply HP immediately.
        try {
            // Health is set to downed HP clamped between 1 and max health: downHp 30 with max 20
            // gives 20, and downHp 0 gives 1, so the entity does not sit at zero health.
            float max = victim.m_21233_();
            float v = Math.max(1, downHp);
            victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
        } catch (Throwable ignored) {}

        // Cancel death so the entity stays alive as a downed unit.
        event.setCanceled(true);
    }

    
    /**
     * LOWEST priority means this sees the amount after any higher-priority hurt handlers have
     * changed it, and its cancellations come last.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // Runs before the friendly-fire checks, so a hit that is cancelled later can still
        // interrupt a revive. Friendly hits reach ReviveRiskPolicy as non-threat damage.
        tm_cancelUnsafeReviveOnDamage(event, victim);

        // Clear "scented" marker once the target takes real damage.
        if (victim.getPersistentData().m_128471_("tm_tracking_scent")) {
            victim.getPersistentData().m_128379_("tm_tracking_scent", false);
        }

        DamageSource src = event.getSource();
        Entity directSource = src.m_7640_();
        // Hits are recorded only when the projectile has an owner and its class name contains
        // "tacz". The 30L and 0.8F are fixed arguments passed straight to ReviveDangerMemory.
        if (directSource instanceof Projectile projectile
                && projectile.m_19749_() != null
                && isTaczProjectile(projectile)) {
            try {
                ReviveDangerMemory.recordProjectileHit(
                        victim.m_20148_(),
                        projectile.m_19749_().m_20148_(),
                        projectile.m_20182_(),
                        projectile.m_20184_(),
                        victim.m_20182_(),
                        victim.m_9236_().m_46467_(),
                        30L,
                        0.8F
                );
            } catch (Throwable ignored) {}
        }

        // Same resolution as resolveAttacker. A non-living or missing attacker leaves
        // attackerLiving null, which skips the team, broadcast and cortex steps, but the downed
        // handling below still runs.
        Entity attacker = src.m_7639_();
        if (attacker == null) attacker = src.m_7640_();
        if (attacker instanceof Projectile proj && proj.m_19749_() != null) {
            attacker = proj.m_19749_();
        }
        LivingEntity attackerLiving = (attacker instanceof LivingEntity) ? (LivingEntity) attacker : null;

        if (attackerLiving != null) {
            int vt = TeamManager.getTeamId(victim.m_20148_());
            int attTeam = TeamManager.getTeamId(attackerLiving.m_20148_());
            // The emergency data is written only when the victim has the EDGE role and is the
            // assigned lookout of its own team's lookout order.
            if (vt > 0 && TeamManager.getRole(victim.m_20148_()) == TeamRole.EDGE) {
                LookoutManager.LookoutOrder lo = LookoutManager.get(vt);
                if (lo != null && victim.m_20148_().equals(lo.assigned)) {
                    // An attacker with team id 0 can never count as allied, so a teamless attacker
                    // always triggers the emergency for an assigned edge lookout.
                    boolean alliedNonHostile = vt != 0
                            && attTeam != 0
                            && AllianceManager.isAllied(vt, attTeam)
                            && !AllianceManager.isSecretHostile(vt, attTeam);
                    if (attTeam != vt && !alliedNonHostile) {
                        CompoundTag tag = victim.getPersistentData();
                        tag.m_128347_("tm_edge_emergency_x", attackerLiving.m_20185_());
                        tag.m_128347_("tm_edge_emergency_y", attackerLiving.m_20186_());
                        tag.m_128347_("tm_edge_emergency_z", attackerLiving.m_20189_());
                        tag.m_128405_("tm_edge_emg_team", attTeam);
                        try {
                            tag.m_128359_("tm_edge_emergency_name", attackerLiving.m_5446_().getString());
                        } catch (Throwable ignored) {}
                        try {
                            com.weldalin.apexcore.util.EdgeEmergencyUtil.markEmergency(victim);
                        } catch (Throwable ignored) {}
                    }
                }
            }

            // Friendly-fire guardrails.
            if (vt != 0 && attTeam != 0) {
                // A cancelled friendly hit returns at once, so it also skips the downed-HP,
                // knockdown and cortex steps.
                if (vt == attTeam) {
                    if (!TeamConfig.COMMON.allowFriendlyFire.get()) {
                        event.setCanceled(true);
                        return;
                    }
                } else if (AllianceManager.isAllied(attTeam, vt)) {
                    // A secretly hostile ally's hit triggers betrayal detection and is never
                    // cancelled here, whatever allianceFriendlyFire is set to.
                    if (AllianceManager.isSecretHostile(attTeam, vt)) {
                        AllianceManager.autoBetrayDetected(vt, attTeam);
                    } else if (!TeamConfig.COMMON.allianceFriendlyFire.get()) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }

            // Observation recording needs a ServerLevel, while the tactical runtime below is
            // called with any level.
            if (victim.m_9236_() instanceof ServerLevel serverLevel) {
                StrongpointObservationService.recordDamage(serverLevel, victim, attackerLiving, event.getAmount());
            }
            StrongpointTacticalRuntime.recordCombatEvent(victim, attackerLiving, event.getAmount(), false);

            // Tell the attacking team and its allies that they damaged an enemy.
            if (attTeam > 0 && (vt <= 0 || (vt != attTeam && !AllianceManager.isAllied(attTeam, vt)))) {
                long now = 0L;
                try { now = victim.m_9236_().m_46467_(); } catch (Throwable ignored) {}
                if (now > 0) broadcastEnemyDamaged(victim, attTeam, now);
            }
        }

        // Prevent instant death during the downed timeout window.
        if (DownedManager.isEnabled() && DownedManager.isEligible(victim)) {
            CompoundTag tag = victim.getPersistentData();
            // If we already decided to allow this death from a previous LivingHurt, don't re-down it.
            if (tag.m_128471_("tm_downed_force_death")) {
                tag.m_128473_("tm_downed_force_death");
                return;
            }

            if (DownedManager.isIllegalRecovery(victim)) return;
            try {
                if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                    if (TeamManager.getRole(victim.m_20148_()) == TeamRole.DESERTER) {
                        return;
                    }
                    int tid = 0;
                    try { tid = TeamManager.getTeamId(victim.m_20148_()); } catch (Throwable ignored) { tid = 0; }
                    if (tid > 0 && TeamManager.isDumbTeam(tid)) {
                        return;
                    }
                }
            } catch (Throwable ignored) {}

            // Downed HP is reduced by the event amount rounded up, without the armor estimate used
            // for a new knockdown. For example, 2.3 damage becomes 3, so 5 downed HP drops to 2,
            // the start and end ticks are kept, and the hit is cancelled. A zero or negative
            // amount is cancelled outright.
            if (DownedManager.isDowned(victim)) {
                int curHp = DownedManager.getDownedHp(victim);
                int dmg = 0;
                try {
                    float amt = event.getAmount();
                    if (amt > 0.0F) dmg = (int) Math.ceil(amt);
                } catch (Throwable ignored) {}
                if (dmg <= 0) {
                    event.setCanceled(true);
                    return;
                }

                int nextHp = curHp - dmg;
                if (nextHp > 0) {
                    DownedManager.setDowned(victim, nextHp, DownedManager.getDownedStartTick(victim), DownedManager.getDownedUntilTick(victim));
                    try {
                        float max = victim.m_21233_();
                        float v = Math.max(1, nextHp);
                        victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
                    } catch (Throwable ignored) {}
                    event.setCanceled(true);
                    return;
                }

                // Downed HP exhausted: let this hit kill.
                tag.m_128379_("tm_downed_force_death", true);
                DownedManager.setIllegalRecovery(victim, true);
                DownedManager.clearDowned(victim);
                try { event.setAmount(Math.max(event.getAmount(), victim.m_21223_() + 9999.0F)); } catch (Throwable ignored) {}
                return;
            }

            // New knockdown
            try {
                // Any exception in this block lets the hit through unchanged. If the hit then
                // kills, onLivingDeathDowned downs the entity at death instead.
                float hp = victim.m_21223_();
                // The hurt event comes before armor, so the amount is reduced as armor will reduce it.
                float amt = event.getSource().m_269533_(DamageTypeTags.f_268490_) ? event.getAmount()
                        : CombatRules.m_19272_(event.getAmount(), victim.m_21230_(), (float) victim.m_21133_(Attributes.f_22285_));
                // The hit counts as lethal when health minus the estimated amount is zero or less.
                // For example, 6 health with a 6.5 estimate is downed here, while a 5 estimate
                // passes through.
                if (amt > 0.0F && (hp - amt) <= 0.0F) {
                    if (!DownedManager.isDowned(victim) && DownedManager.hasDownedSessionData(victim)) {
                        DownedManager.markIllegalRecovery(victim);
                        return;
                    }
                    if (DownedManager.isIllegalRecovery(victim)) return;
                    long now = 0L;
                    try { now = victim.m_9236_().m_46467_(); } catch (Throwable ignored) {}

                    int downHp = DownedManager.getConfiguredDownedHp();
                    int bleed = DownedManager.getConfiguredBleedOutTicks();
                    long until = now + Math.max(1, bleed);

                    DownedManager.setDowned(victim, downHp, now, until);
                    // Knockdown rewards use the attacker resolved above and can be null, which
                    // skips the attacker reward.
                    awardKnockdownRewards(victim, attackerLiving);
                    try {
                        float max = victim.m_21233_();
                        float v = Math.max(1, downHp);
                        victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
                    } catch (Throwable ignored) {}
                    event.setCanceled(true);
                    return;
                }
            } catch (Throwable ignored) {}
        }

        // Cortex damage-dealt crediting (only for learning Mob attackers).
        if (!event.isCanceled() && attackerLiving instanceof Mob attackerMob) {
            if (!TeamParticipationPolicy.canLearn(attackerMob)) return;
            long now = 0L;
            try { now = victim.m_9236_().m_46467_(); } catch (Throwable ignored) {}
            TacticalCortex.accumulateDamageDealt(attackerMob.m_20148_(), event.getAmount());
            TacticalCortex.recordLiveCombatHit(attackerMob, victim, event.getAmount(), now);
        }
    }

    /**
     * Acts only on a Mob whose string set contains tm_reviving or tm_reviving_lock.
     * ReviveRiskPolicy decides from the reviving flag, the threat flag and the amount whether this
     * hit interrupts. On interruption, the cooldown starts from the configured hurt cooldown, or
     * 40 if reading it fails. Danger memory is then marked with the claimed target, which may be
     * null, the reviver's revives are cancelled, the same call is applied to both marker strings,
     * and a revive bait failure is recorded.
     */
    private static void tm_cancelUnsafeReviveOnDamage(LivingHurtEvent event, LivingEntity victim) {
        if (!(victim instanceof Mob mob)) return;
        boolean reviving = false;
        try {
            reviving = mob.m_19880_().contains("tm_reviving") || mob.m_19880_().contains("tm_reviving_lock");
        } catch (Throwable ignored) {}
        if (!reviving) return;

        int teamId = 0;
        try { teamId = TeamManager.getTeamId(mob.m_20148_()); } catch (Throwable ignored) { teamId = 0; }
        boolean threatDamage = tm_isThreatDamage(event.getSource(), teamId);
        if (!com.weldalin.apexcore.downed.ReviveRiskPolicy.shouldInterruptOnDamage(true, threatDamage, event.getAmount())) {
            return;
        }

        long now = 0L;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        UUID claimedTarget = null;
        try { claimedTarget = ReviveManager.getClaimedTargetByReviver(mob.m_20148_(), now); } catch (Throwable ignored) {}
        int hurtCooldown = 40;
        try { hurtCooldown = com.weldalin.apexcore.config.TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get(); } catch (Throwable ignored) {}
        int cooldown = com.weldalin.apexcore.downed.ReviveRiskPolicy.interruptedCooldownTicks(hurtCooldown);

        try { ReviveDangerMemory.markInterrupted(mob.m_20148_(), claimedTarget, mob.m_20182_(), now, cooldown); } catch (Throwable ignored) {}
        try { ReviveManager.cancelRevivesByReviver(mob.m_20148_()); } catch (Throwable ignored) {}
        try { mob.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
        try { mob.m_20137_("tm_reviving_lock"); } catch (Throwable ignored) {}
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        try { TacticalCortex.recordReviveBaitFailure(mob, event.getAmount()); } catch (Throwable ignored) {}
    }

    /**
     * Returns false only for a living attacker on the victim's own positive team, or on a positive
     * team allied with it and not secretly hostile. A null source, a non-living attacker, a victim
     * with team 0 and any exception all count as a threat. Unlike the other resolvers, a
     * projectile is swapped for its owner only when the source has no causing entity.
     */
    private static boolean tm_isThreatDamage(DamageSource source, int victimTeamId) {
        if (source == null) return true;
        Entity attacker = null;
        try { attacker = source.m_7639_(); } catch (Throwable ignored) { attacker = null; }
        if (attacker == null) {
            try {
                Entity direct = source.m_7640_();
                if (direct instanceof Projectile projectile && projectile.m_19749_() != null) {
                    attacker = projectile.m_19749_();
                } else {
                    attacker = direct;
                }
            } catch (Throwable ignored) { attacker = null; }
        }
        if (!(attacker instanceof LivingEntity livingAttacker)) return true;
        try {
            int attackerTeamId = TeamManager.getTeamId(livingAttacker.m_20148_());
            if (victimTeamId > 0 && attackerTeamId == victimTeamId) return false;
            if (victimTeamId > 0 && attackerTeamId > 0
                    && AllianceManager.isAllied(victimTeamId, attackerTeamId)
                    && !AllianceManager.isSecretHostile(victimTeamId, attackerTeamId)) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Matches on the lower-cased runtime class name, so any subclass or package whose name
     * contains the substring counts. Any exception yields false.
     */
    private static boolean isTaczProjectile(Projectile projectile) {
        try {
            return projectile.getClass().getName().toLowerCase(Locale.ROOT).contains("tacz");
        } catch (Throwable ignored) {
            return false;
        }
    }

    
    /**
     * Default priority, and it returns on cancelled events, so it sees only deaths that the downed
     * handler let stand. The tactical runtime records every such death, with the dead entity's max
     * health as the amount, before the team check. Everything after that check, including the
     * training rewards, is skipped for entities with team id 0.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;
        if (event.isCanceled()) return;
        int teamId = TeamManager.getTeamId(dead.m_20148_());
        Entity killerEntity = event.getSource() == null ? null : event.getSource().m_7639_();
        StrongpointTacticalRuntime.recordCombatEvent(
                dead,
                killerEntity instanceof LivingEntity living ? living : null,
                dead.m_21233_(),
                true
        );
        if (teamId == 0) return;

        // If the entity dies while downed, clear its downed state and tell teammates in the
        // same level to drop its cover position.
        try {
            // Cover-position removal goes to online teammates in the same level as the dead
            // entity, with the false flag and zero coordinates.
            if (DownedManager.isEnabled() && DownedManager.isEligible(dead) && DownedManager.isDowned(dead)) {
                DownedManager.clearDowned(dead);
                try {
                    net.minecraft.server.MinecraftServer server = dead.m_9236_().m_7654_();
                    if (server != null) {
                        for (net.minecraft.server.level.ServerPlayer sp : server.m_6846_().m_11314_()) {
                            if (sp == null) continue;
                            if (TeamManager.getTeamId(sp.m_20148_()) != teamId) continue;
                            if (sp.m_9236_() != dead.m_9236_()) continue;
                            NetworkHandler.sendTo(sp, new S2CDownedCoverPos(dead.m_19879_(), false, 0.0, 0.0, 0.0));
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Edge died: attempt to maintain a full edge layer
        TeamRole deadRole = TeamManager.getRole(dead.m_20148_());
        boolean wasEdge = (deadRole == TeamRole.EDGE);
        if (wasEdge) {
            if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
                // Edge repair runs only while automatic leader and edge assignment is enabled.
                TeamManager.repairEdges(teamId);
            }
        }

        // If lookout died, clear the order and notify team
        LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
        // The "Lookout lost" notice goes to every online teammate in any level. It is sent only
        // when the dead entity is in a ServerLevel.
        if (lo != null && dead.m_20148_().equals(lo.assigned)) {
            LookoutManager.clear(teamId);
            // Notify teammates
            if (dead.m_9236_() instanceof ServerLevel sl) {
                net.minecraft.server.MinecraftServer server = sl.m_7654_();
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                        NetworkHandler.sendTo(sp, new S2CShowOrderHud("Lookout lost"));
                    }
                }
            }
        }

        // Death-domain terminal credit:
        // - dead participant gets terminal death penalty
        // - killer participant (if any) gets dedicated kill reward
        if (dead instanceof Mob deadMob && com.weldalin.apexcore.training.TrainingIsolation.isTrainingParticipant(deadMob)) {
            DamageSource source = event.getSource();
            String damageType = source != null ? source.m_19385_() : "unknown";
            Entity attacker = source != null ? source.m_7639_() : null;
            Entity directAttacker = source != null ? source.m_7640_() : null;
            LOGGER.warn("[TrainingArena] Participant DIED: {} at {} (gameTime={}) - DamageSource: {}, attacker: {}, direct: {}",
                dead.m_6095_().m_20675_(), dead.m_20183_(), dead.m_9236_().m_46467_(),
                damageType,
                attacker != null ? attacker.m_6095_().m_20675_() : "null",
                directAttacker != null ? directAttacker.m_6095_().m_20675_() : "null");
            
            double deathPenalty = TeamConfig.COMMON.trainingTerminalDeathPenalty.get();
            if (TeamConfig.COMMON.debug.get()) {
                // getCurrentDecision is called only when debug logging is enabled.
                LOGGER.debug("[TrainingArena] Death terminal reward dispatch: mob={}, penalty={}, killer={}, hasCtxHint={}",
                    deadMob.m_7755_().getString(),
                    deathPenalty,
                    killerEntity instanceof Mob km ? km.m_7755_().getString() : "none",
                    TacticalCortex.getCurrentDecision(deadMob));
            }
            TacticalCortex.applyTerminalReward(deadMob, deathPenalty, false);
            if (killerEntity instanceof Mob killer
                    && com.weldalin.apexcore.training.TrainingIsolation.isTrainingParticipant(killer)) {
                double killReward = TeamConfig.COMMON.trainingTerminalKillReward.get();
                TacticalCortex.recordCombatKill(killer);
                TacticalCortex.applyTerminalReward(killer, killReward, true);
            }
        } else if (dead instanceof Mob deadMob
                && TeamParticipationPolicy.canLearn(deadMob)
                && killerEntity instanceof Mob killer
                && TeamParticipationPolicy.canLearn(killer)) {
            TacticalCortex.recordLiveCombatKill(killer, deadMob, dead.m_9236_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Live combat lessons advance once per server tick, at the end phase, using the game time
        // read from the server's level.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        TacticalCortex.tickLiveCombatLessons(server, server.m_129783_().m_46467_());
    }

    /**
     * The attacking team plus every alliance member of it receive one shared packet instance, sent
     * to each online player whose team id is in that set.
     */
    private static void broadcastEnemyDamaged(LivingEntity victim, int attackerTeamId, long gameTime) {
        MinecraftServer server = victim.m_9236_().m_7654_();
        if (server == null) return;
        PlayerList playerList = server.m_6846_();
        if (playerList == null) return;
        Set<Integer> targetTeams = new HashSet<>();
        targetTeams.add(attackerTeamId);
        Set<Integer> allies = AllianceManager.getAllianceMembers(attackerTeamId);
        targetTeams.addAll(allies);
        S2CEnemyDamaged packet = new S2CEnemyDamaged(victim.m_20148_(), gameTime);
        for (ServerPlayer player : playerList.m_11314_()) {
            if (player == null) continue;
            if (!targetTeams.contains(TeamManager.getTeamId(player.m_20148_()))) continue;
            NetworkHandler.sendTo(player, packet);
        }
    }

    private static LivingEntity resolveAttacker(DamageSource source) {
        if (source == null) return null;
        Entity attacker = source.m_7639_();
        if (attacker == null) attacker = source.m_7640_();
        if (attacker instanceof Projectile projectile && projectile.m_19749_() != null) {
            attacker = projectile.m_19749_();
        }
        return attacker instanceof LivingEntity living ? living : null;
    }

    /**
     * Called from both knockdown paths. The knocked-down Mob gets the configured penalty and the
     * attacking Mob gets the knockdown reward, each only if canLearn passes, with a flag saying
     * whether it is a training participant.
     */
    private static void awardKnockdownRewards(LivingEntity victim, LivingEntity attacker) {
        if (victim == null || victim.m_9236_() == null || victim.m_9236_().m_5776_()) return;
        if (victim instanceof Mob victimMob && TeamParticipationPolicy.canLearn(victimMob)) {
            boolean inArena = com.weldalin.apexcore.training.TrainingIsolation.isTrainingParticipant(victimMob);
            TacticalCortex.applyImmediateReward(victimMob,
                    TeamConfig.COMMON.cortexPenaltyBeingKnockedDown.get(),
                    inArena);
        }
        if (attacker instanceof Mob attackerMob && TeamParticipationPolicy.canLearn(attackerMob)) {
            boolean inArena = com.weldalin.apexcore.training.TrainingIsolation.isTrainingParticipant(attackerMob);
            TacticalCortex.applyImmediateReward(attackerMob,
                    TeamConfig.COMMON.cortexRewardKnockdownEnemy.get(),
                    inArena);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Team respawn handling is delegated for server-side player instances.
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        if (player instanceof ServerPlayer sp) {
            TeamManager.onPlayerRespawn(sp);
        }
    }
}
