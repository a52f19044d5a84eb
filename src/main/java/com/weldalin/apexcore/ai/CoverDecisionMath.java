/*
 * Scores cover candidates as integers and picks the highest, breaking ties by each candidate's own
 * index. A score adds fixed bonuses for validity, cover level, occlusion and enclosure. It then
 * subtracts weighted penalties and distances rounded to ints, and adds a small offset taken from
 * the seed.
 */
package com.weldalin.apexcore.ai;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class CoverDecisionMath {
    private CoverDecisionMath() {
    }

    public record CoverCandidate(
            int index,
            Vec3 position,
            boolean borderValid,
            boolean groundValid,
            boolean walkable,
            int coverLevel,
            boolean fullyOccluded,
            boolean partiallyOccluded,
            int enclosedSides,
            double distanceToCenter,
            double distanceToThreat,
            double rayPenalty,
            double visibilityBonus,
            double malicePenalty,
            double verticalPenalty,
            double detourPenalty,
            double spacingPenalty,
            long deterministicSeed
    ) {
    }

    /**
     * A null candidate scores Integer.MIN_VALUE. Example: border, ground and walkable (20), cover
     * level 2 (8), fully occluded (10) and two enclosed sides (6) give 44. Threat distance 10
     * subtracts round(2.5) = 3, centre distance 4 subtracts round(0.4) = 0, and seed 13 adds 13 &
     * 7 = 5, for 46.
     */
    public static int score(CoverCandidate candidate) {
        if (candidate == null) {
            return Integer.MIN_VALUE;
        }

        int score = 0;
        if (candidate.borderValid()) {
            score += 6;
        }
        if (candidate.groundValid()) {
            score += 6;
        }
        if (candidate.walkable()) {
            score += 8;
        }

        score += Math.max(0, candidate.coverLevel()) * 4;
        if (candidate.fullyOccluded()) {
            score += 10;
        } else if (candidate.partiallyOccluded()) {
            score += 5;
        }
        score += Math.max(0, candidate.enclosedSides()) * 3;

        score -= clampInt(candidate.rayPenalty() * 2.0D);
        score += clampInt(candidate.visibilityBonus() * 2.0D);
        score -= clampInt(candidate.malicePenalty() * 4.0D);
        score -= clampInt(candidate.verticalPenalty() * 3.0D);
        score -= clampInt(candidate.detourPenalty() * 3.0D);
        score -= clampInt(candidate.spacingPenalty() * 4.0D);
        score -= clampInt(candidate.distanceToThreat() * 0.25D);
        score -= clampInt(candidate.distanceToCenter() * 0.10D);
        // The low three bits add 0 to 7, so otherwise equal candidates differ by an amount that
        // repeats for the same seed.
        score += (int) (candidate.deterministicSeed() & 0x7L);

        return score;
    }

    /**
     * Returns a position in the lists, not the candidate's index field. Only the common length of
     * the two lists is scanned, and a null score counts as Integer.MIN_VALUE.
     */
    public static int chooseBestIndex(List<CoverCandidate> candidates, List<Integer> scores) {
        if (candidates == null || scores == null || candidates.isEmpty() || scores.isEmpty()) {
            return -1;
        }

        int bestIndex = -1;
        int bestScore = Integer.MIN_VALUE;
        int limit = Math.min(candidates.size(), scores.size());
        for (int i = 0; i < limit; i++) {
            int score = scores.get(i) != null ? scores.get(i) : Integer.MIN_VALUE;
            // The bestIndex < 0 clause lets the first entry win even at Integer.MIN_VALUE, so -1
            // is returned only for null or empty lists. On equal scores, the lower index field
            // wins regardless of list order.
            if (score > bestScore || (score == bestScore && (bestIndex < 0 || candidates.get(i).index() < candidates.get(bestIndex).index()))) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    public static CoverCandidate chooseBest(List<CoverCandidate> candidates, List<Integer> scores) {
        int index = chooseBestIndex(candidates, scores);
        return index >= 0 ? candidates.get(index) : null;
    }

    /**
     * Non-finite values count as 0, and other values round half up and saturate at the int range,
     * so a penalty of 1e12 subtracts Integer.MAX_VALUE.
     */
    private static int clampInt(double value) {
        if (!Double.isFinite(value)) {
            return 0;
        }
        long rounded = Math.round(value);
        if (rounded > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (rounded < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) rounded;
    }
}
