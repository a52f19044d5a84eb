// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionType {
    /** getStorageFolder: the world folder for the overworld, dimensions/<ns>/<path> for others. */
 public static java.nio.file.Path m_196975_(ResourceKey<Level> dim, java.nio.file.Path root) {
        if (dim == Level.f_46428_) return root;
        return root.resolve("dimensions").resolve(dim.m_135782_().m_135827_()).resolve(dim.m_135782_().m_135815_());
    }
}
