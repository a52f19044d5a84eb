// Stand-in for net.minecraftforge.fml.ModLoadingContext (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** One context for the one mod; it records registered configs until the launcher loads them. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /** Keyed by file name, so constructing the mod again (a second start in one JVM) replaces the entry. */
    private static final Map<String, ModConfig> CONFIGS = new LinkedHashMap<>();

    public static ModLoadingContext get() { return INSTANCE; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, fileName);
        spec.setFile(config::getFullPath);
        synchronized (CONFIGS) { CONFIGS.put(fileName, config); }
    }

    /**
     * Forge's config load step: each registered spec reads its file under the config folder (if
     * present) and writes it back complete. The launcher then posts ModConfigEvent.Loading for each
     * returned config.
     */
    public static List<ModConfig> loadConfigs() {
        List<ModConfig> configs;
        synchronized (CONFIGS) { configs = new ArrayList<>(CONFIGS.values()); }
        for (ModConfig c : configs) c.getSpec().load();
        return configs;
    }
}
