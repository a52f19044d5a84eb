package com.weldalin.apexcore.cortex.terrain;

/** Result of one VolumetricScanner pass around an entity. */
public class VolumetricData {
    /** Bit i set = solid block within COVER_RANGE in direction i (N,NE,E,SE,S,SW,W,NW). */
    public int coverDirections;
    /** Bits N=1, E=2, S=4, W=8: wall right next to the entity on that side. */
    public int enclosedMask;
    public int enclosedSides;
    public boolean hasCeiling;
    /** Horizontal distance to the nearest solid block; infinite when none is in range. */
    public double nearestCoverDistance = Double.POSITIVE_INFINITY;
    /** Height above the target (0 without one). */
    public double heightAboveTarget;
}
