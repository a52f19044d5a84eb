// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (Minecraft/Forge/mod API, not the real one): called members only.
// The defaults only: no rotation, no mirror.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
 public StructurePlaceSettings() {}
}
