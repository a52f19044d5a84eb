package com.weldalin.apexcore.ai.gap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A gap jump found by GapDetector: the landing cell, the horizontal distance to it, and either a
 * rise of upBlocks (ELEVATED) or a wall of wallHeight standing over the landing (WALL).
 */
public record GapJumpContext(Kind kind, BlockPos landing, int gapDistance, int upBlocks,
                             BlockPos wallPos, double wallHeight, Vec3 direction) {

    public enum Kind { ELEVATED, WALL }

    public static GapJumpContext elevated(BlockPos landing, int gapDistance, int upBlocks, Vec3 direction) {
        return new GapJumpContext(Kind.ELEVATED, landing, gapDistance, upBlocks, null, 0.0, direction);
    }

    public static GapJumpContext wall(BlockPos landing, int gapDistance, BlockPos wallPos, double wallHeight,
                                      Vec3 direction) {
        return new GapJumpContext(Kind.WALL, landing, gapDistance, 0, wallPos, wallHeight, direction);
    }
}
