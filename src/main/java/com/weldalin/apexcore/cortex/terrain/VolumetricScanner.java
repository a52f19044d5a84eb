package com.weldalin.apexcore.cortex.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Samples the blocks around an entity at body and head height along eight horizontal rays, plus
 * the column above it. Takes any LivingEntity so player demonstrations are scanned like mobs.
 */
public final class VolumetricScanner {
    private VolumetricScanner() {}

    static final int SCAN_RANGE = 6;
    static final int COVER_RANGE = 3;
    private static final int WALL_RANGE = 1;
    private static final int CEILING_RANGE = 4;
    // N, NE, E, SE, S, SW, W, NW (z grows to the south), the order CortexSensors uses for rays.
    private static final int[][] DIRS = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

    public static VolumetricData scan(LivingEntity self, LivingEntity target) {
        VolumetricData data = new VolumetricData();
        if (self == null || self.m_9236_() == null) return data;
        Level level = self.m_9236_();
        BlockPos feet = self.m_20183_();
        for (int i = 0; i < DIRS.length; i++) {
            for (int r = 1; r <= SCAN_RANGE; r++) {
                BlockPos p = feet.m_7918_(DIRS[i][0] * r, 0, DIRS[i][1] * r);
                if (!solid(level, p) && !solid(level, p.m_7494_())) continue;
                // Diagonal steps are sqrt(2) long.
                double dist = (i % 2 == 0) ? r : r * Math.sqrt(2.0);
                data.nearestCoverDistance = Math.min(data.nearestCoverDistance, dist);
                if (r <= COVER_RANGE) data.coverDirections |= 1 << i;
                if (i % 2 == 0 && r <= WALL_RANGE) data.enclosedMask |= 1 << (i / 2);
                break;
            }
        }
        data.enclosedSides = Integer.bitCount(data.enclosedMask);
        for (int dy = 2; dy <= 1 + CEILING_RANGE && !data.hasCeiling; dy++) {
            data.hasCeiling = solid(level, feet.m_6630_(dy));
        }
        if (target != null) data.heightAboveTarget = self.m_20186_() - target.m_20186_();
        return data;
    }

    private static boolean solid(Level level, BlockPos pos) {
        return !level.m_8055_(pos).m_60795_();
    }
}
