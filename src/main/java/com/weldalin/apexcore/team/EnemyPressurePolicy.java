/*
 * Suggests an onslaught when the observed health is low or has just risen.
 */
package com.weldalin.apexcore.team;

public final class EnemyPressurePolicy {
    private static final float LOW_HEALTH_FRACTION = 0.3F;
    private static final float HEALING_DELTA = 0.5F;

    private EnemyPressurePolicy() {}

    public static boolean shouldSuggestOnslaught(float health,
                                                 float maxHealth,
                                                 float shield,
                                                 float previousHealth,
                                                 boolean previousKnown) {
        // The ratio check is skipped when maxHealth is 0 or less, and 6 of 20 gives 0.3, which
        // qualifies. Failing that, a rise of more than 0.5 over the previous reading counts, but
        // only when previousKnown is true.
        if (maxHealth > 0.0F && health / maxHealth <= LOW_HEALTH_FRACTION) return true;
        return previousKnown && health > previousHealth + HEALING_DELTA;
    }
}
