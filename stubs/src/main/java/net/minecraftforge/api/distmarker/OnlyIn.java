// Stand-in for net.minecraftforge.api.distmarker.OnlyIn (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.*;

/** Marker only: this host keeps both sides in one JVM, so nothing is stripped. */
@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
