/*
 * Checks that occlusion raises a cover candidate's score and that both choosers pick the highest
 * score.
 */
package com.weldalin.apexcore.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoverDecisionMathTest {
    private static CoverDecisionMath.CoverCandidate candidate(int index, boolean occluded, double threatDistance) {
        // Candidates differ only in index, occlusion and threat distance, so any score gap comes
        // from those three.
        return new CoverDecisionMath.CoverCandidate(index, null, true, true, true, 1, occluded, false, 2,
                0, threatDistance, 0, 0, 0, 0, 0, 0, 0L);
    }

    @Test
    void occludedCoverWinsAndTiesGoToTheLowerIndex() {
        CoverDecisionMath.CoverCandidate open = candidate(0, false, 10);
        CoverDecisionMath.CoverCandidate hidden = candidate(1, true, 10);
        // 6 + 6 + 8 + 4 + 10 + 6 - round(2.5)
        assertEquals(37, CoverDecisionMath.score(hidden));
        List<CoverDecisionMath.CoverCandidate> list = List.of(open, hidden);
        // Ties would go to open at index 0, so hidden winning shows its score is strictly higher.
        assertEquals(hidden, CoverDecisionMath.chooseBest(list, List.of(CoverDecisionMath.score(open), CoverDecisionMath.score(hidden))));
        // A null score counts as the lowest, and equal scores keep the lower index().
        assertEquals(1, CoverDecisionMath.chooseBestIndex(list, Arrays.asList(null, 5)));
        assertEquals(0, CoverDecisionMath.chooseBestIndex(list, List.of(5, 5)));
    }
}
