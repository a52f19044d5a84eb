/*
 * Pure numeric rules for downed movement that read no game state. They sanitize the configured
 * crawl speed into a horizontal speed cap, scale horizontal velocity down to that cap, and decide
 * when crawl swimming physics applies. DownedManager calls them from its movement clamp,
 * diagnostics and per-tick pose update.
 */
package com.weldalin.apexcore.downed;

public final class DownedMovementPolicy {
    public static final double DEFAULT_CRAWL_NAV_SPEED = 0.35D;
    public static final double MIN_CRAWL_NAV_SPEED = 0.05D;
    public static final double MAX_CRAWL_NAV_SPEED = 2.0D;

    public record Velocity(double x, double y, double z) {}

    private DownedMovementPolicy() {}

    /**
     * Non-positive or non-finite speeds fall back to 0.35; others are clamped to [0.05, 2.0], so
     * 5.0 gives 2.0 and 0.01 gives 0.05.
     */
    public static double sanitizeCrawlNavSpeed(double configuredSpeed) {
        if (configuredSpeed <= 0.0D || Double.isNaN(configuredSpeed) || Double.isInfinite(configuredSpeed)) {
            return DEFAULT_CRAWL_NAV_SPEED;
        }
        return clamp(configuredSpeed, MIN_CRAWL_NAV_SPEED, MAX_CRAWL_NAV_SPEED);
    }

    public static double horizontalVelocityCap(double crawlNavSpeed) {
        return sanitizeCrawlNavSpeed(crawlNavSpeed);
    }

    public static Velocity clampHorizontalVelocity(double x, double y, double z, double crawlNavSpeed) {
        double cap = horizontalVelocityCap(crawlNavSpeed);
        double horizontalSqr = x * x + z * z;
        // Within the cap, or when the squared length is not finite, x and z pass through with NaN
        // or infinite values replaced by 0; y is never altered.
        if (horizontalSqr <= cap * cap || Double.isNaN(horizontalSqr) || Double.isInfinite(horizontalSqr)) {
            return new Velocity(sanitizeComponent(x), y, sanitizeComponent(z));
        }
        double horizontal = Math.sqrt(horizontalSqr);
        if (horizontal > 1.0E-9D) {
            // x and z are scaled by the same factor, so direction is kept: x=0.6, z=0.8 with cap
            // 0.35 gives length 1.0 and the result (0.21, y, 0.28).
            double scale = cap / horizontal;
            return new Velocity(x * scale, y, z * scale);
        }
        return new Velocity(0.0D, y, 0.0D);
    }

    public static boolean shouldApplyCrawlSwimmingPhysics(boolean onGround, double verticalVelocity) {
        if (!onGround) return false;
        // Off the ground the answer is always false; on the ground a non-finite vertical speed is
        // treated as crawling.
        if (Double.isNaN(verticalVelocity) || Double.isInfinite(verticalVelocity)) return true;
        // Keep crawl physics for downward/slow vertical motion; upward launches don't get it.
        return verticalVelocity <= 0.05D;
    }

    private static double sanitizeComponent(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? 0.0D : value;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
