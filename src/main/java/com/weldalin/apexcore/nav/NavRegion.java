/*
 * Immutable record of one navigation region: its id, name, dimension, chunk set, vertical bounds,
 * creator, creation tick and dirty flag.
 */
package com.weldalin.apexcore.nav;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/**
 * One dirty/navigation region.
 */
public record NavRegion(
        UUID id,
        String name,
        String dimensionKey,
        Set<ChunkPos> chunks,
        int minY,
        int maxY,
        UUID createdBy,
        long createdTick,
        boolean dirty
) {
    public NavRegion {
        if (chunks == null || chunks.isEmpty()) {
            throw new IllegalArgumentException("Nav region requires chunks");
        }
        // Uses the rectangular set when covering returns one. Otherwise it stores an unmodifiable
        // insertion-ordered copy, so later changes to the caller's set do not reach the record.
        RectangularChunkSet rectangle = RectangularChunkSet.covering(chunks);
        chunks = rectangle != null ? rectangle : Collections.unmodifiableSet(new LinkedHashSet<>(chunks));
    }
}
