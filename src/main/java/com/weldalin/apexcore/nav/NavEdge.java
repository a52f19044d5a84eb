package com.weldalin.apexcore.nav;

/**
 * Directed edge of a RegionalNavGraph. Kind and landing type are saved by name, so constants are
 * never renamed.
 */
public record NavEdge(
        int fromNodeId,
        int toNodeId,
        Kind kind,
        int requiredClimbHeight,
        int gapDistance,
        int verticalDelta,
        LandingType landingType,
        double hazardPenalty
) {
    public NavEdge {
        if (kind == null) throw new IllegalArgumentException("Edge kind is required");
        if (landingType == null) landingType = LandingType.FLOOR;
    }

    /** A level walk that needs no climbing and lands on plain floor. */
    public static NavEdge walk(int fromNodeId, int toNodeId) {
        return new NavEdge(fromNodeId, toNodeId, Kind.WALK, 0, 0, 0, LandingType.FLOOR, 0.0D);
    }

    public enum Kind {
        WALK,
        CLIMB,
        FALL,
        GAP_JUMP,
        WINDOW
    }

    /** FLOOR is plain standing ground; HAZARD ground has a hazard block right beside it. */
    public enum LandingType {
        FLOOR,
        HAZARD
    }
}
