// Stand-in for net.minecraftforge.common.capabilities.Capability (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.capabilities;

/** A capability token; the mod only gets these from other mods (absent here) and asks entities for them. */
public class Capability<T> {
}
