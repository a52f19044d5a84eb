// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
