// Stand-in for net.minecraftforge.api.distmarker.Dist (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT;
}
