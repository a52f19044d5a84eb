// Stand-in for net.minecraftforge.fml.loading.FMLPaths (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static volatile Path gameDir = Path.of("run");

    /** The launcher sets the run folder; config lives in its config/ subfolder. */
    public static void setGameDir(Path dir) { gameDir = dir; }

    public java.nio.file.Path get() { return gameDir.resolve("config"); }
}
