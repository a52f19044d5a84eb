/*
 * Tracks and enforces a downed state for team-participating mobs that carry the pillager_gunner
 * entity tag. Session data lives in the entity's persistent NBT (hp, start tick, deadline, cover
 * keys) plus a tm_downed entity marker, while the in-memory DOWNED map only records which UUIDs
 * tick() must visit. setDowned writes the session, stops movement and registers the entity, and
 * onEntityJoin registers it again after a reload. tick() runs each server tick to re-apply the
 * SWIMMING pose, hold a zero-speed modifier while a revive is active, and force death once the
 * deadline passes. clearDowned and markIllegalRecovery undo the same NBT keys, map entry, speed
 * modifier and pose.
 */
package com.weldalin.apexcore.downed;

import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.ai.gap.GapJumpManager;
import com.weldalin.apexcore.compat.SprintifyCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.network.msg.S2CSyncSlideState;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.util.ITmEntityMixin;
import com.weldalin.apexcore.util.NbtKeys;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Downed session freezer.
 *
 * Applies:
 * - NoAI-like freeze via imperative controls (navigation/controls)
 * - Downed pose keep SWIMMING
 * - Tiny self-fall movement allowed; horizontal self-movement is rewritten into Entity.move
 * - ONLY for mobs tagged with #forge:pillager_gunner
 *
 * Timer:
 * - Persists a deadline tick.
 * - When deadline hits, forces death.
 */
public final class DownedManager {

    /** Entity tag: only pillager_gunner gets custom downed. */
    public static final TagKey<EntityType<?>> PILLAGER_GUNNER_TAG =
            TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "pillager_gunner"));

    // ---- cache ----
    private static final class CacheEntry {
        /**
         * Weak, so a cached entry does not keep a removed entity alive; find() looks the entity up
         * again when the referent is gone or dead.
         */
        private WeakReference<LivingEntity> ref;
        /**
         * Dimension where the entity was last found, letting find() try one level before scanning
         * all of them; null when that lookup failed.
         */
        private ResourceKey<Level> dimension;
    }
    /**
     * Keyed by entity UUID and concurrent, so tick() can remove entries, directly or through
     * clearDowned, while it iterates keySet().
     */
    private static final Map<UUID, CacheEntry> DOWNED = new ConcurrentHashMap<>();

    private DownedManager() {}

    /**
     * Drops only the in-memory index; entity NBT and markers stay, so onEntityJoin can register
     * still-downed entities again.
     */
    public static void clear() {
        DOWNED.clear();
    }

    public static boolean isEnabled() {
        // Any Throwable from the config read yields true, so downed handling stays on when the
        // value cannot be read.
        try {
            return TeamConfig.COMMON.downedEnabled.get();
        } catch (Throwable ignored) {
            // config not loaded yet
            return true;
        }
    }

    /** Downed HP config: override if >0 else reuse BleedingHealth config. */
    public static int getConfiguredDownedHp() {
        // Fallback chain: a positive override wins, then the PlayerReviveCompat value, then 10 if
        // that call throws. For example, override 0 with the compat call throwing gives 10; a
        // compat value is returned as is, even zero.
        int ov = 0;
        try { ov = TeamConfig.COMMON.downedHpOverride.get(); } catch (Throwable ignored) {}
        if (ov > 0) return ov;
        try { return com.weldalin.apexcore.compat.PlayerReviveCompat.getBleedingHealthConfig(); } catch (Throwable ignored) {}
        return 10;
    }

    /** Downed timer config: override if >0 else reuse BleedOut config. */
    public static int getConfiguredBleedOutTicks() {
        // Same chain as the HP value: a positive override, else the PlayerReviveCompat bleed time,
        // else 1200 ticks when that call throws.
        int ov = 0;
        try { ov = TeamConfig.COMMON.downedBleedOutTicksOverride.get(); } catch (Throwable ignored) {}
        if (ov > 0) return ov;
        try { return com.weldalin.apexcore.compat.PlayerReviveCompat.getBleedTimeConfig(); } catch (Throwable ignored) {}
        return 1200;
    }

    /** Only apply custom downed to pillager_gunner and only if team-participating. */
    public static boolean isEligible(LivingEntity entity) {
        if (entity == null) return false;
        // The tag check comes first, so untagged entities never reach the team lookups.
        if (!entity.m_6095_().m_204039_(PILLAGER_GUNNER_TAG)) return false;

        // Must be team-participating
        if (TeamManager.getTeamId(entity.m_20148_()) <= 0) return false;
        // Reached only with a team id above zero; the participation policy then has the final say.
        return TeamParticipationPolicy.canBeDowned(entity);
    }

    /**
     * Reads and repairs state together. An entity the policy no longer allows to be downed is
     * cleared, fully if it has session data and otherwise just its markers. A tm_downed entity
     * marker is kept or dropped per DownedStatePolicy, and a persistent-NBT tm_downed boolean is
     * moved onto the entity marker. Because of these writes, callers such as tick() and
     * clampDownedSelfMovement can change the entity just by asking.
     */
    public static boolean isDowned(LivingEntity entity) {
        if (entity == null) return false;
        if (!TeamParticipationPolicy.canBeDowned(entity)) {
            if (hasDownedSessionData(entity)) {
                clearDowned(entity);
            } else {
                try { entity.m_20137_("tm_downed"); } catch (Throwable ignored) {}
                try { NbtKeys.persistent(entity).m_128473_("tm_downed"); } catch (Throwable ignored) {}
            }
            return false;
        }
        // Read once before the marker checks, since both branches pass it to DownedStatePolicy.
        boolean hasSessionData = hasDownedSessionData(entity);
        try {
            if (entity.m_19880_().contains("tm_downed")) {
                if (DownedStatePolicy.shouldTreatAsDowned(true, hasSessionData)) {
                    return true;
                }
                // The policy rejected the marker, so it is removed and later calls do not reach
                // this branch again.
                entity.m_20137_("tm_downed");
                return false;
            }
        } catch (Throwable ignored) {}
        CompoundTag tag = NbtKeys.persistent(entity);
        boolean legacy;
        try { legacy = tag.m_128471_("tm_downed"); } catch (Throwable ignored) { legacy = false; }
        if (!legacy) return false;
        if (!DownedStatePolicy.shouldTreatAsDowned(true, hasSessionData)) {
            try { tag.m_128473_("tm_downed"); } catch (Throwable ignored) {}
            return false;
        }
        // The flag moves from persistent NBT to the entity marker, so the next call takes the
        // marker branch above.
        try { entity.m_20049_("tm_downed"); } catch (Throwable ignored) {}
        try { tag.m_128473_("tm_downed"); } catch (Throwable ignored) {}
        return true;
    }

    public static int getDownedHp(LivingEntity entity) {
        if (entity == null) return 0;
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128451_("tm_downed_hp");
    }

    public static long getDownedStartTick(LivingEntity entity) {
        if (entity == null) return 0L;
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128454_("tm_downed_start_tick");
    }

    public static long getDownedUntilTick(LivingEntity entity) {
        if (entity == null) return 0L;
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128454_("tm_downed_until_tick");
    }

    /**
     * Long.MIN_VALUE is returned only for a null entity; otherwise the stored value is returned,
     * and hasSettledDownedCover treats zero or below as unset.
     */
    public static long getDownedCoverStableSince(LivingEntity entity) {
        if (entity == null) return Long.MIN_VALUE;
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128454_("tm_downed_cover_stable_since");
    }

    public static void setDownedCoverStableSince(LivingEntity entity, long tick) {
        if (entity == null) return;
        CompoundTag tag = NbtKeys.persistent(entity);
        // Non-positive ticks delete the key instead of storing it, so 0 works as a reset.
        if (tick > 0L) {
            tag.m_128356_("tm_downed_cover_stable_since", tick);
        } else {
            tag.m_128473_("tm_downed_cover_stable_since");
        }
    }

    /**
     * True once the cover has been stable for at least settleTicks, with a floor of 1 tick. For
     * example, since=100, now=150, settleTicks=40 gives 50 >= 40, true; settleTicks=0 still needs
     * now > since.
     */
    public static boolean hasSettledDownedCover(LivingEntity entity, long now, long settleTicks) {
        if (entity == null) return false;
        long since = getDownedCoverStableSince(entity);
        if (since <= 0L) return false;
        long grace = Math.max(1L, settleTicks);
        return now - since >= grace;
    }

    /**
     * Any one of the three session keys counts, but cover keys alone do not; a read that throws
     * counts as no data.
     */
    public static boolean hasDownedSessionData(LivingEntity entity) {
        if (entity == null) return false;
        CompoundTag tag = NbtKeys.persistent(entity);
        try {
            return tag.m_128441_("tm_downed_hp")
                    || tag.m_128441_("tm_downed_start_tick")
                    || tag.m_128441_("tm_downed_until_tick");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * As in isDowned, a flag found only in persistent NBT is moved onto the entity marker and
     * deleted from NBT before true is returned.
     */
    public static boolean isIllegalRecovery(LivingEntity entity) {
        if (entity == null) return false;
        try {
            if (entity.m_19880_().contains("tm_downed_illegal_recovery")) return true;
        } catch (Throwable ignored) {}
        CompoundTag tag = NbtKeys.persistent(entity);
        boolean legacy;
        try {
            legacy = tag.m_128471_("tm_downed_illegal_recovery");
        } catch (Throwable ignored) {
            legacy = false;
        }
        if (!legacy) return false;
        try { entity.m_20049_("tm_downed_illegal_recovery"); } catch (Throwable ignored) {}
        try { tag.m_128473_("tm_downed_illegal_recovery"); } catch (Throwable ignored) {}
        return true;
    }

    /**
     * The NBT copy is removed in both cases, leaving the entity marker as the only place this flag
     * is kept.
     */
    public static void setIllegalRecovery(LivingEntity entity, boolean illegal) {
        if (entity == null) return;
        CompoundTag tag = NbtKeys.persistent(entity);
        if (illegal) {
            try { entity.m_20049_("tm_downed_illegal_recovery"); } catch (Throwable ignored) {}
        } else {
            try { entity.m_20137_("tm_downed_illegal_recovery"); } catch (Throwable ignored) {}
        }
        try { tag.m_128473_("tm_downed_illegal_recovery"); } catch (Throwable ignored) {}
    }

    /**
     * Used when session keys remain without a valid downed marker (see onEntityJoin and tick). It
     * sets the illegal-recovery marker, then removes the same downed keys, map entry, revive speed
     * modifier and pose that clearDowned does.
     */
    public static void markIllegalRecovery(LivingEntity entity) {
        if (entity == null) return;
        CompoundTag tag = NbtKeys.persistent(entity);
        try { setIllegalRecovery(entity, true); } catch (Throwable ignored) {}
        try { entity.m_20137_("tm_downed"); } catch (Throwable ignored) {}
        try { tag.m_128473_("tm_downed"); } catch (Throwable ignored) {}
        tag.m_128473_("tm_downed_hp");
        tag.m_128473_("tm_downed_start_tick");
        tag.m_128473_("tm_downed_until_tick");
        tag.m_128473_("tm_downed_cover_has");
        tag.m_128473_("tm_downed_cover_x");
        tag.m_128473_("tm_downed_cover_y");
        tag.m_128473_("tm_downed_cover_z");
        tag.m_128473_("tm_downed_cover_stable_since");
        DOWNED.remove(entity.m_20148_());

        try {
            if (entity instanceof Mob mob) {
                applyReviveFreezeSpeed(mob, false);
            }
        } catch (Throwable ignored) {}

        // Clear synthetic pose if we created one.
        try {
            // Player poses are never touched here; for other entities the forced pose is reset to
            // null before the pose goes back to STANDING.
            if (!(entity instanceof Player)) {
                trySetForcedPose(entity, null);
                try { entity.m_20282_(false); } catch (Throwable ignored) {}
                entity.m_20124_(Pose.STANDING);
                entity.m_6210_();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Alias of getConfiguredDownedHp; it reads the config on every call.
     */
    public static int getDefaultDownedHp() {
        return getConfiguredDownedHp();
    }

    /**
     * Starts or refreshes a session, and clears ineligible entities instead of downing them.
     * startTick and untilTick are stored as given; an untilTick of zero or below means tick()
     * never forces death.
     */
    public static void setDowned(LivingEntity entity, int hp, long startTick, long untilTick) {
        if (entity == null) return;
        if (!isEligible(entity)) {
            clearDowned(entity);
            return;
        }
        CompoundTag tag = NbtKeys.persistent(entity);

        // --- REVIVE-LOCK RULE -----------------------------------------------------
        boolean cancelRevive = false;
        try {
            // Inputs are whether the entity carries tm_reviving or tm_reviving_lock, and true for
            // becoming downed; a policy error means no cancellation.
            cancelRevive = com.weldalin.apexcore.downed.ReviveStatePolicy.shouldCancelReviveWhenEntityBecomesDowned(
                    entity.m_19880_().contains("tm_reviving") || entity.m_19880_().contains("tm_reviving_lock"),
                    true
            );
        } catch (Throwable ignored) { cancelRevive = false; }

        // When the policy asks for it, revives this entity is performing as reviver and its revive
        // markers are dropped before the downed state is written.
        if (cancelRevive) {
            // cancel revives this entity is performing
            try { com.weldalin.apexcore.downed.ReviveManager.cancelRevivesByReviver(entity.m_20148_()); } catch (Throwable ignored) {}
            // remove reviving tags
            try { entity.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
            try { entity.m_20137_("tm_reviving_lock"); } catch (Throwable ignored) {}
        }
        // -------------------------------------------------------------------------

        try { entity.m_20049_("tm_downed"); } catch (Throwable ignored) {}
        // Any persistent-NBT copy of the flag is dropped, so isDowned finds the entity marker and
        // does not migrate a stale copy.
        try { tag.m_128473_("tm_downed"); } catch (Throwable ignored) {}
        // Negative hp is stored as 0; for example, -3 becomes 0.
        tag.m_128405_("tm_downed_hp", Math.max(0, hp));
        tag.m_128356_("tm_downed_start_tick", startTick);
        tag.m_128356_("tm_downed_until_tick", untilTick);
        // Removing the stable-since key restarts the cover settle timer for the new session.
        tag.m_128473_("tm_downed_cover_stable_since");

        // Runs after the marker and session keys are written, so the isDowned call inside
        // clampDownedSelfMovement sees the entity as downed and the velocity clamp applies.
        if (entity instanceof Mob mob) {
            prepareDownedMovement(mob);
        }

        // Adds or replaces the map entry so the next tick() pass visits this entity.
        register(entity);
    }

    /**
     * Removes every downed key, the map entry, the revive speed modifier and the forced pose.
     * tm_downed_force_death and the illegal-recovery marker are left in place.
     */
    public static void clearDowned(LivingEntity entity) {
        if (entity == null) return;
        CompoundTag tag = NbtKeys.persistent(entity);

        try { entity.m_20137_("tm_downed"); } catch (Throwable ignored) {}
        tag.m_128473_("tm_downed");
        tag.m_128473_("tm_downed_hp");
        tag.m_128473_("tm_downed_start_tick");
        tag.m_128473_("tm_downed_until_tick");
        tag.m_128473_("tm_downed_cover_has");
        tag.m_128473_("tm_downed_cover_x");
        tag.m_128473_("tm_downed_cover_y");
        tag.m_128473_("tm_downed_cover_z");
        tag.m_128473_("tm_downed_cover_stable_since");

        DOWNED.remove(entity.m_20148_());

        try {
            if (entity instanceof Mob mob) {
                applyReviveFreezeSpeed(mob, false);
            }
        } catch (Throwable ignored) {}

        // Clear synthetic pose if we created one.
        try {
            if (!(entity instanceof Player)) {
                trySetForcedPose(entity, null);
                try { entity.m_20282_(false); } catch (Throwable ignored) {}
                entity.m_20124_(Pose.STANDING);
                entity.m_6210_();
            }
        } catch (Throwable ignored) {}
    }

    /** On entity join: register it if tags say downed, otherwise flag leftover session data as illegal recovery. */
    public static void onEntityJoin(LivingEntity entity) {
        if (entity == null) return;
        // Untagged entities are ignored entirely, even if they carry session data.
        if (!entity.m_6095_().m_204039_(PILLAGER_GUNNER_TAG)) return;
        if (isDowned(entity)) {
            register(entity);
            return;
        }
        // Leftover session keys without a valid downed marker are flagged as illegal recovery and
        // wiped rather than resumed.
        if (hasDownedSessionData(entity)) {
            markIllegalRecovery(entity);
        }
    }

    /**
     * Per-tick driver over DOWNED. Each entry is resolved through find(); missing or dead entities
     * are dropped, and entities no longer downed are pruned and flagged if session data remains.
     * The rest get pose, revive freeze and deadline handling, in that order.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // Early exit, so the config is not read while nothing is downed.
        if (DOWNED.isEmpty()) return;

        if (!isEnabled()) {
            // Config turned off mid-session -> clear all.
            for (UUID id : DOWNED.keySet()) {
                LivingEntity e = find(server, id);
                if (e != null) clearDowned(e);
                // Removed even when the entity cannot be found, since there is no loaded entity
                // whose NBT could be cleared.
                DOWNED.remove(id);
            }
            return;
        }

        for (UUID id : DOWNED.keySet()) {
            LivingEntity e = find(server, id);
            // Removed without touching NBT; if the entity loads again, onEntityJoin registers or
            // flags it.
            if (e == null || !e.m_6084_()) {
                DOWNED.remove(id);
                continue;
            }

            // If the tag/NBT got cleared externally, prune.
            if (!isDowned(e)) {
                boolean has = hasDownedSessionData(e);
                DOWNED.remove(id);
                if (has) markIllegalRecovery(e);
                continue;
            }

            // Enforce downed pose every tick (server-side).
            try {
                if (!(e instanceof Player)) {
                    trySetForcedPose(e, Pose.SWIMMING);
                    try {
                        Vec3 v = e.m_20184_();
                        // Crawl swimming physics applies only on the ground and while not rising
                        // faster than 0.05; an entity moving up at 0.4 has it turned off until it
                        // lands.
                        boolean crawlPhysics = DownedMovementPolicy.shouldApplyCrawlSwimmingPhysics(
                                e.m_20096_(),
                                v == null ? 0.0 : v.f_82480_
                        );
                        e.m_20282_(crawlPhysics);
                    } catch (Throwable ignored) {}
                    try { e.m_6858_(false); } catch (Throwable ignored) {}
                    e.m_20124_(Pose.SWIMMING);
                }
            } catch (Throwable ignored) {}

            // Freeze control + ensure speed=0 every tick (only for Mobs)
            long now = 0L;
            // If the level lookup throws, now stays 0, so the deadline check below cannot fire
            // this tick for any positive deadline.
            try { now = e.m_9236_().m_46467_(); } catch (Throwable ignored) {}

            // Revive state is looked up by the downed target's UUID and the current game tick.
            if (com.weldalin.apexcore.downed.ReviveManager.isReviveActive(e.m_20148_(), now)) {
                // This target is being revived right now -> keep it frozen.
                try {
                    if (e instanceof Mob m) {
                        // The modifier is added only if its UUID is absent, so calling this every
                        // tick adds it once.
                        applyReviveFreezeSpeed(m, true);

                        m.m_21573_().m_26573_();
                        try { m.m_21566_().m_24988_(0.0F, 0.0F); } catch (Throwable ignored) {}
                        try { m.m_7910_(0.0F); } catch (Throwable ignored) {}

                        try {
                            Vec3 v = m.m_20184_();
                            if (v != null) {
                                // Horizontal velocity is zeroed but vertical is kept, so a frozen
                                // entity can still fall.
                                m.m_20334_(0.0, v.f_82480_, 0.0);
                            } else {
                                m.m_20334_(0.0, 0.0, 0.0);
                            }
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            } else {
                // Not revived right now -> behave like a normal downed mob with slow self-movement only.
                try {
                    if (e instanceof Mob m) {
                        // Removes the freeze modifier as soon as no revive is active, for example
                        // after a revive is cancelled.
                        applyReviveFreezeSpeed(m, false);
                    }
                } catch (Throwable ignored) {}
            }

            // Timer check
            long until = getDownedUntilTick(e);
            // For example, until=2400 fires when now is 2400 or later; a deadline of 0 or below
            // turns the timer off.
            if (until > 0L && now >= until) {
                try {
                    // Set before clearDowned, which does not remove this key, so the flag outlasts
                    // the cleanup and is present when the damage below is applied.
                    NbtKeys.persistent(e).m_128379_("tm_downed_force_death", true);
                } catch (Throwable ignored) {}
                // Cleared before the damage, so the entity is no longer downed when it takes the
                // hit.
                clearDowned(e);
                try {
                    e.m_6469_(e.m_269291_().m_287172_(), 9999.0F);
                } catch (Throwable ignored) {
                    // Fallback used only when dealing damage throws.
                    try { e.m_6074_(); } catch (Throwable ignored2) {}
                }
            }
        }
    }

    // -------------------------- helpers --------------------------

    private static void register(LivingEntity entity) {
        if (entity == null) return;
        // A fresh entry replaces any previous one for the same UUID.
        CacheEntry ce = new CacheEntry();
        ce.ref = new WeakReference<>(entity);
        // A null dimension makes find() go straight to scanning every level.
        try { ce.dimension = entity.m_9236_().m_46472_(); } catch (Throwable ignored) { ce.dimension = null; }
        DOWNED.put(entity.m_20148_(), ce);
    }

    /**
     * SET_FORCED_POSE keeps the method found for the first entity class that had one and reuses it
     * for all later entities. While nothing has been found, the hierarchy is searched again on
     * each call. Any reflection or invocation error is swallowed.
     */
    private static void trySetForcedPose(LivingEntity entity, @Nullable Pose pose) {
        if (entity == null) return;
        try {
            Method m = SET_FORCED_POSE;
            if (m == null) {
                m = findSetForcedPose(entity.getClass());
                SET_FORCED_POSE = m;
            }
            if (m != null) {
                m.invoke(entity, pose);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds or removes TM_REVIVE_FREEZE_SPEED on the f_22279_ attribute. Each branch first checks
     * for the modifier UUID, so calls repeated every tick add it at most once and remove it only
     * when present.
     */
    public static void applyReviveFreezeSpeed(Mob mob, boolean active) {
        if (mob == null) return;
        try {
            AttributeInstance inst = mob.m_21051_(Attributes.f_22279_);
            // Mobs without this attribute are left unchanged.
            if (inst == null) return;

            if (active) {
                if (inst.m_22111_(TM_REVIVE_FREEZE_SPEED_UUID) == null) {
                    inst.m_22118_(TM_REVIVE_FREEZE_SPEED);
                }
            } else {
                if (inst.m_22111_(TM_REVIVE_FREEZE_SPEED_UUID) != null) {
                    inst.m_22120_(TM_REVIVE_FREEZE_SPEED_UUID);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Caps a downed mob's horizontal movement at the sanitized crawl speed and passes vertical
     * movement through; null input or a non-downed mob comes back unchanged. Because it calls
     * isDowned, it can also repair or clear markers.
     */
    public static Vec3 clampDownedSelfMovement(Mob mob, Vec3 requestedMovement) {
        if (mob == null || requestedMovement == null || !isDowned(mob)) return requestedMovement;

        // Used only when reading the config throws; DownedMovementPolicy sanitizes whatever value
        // is read.
        double speed = 0.35;
        try {
            speed = TeamConfig.COMMON.downedCrawlSpeed.get();
        } catch (Throwable ignored) {}

        DownedMovementPolicy.Velocity clamped = DownedMovementPolicy.clampHorizontalVelocity(
                requestedMovement.f_82479_,
                requestedMovement.f_82480_,
                requestedMovement.f_82481_,
                speed
        );
        return new Vec3(clamped.x(), clamped.y(), clamped.z());
    }

    /**
     * Status line, e.g. downed active=2 movementOwner=entity_move_self horizontalCap=0.350; the
     * ROOT locale keeps the decimal point fixed.
     */
    public static String diagnostics() {
        double speed = 0.35;
        try { speed = TeamConfig.COMMON.downedCrawlSpeed.get(); } catch (Throwable ignored) {}
        return "downed active=" + DOWNED.size()
                + " movementOwner=entity_move_self"
                + " horizontalCap=" + String.format(java.util.Locale.ROOT, "%.3f", DownedMovementPolicy.horizontalVelocityCap(speed));
    }

    /**
     * Resets movement at session start through the mob's own methods and through SprintifyCompat,
     * GapJumpManager and StrategicClimbManager. It then clamps the current velocity once and turns
     * the sliding visual off. Each step has its own try, so one failure does not skip the rest.
     */
    private static void prepareDownedMovement(Mob mob) {
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        try { mob.m_21566_().m_24988_(0.0F, 0.0F); } catch (Throwable ignored) {}
        try { mob.m_6858_(false); } catch (Throwable ignored) {}
        try { SprintifyCompat.clearBoost(mob); } catch (Throwable ignored) {}
        try { GapJumpManager.abortJump(mob); } catch (Throwable ignored) {}
        try { StrategicClimbManager.cancelClimbForDowned(mob); } catch (Throwable ignored) {}
        try {
            Vec3 current = mob.m_20184_();
            // A null velocity is treated as zero before clamping.
            Vec3 clamped = clampDownedSelfMovement(mob, current == null ? Vec3.f_82478_ : current);
            mob.m_20256_(clamped);
            mob.f_19812_ = true;
        } catch (Throwable ignored) {}
        try {
            if (mob instanceof ITmEntityMixin mixin) {
                mixin.tm_setVisualSliding(false);
                // Sent to all clients, not only those near the mob, with the entity's network id
                // and false.
                com.weldalin.apexcore.network.NetworkHandler.broadcastToAll(
                        new S2CSyncSlideState(mob.m_19879_(), false)
                );
            }
        } catch (Throwable ignored) {}
    }

    /** Cached reflective handle for setForcedPose(Pose). */
    private static volatile Method SET_FORCED_POSE = null;

    /** Best-effort finder for setForcedPose(Pose), walking up the class hierarchy. */
    @Nullable
    private static Method findSetForcedPose(Class<?> cls) {
        // Walks from the given class up through its superclasses, so a non-public setForcedPose
        // declared higher up is still found; returns null once past the top of the hierarchy.
        Class<?> c = cls;
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod("setForcedPose", Pose.class);
                // Needed to invoke a non-public declaration.
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {
                try { c = c.getSuperclass(); } catch (Throwable ignored2) { return null; }
            }
        }
        return null;
    }

    // Revive-freeze speed modifier (only affects Mobs during active revive)
    private static final UUID TM_REVIVE_FREEZE_SPEED_UUID =
            UUID.fromString("2c0d2c3b-0b69-4a66-bc55-3b2b9bc4e3f4");

    /**
     * One shared instance for all mobs; applyReviveFreezeSpeed finds it by
     * TM_REVIVE_FREEZE_SPEED_UUID for its add and remove checks.
     */
    private static final AttributeModifier TM_REVIVE_FREEZE_SPEED = new AttributeModifier(
            TM_REVIVE_FREEZE_SPEED_UUID,
            "tm_revive_freeze_speed",
            -1.0D, // 1.0 -> 0.0
            AttributeModifier.Operation.MULTIPLY_TOTAL
    );


    /**
     * Resolves a UUID to a loaded LivingEntity in three steps: the cached weak reference if it is
     * alive, then the hinted dimension, then every server level. A hit refreshes the cache entry,
     * and any failure yields null.
     */
    @Nullable
    private static LivingEntity find(MinecraftServer server, UUID id) {
        try {
            CacheEntry ce = DOWNED.get(id);
            if (ce != null) {
                if (ce.ref != null) {
                    LivingEntity cached = ce.ref.get();
                    if (cached != null && cached.m_6084_()) return cached;
                }
                ResourceKey<Level> hint = ce.dimension;
                if (hint != null) {
                    try {
                        ServerLevel level = server.m_129880_(hint);
                        if (level != null) {
                            Entity ent = level.m_8791_(id);
                            if (ent instanceof LivingEntity le) {
                                ce.ref = new WeakReference<>(le);
                                ce.dimension = level.m_46472_();
                                // Writes the entry back, which also re-inserts it if it was
                                // removed in the meantime.
                                DOWNED.put(id, ce);
                                return le;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }

            for (ServerLevel level : server.m_129785_()) {
                Entity ent = level.m_8791_(id);
                if (ent instanceof LivingEntity le) {
                    // Creates an entry when none existed, so a hit for an unregistered UUID adds
                    // it to DOWNED.
                    if (ce == null) ce = new CacheEntry();
                    ce.ref = new WeakReference<>(le);
                    ce.dimension = level.m_46472_();
                    DOWNED.put(id, ce);
                    return le;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
    
}
