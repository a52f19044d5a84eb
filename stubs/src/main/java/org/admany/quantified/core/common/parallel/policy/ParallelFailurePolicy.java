// Stand-in for org.admany.quantified.core.common.parallel.policy.ParallelFailurePolicy (Minecraft/Forge/mod API, not the real one): called members only.
package org.admany.quantified.core.common.parallel.policy;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum ParallelFailurePolicy {
    BEST_EFFORT;
}
