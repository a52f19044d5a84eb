package com.weldalin.apexcore.nav.tactical;

/**
 * Inclusive block box of a tactical place. A point is inside when it lies in one of the covered
 * blocks, so the far faces sit at max + 1.
 */
public record TacticalBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX + 1.0 && y >= minY && y < maxY + 1.0 && z >= minZ && z < maxZ + 1.0;
    }
}
