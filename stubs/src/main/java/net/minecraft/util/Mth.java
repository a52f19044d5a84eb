// Stand-in for net.minecraft.util.Mth (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.util;

public class Mth {
 public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** wrapDegrees: the same angle in [-180, 180). */
 public static float m_14177_(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
