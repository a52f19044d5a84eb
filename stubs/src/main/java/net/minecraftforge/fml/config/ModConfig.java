// Stand-in for net.minecraftforge.fml.config.ModConfig (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

/** A registered config: its type, spec and file name relative to the config folder. */
public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public ModConfig.Type getType() { return type; }
    public ForgeConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }
    /** Resolved on each call, so a game dir set after registration still counts. */
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }

    public enum Type {
        COMMON;
    }
}
