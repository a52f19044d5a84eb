/*
 * Turns revive-risk inputs into decisions: whether damage interrupts a revive, how long the
 * cooldown after an interrupt lasts, and how large a negative reward a failed bait revive earns.
 */
package com.weldalin.apexcore.downed;

/**
 * Small policy helpers for revive risk handling: damage interrupts,
 * interrupt cooldowns and bait-failure rewards, independent of Minecraft
 * entity operations.
 */
public final class ReviveRiskPolicy {

    private static final int MIN_INTERRUPT_COOLDOWN_TICKS = 40;
    private static final int MAX_INTERRUPT_COOLDOWN_TICKS = 200;

    private ReviveRiskPolicy() {}

    public static boolean shouldInterruptOnDamage(boolean reviving, boolean threatDamage, double damageAmount) {
        return reviving && threatDamage && damageAmount > 0.0
                && !Double.isNaN(damageAmount) && !Double.isInfinite(damageAmount);
    }

    public static int interruptedCooldownTicks(int hurtCooldownTicks) {
        int base = Math.max(0, hurtCooldownTicks);
        // Doubles the hurt cooldown and clamps it to 40–200. For example, 30 gives 60, 150 gives
        // 200, and zero or less gives 40.
        int doubled = base <= 0 ? MIN_INTERRUPT_COOLDOWN_TICKS : base * 2;
        return Math.max(MIN_INTERRUPT_COOLDOWN_TICKS, Math.min(MAX_INTERRUPT_COOLDOWN_TICKS, doubled));
    }

    /**
     * The damage fraction is capped at 1 and the damage cost is at least 4, so the result is never
     * above -8. Example: penalty -5, multiplier 100, 5 damage of 20 health gives 0.25, a cost of
     * 25, and -30. A penalty of 0 with little damage gives -4, which is raised to -8.
     */
    public static double baitFailureReward(double reviveFalsePenalty, double healthLostMultiplier, double damageAmount, double maxHealth) {
        double falsePenalty = sanitizeNegative(reviveFalsePenalty, -5.0);
        double healthPenalty = sanitizePositive(healthLostMultiplier, 100.0);
        double safeDamage = sanitizePositive(damageAmount, 0.0);
        double safeMaxHealth = sanitizePositive(maxHealth, 20.0);
        double damageFraction = Math.min(1.0, safeDamage / safeMaxHealth);
        double damageCost = Math.max(4.0, damageFraction * healthPenalty);
        return Math.min(-8.0, falsePenalty - damageCost);
    }

    private static double sanitizePositive(double value, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0) return fallback;
        return value;
    }

    private static double sanitizeNegative(double value, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value > 0.0) return fallback;
        return value;
    }
}
