// Stand-in for org.admany.quantified.core.common.parallel.policy.ParallelFailurePolicy (Quantified mod API, not the real one): called members only.
package org.admany.quantified.core.common.parallel.policy;

public enum ParallelFailurePolicy {
    // Keep going when an element fails; its result is null.
    BEST_EFFORT;
}
