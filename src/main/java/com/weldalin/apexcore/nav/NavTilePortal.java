package com.weldalin.apexcore.nav;

/**
 * A passage point on the seam between adjacent tiles.
 */
public record NavTilePortal(int x, int y, int z, Side side) {
    public enum Side { NORTH, EAST, SOUTH, WEST; }
    /**
     * Side must be non-null because the serializer stores its name.
     */
    public NavTilePortal { if (side == null) throw new IllegalArgumentException("Portal side is required"); }
}
