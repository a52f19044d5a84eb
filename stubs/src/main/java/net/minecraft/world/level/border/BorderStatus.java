// Stand-in for net.minecraft.world.level.border.BorderStatus (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.border;

public enum BorderStatus {
    GROWING, SHRINKING, STATIONARY;
}
