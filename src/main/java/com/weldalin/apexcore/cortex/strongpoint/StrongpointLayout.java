/*
 * Immutable snapshot of one analysed strongpoint: where it is, its entry, exit, chokepoint,
 * approach, ambush and sniper-lane positions, the exit count and two scores, and its build tick
 * and revisions. The compact constructor requires identity and a topology, turns each null list
 * into an empty one, copies every list, and clamps both scores into 0..1, so readers always get
 * non-null lists and bounded scores. uncertain() gives the empty placeholder used when no layout
 * can be built.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public record StrongpointLayout(
        UUID placeId,
        String dimension,
        long sourceRevision,
        List<BlockPos> ingress,
        List<BlockPos> egress,
        List<BlockPos> narrowChokepoints,
        List<BlockPos> exposedApproaches,
        List<BlockPos> coveredAmbushPoints,
        List<BlockPos> sniperLaneOrigins,
        List<BlockPos> sniperLaneEndpoints,
        int reachableExitCount,
        double sniperLaneScore,
        double enemyFlowConfidence,
        long builtTick,
        long revision,
        StrongpointTopology topology
) {
    /**
     * List.copyOf returns an unmodifiable list and rejects null elements, so a list holding a null
     * BlockPos makes construction throw NullPointerException.
     */
    public StrongpointLayout {
        if (placeId == null || dimension == null || topology == null) {
            throw new IllegalArgumentException("layout identity is required");
        }
        ingress = List.copyOf(ingress == null ? List.of() : ingress);
        egress = List.copyOf(egress == null ? List.of() : egress);
        narrowChokepoints = List.copyOf(narrowChokepoints == null ? List.of() : narrowChokepoints);
        exposedApproaches = List.copyOf(exposedApproaches == null ? List.of() : exposedApproaches);
        coveredAmbushPoints = List.copyOf(coveredAmbushPoints == null ? List.of() : coveredAmbushPoints);
        sniperLaneOrigins = List.copyOf(sniperLaneOrigins == null ? List.of() : sniperLaneOrigins);
        sniperLaneEndpoints = List.copyOf(sniperLaneEndpoints == null ? List.of() : sniperLaneEndpoints);
        // Scores outside 0..1 are clamped rather than rejected, e.g. 1.3 becomes 1.0 and -0.2
        // becomes 0.0.
        sniperLaneScore = Math.max(0.0, Math.min(1.0, sniperLaneScore));
        enemyFlowConfidence = Math.max(0.0, Math.min(1.0, enemyFlowConfidence));
    }

    /**
     * Placeholder with zero revisions, zero exits, zero scores and empty lists; builtTick is the
     * given tick, so the service's refresh age counts from when the placeholder was made.
     */
    public static StrongpointLayout uncertain(UUID placeId, String dimension, long tick) {
        return new StrongpointLayout(
                placeId,
                dimension,
                0L,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                0,
                0.0,
                0.0,
                tick,
                0L,
                StrongpointTopology.UNCERTAIN);
    }
}
