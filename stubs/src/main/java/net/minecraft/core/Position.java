// Stand-in for net.minecraft.core.Position (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

public interface Position {
    // x()/y()/z(): read by BlockPos.containing and Vec3i.distToCenterSqr.
    double x();
    double y();
    double z();
}
