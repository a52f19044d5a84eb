package com.weldalin.apexcore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamConfigTest {
    @Test
    void valueOutsideItsRangeFallsBackToDefaultAndFileIsRewritten(@TempDir Path dir) throws Exception {
        FMLPaths.setGameDir(dir);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TeamConfig.SPEC, "team_management/sat-team-common.toml");
        Path file = dir.resolve("config/team_management/sat-team-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[tactical_cortex]\n\talpha = 7.5 # learning rate above 1\n\tepsilon_decay = 0.99\n");

        ModLoadingContext.loadConfigs();

        assertEquals(0.1, TeamConfig.COMMON.tacticalCortexAlpha.get());
        assertEquals(0.99, TeamConfig.COMMON.tacticalCortexEpsilonDecay.get());
        String written = Files.readString(file);
        assertTrue(written.contains("alpha = 0.1") && written.contains("[dashboard]"), written);

        // Leave the shared config at its defaults for other tests in this JVM.
        Files.delete(file);
        ModLoadingContext.loadConfigs();
    }
}
