/*
 * Checks whether a unit has reached a tactical slot with a clear lane. isReady needs both
 * positions, line of sight, a safe lane and a squared distance within readyRadiusSqr. isLaneSafe
 * rejects a lane when any friendly lies within the clearance of the from-to segment, and null or
 * empty friendlies count as safe.
 */
package com.weldalin.apexcore.team;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public final class TacticalReadinessPolicy {
    private TacticalReadinessPolicy() {
    }

    public static boolean isReady(
            @Nullable Vec3 ownerPos,
            @Nullable Vec3 slotPos,
            double readyRadiusSqr,
            boolean hasLineOfSight,
            boolean laneSafe
    ) {
        if (ownerPos == null || slotPos == null) {
            return false;
        }
        if (!hasLineOfSight || !laneSafe) {
            return false;
        }
        // A negative radius clamps to 0, so only an exact position match is ready; with a value of
        // 9, a slot 2 blocks away (4) is ready.
        double radius = Math.max(0.0D, readyRadiusSqr);
        return ownerPos.m_82557_(slotPos) <= radius;
    }

    public static boolean isLaneSafe(
            @Nullable Vec3 from,
            @Nullable Vec3 to,
            @Nullable Collection<Vec3> friendlyPositions,
            double clearanceBlocks
    ) {
        if (from == null || to == null) {
            return false;
        }
        if (friendlyPositions == null || friendlyPositions.isEmpty()) {
            return true;
        }

        // Squared once so it can be compared with squared segment distances without a square root.
        double clearanceSqr = Math.max(0.0D, clearanceBlocks) * Math.max(0.0D, clearanceBlocks);
        for (Vec3 friendly : friendlyPositions) {
            if (friendly == null) {
                continue;
            }
            if (distanceToSegmentSqr(friendly, from, to) <= clearanceSqr) {
                return false;
            }
        }
        return true;
    }

    static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lenSqr = segment.m_82556_();
        if (lenSqr <= 1.0e-8) {
            return point.m_82557_(start);
        }

        double t = point.m_82546_(start).m_82526_(segment) / lenSqr;
        // Clamping keeps the closest point on the segment: start (0,0,0), end (10,0,0) and point
        // (15,3,0) give t 1.5, clamped to 1, for a result of 34.
        t = Math.max(0.0D, Math.min(1.0D, t));
        Vec3 closest = start.m_82549_(segment.m_82490_(t));
        return point.m_82557_(closest);
    }
}
