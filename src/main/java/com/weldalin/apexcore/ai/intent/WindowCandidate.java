/*
 * Immutable value record holding a landing cell together with a climb height and a cost.
 */
package com.weldalin.apexcore.ai.intent;

import net.minecraft.core.BlockPos;

public record WindowCandidate(BlockPos landingCell, int climbHeight, double cost) {}
