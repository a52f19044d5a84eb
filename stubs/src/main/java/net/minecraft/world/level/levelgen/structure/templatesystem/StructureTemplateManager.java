// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (Minecraft/Forge/mod API, not the real one): called members only.
// Loads <ns>:<path> from <world>/generated/<ns>/structures/<path>.nbt, else from data/<ns>/structures/<path>.nbt on the classpath.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPInputStream;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Path worldDir;
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public StructureTemplateManager(Path worldDir) { this.worldDir = worldDir; }

 public synchronized Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::load);
    }
    /**
     * The game finds structure resources through its resource manager, data packs included; this
     * stub tries only the world's generated folder and the classpath.
     */
    private Optional<StructureTemplate> load(ResourceLocation id) {
        String rel = id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        Path generated = worldDir.resolve("generated").resolve(rel);
        try (InputStream in = Files.exists(generated) ? Files.newInputStream(generated)
                : Thread.currentThread().getContextClassLoader().getResourceAsStream("data/" + rel)) {
            if (in == null) return Optional.empty();
            return Optional.of(new StructureTemplate(NbtIo.m_128928_(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))))));
        } catch (IOException | RuntimeException e) {
            System.err.println("Couldn't load structure " + id + ": " + e);
            return Optional.empty();
        }
    }
}
