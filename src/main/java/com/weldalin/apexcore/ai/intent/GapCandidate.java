/*
 * Immutable gap-jump result holding the landing cell and its cost, which GapDetector sets to 1.5
 * per block scanned.
 */
package com.weldalin.apexcore.ai.intent;

import net.minecraft.core.BlockPos;

public record GapCandidate(BlockPos landingCell, double cost) {}
