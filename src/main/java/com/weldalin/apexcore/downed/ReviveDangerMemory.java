/*
 * Keeps tick-based revive danger memory in three static concurrent maps keyed by UUID: reviver
 * cooldowns after an interrupted revive, target hot spots where that happened, and victim
 * projectile lanes from recent hits. Writers stamp entries with an expiry tick from the caller's
 * current tick. Readers compare against their own now value and drop expired entries as they meet
 * them, so stale data lingers until it is queried or clear runs.
 */
package com.weldalin.apexcore.downed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

public final class ReviveDangerMemory {
    /**
     * Keyed by reviver; each entry remembers the interrupted target and the last tick the cooldown
     * still applies.
     */
    private static final Map<UUID, Entry> REVIVER_COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, ProjectileLane> PROJECTILE_LANES = new ConcurrentHashMap<>();
    private static final Map<UUID, HotSpot> TARGET_HOT_SPOTS = new ConcurrentHashMap<>();

    /**
     * repeatedFireUntilTick is the lane's expiry; confidence never falls while a lane is replaced
     * by later hits.
     */
    public record ProjectileLane(
            UUID owner,
            Vec3 impactOrigin,
            Vec3 firingDirection,
            Vec3 victimPosition,
            long lastImpactTick,
            long repeatedFireUntilTick,
            float confidence
    ) {
    }

    public record HotSpot(Vec3 position, long untilTick) {
    }

    private static final class Entry {
        private final UUID target;
        private final long untilTick;

        private Entry(UUID target, long untilTick) {
            this.target = target;
            this.untilTick = untilTick;
        }
    }

    private ReviveDangerMemory() {
    }

    public static void clear() {
        REVIVER_COOLDOWNS.clear();
        PROJECTILE_LANES.clear();
        TARGET_HOT_SPOTS.clear();
    }

    public static void markInterrupted(UUID reviverId, UUID targetId, long now, int cooldownTicks) {
        markInterrupted(reviverId, targetId, null, now, cooldownTicks);
    }

    public static void markInterrupted(UUID reviverId, UUID targetId, Vec3 hotSpot, long now, int cooldownTicks) {
        if (reviverId == null) {
            return;
        }
        // A zero or negative cooldown still lasts one tick; now 100 with cooldownTicks 0 stays
        // active through tick 101.
        int ticks = Math.max(1, cooldownTicks);
        REVIVER_COOLDOWNS.put(reviverId, new Entry(targetId, now + ticks));
        // The hot spot needs both a target and a position, and it shares the cooldown's expiry;
        // the reviver cooldown is set either way.
        if (targetId != null && hotSpot != null) {
            TARGET_HOT_SPOTS.put(targetId, new HotSpot(hotSpot, now + ticks));
        }
    }

    public static boolean isReviverOnCooldown(UUID reviverId, long now) {
        if (reviverId == null) {
            return false;
        }
        Entry entry = REVIVER_COOLDOWNS.get(reviverId);
        if (entry == null) {
            return false;
        }
        // Expiry is inclusive of untilTick; the first query after it deletes the entry.
        if (now <= entry.untilTick) {
            return true;
        }
        REVIVER_COOLDOWNS.remove(reviverId);
        return false;
    }

    public static void clearTargetHotSpot(UUID targetId) {
        if (targetId == null) {
            return;
        }
        TARGET_HOT_SPOTS.remove(targetId);
    }

    public static boolean isTargetHotSpotActive(UUID targetId, Vec3 position, long now) {
        if (targetId == null) {
            return false;
        }
        HotSpot hotSpot = TARGET_HOT_SPOTS.get(targetId);
        if (hotSpot == null) {
            return false;
        }
        if (now > hotSpot.untilTick()) {
            // The two-argument remove drops only this exact record, so a hot spot replaced in the
            // meantime survives.
            TARGET_HOT_SPOTS.remove(targetId, hotSpot);
            return false;
        }
        if (position == null) {
            return true;
        }
        // 81.0 is 9 squared, so only positions within that radius match; a null position matches
        // anywhere while active.
        return position.m_82557_(hotSpot.position()) <= 81.0D;
    }

    public static UUID getInterruptedTarget(UUID reviverId, long now) {
        // The cooldown check runs first so expired entries are purged and never reported; the
        // second lookup can still miss if the entry vanished in between.
        if (!isReviverOnCooldown(reviverId, now)) {
            return null;
        }
        Entry entry = REVIVER_COOLDOWNS.get(reviverId);
        return entry == null ? null : entry.target;
    }

    public static void recordProjectileHit(
            UUID victimId,
            UUID owner,
            Vec3 impactOrigin,
            Vec3 firingDirection,
            Vec3 victimPosition,
            long now,
            long activeTicks,
            float confidence
    ) {
        if (victimId == null || impactOrigin == null || victimPosition == null) {
            return;
        }
        // A missing or near-zero firing direction is replaced by the normalized direction from
        // impact origin to victim.
        Vec3 direction = firingDirection == null || firingDirection.m_82556_() < 1.0E-6D
                ? victimPosition.m_82546_(impactOrigin).m_82541_()
                : firingDirection.m_82541_();
        long until = now + Math.max(1L, activeTicks);
        PROJECTILE_LANES.compute(victimId, (ignored, prior) -> {
            // Expiry is extended only when the same non-null owner fires again, e.g. prior until
            // 200 and a new hit until 150 keeps 200; a different or null owner resets it. Incoming
            // confidence is clamped to 0..1 and the larger of it and the prior value is kept.
            long repeatedUntil = prior != null && prior.owner() != null && prior.owner().equals(owner)
                    ? Math.max(prior.repeatedFireUntilTick(), until)
                    : until;
            return new ProjectileLane(
                    owner,
                    impactOrigin,
                    direction,
                    victimPosition,
                    now,
                    repeatedUntil,
                    Math.max(prior == null ? 0.0F : prior.confidence(), Math.min(1.0F, Math.max(0.0F, confidence)))
            );
        });
    }

    public static ProjectileLane projectileLane(UUID victimId, long now) {
        ProjectileLane lane = victimId == null ? null : PROJECTILE_LANES.get(victimId);
        // A lane counts through its expiry tick inclusive; otherwise it is removed only if
        // unchanged and null is returned.
        if (lane != null && now <= lane.repeatedFireUntilTick()) {
            return lane;
        }
        if (victimId != null) {
            PROJECTILE_LANES.remove(victimId, lane);
        }
        return null;
    }

    public static boolean isFiringLaneActive(UUID victimId, Vec3 reviverPosition, long now) {
        ProjectileLane lane = projectileLane(victimId, now);
        if (lane == null || reviverPosition == null) {
            return false;
        }
        Vec3 fromImpact = reviverPosition.m_82546_(lane.impactOrigin());
        double along = fromImpact.m_82526_(lane.firingDirection());
        // Projects the reviver onto the normalized firing ray; only points from 1 unit behind the
        // impact origin to 64 ahead count.
        if (along < -1.0D || along > 64.0D) {
            return false;
        }
        // The squared perpendicular offset must be at most 9, so the lane is 3 units wide on each
        // side.
        return fromImpact.m_82546_(lane.firingDirection().m_82490_(along)).m_82556_() <= 9.0D;
    }
}
