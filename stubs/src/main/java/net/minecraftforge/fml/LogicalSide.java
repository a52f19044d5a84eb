// Stand-in for net.minecraftforge.fml.LogicalSide (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;
    public boolean isClient() { return this == CLIENT; }
}
