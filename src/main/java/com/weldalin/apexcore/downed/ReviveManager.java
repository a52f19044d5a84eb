package com.weldalin.apexcore.downed;

import com.weldalin.apexcore.ai.DetectionUtil;
import com.weldalin.apexcore.compat.PlayerReviveCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CReviveProgress;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.strongpoint.RecoveryEvidence;
import com.weldalin.apexcore.team.strongpoint.StrongpointObservationService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Centralized per-server revive progress tracker. Uses UUID keys and the server tick
 * counter for timeouts.
 */
public final class ReviveManager {
    /**
     * Revive progress of one target by one reviver. lastTick is refreshed on every step, and
     * progress counts steps.
     */
    private static final class Progress {
        private final UUID reviver;
        private long lastTick;
        private int progress;

        private Progress(UUID reviver, long lastTick) {
            this.reviver = reviver;
            this.lastTick = lastTick;
            this.progress = 0;
        }
    }

    /**
     * Mutated in place; tryClaim updates reviver and lastTick on the stored instance.
     */
    private static final class Claim {
        private UUID reviver;
        private long lastTick;
    }

    /**
     * Keyed by the downed target's UUID.
     */
    private static final java.util.Map<UUID, Progress> ACTIVE = new ConcurrentHashMap<>();
    // CLAIMS maps downed-target -> claimant metadata (reviver + lastTick)
    private static final java.util.Map<UUID, Claim> CLAIMS = new ConcurrentHashMap<>();

    private ReviveManager() {}

    public static void clear() {
        ACTIVE.clear();
        CLAIMS.clear();
        ReviveRescueCoordinator.clear();
    }

    /**
     * Attempt to claim a downed target exclusively for a reviver.
     * Returns true if the reviver now owns the claim.
     */
    public static boolean tryClaim(UUID reviver, UUID target, long now) {
        // The first claimant wins. The same reviver refreshes its claim, and another reviver may
        // take over only after more than 20 ticks without a refresh.
        if (reviver == null || target == null) return false;
        Claim c = CLAIMS.get(target);
        if (c == null) {
            c = new Claim();
            c.reviver = reviver;
            c.lastTick = now;
            CLAIMS.put(target, c);
            return true;
        }
        // If claim already belongs to another reviver but has expired, allow reassignment
        if (c.reviver == null || !c.reviver.equals(reviver)) {
            // With lastTick=100, another reviver can take over from tick 121 on.
            if (now - c.lastTick > 20L) {
                c.reviver = reviver;
                c.lastTick = now;
                return true;
            }
            return false;
        }
        c.lastTick = now;
        return true;
    }

    /** Release a claim held by a reviver for a target. */
    public static void releaseClaim(UUID reviver, UUID target) {
        if (reviver == null || target == null) return;
        Claim c = CLAIMS.get(target);
        if (c != null && c.reviver != null && c.reviver.equals(reviver)) {
            // The coordinator is cleared only when this exact claim was the one removed.
            if (CLAIMS.remove(target, c)) {
                ReviveRescueCoordinator.clearTarget(target);
            }
        }
    }

    /**
     * Return the downed-target UUID currently claimed/active by the given reviver, or null if none.
     */
    public static UUID getClaimedTargetByReviver(UUID reviver, long now) {
        if (reviver == null) {
            return null;
        }
        // Claims are checked before progress. If several match, the first in map iteration order
        // is returned.
        for (var e : CLAIMS.entrySet()) {
            Claim c = e.getValue();
            if (c == null) continue;
            if (c.reviver != null && c.reviver.equals(reviver) && now - c.lastTick <= 20L) {
                return e.getKey();
            }
        }
        for (var e : ACTIVE.entrySet()) {
            Progress p = e.getValue();
            if (p == null) continue;
            // Progress counts here for 12 ticks, longer than the 6-tick window that keeps progress
            // going.
            if (p.reviver != null && p.reviver.equals(reviver) && now - p.lastTick <= 12L) {
                return e.getKey();
            }
        }
        return null;
    }

    public static UUID getClaimedReviver(UUID target, long now) {
        if (target == null) {
            return null;
        }
        // Recent progress takes precedence over a claim.
        Progress p = ACTIVE.get(target);
        if (p != null && p.reviver != null && now - p.lastTick <= 12L) {
            return p.reviver;
        }
        Claim c = CLAIMS.get(target);
        if (c != null && c.reviver != null && now - c.lastTick <= 20L) {
            return c.reviver;
        }
        return null;
    }

    /** Cancel any revives being performed by the given reviver (stops progress and releases claims). */
    public static void cancelRevivesByReviver(UUID reviver) {
        if (reviver == null) return;
        // Only the two maps are purged; tags and rescue coordinator state are left as they are.
        ACTIVE.entrySet().removeIf(e -> {
            Progress p = e.getValue();
            return p != null && reviver.equals(p.reviver);
        });
        CLAIMS.entrySet().removeIf(e -> {
            Claim c = e.getValue();
            return c != null && reviver.equals(c.reviver);
        });
    }

    /**
     * Cancel any revive or claim activity that involves the supplied entity.
     * This purges entries where the entity is either the processed target key or
     * the reviver that initiated the revive.
     */
    public static void cancelRevivesInvolving(UUID id) {
        if (id == null) return;
        ACTIVE.entrySet().removeIf(e -> {
            Progress p = e.getValue();
            return id.equals(e.getKey()) || (p != null && id.equals(p.reviver));
        });
        CLAIMS.entrySet().removeIf(e -> {
            Claim c = e.getValue();
            return id.equals(e.getKey()) || (c != null && id.equals(c.reviver));
        });
    }

    /**
     * Advances the revive of the given downed target by the reviver by one step,
     * finishing the revive once the required progress is reached.
     */
    public static void handleReviveTick(ServerPlayer reviver, int targetEntityId) {
        if (reviver == null) return;
        if (reviver.m_9236_().m_5776_()) return;

        // Clear the reviver tag; it is set again once this revive step proceeds
        try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
        // The tag is already cleared, so a disabled system leaves the reviver untagged.
        if (!DownedManager.isEnabled()) {
            return;
        }
        // Prevent downed/incapacitated players from acting as revivers
        // Use DownedManager canonical state first, and fall back to soft-compat checks
        if (DownedManager.isEligible(reviver) && DownedManager.isDowned(reviver)) {
            // Cancel any existing revives owned by this player and abort early
            cancelRevivesByReviver(reviver.m_20148_());
            return;
        }
        try {
            // Errors from the bleeding check are swallowed and the revive continues.
            if (PlayerReviveCompat.isPlayerBleeding(reviver)) {
                cancelRevivesByReviver(reviver.m_20148_());
                try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}

        ServerLevel level = reviver.m_284548_();
        Entity e = level.m_6815_(targetEntityId);
        if (!(e instanceof LivingEntity target)) {
            return;
        }
        if (!DownedManager.isEligible(target) || !DownedManager.isDowned(target)) {
            return;
        }

        int rt = TeamManager.getTeamId(reviver.m_20148_());
        int tt = TeamManager.getTeamId(target.m_20148_());
        // Team ids of zero or less mean no team; both sides must share a positive id.
        if (rt <= 0 || tt <= 0 || rt != tt) {
            return;
        }
        if (!TeamParticipationPolicy.canRevive(reviver)) {
            return;
        }
        if (!TeamParticipationPolicy.canBeRevived(target)) {
            return;
        }

        // The default of 3.5 is used only if reading the config throws. The distance is compared
        // with its square, so 3.5 allows 12.25.
        double maxDist = 3.5D;
        try { maxDist = TeamConfig.COMMON.downedReviveRange.get(); } catch (Throwable ignored) {}
        if (reviver.m_20280_(target) > (maxDist * maxDist)) {        
            return;
        }

        // If the game time cannot be read, now stays 0 and every timeout is measured from tick 0.
        long now = 0L;
        try {
            now = level.m_46467_();
        } catch (Throwable ignored) {}

        // Smarter behavior: aim for a good line-of-sight, but allow point-blank revives if very close.
        try {
            boolean hasLos = false;
            try {
                hasLos = com.weldalin.apexcore.ai.DetectionUtil.hasSmartLineOfSight(reviver, target);
            } catch (Throwable ignored) {
                hasLos = false;
            }

            if (!hasLos) {
                double distSq = Double.MAX_VALUE;
                try {
                    distSq = reviver.m_20280_(target);
                } catch (Throwable ignored) {
                    distSq = Double.MAX_VALUE;
                }
                // If the reviver is already very close to the downed target, allow continuing the ongoing revive.
                // Keep a conservative threshold (2 blocks, squared = 4) for starting/continuing a revive when blocked.
                if (distSq > 4.0D) {
                    // Not in LOS and not very close — abort
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Ensure centralized claim permits this reviver
        if (!tryClaim(reviver.m_20148_(), target.m_20148_(), now)) {
            // Another reviver holds a valid claim
            return;
        }        

        // The tag is set only after the claim succeeds, so a reviver blocked by another claim
        // stays untagged.
        try { reviver.m_20049_("tm_reviving"); } catch (Throwable ignored) {}
        // Keep the downed target from pathing while we revive them: clear navigation
        try {
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                // Stop movement behavior so AI doesn't attempt to wander while downed
                try { mob.m_21566_().m_24988_(0.0F, 0.0F); } catch (Throwable ignored) {}
                try { mob.m_7910_(0.0F); } catch (Throwable ignored) {}
                // Also zero out horizontal velocity to keep the downed mob stationary
                try { Vec3 v = mob.m_20184_(); if (v != null) mob.m_20334_(0.0, v.f_82480_, 0.0); else mob.m_20334_(0.0, 0.0, 0.0); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        Progress p = ACTIVE.get(target.m_20148_());
        // Progress restarts at zero for a new reviver or after a pause of more than 6 ticks. With
        // lastTick=100, a step at 107 restarts it.
        if (p == null || p.reviver == null || !p.reviver.equals(reviver.m_20148_()) || (now - p.lastTick) > 6L) {
            p = new Progress(reviver.m_20148_(), now);
            ACTIVE.put(target.m_20148_(), p);
        }
        p.lastTick = now;
        p.progress = Math.min(p.progress + 1, Integer.MAX_VALUE);

        // The default of 40 is used only when reading the config throws.
        int required = 40;
        try { required = TeamConfig.COMMON.downedReviveTicks.get(); } catch (Throwable ignored) {}

        // Send progress update to the reviver, the target and nearby players
        try {
            // The sent progress is capped at required, itself at least 1, so clients never see
            // more than full.
            int clamped = Math.min(p.progress, Math.max(1, required));
            com.weldalin.apexcore.network.msg.S2CReviveProgress msg =
                new com.weldalin.apexcore.network.msg.S2CReviveProgress(targetEntityId, clamped, required);
            // Always send to reviver so their UI shows progress
                com.weldalin.apexcore.network.NetworkHandler.sendTo(reviver, msg);
            // Also notify the target if it's a player
            if (target instanceof ServerPlayer sp && !sp.m_20148_().equals(reviver.m_20148_())) {
                    com.weldalin.apexcore.network.NetworkHandler.sendTo(sp, msg);
            }
            // Notify living players within 64 blocks of the target
            double radius = 64.0D;
            // If reading the distance throws, the player is still sent the update.
            for (ServerPlayer s : level.m_6907_()) {
                if (s == null) continue;
                if (!s.m_6084_()) continue;
                if (s.m_20148_().equals(reviver.m_20148_())) continue;
                if (target instanceof ServerPlayer tp && s.m_20148_().equals(tp.m_20148_())) continue;
                try {
                    double d = s.m_20280_(target);
                    if (d > (radius * radius)) continue;
                } catch (Throwable ignored) {}
                    com.weldalin.apexcore.network.NetworkHandler.sendTo(s, msg);
            }
        } catch (Throwable ignored) {}

        // Completion is checked after sending, so the full-progress message goes out before the
        // target is revived.
        if (p.progress >= required) {
            finish(reviver, target);
            // Clear the revive animation state immediately upon completion
            try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
            // Both entries are removed directly, without the coordinator clearing that
            // releaseClaim does.
            ACTIVE.remove(target.m_20148_());
            CLAIMS.remove(target.m_20148_());
        }
    }

    /**
     * Sets progress to the given absolute value, with negatives clamped to 0, rather than adding a
     * step. It uses the same restart rule as handleReviveTick.
     */
    public static void noteActive(UUID reviverId, UUID targetId, long now, int progress) {
        if (reviverId == null || targetId == null) return;
        Progress p = ACTIVE.get(targetId);
        if (p == null || p.reviver == null || !p.reviver.equals(reviverId) || (now - p.lastTick) > 6L) {
            p = new Progress(reviverId, now);
            ACTIVE.put(targetId, p);
        }
        p.lastTick = now;
        p.progress = Math.max(0, progress);
    }

    public static boolean isReviveActive(UUID targetId, long now) {
        if (targetId == null) return false;
        Progress p = ACTIVE.get(targetId);
        if (p == null) return false;
        // Active means a refresh within 6 ticks, inclusive. Entries 7 to 12 ticks old are inactive
        // here but are kept until cleanup removes them.
        return (now - p.lastTick) <= 6L;
    }

    public static boolean isClaimActive(UUID targetId, long now) {
        if (targetId == null) return false;
        Claim c = CLAIMS.get(targetId);
        if (c == null) return false;
        return (now - c.lastTick) <= 20L;
    }

    public static boolean isBeingRevived(UUID targetId, long now) {
        return isReviveActive(targetId, now) || isClaimActive(targetId, now);
    }

    public static boolean isPlayerReviveActive(UUID targetId, long now) {
        return isReviveActive(targetId, now);
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ReviveRescueCoordinator.tick(server);
        // The coordinator ticks even when both maps are empty.
        if (ACTIVE.isEmpty() && CLAIMS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();

        // First, apply slowness and stop horizontal movement for bleeding players who are actively being revived.
        // We do this before cleanup so targets are still frozen while an active revive is in progress.
        if (!ACTIVE.isEmpty()) {
            for (UUID targetId : ACTIVE.keySet()) {
                Progress p = ACTIVE.get(targetId);
                if (p == null) continue;
                // Only progress refreshed within 6 ticks freezes its target.
                if ((now - p.lastTick) > 6L) continue;
                ServerPlayer sp = null;
                try { sp = server.m_6846_().m_11259_(targetId); } catch (Throwable ignored) { sp = null; }
                if (sp != null && sp.m_6084_()) {
                    try {
                        // Only bleeding players are frozen here; mob targets are stopped in
                        // handleReviveTick.
                        if (!PlayerReviveCompat.isPlayerBleeding(sp)) {
                            continue;
                        }
                    } catch (Throwable ignored) {
                        continue;
                    }
                    try {
                        // The 20-tick effect is reapplied each tick while the revive is active, so
                        // it ends within 20 ticks after the revive stops.
                        MobEffectInstance slowness = new MobEffectInstance(
                            MobEffects.f_19597_,
                            20,
                            255,
                            true,
                            false,
                            false
                        );
                        sp.m_7292_(slowness);
                    } catch (Throwable ignored) {
                    }
                    try {
                        Vec3 v = sp.m_20184_();
                        if (v != null) sp.m_20334_(0.0, v.f_82480_, 0.0); else sp.m_20334_(0.0, 0.0, 0.0);
                    } catch (Throwable ignored) {}
                }
            }
        }

        // Cleanup passes: we iterate over target UUIDs and resolve entities separately
        for (UUID targetId : ACTIVE.keySet()) {
            Progress p = ACTIVE.get(targetId);
            if (p == null) { ACTIVE.remove(targetId); continue; }
            // Progress is dropped after more than 12 ticks. The tag is cleared only if the reviver
            // is online.
            if ((now - p.lastTick) > 12L) {
                // Timed out: cleanup reviver-side state
                try {
                    if (p.reviver != null) {
                        ServerPlayer sp = null;
                        try { sp = server.m_6846_().m_11259_(p.reviver); } catch (Throwable ignored) { sp = null; }
                        if (sp != null) {
                            try { sp.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
                ACTIVE.remove(targetId);
            }
        }

        for (UUID targetId : CLAIMS.keySet()) {
            Claim c = CLAIMS.get(targetId);
            if (c == null) { CLAIMS.remove(targetId); continue; }
            // Claims are dropped after more than 20 ticks, matching tryClaim's takeover window.
            if ((now - c.lastTick) > 20L) {
                // Claim expired: cleanup reviver-side state
                try {
                    if (c.reviver != null) {
                        ServerPlayer sp = null;
                        try { sp = server.m_6846_().m_11259_(c.reviver); } catch (Throwable ignored) { sp = null; }
                        if (sp != null) {
                            try { sp.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
                CLAIMS.remove(targetId);
            }
        }
    }

    private static void finish(ServerPlayer reviver, LivingEntity target) {
        if (reviver == null || target == null) return;
        // Recovery is recorded while the target is still downed, before the downed state and hot
        // spot are cleared.
        StrongpointObservationService.recordVisibleRecovery(
            reviver.m_284548_(),
            reviver,
            target,
            RecoveryEvidence.Action.REVIVE
        );
        ReviveDangerMemory.clearTargetHotSpot(target.m_20148_());
        DownedManager.clearDowned(target);
        try {
            float max = target.m_21233_();
            // Health is set to half of max, at least 1: max 20 gives 10, max 1 gives 1. If this
            // throws, health falls back to 1.
            float heal = Math.max(1.0F, max * 0.5F);
            target.m_21153_(heal);
        } catch (Throwable ignored) {
            try { target.m_21153_(1.0F); } catch (Throwable ignored2) {}
        }
        // Sync team state after the revive: the target's team if known, otherwise everyone.
        try {
            int tid = 0;
            try { tid = TeamManager.getTeamId(target.m_20148_()); } catch (Throwable ignored) { tid = 0; }
            if (tid > 0) TeamManager.requestDeltaSyncForTeam(tid); else TeamManager.broadcastSync();
        } catch (Throwable ignored) {}
    }
}
