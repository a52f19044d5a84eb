/*
 * Picks one position for a team to head toward, trying sources in a fixed priority: a signalled
 * threat, a live target in the same level, the team's remembered suspected contact, the newest
 * suspected-enemy zone, any threat position, then any live target. Each choice carries a
 * confidence and a recovered flag that marks signalled or memory-based positions. resolveAnchor
 * only unwraps the position. Memory lookups use the team id, the level's dimension key and the
 * caller's tick.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.orders.TeamOrders;

import java.util.Comparator;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Chooses a stable team-memory anchor when an exact enemy target is not currently available. */
public final class BattlefieldAnchorResolver {
    /**
     * position is null only in the final fallback, which pairs it with confidence 0 and recovered
     * false.
     */
    public record Resolution(@javax.annotation.Nullable Vec3 position, double confidence, boolean recovered) {
        public boolean hasPosition() {
            return position != null;
        }
    }

    private BattlefieldAnchorResolver() {
    }

    @javax.annotation.Nullable
    public static Vec3 resolveAnchor(int teamId,
                                     @javax.annotation.Nullable Level level,
                                     long now,
                                     @javax.annotation.Nullable TeamOrders.ThreatInfo liveThreat,
                                     @javax.annotation.Nullable LivingEntity liveTarget) {
        return resolveAnchorDetailed(teamId, level, now, liveThreat, liveTarget).position();
    }

    public static Resolution resolveAnchorDetailed(int teamId,
                                                   @javax.annotation.Nullable Level level,
                                                   long now,
                                                   @javax.annotation.Nullable TeamOrders.ThreatInfo liveThreat,
                                                   @javax.annotation.Nullable LivingEntity liveTarget) {
        Vec3 recoveryAnchor = recoveryAnchor(liveThreat);
        if (recoveryAnchor != null) {
            return new Resolution(recoveryAnchor, 1.0D, true);
        }
        // A null level accepts any target that passes m_6084_; if the level comparison itself
        // throws, the target's position is still used.
        if (liveTarget != null && liveTarget.m_6084_()) {
            try {
                if (level == null || liveTarget.m_9236_() == level) {
                    return new Resolution(liveTarget.m_20182_(), 1.0D, false);
                }
            } catch (Throwable ignored) {
                return new Resolution(liveTarget.m_20182_(), 1.0D, false);
            }
        }

        // Memory is consulted only for positive team ids; otherwise control drops to the
        // live-input fallbacks below.
        if (teamId > 0) {
            String dimensionKey = dimensionKey(level);
            TeamBattlefieldMemorySnapshot snapshot = TeamBattlefieldMemory.snapshotForTeam(teamId, dimensionKey, now);
            Optional<EnemyContact> suspectedContact = snapshot.bestSuspectedContact()
                    .filter(found -> found.position() != null);
            if (suspectedContact.isPresent()) {
                EnemyContact contact = suspectedContact.get();
                // Confidence is floored at 0.25 after clamp01, so a contact that clamps to 0.1
                // still yields 0.25.
                double confidence = Math.max(0.25D, TeamBattlefieldMemoryPolicy.clamp01(contact.confidence()));
                return new Resolution(contact.position(), confidence, true);
            }
            // Among SUSPECTED_ENEMY zones the one with the largest lastUpdateTick wins, and its
            // confidence floor is 0.2.
            Optional<ZoneMemory> suspectedZone = snapshot.zones().stream()
                    .filter(found -> found.type() == ZoneMemory.Type.SUSPECTED_ENEMY)
                    .max(Comparator.comparingLong(ZoneMemory::lastUpdateTick));
            if (suspectedZone.isPresent()) {
                ZoneMemory zone = suspectedZone.get();
                double confidence = Math.max(0.2D, TeamBattlefieldMemoryPolicy.clamp01(zone.confidence()));
                return new Resolution(zone.center(), confidence, true);
            }
        }

        // A non-null threat position reaches this line only when its signal is NONE, since any
        // other signal already returned at the top.
        if (liveThreat != null && liveThreat.pos != null) {
            return new Resolution(liveThreat.pos, 0.75D, false);
        }
        // Reached when the target passed m_6084_ but was in a different level and memory offered
        // nothing.
        if (liveTarget != null && liveTarget.m_6084_()) {
            return new Resolution(liveTarget.m_20182_(), 1.0D, false);
        }
        return new Resolution(null, 0.0D, false);
    }

    @javax.annotation.Nullable
    private static Vec3 recoveryAnchor(@javax.annotation.Nullable TeamOrders.ThreatInfo threat) {
        if (threat == null || threat.pos == null) return null;
        return threat.signal != TeamOrders.ThreatSignal.NONE ? threat.pos : null;
    }

    private static String dimensionKey(@javax.annotation.Nullable Level level) {
        try {
            // Null level, null key or any exception all yield "minecraft:overworld", so the memory
            // lookup always receives a non-null key.
            if (level == null || level.m_46472_() == null) return "minecraft:overworld";
            return level.m_46472_().m_135782_().toString();
        } catch (Throwable ignored) {
            return "minecraft:overworld";
        }
    }
}
