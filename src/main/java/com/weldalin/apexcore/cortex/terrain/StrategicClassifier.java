package com.weldalin.apexcore.cortex.terrain;

/** Names the position a VolumetricScanner pass describes. */
public final class StrategicClassifier {
    private StrategicClassifier() {}

    /** At least this much higher than the target, with some cover, is a sniper nest. */
    static final double SNIPER_HEIGHT = 3.0;

    public static StrategicPositionType classify(VolumetricData data) {
        if (data == null) return StrategicPositionType.OPEN_FIELD;
        boolean walledNorthSouth = (data.enclosedMask & 0b0101) == 0b0101;
        boolean walledEastWest = (data.enclosedMask & 0b1010) == 0b1010;
        boolean opposite = walledNorthSouth || walledEastWest;
        if (data.heightAboveTarget >= SNIPER_HEIGHT && data.coverDirections != 0) return StrategicPositionType.SNIPER_NEST;
        if (data.hasCeiling && opposite) return StrategicPositionType.TUNNEL;
        if (opposite && data.enclosedSides == 2) return StrategicPositionType.CORRIDOR;
        // One close block or a narrow cluster of them, with the rest open: cover to peek around.
        int covered = Integer.bitCount(data.coverDirections);
        if (covered >= 1 && covered <= 3 && data.nearestCoverDistance <= 2.0) return StrategicPositionType.PILLAR_COVER;
        return StrategicPositionType.OPEN_FIELD;
    }
}
