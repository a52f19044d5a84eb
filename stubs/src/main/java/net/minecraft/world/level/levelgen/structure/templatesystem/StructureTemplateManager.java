// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
 public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return null; }
}
