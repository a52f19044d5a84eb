// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft/Forge/mod API, not the real one): called members only.
// Without leaves or fluids both types give the top motion-blocking block (Level.getHeight).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;
    }
}
