// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft/Forge/mod API, not the real one): called members only.
// The stand-in world has no fluid blocks, so every block's fluid state is EMPTY: no fluid, in no fluid tag.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}
 public boolean m_76178_() { return true; }
 public boolean m_205070_(TagKey<Fluid> tag) { return false; }
}
