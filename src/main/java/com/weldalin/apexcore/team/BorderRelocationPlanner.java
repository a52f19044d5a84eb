/*
 * Decides whether a leader must move inward from a square world border, and to where. plan
 * measures how far the leader is inside both the current and the future border square and grades
 * the urgency from those distances. It then aims one step toward the center, clamped inside the
 * future square shrunk by the desired margin. The returned Plan expires after its TTL, which
 * activeAt checks.
 */
package com.weldalin.apexcore.team;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

public final class BorderRelocationPlanner {
    private BorderRelocationPlanner() {
    }

    public enum Urgency {
        NONE,
        MARCH,
        RETREAT
    }

    public record BorderSnapshot(double centerX, double centerZ, double currentSize, double futureSize, boolean shrinking) {
    }

    public record Plan(Vec3 target, Urgency urgency, long createdAtTick, int ttlTicks) {
        /**
         * Expiry is inclusive: created at 100 with ttl 20, the plan is active through tick 120; a
         * ttl below 1 counts as 1.
         */
        public boolean activeAt(long nowTick) {
            return target != null
                    && urgency != null
                    && urgency != Urgency.NONE
                    && nowTick <= createdAtTick + Math.max(1, ttlTicks);
        }
    }

    public static Optional<Plan> plan(Vec3 leaderPos,
                                      BorderSnapshot border,
                                      double desiredMargin,
                                      double triggerMargin,
                                      long nowTick,
                                      int ttlTicks) {
        if (leaderPos == null || border == null) return Optional.empty();
        double currentSize = sanitizeSize(border.currentSize());
        double futureSize = sanitizeSize(border.futureSize());
        // NaN, infinite, negative or zero sizes all end here with no plan.
        if (currentSize <= 0.0D || futureSize <= 0.0D) return Optional.empty();

        double desired = Math.max(0.0D, desiredMargin);
        // trigger is raised to at least desired, so the MARCH band can never lie inside the
        // RETREAT band.
        double trigger = Math.max(desired, triggerMargin);
        double currentDistance = signedDistance(border.centerX(), border.centerZ(), currentSize, leaderPos.f_82479_, leaderPos.f_82481_);
        double futureDistance = signedDistance(border.centerX(), border.centerZ(), futureSize, leaderPos.f_82479_, leaderPos.f_82481_);

        Urgency urgency = Urgency.NONE;
        // Example: center 0,0, current size 200, future 100, leader at x 45, z 0, desired 8,
        // trigger 16 gives a current inset of 55 and a future inset of 5; while shrinking, that is
        // RETREAT.
        if (border.shrinking() && futureDistance <= trigger) {
            urgency = Urgency.RETREAT;
        } else if (futureDistance <= desired) {
            urgency = Urgency.RETREAT;
        } else if (currentDistance <= trigger) {
            urgency = Urgency.MARCH;
        }

        if (urgency == Urgency.NONE) return Optional.empty();
        Vec3 target = interiorTarget(leaderPos, border.centerX(), border.centerZ(), futureSize, desired);
        return Optional.of(new Plan(target, urgency, nowTick, Math.max(1, ttlTicks)));
    }

    private static Vec3 interiorTarget(Vec3 origin, double centerX, double centerZ, double size, double margin) {
        double half = Math.max(0.0D, size * 0.5D);
        // The margin is capped at half minus 0.5, so the inner half never falls below the smaller
        // of half and 0.5.
        double innerHalf = Math.max(0.0D, half - Math.min(Math.max(0.0D, margin), Math.max(0.0D, half - 0.5D)));
        double dx = centerX - origin.f_82479_;
        double dz = centerZ - origin.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        double step = Math.max(4.0D, margin + 4.0D);
        // Moves max(4, margin + 4) toward the center, or snaps to it when already within 1e-6;
        // continuing the example, the inner half is 42, the step is 12, and x becomes 33.
        double candidateX = len < 1.0E-6D ? centerX : origin.f_82479_ + (dx / len) * step;
        double candidateZ = len < 1.0E-6D ? centerZ : origin.f_82481_ + (dz / len) * step;
        double minX = centerX - innerHalf;
        double maxX = centerX + innerHalf;
        double minZ = centerZ - innerHalf;
        double maxZ = centerZ + innerHalf;
        double x = Math.max(minX, Math.min(maxX, candidateX));
        double z = Math.max(minZ, Math.min(maxZ, candidateZ));
        return new Vec3(x, origin.f_82480_, z);
    }

    /**
     * Positive inside the square, zero on an edge, negative outside; it takes the smaller of the
     * two axis insets.
     */
    private static double signedDistance(double centerX, double centerZ, double size, double x, double z) {
        double half = size * 0.5D;
        double distX = half - Math.abs(x - centerX);
        double distZ = half - Math.abs(z - centerZ);
        return Math.min(distX, distZ);
    }

    private static double sanitizeSize(double size) {
        if (Double.isNaN(size) || Double.isInfinite(size)) return 0.0D;
        return Math.max(0.0D, size);
    }
}
