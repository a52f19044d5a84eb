/*
 * Decides whether a cached strongpoint index is reused, kept while a new world generation is
 * acknowledged, or rebuilt.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.function.BooleanSupplier;

final class StrongpointIndexInvalidationPolicy {
    enum Decision {
        REUSE,
        ACKNOWLEDGE_WORLD_GENERATION,
        REBUILD
    }

    private StrongpointIndexInvalidationPolicy() {
    }

    static Decision decide(boolean hasCache, boolean sameStructuralStamp,
                           long observedWorldGeneration, long currentWorldGeneration,
                           boolean hasRegionalSources, BooleanSupplier regionalSourcesCurrent) {
        // A missing cache or a changed structural stamp forces a rebuild whatever the generations
        // are.
        if (!hasCache || !sameStructuralStamp) {
            return Decision.REBUILD;
        }
        if (observedWorldGeneration == currentWorldGeneration) {
            return Decision.REUSE;
        }
        if (!hasRegionalSources) {
            return Decision.ACKNOWLEDGE_WORLD_GENERATION;
        }
        // The supplier is called only when generations differ and regional sources exist; a null
        // supplier counts as stale and gives REBUILD.
        return regionalSourcesCurrent != null && regionalSourcesCurrent.getAsBoolean()
                ? Decision.ACKNOWLEDGE_WORLD_GENERATION
                : Decision.REBUILD;
    }
}
