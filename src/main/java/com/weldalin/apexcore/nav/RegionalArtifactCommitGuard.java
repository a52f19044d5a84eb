/*
 * A single static predicate decides whether a regional artifact built from captured state may
 * still be committed. The work must not be cancelled, and its captured generation, region
 * signature and per-chunk revisions must all still equal the current ones.
 */
package com.weldalin.apexcore.nav;

import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/**
 * One authoritative predicate for present regional durability decisions.
 */
public final class RegionalArtifactCommitGuard {
    private RegionalArtifactCommitGuard() {
    }

    public static boolean canCommit(
            long expectedGeneration,
            long currentGeneration,
            String expectedRegionSignature,
            String currentRegionSignature,
            Map<ChunkPos, Long> expectedRevisions,
            Map<ChunkPos, Long> currentRevisions,
            boolean cancelled) {
        // A generation of zero or below never commits, and neither does a null expected signature
        // or revision map. Revisions are compared with Map.equals, so any added, removed or
        // changed chunk revision blocks the commit.
        return !cancelled
                && expectedGeneration > 0L
                && expectedGeneration == currentGeneration
                && expectedRegionSignature != null
                && expectedRegionSignature.equals(currentRegionSignature)
                && expectedRevisions != null
                && expectedRevisions.equals(currentRevisions);
    }
}
