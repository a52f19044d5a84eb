/*
 * Lets a squad mob adopt its team's shared ping target as its own attack target. m_8036_ takes the
 * team's active target from TeamPingManager after a chain of config, revive, order and validity
 * checks, and stores it with the team id in fields that m_8056_, m_8037_ and m_8045_ reuse;
 * m_8041_ clears them. A mob that already holds a different valid target is pulled away only when
 * the focus came from a player, smart switching is on and a per-mob cooldown kept in persistent
 * NBT has run out. Each time the goal sets the target, it renews that cooldown if a positive
 * cooldown is configured.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.orders.TeamPingManager;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamTargetArbitration;
import com.weldalin.apexcore.training.TrainingIsolation;
import com.weldalin.apexcore.util.NbtKeys;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Team focus: prefer team-shared target if valid, otherwise keep current target / normal AI.
 */
public class TeamFocusTargetGoal extends Goal {
    private final Mob mob;

    /**
     * Resolved entity for the focus; it is refreshed from the team's active target in m_8045_.
     */
    private LivingEntity focusTarget;
    /**
     * Identity of the focus captured in m_8036_; m_8045_ fails as soon as the team's active target
     * has a different UUID, so a re-ping ends this run.
     */
    private UUID focusUuid;
    /**
     * Set only in m_8036_ and reused unchanged by every later method, including the own-team and
     * marker checks in isValidTarget.
     */
    private int teamId;
    /**
     * Whether the held focus was pinged by a player; it gates forced switching in
     * canOverrideCurrentTarget and relaxes the teamless rule in isValidTarget.
     */
    private boolean focusFromPlayer;

    /**
     * Persistent NBT key holding the tick at which another forced switch becomes allowed.
     */
    private static final String TAG_FOCUS_SWITCH_UNTIL = "TM_FocusSwitchUntil";

    public TeamFocusTargetGoal(Mob mob) {
        this.mob = mob;
        // Only the LOOK flag is claimed; the target is written straight onto the mob in m_8056_
        // and m_8037_.
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_9236_().m_5776_()) return false;

        // If vanilla targeting should be used for this mob, don't override it.
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(mob)) return false;
        } catch (Throwable ignored) {}

        // A config read that throws counts as enabled, so failures keep the ping system on.
        if (!safeBool(() -> TeamConfig.COMMON.enableTeamPingSystem.get(), true)) return false;

        // Explicit revive cue: while reviving, refuse to pick any target.
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;

        // Stored in the field because m_8045_, m_8037_ and isValidTarget read it later without
        // looking it up again.
        teamId = TeamManager.getTeamId(mob.m_20148_());
        // A zero or negative id means the mob has no usable team, so there is nothing shared to
        // focus.
        if (teamId <= 0) return false;

        // Optional: disable team ping/focus when team size is already large.
        try {
            // Zero, the fallback, turns this cap off; with disableAt 8, a team of 8 or more
            // members skips focus entirely.
            int disableAt = safeInt(() -> TeamConfig.COMMON.pingDisableWhenTeamSizeAtLeast.get(), 0);
            if (disableAt > 0 && TeamManager.getTeamSize(teamId) >= disableAt) return false;
        } catch (Throwable ignored) {}

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order == TeamOrders.Order.RETREAT) return false;

        LivingEntity active = TeamPingManager.getActiveTargetEntity(teamId);
        boolean fromPlayer = false;
        try {
            // If the lookup throws, the ping is treated as not from a player, which blocks forced
            // switching and keeps the teamless-target rule strict.
            fromPlayer = TeamPingManager.isActiveTargetFromPlayer(teamId);
        } catch (Throwable ignored) {
            fromPlayer = false;
        }

        if (active != null && isValidTarget(active, teamId, fromPlayer)) {
            if (requiresVisibility()) {
                // With visibility required, an unseen ping is ignored; a seen one is reported back
                // with the current tick.
                if (!DetectionUtil.isSeenBy(mob, active)) return false;
                try {
                    TeamPingManager.noteActiveTargetSeen(teamId, active, mob.m_9236_().m_46467_());
                } catch (Throwable ignored) {}
            }

            // Only take over from a different valid target if arbitration and smart switching allow it.
            LivingEntity cur = mob.m_5448_();
            // A current target that is invalid, dead or already the ping is replaced without any
            // switching checks; only a live, valid, different target triggers the two checks
            // below.
            if (cur != null && cur.m_6084_() && cur != active && isValidTarget(cur, teamId, false)) {
                // The held target is scored as a fresh visible threat and the ping as a recovery
                // candidate, using each one's distance from m_20280_.
                TeamTargetArbitration.Candidate currentCandidate = new TeamTargetArbitration.Candidate(
                        TeamTargetArbitration.Kind.FRESH_VISIBLE_THREAT,
                        DetectionUtil.isSeenBy(mob, cur), DetectionUtil.isSeenBy(mob, cur), mob.m_20280_(cur));
                TeamTargetArbitration.Candidate incomingCandidate = new TeamTargetArbitration.Candidate(
                        TeamTargetArbitration.Kind.RECOVERY,
                        requiresVisibility(), true, mob.m_20280_(active));
                if (!TeamTargetArbitration.shouldReplace(currentCandidate, incomingCandidate)) return false;
                // Arbitration alone is not enough: smart switching must also allow it, so a
                // non-player ping can never displace a valid current target.
                if (!canOverrideCurrentTarget(fromPlayer)) return false;
            }

            // Capturing the UUID here is what lets m_8045_ detect when the team's active target
            // has changed.
            focusTarget = active;
            focusUuid = active.m_20148_();
            focusFromPlayer = fromPlayer;
            return true;
        }

        return false;
    }

    @Override
    public void m_8056_() {
        if (focusTarget == null) return;
        LivingEntity cur = mob.m_5448_();
        // Same anti-jitter guard as in m_8036_: a different valid target stays while switching is
        // blocked.
        if (cur != null && cur.m_6084_() && cur != focusTarget && isValidTarget(cur, teamId, false)
                && !canOverrideCurrentTarget(focusFromPlayer)) {
            return;
        }
        // The target is rewritten only when it differs from the focus or has gone invalid, so the
        // cooldown is not renewed on every call.
        if (cur == null || !cur.m_6084_() || cur != focusTarget || !isValidTarget(cur, teamId, focusFromPlayer)) {
            mob.m_6710_(focusTarget);
            mob.m_21561_(true);
            noteSwitchCooldown();
        }
        try {
            mob.m_21563_().m_24960_(focusTarget, 30.0f, 30.0f);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean m_8045_() {
        // Null means m_8036_ never stored a focus or m_8041_ has cleared it.
        if (focusUuid == null) return false;
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;

        // Uses the stored teamId; the ping-system toggle and team-size cap are not checked again
        // here.
        if (TeamOrders.getOrder(teamId) == TeamOrders.Order.RETREAT) return false;
        LivingEntity current = TeamPingManager.getActiveTargetEntity(teamId);
        if (current == null || !current.m_6084_()) return false;
        if (!focusUuid.equals(current.m_20148_())) return false;
        boolean fromPlayer = false;
        try {
            fromPlayer = TeamPingManager.isActiveTargetFromPlayer(teamId);
        } catch (Throwable ignored) {
            fromPlayer = false;
        }
        if (!isValidTarget(current, teamId, fromPlayer)) return false;

        if (requiresVisibility()) {
            if (!DetectionUtil.isSeenBy(mob, current)) return false;
            try {
                TeamPingManager.noteActiveTargetSeen(teamId, current, mob.m_9236_().m_46467_());
            } catch (Throwable ignored) {}
        }

        // Smart anti-jitter: do not override a valid current target unless smart switching allows it.
        LivingEntity cur = mob.m_5448_();
        // Unlike m_8036_, no arbitration is run here; only the smart-switch rule can keep the goal
        // running over a different valid target.
        if (cur != null && cur.m_6084_() && cur != current && isValidTarget(cur, teamId, false)) {
            if (!canOverrideCurrentTarget(fromPlayer)) return false;
        }

        focusTarget = current;
        focusFromPlayer = fromPlayer;
        return true;
    }

    @Override
    public void m_8037_() {
        // Keep tick logic minimal: hold focus while valid
        if (focusTarget == null) return;
        LivingEntity cur = mob.m_5448_();
        // Identical to m_8056_, so a rival target picked up between calls is handled the same way
        // on every call.
        if (cur != null && cur.m_6084_() && cur != focusTarget && isValidTarget(cur, teamId, false)
                && !canOverrideCurrentTarget(focusFromPlayer)) {
            return;
        }
        if (cur == null || !cur.m_6084_() || cur != focusTarget || !isValidTarget(cur, teamId, focusFromPlayer)) {
            mob.m_6710_(focusTarget);
            mob.m_21561_(true);
            noteSwitchCooldown();
        }
        try {
            mob.m_21563_().m_24960_(focusTarget, 30.0f, 30.0f);
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8041_() {
        // Resetting all three keeps m_8045_ from continuing with a stale UUID and stops a player
        // flag from carrying over to the next focus.
        focusTarget = null;
        focusUuid = null;
        focusFromPlayer = false;
    }

    private boolean requiresVisibility() {
        try {
            // A missing or failing setting defaults to requiring line of sight.
            return safeBool(() -> TeamConfig.COMMON.pingFocusRequiresVisibility.get(), true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * allowPassiveTargeting is passed as true only for player-pinged focus; the mob's own current
     * target is always checked with false.
     */
    private boolean isValidTarget(LivingEntity target, int teamId, boolean allowPassiveTargeting) {
        if (target == null || !target.m_6084_()) return false;
        if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, target)) return false;
        if (target instanceof Player pl) {
            if (pl.m_5833_() || pl.m_7500_()) return false;
            // Extra safety: do not choose bleeding-out players as mob targets even if state syncing is delayed.
            if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) return false;
        }
        if (SuppressionDummyUtil.isSuppressionDummy(target)) return false;
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        // Skip targets carrying this team's negative marker id.
        if (teamId > 0 && targetTeam == -(teamId + 1)) return false;
        if (targetTeam == Integer.MIN_VALUE) return false;
        if (targetTeam == teamId) return false;
        // Allies are skipped unless the alliance is marked secretly hostile; teamless targets (id
        // 0) never reach the alliance lookup.
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)
                && !AllianceManager.isSecretHostile(teamId, targetTeam)) return false;

        // Optionally skip teamless targets unless passive targeting is allowed for this check.
        try {
            // Teamless targets are rejected only when preventPassiveTargeting is on and the focus
            // did not come from a player.
            if (!allowPassiveTargeting
                    && safeBool(() -> TeamConfig.COMMON.preventPassiveTargeting.get(), false)
                    && targetTeam == 0) {
                return false;
            }
        } catch (Throwable ignored) {}
        return true;
    }

    private boolean canOverrideCurrentTarget(boolean fromPlayerFocus) {
        boolean enabled = false;
        int cooldownTicks = 0;
        try {
            enabled = safeBool(() -> TeamConfig.COMMON.pingSmartSwitchEnabled.get(), false);
            cooldownTicks = safeInt(() -> TeamConfig.COMMON.pingSmartSwitchCooldownTicks.get(), 0);
        } catch (Throwable ignored) {
            enabled = false;
            cooldownTicks = 0;
        }
        if (!enabled) return false; // keep current target (anti-jitter)
        if (!fromPlayerFocus) return false; // only player orders can force switching

        long now = 0L;
        try {
            now = mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {}

        try {
            CompoundTag tag = NbtKeys.persistent(mob);
            // A missing key reads as zero, so a mob that never switched may switch at once; with
            // until 1040, a switch is refused at tick 1039 and allowed at 1040.
            long until = tag.m_128454_(TAG_FOCUS_SWITCH_UNTIL);
            if (until <= 0L || now >= until) return true;
            return false;
        } catch (Throwable ignored) {
            // If the NBT read fails, switching is allowed rather than blocked.
            return true;
        }
    }

    private void noteSwitchCooldown() {
        int cooldownTicks = 0;
        try {
            cooldownTicks = safeInt(() -> TeamConfig.COMMON.pingSmartSwitchCooldownTicks.get(), 0);
        } catch (Throwable ignored) {}
        // With zero or negative cooldown nothing is written, so any earlier deadline stays in
        // place.
        if (cooldownTicks <= 0) return;

        long now = 0L;
        try {
            now = mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {}
        try {
            CompoundTag tag = NbtKeys.persistent(mob);
            // For now 1000 and cooldown 40 this stores 1040, which canOverrideCurrentTarget
            // compares against later ticks.
            tag.m_128356_(TAG_FOCUS_SWITCH_UNTIL, now + (long) cooldownTicks);
        } catch (Throwable ignored) {}
    }

    /**
     * Wraps config reads so that an exception yields the given fallback instead of escaping to the
     * caller.
     */
    private static boolean safeBool(BooleanSupplier supplier, boolean fallback) {
        try {
            return supplier.getAsBoolean();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int safeInt(IntSupplier supplier, int fallback) {
        try {
            return supplier.getAsInt();
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
