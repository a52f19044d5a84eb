// Stand-in for net.minecraft.world.level.block.state.properties.DoubleBlockHalf (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;
}
