/*
 * Holds the numbers that bound strongpoint mobility: how long a member may stand still, how long
 * between repositions, and how far it may stray from its anchor. The constructor clamps each value
 * to a floor, and there are instance and static reposition tests plus a spherical envelope check.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public final class StrongpointMobilityBudgetPolicy {
    private final long stationaryBudgetTicks;
    private final long repositionCooldownTicks;
    private final double localMovementRadiusBlocks;

    public StrongpointMobilityBudgetPolicy(long stationaryBudgetTicks,
                                           long repositionCooldownTicks,
                                           double localMovementRadiusBlocks) {
        // Floors of 20 ticks, 10 ticks and 1 block apply; a configured budget of 5 becomes 20.
        this.stationaryBudgetTicks = Math.max(20L, stationaryBudgetTicks);
        this.repositionCooldownTicks = Math.max(10L, repositionCooldownTicks);
        this.localMovementRadiusBlocks = Math.max(1.0, localMovementRadiusBlocks);
    }

    public long repositionCooldownTicks() { return repositionCooldownTicks; }
    public double localMovementRadiusBlocks() { return localMovementRadiusBlocks; }

    /**
     * Both limits must be reached: still for at least the budget and past the cooldown since the
     * last reposition.
     */
    public boolean shouldReposition(long stationaryTicks, long sinceReposition) {
        return stationaryTicks >= stationaryBudgetTicks && sinceReposition >= repositionCooldownTicks;
    }

    public static boolean shouldReposition(long now, long lastMeaningfulDisplacement,
                                           long lastReposition, int stationaryBudget,
                                           int cooldown, boolean compromised,
                                           boolean displacedTarget, boolean invalidLane,
                                           boolean routeInvalid) {
        // Any overriding condition skips the stationary budget and leaves only the cooldown.
        boolean overriding = compromised || displacedTarget || invalidLane || routeInvalid;
        return overriding
                ? now - lastReposition >= cooldown
                : now - lastMeaningfulDisplacement >= stationaryBudget && now - lastReposition >= cooldown;
    }

    /**
     * Compares squared distance with the squared radius, so no square root is taken and points on
     * the boundary count as inside.
     */
    public static boolean insideEnvelope(double x, double y, double z,
                                         double anchorX, double anchorY, double anchorZ,
                                         double radius) {
        double dx = x - anchorX, dy = y - anchorY, dz = z - anchorZ;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
